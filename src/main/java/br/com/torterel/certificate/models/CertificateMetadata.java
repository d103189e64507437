/*
 * Plain mutable holder describing one installed certificate: identity and validity data taken from
 * the certificate, plus bookkeeping about its entry in the local store. Every field starts at its
 * Java default (null, false or 0) until a setter fills it. No setter checks its argument, so nulls
 * and empty strings are stored as given.
 */
package br.com.torterel.certificate.models;

import java.util.Date;

/**
 * Metadados de um certificado instalado
 */
public class CertificateMetadata {
    /**
     * Key for this entry; nothing here enforces that it is unique.
     */
    private String certificateId;
    private String alias;
    private String subject;
    private String issuer;
    private String serialNumber;
    /**
     * Date objects are stored and returned by reference, so changing a Date obtained from a getter
     * also changes this object.
     */
    private Date notBefore;
    private Date notAfter;
    private Date installationDate;
    /**
     * Stays false until set, so an instance that was never checked looks the same as one that
     * failed the check.
     */
    private boolean icpBrasilCompliant;
    private String certificateType;
    private String cpfCnpj;
    /**
     * Also false by default, so a freshly built instance reads as inactive.
     */
    private boolean active;
    /**
     * There is no increment method, so updating the count means a get followed by a set, and the
     * two steps are not atomic.
     */
    private int usageCount;
    
    public String getCertificateId() { return certificateId; }
    public void setCertificateId(String certificateId) { this.certificateId = certificateId; }
    
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    
    public Date getNotBefore() { return notBefore; }
    public void setNotBefore(Date notBefore) { this.notBefore = notBefore; }
    
    public Date getNotAfter() { return notAfter; }
    public void setNotAfter(Date notAfter) { this.notAfter = notAfter; }
    
    public Date getInstallationDate() { return installationDate; }
    public void setInstallationDate(Date installationDate) { this.installationDate = installationDate; }
    
    public boolean isIcpBrasilCompliant() { return icpBrasilCompliant; }
    public void setIcpBrasilCompliant(boolean icpBrasilCompliant) { this.icpBrasilCompliant = icpBrasilCompliant; }
    
    public String getCertificateType() { return certificateType; }
    public void setCertificateType(String certificateType) { this.certificateType = certificateType; }
    
    public String getCpfCnpj() { return cpfCnpj; }
    public void setCpfCnpj(String cpfCnpj) { this.cpfCnpj = cpfCnpj; }
    
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    
    public int getUsageCount() { return usageCount; }
    public void setUsageCount(int usageCount) { this.usageCount = usageCount; }
}
