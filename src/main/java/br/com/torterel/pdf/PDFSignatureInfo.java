/*
 * Holds what was found about one digital signature in a PDF: which field it is in, the signer's
 * certificate and its readable summary, when, why and where it was signed, whether it is intact
 * and covers the whole file, and the ICP-Brasil and timestamp validation results. Callers fill it
 * through the setters, and every field stays null or false until they do. Jackson turns it into
 * JSON through the getters but leaves out the raw certificate. toString shows only a short
 * summary.
 */
package br.com.torterel.pdf;

import br.com.torterel.icpbrasil.ICPBrasilValidationResult;
import br.com.torterel.timestamp.TSValidationResult;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Classe que armazena informações completas sobre uma assinatura digital em um PDF
 */
public class PDFSignatureInfo {
    
    private String fieldName;                           // Nome do campo de assinatura
    /**
     * Jackson skips this field and its getter, so JSON output shows the signer only through
     * certificateInfo, and only if a caller has set that.
     */
    @JsonIgnore
    private X509Certificate signingCertificate;        // Certificado usado para assinar (não serializado para JSON)
    private String certificateInfo;                     // Informações do certificado (legível)
    private Calendar signDate;                          // Data da assinatura
    private String reason;                              // Motivo da assinatura
    private String location;                            // Localização da assinatura
    /**
     * The boolean flags start as false, so a signature that was never checked reads as not
     * covering the document and not intact.
     */
    private boolean signatureCoverWholeDocument;       // Se a assinatura cobre todo o documento
    private boolean integrityValid;                     // Se a integridade está válida
    private ICPBrasilValidationResult icpValidationResult; // Resultado da validação ICP-Brasil
    private TSValidationResult timestampValidationResult;  // Resultado da validação do timestamp
    /**
     * Nothing here ties this flag to timestampValidationResult being set, so callers must set the
     * two together to keep them consistent.
     */
    private boolean hasTimestamp;                       // Se possui timestamp
    
    // Getters e Setters principais
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    
    public X509Certificate getSigningCertificate() { return signingCertificate; }
    public void setSigningCertificate(X509Certificate signingCertificate) { 
        this.signingCertificate = signingCertificate; 
    }
    
    public String getCertificateInfo() { return certificateInfo; }
    public void setCertificateInfo(String certificateInfo) { 
        this.certificateInfo = certificateInfo; 
    }
    
    public Calendar getSignDate() { return signDate; }
    public void setSignDate(Calendar signDate) { this.signDate = signDate; }
    
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    
    public boolean isSignatureCoverWholeDocument() { return signatureCoverWholeDocument; }
    public void setSignatureCoverWholeDocument(boolean signatureCoverWholeDocument) { 
        this.signatureCoverWholeDocument = signatureCoverWholeDocument; 
    }
    
    public boolean isIntegrityValid() { return integrityValid; }
    public void setIntegrityValid(boolean integrityValid) { this.integrityValid = integrityValid; }
    
    public ICPBrasilValidationResult getIcpValidationResult() { return icpValidationResult; }
    public void setIcpValidationResult(ICPBrasilValidationResult icpValidationResult) { 
        this.icpValidationResult = icpValidationResult; 
    }
    
    public TSValidationResult getTimestampValidationResult() { return timestampValidationResult; }
    public void setTimestampValidationResult(TSValidationResult timestampValidationResult) { 
        this.timestampValidationResult = timestampValidationResult; 
    }
    
    /**
     * Jackson reads the "is" prefix off this getter and exposes the property as "hasTimestamp".
     */
    public boolean isHasTimestamp() { return hasTimestamp; }
    public void setHasTimestamp(boolean hasTimestamp) { this.hasTimestamp = hasTimestamp; }
    
    @Override
    public String toString() {
        // signDate is turned into a Date through getTime so it prints readably, and a null date
        // prints as "null"; the certificate and both validation results are left out of the
        // summary.
        return String.format(
            "PDFSignatureInfo{fieldName='%s', signDate=%s, reason='%s', location='%s', integrityValid=%s, hasTimestamp=%s}", 
            fieldName, 
            signDate != null ? signDate.getTime() : null, 
            reason, 
            location, 
            integrityValid, 
            hasTimestamp
        );
    }
}
