package br.com.torterel.icpbrasil;

/**
 * Status de revogação
 */
public enum RevocationStatus {
    GOOD,       // Certificado não revogado
    REVOKED,    // Certificado revogado
    UNKNOWN     // Status desconhecido
}
