/*
 * Mutable aggregate of one discovery run over several providers: the certificates found, error
 * texts, one ProviderStatus per provider, and the counters and duration of the run. The list
 * getters return the live lists, so callers can add to them directly. The providerStatus list is
 * final and grows only through addProviderStatus or that live list, while the certificates and
 * errors lists can be replaced whole. The counters are not derived from the lists and must be set
 * explicitly.
 */
package br.com.torterel.discovery.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado da descoberta de certificados em todos os providers
 */
public class CertificateDiscoveryResult {
    
    /**
     * Starts empty, so getCertificates() returns a non-null list unless setCertificates(null) is
     * called.
     */
    private List<DiscoveredCertificate> certificates = new ArrayList<>();
    private List<String> errors = new ArrayList<>();
    /**
     * Final, so it can only be appended to; nothing rejects two entries with the same provider
     * name.
     */
    private final List<ProviderStatus> providerStatus = new ArrayList<>();
    /**
     * Set by the caller and not recomputed from certificates.size(), so the two values can
     * disagree.
     */
    private int totalFound;
    private int validCertificates;
    /**
     * The unit is chosen by whoever sets it; nothing here converts it.
     */
    private long discoveryDuration;
    
    public List<DiscoveredCertificate> getCertificates() { return certificates; }
    public void setCertificates(List<DiscoveredCertificate> certificates) { this.certificates = certificates; }
    
    public List<String> getErrors() { return errors; }
    public void setErrors(List<String> errors) { this.errors = errors; }
    
    public List<ProviderStatus> getProviderStatus() { return providerStatus; }
    public void addProviderStatus(ProviderStatus status) { providerStatus.add(status); }
    
    public int getTotalFound() { return totalFound; }
    public void setTotalFound(int totalFound) { this.totalFound = totalFound; }
    
    public int getValidCertificates() { return validCertificates; }
    public void setValidCertificates(int validCertificates) { this.validCertificates = validCertificates; }
    
    public long getDiscoveryDuration() { return discoveryDuration; }
    public void setDiscoveryDuration(long discoveryDuration) { this.discoveryDuration = discoveryDuration; }
    
    /**
     * Situação de um provider na última descoberta
     */
    public static class ProviderStatus {
        /**
         * The only field without a setter, fixed at construction; the other fields stay false, 0
         * or null until the run records them.
         */
        private final String providerName;
        private boolean available;
        private int certificatesFound;
        /**
         * Null means no error was recorded; it is independent of available, so a provider can be
         * marked available and still carry an error.
         */
        private String error;
        private long executionTime;
        
        public ProviderStatus(String providerName) {
            this.providerName = providerName;
        }
        
        public String getProviderName() { return providerName; }
        
        public boolean isAvailable() { return available; }
        public void setAvailable(boolean available) { this.available = available; }
        
        public int getCertificatesFound() { return certificatesFound; }
        public void setCertificatesFound(int certificatesFound) { this.certificatesFound = certificatesFound; }
        
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        
        public long getExecutionTime() { return executionTime; }
        public void setExecutionTime(long executionTime) { this.executionTime = executionTime; }
    }
}
