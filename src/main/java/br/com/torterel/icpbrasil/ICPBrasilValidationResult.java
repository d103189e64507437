/*
 * Mutable report of checking one X.509 certificate against ICP-Brasil rules: descriptive fields
 * taken from the certificate, a separate flag for each check, a revocation status, and a growing
 * list of error texts. The overall valid flag is stored independently; nothing here combines the
 * per-check results into it.
 */
package br.com.torterel.icpbrasil;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Resultado da validação de um certificado ICP-Brasil
 */
public class ICPBrasilValidationResult {
    
    /**
     * Excluded from Jackson output, so the certificate's data leaves the process only through the
     * extracted subject, issuer, serial and date fields.
     */
    @JsonIgnore
    private X509Certificate certificate;
    private Date validationDate;
    private String subject;
    private String issuer;
    private String serialNumber;
    private Date notBefore;
    private Date notAfter;
    /**
     * The field is private and spelled with capitals, so Jackson takes the JSON property name from
     * the isICPBrasilCertificate/setICPBrasilCertificate pair; renaming those methods changes the
     * JSON key.
     */
    private boolean ICPBrasilCertificate;
    /**
     * Stored as set; it is not recomputed from temporallyValid, chainValid or revocationStatus.
     */
    private boolean valid;
    private boolean temporallyValid;
    private boolean chainValid;
    /**
     * Null until a revocation check stores a result.
     */
    private RevocationStatus revocationStatus;
    private String subjectAlternativeName;
    /**
     * Kept as extracted, with no format check.
     */
    private String cpfCnpj;
    private String certificateType;
    /**
     * Final and initially empty; entries accumulate through addError, and getErrors returns the
     * live list, so only mutating that list can clear it.
     */
    private final List<String> errors = new ArrayList<>();
    
    public X509Certificate getCertificate() { return certificate; }
    public void setCertificate(X509Certificate certificate) { this.certificate = certificate; }
    
    public Date getValidationDate() { return validationDate; }
    public void setValidationDate(Date validationDate) { this.validationDate = validationDate; }
    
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
    
    public boolean isICPBrasilCertificate() { return ICPBrasilCertificate; }
    public void setICPBrasilCertificate(boolean ICPBrasilCertificate) { this.ICPBrasilCertificate = ICPBrasilCertificate; }
    
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    
    public boolean isTemporallyValid() { return temporallyValid; }
    public void setTemporallyValid(boolean temporallyValid) { this.temporallyValid = temporallyValid; }
    
    public boolean isChainValid() { return chainValid; }
    public void setChainValid(boolean chainValid) { this.chainValid = chainValid; }
    
    public RevocationStatus getRevocationStatus() { return revocationStatus; }
    public void setRevocationStatus(RevocationStatus revocationStatus) { this.revocationStatus = revocationStatus; }
    
    public String getSubjectAlternativeName() { return subjectAlternativeName; }
    public void setSubjectAlternativeName(String subjectAlternativeName) { this.subjectAlternativeName = subjectAlternativeName; }
    
    public String getCpfCnpj() { return cpfCnpj; }
    public void setCpfCnpj(String cpfCnpj) { this.cpfCnpj = cpfCnpj; }
    
    public String getCertificateType() { return certificateType; }
    public void setCertificateType(String certificateType) { this.certificateType = certificateType; }
    
    public List<String> getErrors() { return errors; }
    public void addError(String error) { errors.add(error); }
}
