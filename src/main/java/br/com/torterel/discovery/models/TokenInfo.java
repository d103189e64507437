/*
 * Mutable description of one PKCS#11 token: the provider name, the path of the native library used
 * to reach it, the token label, and whether a login is needed. Every field is null or false until
 * set.
 */
package br.com.torterel.discovery.models;

/**
 * Informações de um token/smartcard PKCS#11
 */
public class TokenInfo {
    private String providerName;
    private String libraryPath;
    /**
     * False by default, so an instance that nobody filled in reads as "no login needed".
     */
    private boolean loginRequired;
    private String tokenLabel;
    
    public String getProviderName() { return providerName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    
    public String getLibraryPath() { return libraryPath; }
    public void setLibraryPath(String libraryPath) { this.libraryPath = libraryPath; }
    
    public boolean isLoginRequired() { return loginRequired; }
    public void setLoginRequired(boolean loginRequired) { this.loginRequired = loginRequired; }
    
    public String getTokenLabel() { return tokenLabel; }
    public void setTokenLabel(String tokenLabel) { this.tokenLabel = tokenLabel; }
}
