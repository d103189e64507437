package br.com.torterel.discovery.models;

/**
 * Enumeração das fontes possíveis de certificados.
 */
public enum CertificateSource {
    
    /**
     * Windows Certificate Store
     */
    WINDOWS_STORE("Windows Certificate Store"),
    
    /**
     * macOS Keychain
     */
    MACOS_KEYCHAIN("macOS Keychain"),
    
    /**
     * NSS Database
     */
    NSS_DATABASE("NSS Database"),
    
    /**
     * Token/Smartcard via PKCS#11
     */
    PKCS11_TOKEN("Token/Smartcard"),
    
    /**
     * Arquivo no sistema de arquivos
     */
    FILE_SYSTEM("Arquivo do Sistema"),
    
    /**
     * Upload manual
     */
    MANUAL_UPLOAD("Upload Manual");
    
    /**
     * The display name is embedded in DiscoveredCertificate descriptions and in
     * getSourceDisplayName. Changing it changes the text shown for every certificate.
     */
    private final String displayName;
    
    CertificateSource(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
}
