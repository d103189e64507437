package br.com.torterel.certificate.models;

/**
 * Resultado de validação de certificado
 */
public class CertificateValidationResult {
    /**
     * Only success() sets chainValid to true. The other factories leave it, and any flag they do
     * not set, at false.
     */
    private boolean valid;
    private String errorMessage;
    private boolean expired;
    private boolean notYetValid;
    private boolean chainValid;
    
    private CertificateValidationResult() {}
    
    /**
     * Cria resultado de sucesso
     * @return Resultado válido
     */
    public static CertificateValidationResult success() {
        CertificateValidationResult result = new CertificateValidationResult();
        result.valid = true;
        result.expired = false;
        result.notYetValid = false;
        result.chainValid = true;
        return result;
    }
    
    /**
     * Cria resultado de erro
     * @param errorMessage Mensagem de erro
     * @return Resultado inválido
     */
    public static CertificateValidationResult error(String errorMessage) {
        // A generic error leaves both expired and notYetValid false. toString then reports it as
        // "invalid".
        CertificateValidationResult result = new CertificateValidationResult();
        result.valid = false;
        result.errorMessage = errorMessage;
        return result;
    }
    
    /**
     * Cria resultado de certificado expirado
     * @param errorMessage Mensagem de erro
     * @return Resultado inválido
     */
    public static CertificateValidationResult expired(String errorMessage) {
        CertificateValidationResult result = new CertificateValidationResult();
        result.valid = false;
        result.expired = true;
        result.errorMessage = errorMessage;
        return result;
    }
    
    /**
     * Cria resultado de certificado ainda não válido
     * @param errorMessage Mensagem de erro
     * @return Resultado inválido
     */
    public static CertificateValidationResult notYetValid(String errorMessage) {
        CertificateValidationResult result = new CertificateValidationResult();
        result.valid = false;
        result.notYetValid = true;
        result.errorMessage = errorMessage;
        return result;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public boolean isExpired() {
        return expired;
    }
    
    public boolean isNotYetValid() {
        return notYetValid;
    }
    
    public boolean isChainValid() {
        return chainValid;
    }
    
    /**
     * This is the only mutator. Changing chainValid never changes valid.
     */
    public void setChainValid(boolean chainValid) {
        this.chainValid = chainValid;
    }
    
    @Override
    public String toString() {
        if (valid) {
            return "CertificateValidationResult{valid=true}";
        } else {
            // expired is checked first, so a result with both flags set shows as "expired".
            String status = expired ? "expired" : notYetValid ? "not-yet-valid" : "invalid";
            return String.format("CertificateValidationResult{valid=false, status='%s', error='%s'}", status, errorMessage);
        }
    }
}
