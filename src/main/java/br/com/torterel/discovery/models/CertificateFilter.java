/*
 * Holds certificate search criteria as plain mutable values with no logic of its own, so any
 * filtering happens in whatever code reads these getters. An unset filter has every boolean false
 * and both source and subjectFilter null.
 */
package br.com.torterel.discovery.models;

/**
 * Filtro para busca e seleção de certificados.
 * Permite refinar resultados por critérios específicos.
 */
public class CertificateFilter {
    
    private boolean icpBrasilOnly;
    private boolean withPrivateKeyOnly;
    private CertificateSource source;
    private String subjectFilter;
    /**
     * validOnly and excludeExpired are stored independently; nothing here links them or checks
     * that they agree.
     */
    private boolean validOnly;
    private boolean excludeExpired;
    
    // Getters e Setters
    public boolean isIcpBrasilOnly() { return icpBrasilOnly; }
    public void setIcpBrasilOnly(boolean icpBrasilOnly) { this.icpBrasilOnly = icpBrasilOnly; }
    
    public boolean isWithPrivateKeyOnly() { return withPrivateKeyOnly; }
    public void setWithPrivateKeyOnly(boolean withPrivateKeyOnly) { this.withPrivateKeyOnly = withPrivateKeyOnly; }
    
    public CertificateSource getSource() { return source; }
    public void setSource(CertificateSource source) { this.source = source; }
    
    public String getSubjectFilter() { return subjectFilter; }
    public void setSubjectFilter(String subjectFilter) { this.subjectFilter = subjectFilter; }
    
    public boolean isValidOnly() { return validOnly; }
    public void setValidOnly(boolean validOnly) { this.validOnly = validOnly; }
    
    public boolean isExcludeExpired() { return excludeExpired; }
    public void setExcludeExpired(boolean excludeExpired) { this.excludeExpired = excludeExpired; }
}
