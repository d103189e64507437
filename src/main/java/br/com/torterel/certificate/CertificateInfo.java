/*
 * Mutable holder for one certificate's display and status data, filled through setters and read
 * through getters with no validation or cross-field checks. No field is derived from another:
 * expired, temporallyValid, daysUntilExpiry and validityStatus are independent of each other and
 * of the dates. CertificateManager.createCertificateInfo sets only alias, subject, issuer, the two
 * dates, serial number, hasPrivateKey and expired, and leaves the rest at false, 0 or null.
 * extractCommonNameFromSubject reads subject but does not store its result in commonName.
 */
package br.com.torterel.certificate;

import java.util.Date;

public class CertificateInfo {
    
    /**
     * Keystore alias, the key that CertificateManager uses for its lookups.
     */
    private String alias;
    /**
     * Distinguished name; when filled by createCertificateInfo it is in the comma-separated form
     * that extractCommonNameFromSubject parses.
     */
    private String subject;
    private String issuer;
    private Date notBefore;
    private Date notAfter;
    private boolean hasPrivateKey;
    /**
     * Decimal form of the serial number, as produced by BigInteger.toString in
     * createCertificateInfo.
     */
    private String serialNumber;
    private boolean expired;
    private boolean temporallyValid;
    private String commonName;
    private boolean requiresPin;
    private String source;
    private String storeLocation;
    private String providerName;
    /**
     * This class never computes it; it stays 0 unless a caller sets it, so 0 alone does not mean
     * the certificate expires today.
     */
    private long daysUntilExpiry;
    private String validityStatus;

    private boolean icpBrasilCompliant;
    private String certificateType;
    private String tokenProvider;
    private String tokenLabel;

    /**
     * Leaves every boolean false, daysUntilExpiry at 0 and every object field null until setters
     * run.
     */
    public CertificateInfo() {

    }

    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public String getIssuer() {
        return issuer;
    }
    
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
    
    public Date getNotBefore() {
        return notBefore;
    }
    
    /**
     * The Date is stored and later returned as the same instance, with no copy here or in
     * setNotAfter, so a caller who changes it afterwards changes this object's value too.
     */
    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }
    
    public Date getNotAfter() {
        return notAfter;
    }
    
    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
    
    public boolean isHasPrivateKey() {
        return hasPrivateKey;
    }
    
    public void setHasPrivateKey(boolean hasPrivateKey) {
        this.hasPrivateKey = hasPrivateKey;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    public boolean isExpired() {
        return expired;
    }
    
    /**
     * Not tied to notAfter here; createCertificateInfo sets it true only when the current time is
     * after notAfter, so a certificate that is not yet valid still has expired=false.
     */
    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isTemporallyValid() {
        return temporallyValid;
    }
    
    public void setTemporallyValid(boolean temporallyValid) {
        this.temporallyValid = temporallyValid;
    }
    
    public String getCommonName() {
        return commonName;
    }
    
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }
    
    public boolean isRequiresPin() {
        return requiresPin;
    }
    
    public void setRequiresPin(boolean requiresPin) {
        this.requiresPin = requiresPin;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public String getStoreLocation() {
        return storeLocation;
    }
    
    public void setStoreLocation(String storeLocation) {
        this.storeLocation = storeLocation;
    }
    
    public String getProviderName() {
        return providerName;
    }
    
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
    
    public long getDaysUntilExpiry() {
        return daysUntilExpiry;
    }
    
    public void setDaysUntilExpiry(long daysUntilExpiry) {
        this.daysUntilExpiry = daysUntilExpiry;
    }
    
    public String getValidityStatus() {
        return validityStatus;
    }
    
    public void setValidityStatus(String validityStatus) {
        this.validityStatus = validityStatus;
    }
    
    public boolean isIcpBrasilCompliant() {
        return icpBrasilCompliant;
    }
    
    public void setIcpBrasilCompliant(boolean icpBrasilCompliant) {
        this.icpBrasilCompliant = icpBrasilCompliant;
    }
    
    public String getCertificateType() {
        return certificateType;
    }
    
    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }
    
    public String getTokenProvider() {
        return tokenProvider;
    }
    
    public void setTokenProvider(String tokenProvider) {
        this.tokenProvider = tokenProvider;
    }
    
    public String getTokenLabel() {
        return tokenLabel;
    }
    
    public void setTokenLabel(String tokenLabel) {
        this.tokenLabel = tokenLabel;
    }

    public String extractCommonNameFromSubject() {
        // A null subject gives null; a subject with no CN component is returned whole.
        if (subject == null) {
            return null;
        }
        
        // Splits on every comma, including commas escaped inside an attribute value, and matches
        // 'CN=' case-sensitively; for example, 'CN=Example User,OU=IT,O=Org' returns 'Example
        // User'.
        String[] parts = subject.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.startsWith("CN=")) {
                // Only the first CN component is returned; any later CN components are ignored.
                return trimmed.substring(3);
            }
        }
        
        // Falling back to the full subject means a non-null subject never yields null.
        return subject; 
    }
    
    @Override
    public String toString() {
        // Subject, issuer, dates and serial number are left out of this text.
        return String.format("CertificateInfo{alias='%s', commonName='%s', provider='%s', " +
                           "type='%s', hasPrivateKey=%s, expired=%s, validityStatus='%s'}", 
                           alias, commonName, providerName, certificateType, hasPrivateKey, expired, validityStatus);
    }
}
