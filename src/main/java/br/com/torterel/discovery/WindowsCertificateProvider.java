package br.com.torterel.discovery;

import br.com.torterel.discovery.models.CertificateSource;
import br.com.torterel.discovery.models.DiscoveredCertificate;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider para descoberta de certificados do Windows Certificate Store.
 * Específico para ambiente Windows; a descoberta usa o store Windows-MY.
 */
public class WindowsCertificateProvider implements CertificateProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(WindowsCertificateProvider.class);
    
    // Stores do Windows testados na inicialização
    private static final String[] STORE_TYPES = {"Windows-MY", "Windows-ROOT"};
    
    /**
     * Only Windows-MY is searched, with private keys. Windows-ROOT is opened only by initialize,
     * to log whether it is reachable.
     */
    @Override
    public List<DiscoveredCertificate> discoverCertificates() throws Exception {
        logger.info("Iniciando descoberta de certificados no Windows Certificate Store");
        
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        try {
            // Buscar no Windows-MY (certificados pessoais)
            List<DiscoveredCertificate> myCerts = loadFromStore("Windows-MY", true);
            certificates.addAll(myCerts);
            
            logger.info("Descoberta no Windows Store concluída: {} certificados encontrados", certificates.size());
            
        } catch (Exception e) {
            // This is reached only for failures outside loadFromStore, which catches its own
            // errors. The list is still returned, and may be empty.
            logger.warn("Não foi possível acessar Windows Certificate Store (pode estar vazio): {}", e.getMessage());
            logger.debug("Detalhes do erro:", e);
            // Não é um erro crítico - o Windows Store pode estar vazio
        }
        
        return certificates;
    }
    
    /**
     * Carrega certificados de um store específico do Windows.
     * 
     * @param storeType Tipo do store (Windows-MY, Windows-ROOT, etc.)
     * @param loadPrivateKeys Se deve tentar carregar chaves privadas
     * @return Lista de certificados encontrados
     */
    private List<DiscoveredCertificate> loadFromStore(String storeType, boolean loadPrivateKeys) throws Exception {
        
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        logger.debug("Carregando certificados do store: {}", storeType);
        
        try {
            // Tentar abrir o store
            KeyStore keyStore = KeyStore.getInstance(storeType);
            // An OS-backed store has no file or password to supply, so load(null, null) is how it
            // is opened.
            keyStore.load(null, null);
            
            // Iterar por todos os aliases
            Enumeration<String> aliases = keyStore.aliases();
            int processedCount = 0;
            
            // Each alias has its own try, so an entry that fails is logged and skipped without
            // ending the scan. processedCount includes those skipped entries.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                processedCount++;
                
                try {
                    // With loadPrivateKeys false, key entries fall through to isCertificateEntry,
                    // which is false for key entries. They are then skipped, not listed without a
                    // key.
                    if (loadPrivateKeys && keyStore.isKeyEntry(alias)) {
                        
                        DiscoveredCertificate cert = processKeyEntry(keyStore, alias, storeType);
                        if (cert != null) {
                            certificates.add(cert);
                            logger.debug("Certificado com chave privada encontrado: {}", alias);
                        }
                        
                    } else if (keyStore.isCertificateEntry(alias)) {
                        
                        // Certificado confiável (sem chave privada)
                        DiscoveredCertificate cert = processCertificateEntry(keyStore, alias, storeType);
                        if (cert != null) {
                            certificates.add(cert);
                            logger.debug("Certificado público encontrado: {}", alias);
                        }
                    }
                    
                } catch (Exception e) {
                    logger.debug("Erro ao processar certificado '{}': {}", alias, e.getMessage());
                    // Continuar com os demais certificados
                }
            }
            
            logger.debug("Store '{}' processado: {} entradas verificadas, {} certificados válidos encontrados", 
                        storeType, processedCount, certificates.size());
            
        } catch (Exception e) {
            // Store pode não existir ou não estar acessível
            logger.warn("Erro ao acessar store '{}' (pode estar vazio ou inacessível): {}", storeType, e.getMessage());
            logger.debug("Detalhes do erro:", e);
        }
        
        // Any failure opening or iterating the store returns the entries gathered before it,
        // possibly none, instead of throwing.
        return certificates;
    }
    
    /**
     * Processa uma entrada de chave privada.
     */
    private DiscoveredCertificate processKeyEntry(KeyStore keyStore, String alias, String storeType) {
        
        // This returns null when there is no certificate, when the certificate fails
        // isValidForSigning, or when anything throws. A key that cannot be read still yields an
        // entry, with hasPrivateKey false.
        try {
            // Obter certificado
            java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) 
                    keyStore.getCertificate(alias);
            
            if (certificate == null) {
                return null;
            }
            
            // Tentar obter chave privada (pode exigir autenticação)
            PrivateKey privateKey = null;
            try {
                // The key is read before the signing check, so the read is attempted even for
                // certificates that are rejected later. The password is null.
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } catch (Exception e) {
                logger.debug("Não foi possível carregar chave privada para '{}': {}", alias, e.getMessage());
                // Certificado ainda é válido, apenas sem acesso à chave
            }
            
            // Verificar se certificado é útil para assinatura
            if (!isValidForSigning(certificate)) {
                logger.debug("Certificado '{}' não é válido para assinatura", alias);
                return null;
            }
            
            // Criar objeto DiscoveredCertificate
            DiscoveredCertificate discCert = new DiscoveredCertificate();
            discCert.setCertificate(certificate);
            discCert.setPrivateKey(privateKey);
            discCert.setAlias(alias);
            discCert.setSource(CertificateSource.WINDOWS_STORE);
            discCert.setStoreLocation(storeType);
            // This store never sets requiresPin, so isUsableForSigning depends only on whether the
            // key was read.
            discCert.setRequiresPin(false);
            discCert.setHasPrivateKey(privateKey != null);
            
            return discCert;
            
        } catch (Exception e) {
            logger.debug("Erro ao processar entrada de chave '{}': {}", alias, e.getMessage());
            return null;
        }
    }
    
    /**
     * Processa uma entrada de certificado público.
     */
    private DiscoveredCertificate processCertificateEntry(KeyStore keyStore, String alias, String storeType) {
        
        // The filtering matches processKeyEntry, but privateKey is never set here.
        // isUsableForSigning is therefore false for these entries.
        try {
            java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) 
                    keyStore.getCertificate(alias);
            
            if (certificate == null) {
                return null;
            }
            
            if (!isValidForSigning(certificate)) {
                return null;
            }
            
            DiscoveredCertificate discCert = new DiscoveredCertificate();
            discCert.setCertificate(certificate);
            discCert.setAlias(alias);
            discCert.setSource(CertificateSource.WINDOWS_STORE);
            discCert.setStoreLocation(storeType);
            discCert.setRequiresPin(false);
            discCert.setHasPrivateKey(false); // É um certificado público
            
            return discCert;
            
        } catch (Exception e) {
            logger.debug("Erro ao processar entrada de certificado '{}': {}", alias, e.getMessage());
            return null;
        }
    }
    
    /**
     * Verifica se certificado é válido para assinatura digital.
     */
    private boolean isValidForSigning(X509Certificate certificate) {
        // checkValidity throws for an expired or not-yet-valid certificate, and the catch turns
        // that into false.
        try {
            // Verificar se não está expirado
            certificate.checkValidity();
            
            // Verificar key usage (se disponível)
            boolean[] keyUsage = certificate.getKeyUsage();
            // A null KeyUsage (extension absent) or an array shorter than two is accepted.
            // Otherwise digitalSignature (index 0) or nonRepudiation (index 1) must be set.
            if (keyUsage != null && keyUsage.length > 1) {
                // keyUsage[0] = digitalSignature
                // keyUsage[1] = nonRepudiation
                return keyUsage[0] || keyUsage[1]; // Pelo menos um deve ser true
            }
            
            // Se não tem KeyUsage, assumir que é válido
            return true;
            
        } catch (Exception e) {
            logger.debug("Certificado inválido: {}", e.getMessage());
            return false;
        }
    }
    
    @Override
    public boolean isAvailable() {
        
        String osName = System.getProperty("os.name");
        // A missing os.name property counts as not Windows.
        boolean isWindows = osName != null && osName.toLowerCase().contains("windows");
        
        if (isWindows) {
            try {
                // Tentar criar KeyStore para verificar se Windows Store está acessível
                KeyStore.getInstance("Windows-MY");
                return true;
            } catch (Exception e) {
                logger.debug("Windows Certificate Store não disponível: {}", e.getMessage());
                return false;
            }
        }
        
        return false;
    }
    
    @Override
    public String getProviderName() {
        return "Windows Certificate Store";
    }
    
    @Override
    public int getPriority() {
        return 10;
    }
    
    @Override
    public void initialize() throws Exception {
        // This method only logs. An inaccessible store neither throws nor makes the provider
        // unavailable.
        logger.debug("Inicializando Windows Certificate Provider");
        
        // Testar acesso aos stores principais
        for (String storeType : STORE_TYPES) {
            try {
                KeyStore testStore = KeyStore.getInstance(storeType);
                testStore.load(null, null);
                logger.debug("Store '{}' acessível", storeType);
            } catch (Exception e) {
                logger.warn("Store '{}' não acessível: {}", storeType, e.getMessage());
            }
        }
    }
}
