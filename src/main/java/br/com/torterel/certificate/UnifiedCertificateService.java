/*
 * Gathers every certificate the application can use by merging an automatic discovery service with
 * entries kept in a local KeyStore behind CertificateManager, and reports both sets in one result.
 * getAllCertificates runs discovery first, then loads the local entries, turns each into a
 * DiscoveredCertificate and drops those whose serial number is already present before building the
 * counts. The two stages fail independently, so a failure in one still returns whatever the other
 * produced. findCertificateByAlias uses the same two sources in the same order for a single
 * lookup.
 */
package br.com.torterel.certificate;

import br.com.torterel.discovery.CertificateDiscoveryService;
import br.com.torterel.discovery.models.CertificateDiscoveryResult;
import br.com.torterel.discovery.models.CertificateSource;
import br.com.torterel.discovery.models.DiscoveredCertificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço unificado que combina descoberta automática de certificados
 * com certificados uploadados manualmente no KeyStore local
 */
public class UnifiedCertificateService {
    
    private static final Logger logger = LoggerFactory.getLogger(UnifiedCertificateService.class);
    
    /**
     * Source of automatically discovered certificates; always queried before the local KeyStore.
     */
    private final CertificateDiscoveryService discoveryService;
    /**
     * Gives access to the manually uploaded certificates and private keys, looked up by alias.
     */
    private final CertificateManager certificateManager;
    
    public UnifiedCertificateService(CertificateDiscoveryService discoveryService, CertificateManager certificateManager) {
        this.discoveryService = discoveryService;
        this.certificateManager = certificateManager;
        logger.info("UnifiedCertificateService inicializado");
    }
    
    /**
     * Obtém todos os certificados: descobertos automaticamente + uploadados manualmente
     * @param useCache Se deve usar cache para certificados descobertos
     * @return CompletableFuture com resultado unificado
     */
    public CompletableFuture<UnifiedCertificateResult> getAllCertificates(boolean useCache) {
        // supplyAsync with no executor runs this body on the common ForkJoinPool, and the returned
        // future completes only after both stages have finished.
        return CompletableFuture.supplyAsync(() -> {
            // Taken before discovery starts, so searchDuration includes the time spent blocked
            // waiting for discovery.
            long startTime = System.currentTimeMillis();
            logger.info("Iniciando busca unificada de certificados (useCache: {})", useCache);
            
            List<DiscoveredCertificate> allCertificates = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            
            try {
                // 1. Descobrir certificados automaticamente
                logger.debug("Executando descoberta automática...");
                // get() blocks this async task until discovery completes; an execution failure or
                // interruption lands in the catch below instead of failing the whole future.
                CertificateDiscoveryResult discoveryResult = discoveryService.discoverAllCertificates(useCache).get();
                allCertificates.addAll(discoveryResult.getCertificates());
                // Errors reported by discovery are carried over as plain messages and do not stop
                // the upload stage.
                errors.addAll(discoveryResult.getErrors());
                
                logger.info("Descoberta automática: {} certificados encontrados", discoveryResult.getCertificates().size());
                
            } catch (Exception e) {
                logger.warn("Erro na descoberta automática: {}", e.getMessage());
                errors.add("Erro na descoberta automática: " + e.getMessage());
            }
            
            // A separate try block ensures the uploaded certificates are still loaded even if
            // discovery failed, in which case allCertificates is still empty and nothing is
            // filtered out as a duplicate.
            try {
                // 2. Carregar certificados uploadados manualmente
                logger.debug("Carregando certificados uploadados...");
                // getUploadedCertificates catches its own exceptions and only logs them, so
                // problems inside it never reach the errors list.
                List<DiscoveredCertificate> uploadedCertificates = getUploadedCertificates();
                
                // 3. Remover duplicatas (baseado no serial do certificado)
                List<DiscoveredCertificate> filteredUploaded = filterDuplicates(allCertificates, uploadedCertificates);
                // Uploaded entries are appended after the discovered ones, so discovered
                // certificates always come first in the result.
                allCertificates.addAll(filteredUploaded);
                
                logger.info("Certificados uploadados: {} encontrados, {} únicos adicionados", 
                           uploadedCertificates.size(), filteredUploaded.size());
                
            } catch (Exception e) {
                logger.warn("Erro ao carregar certificados uploadados: {}", e.getMessage());
                errors.add("Erro nos certificados uploadados: " + e.getMessage());
            }
            
            // 4. Construir resultado final
            UnifiedCertificateResult result = new UnifiedCertificateResult();
            result.setCertificates(allCertificates);
            result.setErrors(errors);
            result.setTotalFound(allCertificates.size());
            // Both counts come from each entry's source field. Example: 3 discovered plus 2
            // uploaded, where one upload shares a serial with a discovered certificate, gives a
            // total of 4, with 3 discovered and 1 uploaded.
            result.setDiscoveredCount((int) allCertificates.stream()
                .filter(c -> c.getSource() != CertificateSource.MANUAL_UPLOAD)
                .count());
            result.setUploadedCount((int) allCertificates.stream()
                .filter(c -> c.getSource() == CertificateSource.MANUAL_UPLOAD)
                .count());
            result.setSearchDuration(System.currentTimeMillis() - startTime);
            
            logger.info("Busca unificada concluída: {} total ({} descobertos, {} uploadados) em {}ms",
                       result.getTotalFound(), result.getDiscoveredCount(), 
                       result.getUploadedCount(), result.getSearchDuration());
            
            return result;
        });
    }
    
    /**
     * Obtém certificados uploadados do KeyStore local
     * @return Lista de certificados uploadados convertidos para DiscoveredCertificate
     */
    private List<DiscoveredCertificate> getUploadedCertificates() {
        // Never throws. A failure listing the aliases returns an empty list, and a failure on a
        // single alias skips only that entry.
        List<DiscoveredCertificate> uploadedCerts = new ArrayList<>();
        
        try {
            // Obter certificados uploadados do CertificateManager
            List<CertificateInfo> certInfos = certificateManager.getAvailableCertificates();
            
            for (CertificateInfo certInfo : certInfos) {
                // Handling each alias in its own try means one unreadable entry does not hide the
                // rest.
                try {
                    // Obter o certificado X509 pelo alias
                    X509Certificate cert = certificateManager.getCertificate(certInfo.getAlias());
                    // An alias with no X509 certificate is skipped without logging.
                    if (cert != null) {
                        // Converter X509Certificate + alias para DiscoveredCertificate
                        DiscoveredCertificate discovered = convertToDiscovered(cert, certInfo.getAlias());
                        uploadedCerts.add(discovered);
                    }
                } catch (Exception e) {
                    logger.debug("Erro ao processar certificado uploadado '{}': {}", certInfo.getAlias(), e.getMessage());
                }
            }
            
        } catch (Exception e) {
            logger.warn("Erro ao acessar certificados uploadados: {}", e.getMessage());
        }
        
        return uploadedCerts;
    }
    
    /**
     * Converte certificado uploadado para DiscoveredCertificate
     * @param cert Objeto X509Certificate
     * @param alias Alias do certificado
     * @return DiscoveredCertificate
     */
    private DiscoveredCertificate convertToDiscovered(X509Certificate cert, String alias) {
        DiscoveredCertificate discovered = new DiscoveredCertificate();
        
        discovered.setCertificate(cert);
        discovered.setAlias(alias);
        discovered.setSource(CertificateSource.MANUAL_UPLOAD);
        // Fixed label marking that the entry came from the local KeyStore.
        discovered.setStoreLocation("Local KeyStore");
        // PIN is set to false for uploaded certificates because their key is read straight from
        // the KeyStore.
        discovered.setRequiresPin(false);
        discovered.setHasPrivateKey(true);  // Valor inicial, ajustado abaixo conforme a chave privada
        
        // Tentar obter a chave privada
        try {
            // A null key or an exception both leave hasPrivateKey false, so that flag alone shows
            // whether a usable key was attached.
            PrivateKey privateKey = certificateManager.getPrivateKey(alias);
            if (privateKey != null) {
                discovered.setPrivateKey(privateKey);
                discovered.setHasPrivateKey(true);
            } else {
                discovered.setHasPrivateKey(false);
            }
        } catch (Exception e) {
            logger.debug("Não foi possível verificar chave privada para '{}': {}", alias, e.getMessage());
            discovered.setHasPrivateKey(false);
        }
        
        return discovered;
    }
    
    /**
     * Remove certificados duplicados baseado no serial number
     * @param existing Certificados já descobertos
     * @param newCerts Novos certificados para adicionar
     * @return Lista filtrada sem duplicatas
     */
    private List<DiscoveredCertificate> filterDuplicates(List<DiscoveredCertificate> existing, 
                                                         List<DiscoveredCertificate> newCerts) {
        // Serial numbers are compared as decimal strings from BigInteger.toString. A linear
        // List.contains check makes the cost proportional to existing × new.
        List<String> existingSerials = existing.stream()
            .map(c -> c.getCertificate() != null ? c.getCertificate().getSerialNumber().toString() : "")
            .collect(Collectors.toList());
        
        return newCerts.stream()
            .filter(cert -> {
                // An entry with no certificate has no serial to compare, so it is kept.
                if (cert.getCertificate() == null) return true;
                
                String serial = cert.getCertificate().getSerialNumber().toString();
                // Uploads are compared only against the existing list, not against each other, so
                // two uploads with the same serial both pass.
                boolean isDuplicate = existingSerials.contains(serial);
                
                if (isDuplicate) {
                    logger.debug("Certificado duplicado removido: {} (serial: {})", cert.getAlias(), serial);
                }
                
                return !isDuplicate;
            })
            .collect(Collectors.toList());
    }
    
    /**
     * Busca certificado por alias em ambas as fontes (descobertos + uploadados)
     * @param alias Alias do certificado
     * @return DiscoveredCertificate se encontrado, null caso contrário
     */
    public DiscoveredCertificate findCertificateByAlias(String alias) {
        // Discovery takes precedence: when both sources hold the same alias, the discovered entry
        // is returned.
        try {
            // 1. Buscar em certificados descobertos primeiro
            DiscoveredCertificate discovered = discoveryService.findCertificateByAlias(alias);
            if (discovered != null) {
                return discovered;
            }
            
            // 2. Buscar em certificados uploadados
            X509Certificate cert = certificateManager.getCertificate(alias);
            if (cert != null) {
                return convertToDiscovered(cert, alias);
            }
            
            return null;
            
        } catch (Exception e) {
            logger.warn("Erro ao buscar certificado '{}': {}", alias, e.getMessage());
            return null;
        }
    }
    
    /**
     * Resultado da busca unificada
     */
    public static class UnifiedCertificateResult {
        /**
         * Starts as empty lists. getAllCertificates replaces both through the setters with the
         * lists it built.
         */
        private List<DiscoveredCertificate> certificates = new ArrayList<>();
        private List<String> errors = new ArrayList<>();
        /**
         * Set by getAllCertificates to the size of certificates, which equals discoveredCount plus
         * uploadedCount.
         */
        private int totalFound;
        private int discoveredCount;          // Certificados descobertos automaticamente
        private int uploadedCount;            // Certificados uploadados manualmente
        /**
         * Wall-clock milliseconds measured with System.currentTimeMillis.
         */
        private long searchDuration;
        
        // Getters e Setters
        public List<DiscoveredCertificate> getCertificates() { return certificates; }
        /**
         * Keeps the caller's list reference, so later changes to that list show through this
         * getter.
         */
        public void setCertificates(List<DiscoveredCertificate> certificates) { this.certificates = certificates; }
        
        public List<String> getErrors() { return errors; }
        public void setErrors(List<String> errors) { this.errors = errors; }
        
        public int getTotalFound() { return totalFound; }
        public void setTotalFound(int totalFound) { this.totalFound = totalFound; }
        
        public int getDiscoveredCount() { return discoveredCount; }
        public void setDiscoveredCount(int discoveredCount) { this.discoveredCount = discoveredCount; }
        
        public int getUploadedCount() { return uploadedCount; }
        public void setUploadedCount(int uploadedCount) { this.uploadedCount = uploadedCount; }
        
        public long getSearchDuration() { return searchDuration; }
        public void setSearchDuration(long searchDuration) { this.searchDuration = searchDuration; }
    }
}
