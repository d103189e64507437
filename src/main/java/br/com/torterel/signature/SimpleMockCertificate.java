/*
 * An X509Certificate built directly from a public key, a subject, a serial and a validity window
 * rather than parsed from DER. The issuer and subject accessors return the same principal, and the
 * validity checks compare against the stored dates. Every encoding, signature and extension
 * accessor either throws or returns null, -1 or false. Code that receives it as a plain
 * X509Certificate can read names, serial, dates and key, but cannot encode it, verify it or
 * inspect extensions.
 */
package br.com.torterel.signature;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Certificado auto-emitido do MVP: guarda apenas chave pública, subject, serial e validade.
 * Não tem forma codificada nem assinatura; getEncoded() lança CertificateEncodingException, e o
 * SimpleDocumentSigner usa então o formato "MVP-CERT:" com a chave local.
 */
public class SimpleMockCertificate extends X509Certificate {
    
    /**
     * Stored as given without null checks; the Date fields are returned by reference.
     */
    private final PublicKey publicKey;
    private final X500Principal subject;
    private final BigInteger serialNumber;
    private final Date notBefore;
    private final Date notAfter;
    
    public SimpleMockCertificate(PublicKey publicKey, X500Principal subject, BigInteger serialNumber,
                                 Date notBefore, Date notAfter) {
        this.publicKey = publicKey;
        this.subject = subject;
        this.serialNumber = serialNumber;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
    
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Checks against the current system time.
        checkValidity(new Date());
    }
    
    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // The before and after checks are strict, so a date exactly equal to notBefore or notAfter
        // passes. A null date or bound throws NullPointerException instead of a certificate
        // exception.
        if (date.before(notBefore)) {
            throw new CertificateNotYetValidException("Certificado ainda não é válido: " + notBefore);
        }
        if (date.after(notAfter)) {
            throw new CertificateExpiredException("Certificado expirado em: " + notAfter);
        }
    }
    
    @Override
    public int getVersion() { return 3; }
    
    @Override
    public BigInteger getSerialNumber() { return serialNumber; }
    
    // Auto-emitido: o emissor é o próprio subject
    @Override
    public Principal getIssuerDN() { return subject; }
    
    @Override
    public X500Principal getIssuerX500Principal() { return subject; }
    
    @Override
    public Principal getSubjectDN() { return subject; }
    
    @Override
    public X500Principal getSubjectX500Principal() { return subject; }
    
    @Override
    public Date getNotBefore() { return notBefore; }
    
    @Override
    public Date getNotAfter() { return notAfter; }
    
    @Override
    public PublicKey getPublicKey() { return publicKey; }
    
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        throw new CertificateEncodingException("Certificado MVP não possui forma codificada");
    }
    
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        throw new CertificateEncodingException("Certificado MVP não possui forma codificada");
    }
    
    @Override
    public void verify(PublicKey key) {
        throw new UnsupportedOperationException("Certificado MVP não é assinado");
    }
    
    @Override
    public void verify(PublicKey key, String sigProvider) {
        throw new UnsupportedOperationException("Certificado MVP não é assinado");
    }
    
    @Override
    public byte[] getSignature() { return null; }
    
    @Override
    public String getSigAlgName() { return null; }
    
    @Override
    public String getSigAlgOID() { return null; }
    
    @Override
    public byte[] getSigAlgParams() { return null; }
    
    @Override
    public boolean[] getIssuerUniqueID() { return null; }
    
    @Override
    public boolean[] getSubjectUniqueID() { return null; }
    
    @Override
    public boolean[] getKeyUsage() { return null; }
    
    @Override
    public int getBasicConstraints() { return -1; }
    
    @Override
    public boolean hasUnsupportedCriticalExtension() { return false; }
    
    @Override
    public Set<String> getCriticalExtensionOIDs() { return null; }
    
    @Override
    public Set<String> getNonCriticalExtensionOIDs() { return null; }
    
    @Override
    public byte[] getExtensionValue(String oid) { return null; }
    
    @Override
    public String toString() {
        // Shows only the subject and serial; the key and dates are left out.
        return "SimpleMockCertificate{subject=" + subject + ", serial=" + serialNumber + "}";
    }
}
