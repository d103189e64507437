package br.com.torterel.certificate.models;

/**
 * Resultado de operação de instalação/upload de certificado
 */
public class CertificateInstallationResult {
    private boolean success;
    private String errorMessage;
    private String certificateId;
    private CertificateMetadata metadata;
    
    /**
     * The private constructor forces use of the factories. Success results leave errorMessage
     * null; error results leave certificateId and metadata null.
     */
    private CertificateInstallationResult() {}
    
    /**
     * Cria resultado de sucesso
     * @param certificateId ID do certificado instalado
     * @param metadata Metadados do certificado
     * @return Resultado de sucesso
     */
    public static CertificateInstallationResult success(String certificateId, CertificateMetadata metadata) {
        CertificateInstallationResult result = new CertificateInstallationResult();
        result.success = true;
        result.certificateId = certificateId;
        result.metadata = metadata;
        return result;
    }
    
    /**
     * Cria resultado de erro
     * @param errorMessage Mensagem de erro
     * @return Resultado de erro
     */
    public static CertificateInstallationResult error(String errorMessage) {
        CertificateInstallationResult result = new CertificateInstallationResult();
        result.success = false;
        result.errorMessage = errorMessage;
        return result;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public String getCertificateId() {
        return certificateId;
    }
    
    public CertificateMetadata getMetadata() {
        return metadata;
    }
    
    @Override
    public String toString() {
        if (success) {
            // Only the id or the error text is printed; metadata is left out.
            return String.format("CertificateInstallationResult{success=true, certificateId='%s'}", certificateId);
        } else {
            return String.format("CertificateInstallationResult{success=false, error='%s'}", errorMessage);
        }
    }
}
