/*
 * Holds the outcome of one signing attempt as an immutable value. It can only be built through two
 * factories: success keeps the signed text, the Base64 signature and a string snapshot of the
 * certificate, while error keeps only a message and leaves every other field null. The nested
 * CertificateInfo reads subject, issuer, validity dates and serial number from the certificate
 * once, at construction, and stores them as strings, so the result holds no reference to the
 * certificate object.
 */
package br.com.torterel.signature;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class SignatureResult {
    private final boolean success;
    private final String signedContent;
    private final String signature;
    private final String errorMessage;
    private final CertificateInfo certificateInfo;
    
    /**
     * Private, so the success and error factories are the only way to build a result and the
     * success flag always matches which fields are filled.
     */
    private SignatureResult(boolean success, String signedContent, String signature, 
                           String errorMessage, CertificateInfo certificateInfo) {
        this.success = success;
        this.signedContent = signedContent;
        this.signature = signature;
        this.errorMessage = errorMessage;
        this.certificateInfo = certificateInfo;
    }
    
    public static SignatureResult success(String signedContent, String signature, 
                                        X509Certificate certificate) {
        // Certificate details are extracted here, so a null certificate throws inside the
        // CertificateInfo constructor before any result exists.
        CertificateInfo certInfo = new CertificateInfo(certificate);
        return new SignatureResult(true, signedContent, signature, null, certInfo);
    }
    
    public static SignatureResult error(String errorMessage) {
        return new SignatureResult(false, null, null, errorMessage, null);
    }
    
    // Getters
    public boolean isSuccess() { return success; }
    public String getSignedContent() { return signedContent; }
    public String getSignature() { return signature; }
    public String getErrorMessage() { return errorMessage; }
    public CertificateInfo getCertificateInfo() { return certificateInfo; }
    
    public static class CertificateInfo {
        private final String subject;
        private final String issuer;
        private final String validFrom;
        private final String validTo;
        private final String serialNumber;
        
        public CertificateInfo(X509Certificate certificate) {
            // Dates use the JVM default time zone and a 24-hour clock. A fresh formatter is made
            // per instance because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            this.subject = certificate.getSubjectDN().toString();
            this.issuer = certificate.getIssuerDN().toString();
            this.validFrom = sdf.format(certificate.getNotBefore());
            this.validTo = sdf.format(certificate.getNotAfter());
            // BigInteger.toString renders the serial in decimal.
            this.serialNumber = certificate.getSerialNumber().toString();
        }
        
        // Getters
        public String getSubject() { return subject; }
        public String getIssuer() { return issuer; }
        public String getValidFrom() { return validFrom; }
        public String getValidTo() { return validTo; }
        public String getSerialNumber() { return serialNumber; }
    }
}
