/*
 * Holds the outcome of reading a PKCS#12 file. A success carries the certificate, private key and
 * chain, and an error carries only a message. The private constructor means instances come only
 * from the two factories, and no setters exist, so the fields stay as the factory set them.
 */
package br.com.torterel.certificate.models;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Resultado do parsing de arquivo PKCS#12
 */
public class PKCS12ParseResult {
    private boolean success;
    private String errorMessage;
    private X509Certificate certificate;
    private PrivateKey privateKey;
    /**
     * Stored as received. Nothing here checks that it starts with the certificate above.
     */
    private Certificate[] certificateChain;
    
    /**
     * Private so that success and error are the only ways to create an instance.
     */
    private PKCS12ParseResult() {}
    
    /**
     * Cria resultado de sucesso
     * @param certificate Certificado X.509
     * @param privateKey Chave privada
     * @param certificateChain Cadeia de certificados
     * @return Resultado de sucesso
     */
    public static PKCS12ParseResult success(X509Certificate certificate, PrivateKey privateKey, Certificate[] certificateChain) {
        PKCS12ParseResult result = new PKCS12ParseResult();
        result.success = true;
        result.certificate = certificate;
        result.privateKey = privateKey;
        result.certificateChain = certificateChain;
        return result;
    }
    
    /**
     * Cria resultado de erro
     * @param errorMessage Mensagem de erro
     * @return Resultado de erro
     */
    public static PKCS12ParseResult error(String errorMessage) {
        // Certificate, key and chain stay null in an error result.
        PKCS12ParseResult result = new PKCS12ParseResult();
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
    
    public X509Certificate getCertificate() {
        return certificate;
    }
    
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    public Certificate[] getCertificateChain() {
        // Returns the stored array itself, so changes made by a caller alter this result's chain.
        return certificateChain;
    }
    
    @Override
    public String toString() {
        // Guards against a null certificate, since success does not check its arguments.
        if (success) {
            return String.format("PKCS12ParseResult{success=true, certificate='%s'}", 
                    certificate != null ? certificate.getSubjectX500Principal().getName() : "null");
        } else {
            return String.format("PKCS12ParseResult{success=false, error='%s'}", errorMessage);
        }
    }
}
