/*
 * Plain bean for the reply sent back to the extension: an id matching the request, a status
 * string, a message, and an optional ResponseData. ResponseData groups the possible payloads
 * (error text, signed content, signature, CertificateInfo and VerificationInfo), and a response
 * fills only the ones its action needs. These classes have no Jackson annotations, so how null
 * fields appear depends on the mapper that writes them.
 */
package br.com.torterel.protocol;

/**
 * Resposta enviada à extensão do Chrome
 */
public class NativeResponse {
    
    /**
     * Must equal the incoming request's id for the extension to pair reply and request; nothing
     * here copies it automatically.
     */
    private String requestId;
    /**
     * Free-form string; no enum limits its values.
     */
    private String status;
    private String message;
    private ResponseData data;
    
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public ResponseData getData() { return data; }
    public void setData(ResponseData data) { this.data = data; }
    
    /**
     * All fields start null and are independent of each other; nothing ties errorMessage to the
     * outer status.
     */
    public static class ResponseData {
        private String errorMessage;
        private String signedContent;
        private String signature;
        private CertificateInfo certificateInfo;
        private VerificationInfo verificationInfo;
        
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
        
        public String getSignedContent() { return signedContent; }
        public void setSignedContent(String signedContent) { this.signedContent = signedContent; }
        
        public String getSignature() { return signature; }
        public void setSignature(String signature) { this.signature = signature; }
        
        public CertificateInfo getCertificateInfo() { return certificateInfo; }
        public void setCertificateInfo(CertificateInfo certificateInfo) { this.certificateInfo = certificateInfo; }
        
        public VerificationInfo getVerificationInfo() { return verificationInfo; }
        public void setVerificationInfo(VerificationInfo verificationInfo) { this.verificationInfo = verificationInfo; }
    }
    
    /**
     * Validity dates are plain strings, so their format is whatever the producer chose; nothing
     * here parses or checks them.
     */
    public static class CertificateInfo {
        private String subject;
        private String issuer;
        private String validFrom;
        private String validTo;
        private String serialNumber;
        
        public String getSubject() { return subject; }
        public void setSubject(String subject) { this.subject = subject; }
        
        public String getIssuer() { return issuer; }
        public void setIssuer(String issuer) { this.issuer = issuer; }
        
        public String getValidFrom() { return validFrom; }
        public void setValidFrom(String validFrom) { this.validFrom = validFrom; }
        
        public String getValidTo() { return validTo; }
        public void setValidTo(String validTo) { this.validTo = validTo; }
        
        public String getSerialNumber() { return serialNumber; }
        public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    }
    
    /**
     * valid defaults to false, so an instance built without setValid reports a failed check;
     * certificateInfo here is a String, not the CertificateInfo object used in ResponseData.
     */
    public static class VerificationInfo {
        private boolean valid;
        private String message;
        private String certificateInfo;
        
        public boolean isValid() { return valid; }
        public void setValid(boolean valid) { this.valid = valid; }
        
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        
        public String getCertificateInfo() { return certificateInfo; }
        public void setCertificateInfo(String certificateInfo) { this.certificateInfo = certificateInfo; }
    }
}
