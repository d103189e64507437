package br.com.torterel.certificate;

import br.com.torterel.certificate.models.CertificateValidationResult;
import br.com.torterel.icpbrasil.ICPBrasilService;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validador de certificados digitais.
 * 
 * Implementa validações incluindo:
 * - Validade temporal (not before/after)
 * - Cadeia de certificação
 * - Consistência interna
 * - Verificações ICP-Brasil básicas
 */
public class CertificateValidator {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateValidator.class);
    
    /**
     * Valida completamente um certificado.
     * 
     * @param certificate Certificado a ser validado
     * @param certificateChain Cadeia de certificados (opcional)
     * @return Resultado da validação
     */
    public CertificateValidationResult validateCertificate(X509Certificate certificate, 
                                                         Certificate[] certificateChain) {
        
        if (certificate == null) {
            return CertificateValidationResult.error("Certificado não pode ser nulo");
        }
        
        logger.debug("Iniciando validação de certificado: {}", 
            certificate.getSubjectX500Principal().getName());
        
        try {
            // 1. Validação de validade temporal
            CertificateValidationResult validityResult = validateValidity(certificate);
            if (!validityResult.isValid()) {
                return validityResult;
            }
            
            // 2. Validação de integridade
            CertificateValidationResult integrityResult = validateIntegrity(certificate);
            if (!integrityResult.isValid()) {
                return integrityResult;
            }
            
            // 3. Validação da cadeia (se fornecida)
            if (certificateChain != null && certificateChain.length > 1) {
                CertificateValidationResult chainResult = validateChain(certificate, certificateChain);
                if (!chainResult.isValid()) {
                    chainResult.setChainValid(false);
                    return chainResult;
                }
            }
            
            // 4. Validações básicas ICP-Brasil
            CertificateValidationResult icpResult = validateICPBrasilBasics(certificate);
            if (!icpResult.isValid()) {
                return icpResult;
            }
            
            logger.debug("Certificado validado com sucesso");
            return CertificateValidationResult.success();
            
        } catch (Exception e) {
            logger.error("Erro durante validação de certificado", e);
            return CertificateValidationResult.error("Erro na validação: " + e.getMessage());
        }
    }
    
    /**
     * Valida validade temporal do certificado.
     */
    private CertificateValidationResult validateValidity(X509Certificate certificate) {
        try {
            // Verificar se está dentro do período de validade
            certificate.checkValidity();
            
            return CertificateValidationResult.success();
            
        } catch (CertificateExpiredException e) {
            String message = String.format("Certificado expirado em %s", 
                certificate.getNotAfter());
            logger.warn(message);
            return CertificateValidationResult.expired(message);
            
        } catch (CertificateNotYetValidException e) {
            String message = String.format("Certificado ainda não é válido (válido a partir de %s)", 
                certificate.getNotBefore());
            logger.warn(message);
            return CertificateValidationResult.notYetValid(message);
        }
    }
    
    /**
     * Valida integridade interna do certificado.
     */
    private CertificateValidationResult validateIntegrity(X509Certificate certificate) {
        try {
            // Verificar se o certificado pode ser serializado (básico)
            certificate.getEncoded();
            
            // Verificar se possui informações essenciais
            if (certificate.getSubjectX500Principal() == null) {
                return CertificateValidationResult.error("Certificado sem subject");
            }
            
            if (certificate.getIssuerX500Principal() == null) {
                return CertificateValidationResult.error("Certificado sem issuer");
            }
            
            if (certificate.getSerialNumber() == null) {
                return CertificateValidationResult.error("Certificado sem número de série");
            }
            
            // Verificar algoritmo de assinatura
            String sigAlg = certificate.getSigAlgName();
            if (sigAlg == null || (!sigAlg.contains("SHA") && !sigAlg.contains("RSA"))) {
                return CertificateValidationResult.error(
                    "Algoritmo de assinatura não suportado: " + sigAlg);
            }
            
            return CertificateValidationResult.success();
            
        } catch (Exception e) {
            return CertificateValidationResult.error("Certificado corrompido: " + e.getMessage());
        }
    }
    
    /**
     * Valida cadeia de certificados (implementação básica).
     */
    private CertificateValidationResult validateChain(X509Certificate certificate, 
                                                     Certificate[] certificateChain) {
        try {
            // Encontrar o certificado na cadeia
            boolean foundInChain = false;
            for (Certificate cert : certificateChain) {
                if (cert.equals(certificate)) {
                    foundInChain = true;
                    break;
                }
            }
            
            if (!foundInChain) {
                return CertificateValidationResult.error(
                    "Certificado principal não encontrado na cadeia");
            }
            
            // Validações básicas da cadeia
            for (int i = 0; i < certificateChain.length; i++) {
                if (!(certificateChain[i] instanceof X509Certificate)) {
                    continue;
                }
                
                X509Certificate cert = (X509Certificate) certificateChain[i];
                
                // Verificar se todos os certificados na cadeia estão válidos
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    logger.warn("Certificado na cadeia (posição {}) tem problema de validade: {}", 
                        i, e.getMessage());
                    return CertificateValidationResult.error(
                        "Certificado na cadeia (posição " + i + ") fora da validade: " + e.getMessage());
                }
                
                // Verificar se certificados intermediários têm extensões necessárias
                if (i < certificateChain.length - 1) { // Não é o último (root)
                    // Cada certificado deve ser assinado pelo seguinte na cadeia
                    cert.verify(certificateChain[i + 1].getPublicKey());
                    // Verificar se é uma CA
                    boolean[] keyUsage = cert.getKeyUsage();
                    if (keyUsage != null && keyUsage.length > 5) {
                        if (!keyUsage[5]) { // keyCertSign
                            logger.warn("Certificado intermediário não pode assinar certificados");
                        }
                    }
                }
            }
            
            return CertificateValidationResult.success();
            
        } catch (Exception e) {
            return CertificateValidationResult.error("Erro na validação da cadeia: " + e.getMessage());
        }
    }
    
    /**
     * Validações básicas para conformidade ICP-Brasil.
     */
    private CertificateValidationResult validateICPBrasilBasics(X509Certificate certificate) {
        try {
            String subject = certificate.getSubjectX500Principal().getName();
            String issuer = certificate.getIssuerX500Principal().getName();
            
            // Verificações básicas ICP-Brasil (simplificadas)
            boolean hasICPCharacteristics = false;
            
            // Verificar política de certificado (OID ICP-Brasil)
            byte[] policyExtension = certificate.getExtensionValue("2.5.29.32"); // certificatePolicies
            if (policyExtension != null) {
                String policyStr = new String(policyExtension) + " " + ICPBrasilService.policyIdentifiers(policyExtension);
                // Verificar OIDs de políticas ICP-Brasil comuns
                if (policyStr.contains("2.16.76.1") || policyStr.contains("ICP-Brasil")) {
                    hasICPCharacteristics = true;
                }
            }
            
            // Verificar emissor conhecido
            if (issuer.contains("ICP-Brasil") || issuer.contains("Serpro") || 
                issuer.contains("Receita") || issuer.contains("Certisign") ||
                issuer.contains("Serasa") || issuer.contains("Valid")) {
                hasICPCharacteristics = true;
            }
            
            if (!hasICPCharacteristics) {
                logger.info("Certificado pode não ser ICP-Brasil válido: {}", subject);
                // Não falhar aqui - deixar como warning
            }
            
            // Verificar tamanho mínimo da chave pública (RSA em bits do módulo, EC em bits da curva)
            PublicKey publicKey = certificate.getPublicKey();
            if (publicKey instanceof RSAPublicKey && ((RSAPublicKey) publicKey).getModulus().bitLength() < 2048
                || publicKey instanceof ECPublicKey && ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize() < 256) {
                return CertificateValidationResult.error("Chave pública muito pequena");
            }
            
            return CertificateValidationResult.success();
            
        } catch (Exception e) {
            return CertificateValidationResult.error("Erro na validação ICP-Brasil básica: " + e.getMessage());
        }
    }
    
    /**
     * Verifica se o certificado está próximo do vencimento.
     * 
     * @param certificate Certificado a verificar
     * @param days Número de dias para considerar "próximo"
     * @return true se está próximo do vencimento
     */
    public boolean isExpiringSoon(X509Certificate certificate, int days) {
        if (certificate == null) {
            return false;
        }
        
        Date notAfter = certificate.getNotAfter();
        if (notAfter == null) {
            return false;
        }
        
        long millisecondsInDay = 24 * 60 * 60 * 1000L;
        long daysUntilExpiry = (notAfter.getTime() - System.currentTimeMillis()) / millisecondsInDay;
        
        return daysUntilExpiry <= days && daysUntilExpiry >= 0;
    }
    
    /**
     * Obtém informações resumidas do certificado.
     * 
     * @param certificate Certificado
     * @return String com informações básicas
     */
    public String getCertificateInfo(X509Certificate certificate) {
        if (certificate == null) {
            return "null";
        }
        
        return String.format("Subject: %s, Issuer: %s, Valid: %s - %s, Serial: %s",
            certificate.getSubjectX500Principal().getName(),
            certificate.getIssuerX500Principal().getName(),
            certificate.getNotBefore(),
            certificate.getNotAfter(),
            certificate.getSerialNumber()
        );
    }
}
