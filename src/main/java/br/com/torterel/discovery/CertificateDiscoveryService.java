/*
 * Finds signing certificates from several sources at once and caches the filtered result for five
 * minutes. The constructor keeps only the providers that report themselves available and
 * initialize without error, sorted by ascending priority. A discovery runs on the common pool and
 * hands each provider to a four-thread pool, then waits for each provider in turn. It then drops
 * certificates that are expired, lack a signing key usage or lack a private key, attaches
 * ICP-Brasil validation to the rest, and stores them in the cache. Filter and alias lookups reuse
 * that result, and shutdown() releases the providers and the pool.
 */
package br.com.torterel.discovery;

import br.com.torterel.discovery.models.CertificateDiscoveryResult;
import br.com.torterel.discovery.models.CertificateFilter;
import br.com.torterel.discovery.models.CertificateSource;
import br.com.torterel.discovery.models.DiscoveredCertificate;
import br.com.torterel.icpbrasil.ICPBrasilService;
import br.com.torterel.icpbrasil.ICPBrasilValidationResult;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CertificateDiscoveryService - Serviço principal para descoberta automática de certificados
 * Integra múltiplas fontes e otimiza performance com paralelismo
 */
public class CertificateDiscoveryService {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateDiscoveryService.class);
    
    /**
     * Available providers in ascending priority order, fixed at construction. This order sets the
     * order of certificates and provider statuses in each result.
     */
    private final List<CertificateProvider> providers;
    /**
     * Called from parallel-stream threads during enrichment, so it may run concurrently: one
     * validateCertificate call per certificate that has an X509 certificate.
     */
    private final ICPBrasilService icpBrasilService;
    /**
     * Four threads, owned by this service and released in shutdown(). Each per-provider task runs
     * on this pool; the outer discovery task, which waits for them, runs on the common pool.
     */
    private final ExecutorService executorService;
    /**
     * Shared by all discovery calls and lookups. Only discoverAllCertificates writes it, and
     * invalidateCache clears it.
     */
    private final CertificateCache cache;
    
    // Cache de certificados para otimização
    private static class CertificateCache {
        /**
         * Null means never filled or invalidated. A cached empty list still counts as a valid
         * entry.
         */
        private List<DiscoveredCertificate> cachedCertificates;
        private long cacheTimestamp;
        /**
         * 5 × 60 × 1000 = 300000 ms. A list stored at time T is served until T + 299999 ms and
         * refused from T + 300000.
         */
        private static final long CACHE_DURATION_MS = 5 * 60 * 1000; // 5 minutos
        
        /**
         * Synchronized with the other methods, so the null check and the timestamp read see one
         * consistent update.
         */
        public synchronized boolean isValid() {
            return cachedCertificates != null && 
                   (System.currentTimeMillis() - cacheTimestamp) < CACHE_DURATION_MS;
        }
        
        public synchronized void update(List<DiscoveredCertificate> certificates) {
            // Copies the list so later changes by the caller don't alter the cache. The
            // certificate objects themselves are shared.
            this.cachedCertificates = new ArrayList<>(certificates);
            this.cacheTimestamp = System.currentTimeMillis();
        }
        
        public synchronized List<DiscoveredCertificate> getCertificates() {
            // Returns a fresh list on each call, so callers may sort or filter it. An invalidated
            // cache yields an empty list rather than null.
            return cachedCertificates != null ? new ArrayList<>(cachedCertificates) : new ArrayList<>();
        }
        
        public synchronized void invalidate() {
            // Clearing the list makes isValid return false until the next update.
            this.cachedCertificates = null;
            this.cacheTimestamp = 0;
        }
    }
    
    /**
     * Construtor principal
     */
    public CertificateDiscoveryService(ICPBrasilService icpBrasilService) {
        this.icpBrasilService = icpBrasilService;
        // Up to four providers are queried at once and extra tasks queue. The default thread
        // factory makes non-daemon threads, so shutdown() must be called to let them end.
        this.executorService = Executors.newFixedThreadPool(4);
        this.cache = new CertificateCache();
        
        // Inicializar providers
        this.providers = initializeProviders();
        
        logger.info("CertificateDiscoveryService inicializado com {} providers", providers.size());
    }
    
    /**
     * Inicializa todos os providers disponíveis
     */
    private List<CertificateProvider> initializeProviders() {
        List<CertificateProvider> availableProviders = new ArrayList<>();
        
        // Lista de providers a inicializar
        List<CertificateProvider> candidateProviders = Arrays.asList(
            new WindowsCertificateProvider(),
            new PKCS11CertificateProvider()
        );
        
        // Inicializar apenas providers disponíveis
        for (CertificateProvider provider : candidateProviders) {
            // A provider whose availability check or initialization throws is left out for the
            // life of this service. The other candidates still load.
            try {
                if (provider.isAvailable()) {
                    provider.initialize();
                    availableProviders.add(provider);
                    logger.info("Provider habilitado: {} (prioridade: {})", 
                               provider.getProviderName(), provider.getPriority());
                } else {
                    logger.debug("Provider não disponível: {}", provider.getProviderName());
                }
            } catch (Exception e) {
                logger.warn("Erro ao inicializar provider {}: {}", 
                           provider.getProviderName(), e.getMessage());
            }
        }
        
        // Ordenar por prioridade
        availableProviders.sort((p1, p2) -> Integer.compare(p1.getPriority(), p2.getPriority()));
        
        // Sorted ascending, so a priority of 20 comes before the interface default of 50. List
        // sort is stable, so equal priorities keep the candidate order.
        return availableProviders;
    }
    
    /**
     * Descobre todos os certificados disponíveis
     * @param useCache Se deve usar cache (padrão: true)
     * @return Resultado com todos os certificados encontrados
     */
    public CompletableFuture<CertificateDiscoveryResult> discoverAllCertificates(boolean useCache) {
        // The outer task runs on the common ForkJoinPool, not on executorService. It can block
        // waiting on provider tasks without holding one of the four threads.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            
            // Verificar cache primeiro
            if (useCache && cache.isValid()) {
                // A cache hit skips every provider. With useCache false the cache is bypassed here
                // but is still overwritten below.
                logger.info("Usando certificados do cache");
                return createResultFromCache();
            }
            
            logger.info("Iniciando descoberta de certificados em {} providers...", providers.size());
            
            // Holds the unfiltered union across providers; its size becomes totalFound.
            List<DiscoveredCertificate> allCertificates = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            
            CertificateDiscoveryResult result = new CertificateDiscoveryResult();
            
            // Executar descoberta em paralelo
            List<CompletableFuture<ProviderResult>> futures = providers.stream()
                    .map(provider -> CompletableFuture.supplyAsync(() -> {
                        // Each provider runs as its own task on executorService. A thrown
                        // exception becomes a ProviderResult with an empty list and the message as
                        // its error, so one failing provider does not fail the whole discovery.
                        long providerStart = System.currentTimeMillis();
                        try {
                            logger.debug("Executando descoberta no provider: {}", provider.getProviderName());
                            List<DiscoveredCertificate> certs = provider.discoverCertificates();
                            long providerDuration = System.currentTimeMillis() - providerStart;
                            return new ProviderResult(provider.getProviderName(), certs, null, providerDuration);
                        } catch (Exception e) {
                            long providerDuration = System.currentTimeMillis() - providerStart;
                            logger.warn("Erro no provider {}: {}", provider.getProviderName(), e.getMessage());
                            return new ProviderResult(provider.getProviderName(), new ArrayList<>(), 
                                                    e.getMessage(), providerDuration);
                        }
                    }, executorService))
                    .collect(Collectors.toList());
            
            // Coletar resultados
            for (CompletableFuture<ProviderResult> future : futures) {
                try {
                    // Futures are awaited in priority order, each for up to 30 seconds counted
                    // from when its own wait begins, so three slow providers can delay the result
                    // by about 90 seconds. On a timeout the catch below runs: that provider gets
                    // no status entry, its task keeps running on the pool, and an "Erro interno"
                    // line is added.
                    ProviderResult providerResult = future.get(30, TimeUnit.SECONDS);
                    
                    allCertificates.addAll(providerResult.certificates);
                    
                    // Adicionar status do provider
                    CertificateDiscoveryResult.ProviderStatus status = 
                            new CertificateDiscoveryResult.ProviderStatus(providerResult.providerName);
                    // Available here means the discovery call did not throw, not merely that the
                    // provider was enabled.
                    status.setAvailable(providerResult.error == null);
                    status.setCertificatesFound(providerResult.certificates.size());
                    status.setError(providerResult.error);
                    status.setExecutionTime(providerResult.executionTime);
                    
                    result.addProviderStatus(status);
                    
                    // Error lines take the form "provider name: message".
                    if (providerResult.error != null) {
                        errors.add(providerResult.providerName + ": " + providerResult.error);
                    }
                    
                } catch (Exception e) {
                    logger.error("Erro ao aguardar provider: {}", e.getMessage());
                    errors.add("Erro interno: " + e.getMessage());
                }
            }
            
            logger.info("Descoberta bruta concluída: {} certificados encontrados", allCertificates.size());
            
            // Filtrar e validar certificados
            List<DiscoveredCertificate> validCertificates = filterAndValidateCertificates(allCertificates);
            
            // Atualizar cache
            cache.update(validCertificates);
            
            // Configurar resultado final
            result.setCertificates(validCertificates);
            result.setErrors(errors);
            // totalFound counts before filtering and validCertificates after: 7 found with 2
            // expired gives 7 and 5. The cache is updated even when errors occurred, so a run
            // where every provider failed caches an empty list for five minutes.
            result.setTotalFound(allCertificates.size());
            result.setValidCertificates(validCertificates.size());
            // Measured from the start of the outer task, so it includes waiting, filtering and
            // ICP-Brasil validation.
            result.setDiscoveryDuration(System.currentTimeMillis() - startTime);
            
            logger.info("Descoberta concluída: {} certificados encontrados, {} válidos ({}ms)",
                       allCertificates.size(), validCertificates.size(), result.getDiscoveryDuration());
            
            return result;
        });
    }
    
    /**
     * Descobre certificados usando cache
     */
    public CompletableFuture<CertificateDiscoveryResult> discoverAllCertificates() {
        // Uses the cache, so a call within five minutes of the last discovery returns without
        // querying providers.
        return discoverAllCertificates(true);
    }
    
    /**
     * Cria resultado a partir do cache
     */
    private CertificateDiscoveryResult createResultFromCache() {
        // Only the filtered list is cached, so the raw total from the original run is lost. Both
        // counts report the cached size, and no errors are set.
        List<DiscoveredCertificate> cachedCerts = cache.getCertificates();
        
        CertificateDiscoveryResult result = new CertificateDiscoveryResult();
        result.setCertificates(cachedCerts);
        result.setTotalFound(cachedCerts.size());
        result.setValidCertificates(cachedCerts.size());
        result.setDiscoveryDuration(0); // Cache instantâneo
        
        // Status dos providers (todos considerados disponíveis)
        for (CertificateProvider provider : providers) {
            CertificateDiscoveryResult.ProviderStatus status = 
                    new CertificateDiscoveryResult.ProviderStatus(provider.getProviderName());
            // These statuses are synthesized: every provider is marked available with zero
            // certificates and no execution time, whatever happened in the run that filled the
            // cache.
            status.setAvailable(true);
            status.setCertificatesFound(0); // Não relevante para cache
            result.addProviderStatus(status);
        }
        
        return result;
    }
    
    /**
     * Filtra e valida certificados encontrados
     */
    private List<DiscoveredCertificate> filterAndValidateCertificates(List<DiscoveredCertificate> certificates) {
        logger.debug("Iniciando validação de {} certificados", certificates.size());
        
        // A parallel stream on the common pool; collect keeps the input order.
        // enrichWithICPValidation changes each certificate in place, so the same objects held by
        // the cache carry the ICP-Brasil result.
        return certificates.parallelStream()
                .filter(this::isValidCertificate)
                .filter(this::hasPrivateKeyOrIsToken)
                .map(this::enrichWithICPValidation)
                .collect(Collectors.toList());
    }
    
    /**
     * Verifica se certificado é válido
     */
    private boolean isValidCertificate(DiscoveredCertificate cert) {
        // Entries with no X509 certificate pass only when they need a PIN, as the PKCS#11
        // placeholders for locked tokens do.
        if (cert.getCertificate() == null) {
            // Tokens podem não ter certificado visível até PIN ser fornecido
            return cert.isRequiresPin();
        }
        
        // checkValidity throws for a certificate that is expired or not yet valid at the current
        // time, and any exception here marks the certificate invalid.
        try {
            X509Certificate x509 = cert.getCertificate();
            
            // Verificar validade temporal
            x509.checkValidity();
            
            // Verificar key usage (deve permitir assinatura digital)
            boolean[] keyUsage = x509.getKeyUsage();
            // A missing key usage extension means no restriction, so the certificate is kept.
            // Otherwise digitalSignature or nonRepudiation must be set: [true,false,...] passes,
            // while keyEncipherment alone, [false,false,true,...], fails.
            if (keyUsage != null) {
                // Índice 0 = digitalSignature, 1 = nonRepudiation
                if (!keyUsage[0] && !keyUsage[1]) {
                    return false;
                }
            }
            
            return true;
        } catch (Exception e) {
            logger.debug("Certificado inválido: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Verifica se tem chave privada ou é token
     */
    private boolean hasPrivateKeyOrIsToken(DiscoveredCertificate cert) {
        // Passing any one of the three checks is enough, so a PKCS#11 token certificate is kept
        // even when hasPrivateKey is false.
        return cert.isHasPrivateKey() || cert.isRequiresPin() || 
               cert.getSource() == CertificateSource.PKCS11_TOKEN;
    }
    
    /**
     * Enriquece certificado com validação ICP-Brasil
     */
    private DiscoveredCertificate enrichWithICPValidation(DiscoveredCertificate cert) {
        // Entries without a certificate are returned unchanged, with no validation attached.
        if (cert.getCertificate() != null) {
            try {
                ICPBrasilValidationResult validation = 
                        icpBrasilService.validateCertificate(cert.getCertificate());
                cert.setIcpValidation(validation);
                cert.setIcpBrasilCompliant(validation.isValid());
                
                logger.debug("Certificado '{}' - ICP-Brasil: {}", 
                           cert.getAlias(), validation.isValid() ? "Válido" : "Inválido");
            } catch (Exception e) {
                logger.debug("Erro na validação ICP-Brasil para '{}': {}", cert.getAlias(), e.getMessage());
                // When the validator throws, the certificate is marked non-compliant but stays in
                // the list, with no validation result set.
                cert.setIcpBrasilCompliant(false);
            }
        }
        return cert;
    }
    
    /**
     * Encontra certificados baseado em filtro específico
     */
    public CompletableFuture<List<DiscoveredCertificate>> findCertificates(CertificateFilter filter) {
        // Goes through the cached path, so the filter applies to the last discovered list while it
        // is under five minutes old.
        return discoverAllCertificates().thenApply(result -> 
                result.getCertificates().stream()
                        .filter(cert -> matchesFilter(cert, filter))
                        .collect(Collectors.toList())
        );
    }
    
    /**
     * Verifica se certificado atende ao filtro
     */
    private boolean matchesFilter(DiscoveredCertificate cert, CertificateFilter filter) {
        // Filtro por ICP-Brasil
        if (filter.isIcpBrasilOnly() && !cert.isIcpBrasilCompliant()) {
            // The compliance flag comes from enrichment, so a certificate whose validation threw
            // counts as non-compliant here.
            return false;
        }
        
        // Filtro por chave privada
        if (filter.isWithPrivateKeyOnly() && !cert.isHasPrivateKey() && !cert.isRequiresPin()) {
            // Requiring a private key also accepts a certificate that only needs a PIN.
            return false;
        }
        
        // Filtro por fonte
        if (filter.getSource() != null && cert.getSource() != filter.getSource()) {
            // A null source in the filter matches every source.
            return false;
        }
        
        // Filtro por subject
        if (filter.getSubjectFilter() != null && cert.getCertificate() != null) {
            // Case-insensitive substring match on the full subject DN: filter "SIGNER" against
            // "CN=Test Signer,O=Example" compares "signer" with "cn=test signer,o=example" and
            // matches. An entry with no X509 certificate skips this check and both validity checks
            // below, so token placeholders pass them.
            String subject = cert.getCertificate().getSubjectX500Principal().getName().toLowerCase();
            if (!subject.contains(filter.getSubjectFilter().toLowerCase())) {
                return false;
            }
        }
        
        // Filtro por válido apenas
        if (filter.isValidOnly() && cert.getCertificate() != null) {
            // Both validity flags run the same checkValidity test, so setting either one rejects
            // certificates outside their validity period at the time of the call.
            try {
                cert.getCertificate().checkValidity();
            } catch (Exception e) {
                return false;
            }
        }
        
        // Filtro por não expirado
        if (filter.isExcludeExpired() && cert.getCertificate() != null) {
            try {
                cert.getCertificate().checkValidity();
            } catch (Exception e) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Encontra certificado por alias específico
     */
    public DiscoveredCertificate findCertificateByAlias(String alias) {
        // On a hit, the first certificate in cached order with an equal alias is returned. A miss
        // in a valid cache returns null without rediscovery.
        if (cache.isValid()) {
            return cache.getCertificates().stream()
                    .filter(cert -> alias.equals(cert.getAlias()))
                    .findFirst()
                    .orElse(null);
        }
        
        // Se não está em cache, fazer descoberta completa
        try {
            // Blocks the caller for up to 30 seconds and forces a fresh discovery, which also
            // refreshes the cache. A timeout, interruption or failure is logged and yields null.
            CertificateDiscoveryResult result = discoverAllCertificates(false).get(30, TimeUnit.SECONDS);
            return result.getCertificates().stream()
                    .filter(cert -> alias.equals(cert.getAlias()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            logger.error("Erro ao buscar certificado por alias: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Invalida cache de certificados
     */
    public void invalidateCache() {
        // After this, the next discoverAllCertificates call queries every provider, even with
        // useCache true.
        cache.invalidate();
        logger.info("Cache de certificados invalidado");
    }
    
    /**
     * Finaliza o service e libera recursos
     */
    public void shutdown() {
        logger.info("Finalizando CertificateDiscoveryService");
        
        // Limpar providers
        for (CertificateProvider provider : providers) {
            try {
                // Each provider is cleaned up even when an earlier one throws.
                provider.cleanup();
            } catch (Exception e) {
                logger.warn("Erro ao limpar provider {}: {}", provider.getProviderName(), e.getMessage());
            }
        }
        
        // Finalizar executor service
        executorService.shutdown();
        try {
            // Waits up to 5 seconds for running provider tasks, then interrupts them. Once the
            // pool is shut down, any later discovery that reaches the providers fails because the
            // pool rejects new tasks.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Resultado interno de um provider
     */
    private static class ProviderResult {
        final String providerName;
        final List<DiscoveredCertificate> certificates;
        /**
         * Null on success. A non-null message marks the provider unavailable in its status and
         * adds an error line.
         */
        final String error;
        /**
         * Milliseconds spent inside the provider call, measured on both success and failure.
         */
        final long executionTime;
        
        ProviderResult(String providerName, List<DiscoveredCertificate> certificates, 
                      String error, long executionTime) {
            this.providerName = providerName;
            this.certificates = certificates;
            this.error = error;
            this.executionTime = executionTime;
        }
    }
}
