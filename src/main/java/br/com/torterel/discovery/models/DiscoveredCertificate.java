/*
 * Wraps one discovered certificate together with its private key, origin, store access objects and
 * display metadata. Setting the certificate or the source rebuilds friendlyName and description
 * from the subject's CN and the source's display name. Either call order gives the same result,
 * but any text set through setFriendlyName or setDescription is overwritten by a later
 * setCertificate or setSource call. Fields marked JsonIgnore stay out of Jackson output, so
 * serialized objects carry only metadata and text.
 */
package br.com.torterel.discovery.models;

import br.com.torterel.icpbrasil.ICPBrasilValidationResult;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * Representa um certificado digital descoberto automaticamente.
 */
public class DiscoveredCertificate {
    
    /**
     * Jackson skips this field, and likewise the private key, keystore and provider fields,
     * because each carries JsonIgnore.
     */
    @JsonIgnore
    private X509Certificate certificate;
    
    @JsonIgnore
    private PrivateKey privateKey;
    private String alias;
    private CertificateSource source;
    private String storeLocation; // Windows-MY, caminho do keychain, etc.
    
    // Metadados
    private boolean requiresPin;
    /**
     * This flag is separate from privateKey, and nothing here keeps the two in sync.
     * WindowsCertificateProvider sets it from whether getKey returned a key.
     */
    private boolean hasPrivateKey;
    private boolean icpBrasilCompliant;
    
    // Informações de acesso
    @JsonIgnore
    private KeyStore keyStore;
    
    @JsonIgnore
    private Provider provider;
    
    // Para tokens PKCS#11
    private TokenInfo tokenInfo;
    
    // Validação ICP-Brasil
    private ICPBrasilValidationResult icpValidation;
    
    // Informações adicionais
    private String friendlyName;
    private String description;
    private long discoveryTimestamp;
    
    // Constructors
    public DiscoveredCertificate() {
        // The timestamp is in epoch milliseconds and is taken at construction, so it marks when
        // the object was created. setDiscoveryTimestamp can replace it.
        this.discoveryTimestamp = System.currentTimeMillis();
    }
    
    // Getters e Setters
    
    public X509Certificate getCertificate() {
        return certificate;
    }
    
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        // Passing null clears the certificate but leaves the previous friendlyName and description
        // in place.
        if (certificate != null) {
            // Gerar friendly name automaticamente
            generateFriendlyName();
        }
    }
    
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
    
    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public CertificateSource getSource() {
        return source;
    }
    
    public void setSource(CertificateSource source) {
        this.source = source;
        // Rebuilds the text only when a certificate already exists. If the source is set first,
        // the later setCertificate call includes it, so the description ends up the same either
        // way.
        if (certificate != null) {
            generateFriendlyName();
        }
    }
    
    public String getStoreLocation() {
        return storeLocation;
    }
    
    public void setStoreLocation(String storeLocation) {
        this.storeLocation = storeLocation;
    }
    
    public boolean isRequiresPin() {
        return requiresPin;
    }
    
    public void setRequiresPin(boolean requiresPin) {
        this.requiresPin = requiresPin;
    }
    
    public boolean isHasPrivateKey() {
        return hasPrivateKey;
    }
    
    public void setHasPrivateKey(boolean hasPrivateKey) {
        this.hasPrivateKey = hasPrivateKey;
    }
    
    public boolean isIcpBrasilCompliant() {
        return icpBrasilCompliant;
    }
    
    public void setIcpBrasilCompliant(boolean icpBrasilCompliant) {
        this.icpBrasilCompliant = icpBrasilCompliant;
    }
    
    public KeyStore getKeyStore() {
        return keyStore;
    }
    
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
    
    public Provider getProvider() {
        return provider;
    }
    
    public void setProvider(Provider provider) {
        this.provider = provider;
    }
    
    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }
    
    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
    
    public ICPBrasilValidationResult getIcpValidation() {
        return icpValidation;
    }
    
    public void setIcpValidation(ICPBrasilValidationResult icpValidation) {
        this.icpValidation = icpValidation;
    }
    
    public String getFriendlyName() {
        return friendlyName;
    }
    
    /**
     * A value set here lasts only until the next setCertificate or setSource call with a non-null
     * certificate.
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }
    
    public void setDiscoveryTimestamp(long discoveryTimestamp) {
        this.discoveryTimestamp = discoveryTimestamp;
    }
    
    /**
     * Obtém informações do certificado para exibição.
     * 
     * @return Objeto com informações do certificado
     */
    public CertificateInfo getCertificateInfo() {
        // Without a certificate the method returns null instead of an empty info object.
        if (certificate == null) {
            return null;
        }
        
        CertificateInfo info = new CertificateInfo();
        // getName() returns the RFC 2253 form, such as "CN=Ana,O=Org". The two dates below use
        // Date.toString, so they are formatted in the local time zone.
        info.subject = certificate.getSubjectX500Principal().getName();
        info.issuer = certificate.getIssuerX500Principal().getName();
        info.serialNumber = certificate.getSerialNumber().toString();
        info.notBefore = certificate.getNotBefore().toString();
        info.notAfter = certificate.getNotAfter().toString();
        
        return info;
    }
    
    /**
     * Classe interna para informações do certificado.
     */
    public static class CertificateInfo {
        public String subject;
        public String issuer;
        public String serialNumber;
        public String notBefore;
        public String notAfter;
    }
    
    /**
     * Gera um nome amigável baseado no certificado e fonte.
     */
    private void generateFriendlyName() {
        if (certificate != null) {
            // For example, subject "CN=Maria Silva,O=Org" with WINDOWS_STORE gives "Maria Silva"
            // and "Maria Silva (Windows Certificate Store)". A subject with no CN falls back to
            // "Certificado Digital".
            String subject = certificate.getSubjectX500Principal().getName();
            String cn = extractCN(subject);
            
            this.friendlyName = (cn != null) ? cn : "Certificado Digital";
            
            if (source != null) {
                this.description = String.format("%s (%s)", 
                    friendlyName, 
                    source.getDisplayName());
            } else {
                this.description = friendlyName;
            }
        }
    }
    
    /**
     * Extrai CN (Common Name) do subject DN.
     */
    private String extractCN(String dn) {
        try {
            // Formato: "CN=Nome,O=Org,..."
            // Vírgulas escapadas (\,) fazem parte do valor
            String[] parts = dn.split("(?<!\\\\),");
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("CN=")) {
                    return part.substring(3).replace("\\,", ",");
                }
            }
        } catch (Exception e) {
            // Em caso de erro, retornar null
        }
        // Reached when no part starts with "CN=", so callers apply their own default name.
        return null;
    }
    
    /**
     * Verifica se o certificado está disponível para uso.
     * 
     * @return true se pode ser usado para assinatura
     */
    public boolean isUsableForSigning() {
        // A certificate needs both a loaded key or a PIN route, and a certificate object.
        // PKCS11_TOKEN sources are exempt from needing the certificate. For example, requiresPin
        // true with PKCS11_TOKEN and a null certificate gives true, while both flags false always
        // gives false.
        return (hasPrivateKey || requiresPin) && 
               (certificate != null || source == CertificateSource.PKCS11_TOKEN);
    }
    
    /**
     * Obtém nome de exibição da fonte.
     * 
     * @return Nome amigável da fonte
     */
    public String getSourceDisplayName() {
        return source != null ? source.getDisplayName() : "Desconhecido";
    }
    
    @Override
    public String toString() {
        // Only the alias, source and flags are printed; the certificate and private key never
        // appear in this string.
        return String.format("DiscoveredCertificate{alias='%s', source=%s, requiresPin=%s, icpBrasil=%s}", 
                alias, source, requiresPin, icpBrasilCompliant);
    }
}
