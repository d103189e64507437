/*
 * Finds signing certificates on hardware tokens and smartcards through the JDK's SunPKCS11
 * provider. For the running OS it keeps the known PKCS#11 library paths that exist on disk. For
 * each library it builds an inline configuration, registers a provider for slot 0 and probes slots
 * 0 to 3. Each slot's keystore is opened without a PIN: key entries whose certificate can sign
 * become results, and a slot that cannot be opened yields one PIN-required placeholder instead.
 * The slot 0 provider is removed from the security providers when the library is done, and the
 * class keeps no state between calls.
 */
package br.com.torterel.discovery;

import br.com.torterel.discovery.models.CertificateSource;
import br.com.torterel.discovery.models.DiscoveredCertificate;
import br.com.torterel.discovery.models.TokenInfo;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKCS11CertificateProvider - Provider para tokens e smartcards via PKCS#11
 * Suporta SafeNet, Gemalto, OpenSC e outras bibliotecas padrão
 */
public class PKCS11CertificateProvider implements CertificateProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(PKCS11CertificateProvider.class);
    
    // Bibliotecas PKCS#11 conhecidas para tokens brasileiros e internacionais
    private static final List<String> WINDOWS_LIBRARIES = Arrays.asList(
        "C:\\Windows\\System32\\eTPKCS11.dll",     // SafeNet eToken
        "C:\\Windows\\System32\\gclib.dll",        // Gemalto
        "C:\\Windows\\System32\\aetpkss1.dll",
        "C:\\Windows\\System32\\ngp11v211.dll",
        "C:\\Windows\\System32\\watchdata\\Watchdata Brazil CSP v1.0\\WDPKCS.dll", // Watchdata
        "C:\\Windows\\System32\\acpkcs211.dll",
        "C:\\Windows\\System32\\dkck201.dll",
        "C:\\Windows\\System32\\opensc-pkcs11.dll" // OpenSC universal
    );
    
    /**
     * Libraries are checked and tried in this order. Paths for 32-bit, 64-bit and manual installs
     * are all listed, since only the ones that exist on disk are used.
     */
    private static final List<String> LINUX_LIBRARIES = Arrays.asList(
        "/usr/lib/libeToken.so",                   // SafeNet eToken
        "/usr/lib/x86_64-linux-gnu/libeToken.so",  // SafeNet eToken (64-bit)
        "/usr/local/lib/libeToken.so",             // SafeNet eToken (manual install)
        "/usr/lib/libaetpkss.so",
        "/usr/lib/libgclib.so",                    // Gemalto
        "/usr/lib/opensc-pkcs11.so",               // OpenSC universal
        "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so", // OpenSC (64-bit)
        "/usr/local/lib/opensc-pkcs11.so"          // OpenSC (manual)
    );
    
    /**
     * The OpenSC path under /usr/local/lib also appears in the Linux list. Which list applies
     * depends only on the os.name test.
     */
    private static final List<String> MACOS_LIBRARIES = Arrays.asList(
        "/usr/local/lib/libeToken.dylib",          // SafeNet eToken
        "/Library/Frameworks/eToken.framework/Versions/Current/libetoken.dylib",
        "/usr/local/lib/opensc-pkcs11.so",         // OpenSC
        "/Library/OpenSC/lib/opensc-pkcs11.so"     // OpenSC (system install)
    );
    
    @Override
    public List<DiscoveredCertificate> discoverCertificates() throws Exception {
        logger.info("Iniciando descoberta de certificados PKCS#11 (tokens/smartcards)");
        
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        // Obter lista de bibliotecas disponíveis
        List<String> availableLibraries = getAvailableLibraries();
        
        logger.info("Bibliotecas PKCS#11 encontradas: {}", availableLibraries.size());
        
        // Tentar conectar com cada biblioteca disponível
        for (String library : availableLibraries) {
            // A library that fails to load is logged at debug and skipped, so failures never leave
            // this loop. The service therefore reports this provider as available even when every
            // library failed.
            try {
                logger.debug("Tentando carregar biblioteca: {}", library);
                List<DiscoveredCertificate> libCerts = loadFromPKCS11Library(library);
                certificates.addAll(libCerts);
                logger.debug("Biblioteca '{}' processada: {} certificados", library, libCerts.size());
            } catch (Exception e) {
                logger.debug("Erro ao carregar biblioteca PKCS#11 '{}': {}", library, e.getMessage());
            }
        }
        
        logger.info("Descoberta PKCS#11 concluída: {} certificados encontrados", certificates.size());
        return certificates;
    }
    
    /**
     * Obtém lista de bibliotecas PKCS#11 disponíveis no sistema
     */
    private List<String> getAvailableLibraries() {
        List<String> available = new ArrayList<>();
        // Matching is by substring of the lowercased os.name, with windows tested first: "Windows
        // 11" matches "windows" and "Mac OS X" matches "mac". Any other system gets an empty list,
        // which makes isAvailable false, so the provider is never enabled.
        String osName = System.getProperty("os.name").toLowerCase();
        List<String> candidates;
        
        if (osName.contains("windows")) {
            candidates = WINDOWS_LIBRARIES;
        } else if (osName.contains("linux")) {
            candidates = LINUX_LIBRARIES;
        } else if (osName.contains("mac")) {
            candidates = MACOS_LIBRARIES;
        } else {
            logger.warn("Sistema operacional não suportado para PKCS#11: {}", osName);
            return available;
        }
        
        // Verificar quais bibliotecas existem no sistema
        for (String library : candidates) {
            // Only existence is checked. A file that exists but cannot be loaded as a PKCS#11
            // module fails later in loadFromPKCS11Library.
            if (new File(library).exists()) {
                available.add(library);
                logger.debug("Biblioteca PKCS#11 encontrada: {}", library);
            }
        }
        
        return available;
    }
    
    /**
     * Carrega certificados de uma biblioteca PKCS#11 específica
     */
    private List<DiscoveredCertificate> loadFromPKCS11Library(String libraryPath) throws Exception {
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        // Configuração do provider PKCS#11
        String providerName = "SmartCard-" + System.currentTimeMillis();
        // Uses the SunPKCS11 key=value format, one entry per line. With /usr/lib/opensc-pkcs11.so
        // it reads name=SmartCard-<millis>, library=/usr/lib/opensc-pkcs11.so, slotListIndex=0,
        // showInfo=false. The time-based name lets the registered provider be found and removed by
        // name afterwards.
        String config = String.format(
            "name=%s\nlibrary=%s\nslotListIndex=0\nshowInfo=false",
            providerName, libraryPath
        );
        
        Provider pkcs11Provider = null;
        
        try {
            // Tentar carregar provider PKCS#11
            pkcs11Provider = createPKCS11Provider(config);
            // Only the slot 0 provider is added to Security. The providers for slots 1 to 3 go
            // straight to KeyStore.getInstance and are never registered.
            Security.addProvider(pkcs11Provider);
            
            // Percorrer os slots
            int slotCount = 4; // Verificar até 4 slots
            
            // Slot indexes 0 to 3 are probed. A slot that cannot be configured or opened throws,
            // is logged at debug and skipped, so the loop always tries all four.
            for (int slot = 0; slot < slotCount; slot++) {
                try {
                    // Slot 0 usa o provider registrado acima; os demais, um provider configurado para o próprio slot
                    Provider slotProvider = slot == 0 ? pkcs11Provider
                        : createPKCS11Provider(config.replace("slotListIndex=0", "slotListIndex=" + slot));
                    List<DiscoveredCertificate> slotCerts = loadFromSlot(slotProvider, slot, libraryPath);
                    certificates.addAll(slotCerts);
                    
                    if (!slotCerts.isEmpty()) {
                        logger.debug("Slot {} da biblioteca '{}': {} certificados encontrados", 
                                   slot, libraryPath, slotCerts.size());
                    }
                } catch (Exception e) {
                    logger.debug("Slot {} não disponível ou sem certificados: {}", slot, e.getMessage());
                }
            }
            
        } finally {
            // Remover provider ao final
            if (pkcs11Provider != null) {
                try {
                    // Runs in finally, so the registered provider is removed even when a slot
                    // probe throws. Removal uses the name returned by getName, which is the name
                    // the provider was added under.
                    Security.removeProvider(pkcs11Provider.getName());
                } catch (Exception e) {
                    logger.debug("Erro ao remover provider PKCS#11: {}", e.getMessage());
                }
            }
        }
        
        return certificates;
    }
    
    /**
     * Cria provider PKCS#11 configurando o SunPKCS11 instalado (Java 9+)
     */
    private Provider createPKCS11Provider(String config) throws Exception {
        // configure() returns a new provider instance; a configuration that starts with "--" is
        // read inline instead of as a file name.
        try {
            // On a JDK without an installed SunPKCS11 provider, getProvider returns null and this
            // call throws a NullPointerException. That exception is wrapped below like any other
            // configure failure.
            return Security.getProvider("SunPKCS11").configure("--" + config);
        } catch (Exception e) {
            throw new Exception("Não foi possível criar provider PKCS#11: " + e.getMessage(), e);
        }
    }
    
    /**
     * Carrega certificados de um slot específico
     */
    private List<DiscoveredCertificate> loadFromSlot(Provider provider, int slot, String libraryPath) throws Exception {
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        try {
            // Inicializar KeyStore PKCS#11
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            
            // Any failure while loading or reading the entries produces one placeholder for the
            // slot, not only a wrong-PIN error. The slot is not retried with a PIN here.
            try {
                // Tentar acessar sem senha primeiro (alguns tokens permitem)
                keyStore.load(null, null);
                certificates.addAll(processPKCS11KeyStore(keyStore, provider, libraryPath, false));
            } catch (Exception e) {
                logger.debug("Token detectado mas requer PIN: {}", e.getMessage());
                
                // Token detectado mas requer PIN
                DiscoveredCertificate placeholder = createTokenPlaceholder(provider, libraryPath, e.getMessage());
                certificates.add(placeholder);
            }
            
        } catch (Exception e) {
            // Only a failure creating the keystore reaches here. It is rethrown with the slot
            // number for the caller's debug log.
            throw new Exception("Erro ao acessar slot " + slot + ": " + e.getMessage(), e);
        }
        
        return certificates;
    }
    
    /**
     * Processa KeyStore PKCS#11 para extrair certificados
     */
    private List<DiscoveredCertificate> processPKCS11KeyStore(KeyStore keyStore, Provider provider, 
                                                             String libraryPath, boolean requiresPin) throws Exception {
        List<DiscoveredCertificate> certificates = new ArrayList<>();
        
        Enumeration<String> aliases = keyStore.aliases();
        
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            
            try {
                // Only key entries are taken; certificate-only entries are skipped.
                if (keyStore.isKeyEntry(alias)) {
                    // A non-X.509 certificate fails the cast, and the per-alias catch logs it, so
                    // one bad entry does not stop the others.
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    
                    if (certificate != null && isValidForSigning(certificate)) {
                        DiscoveredCertificate discCert = new DiscoveredCertificate();
                        discCert.setCertificate(certificate);
                        discCert.setAlias(alias);
                        discCert.setSource(CertificateSource.PKCS11_TOKEN);
                        discCert.setStoreLocation(libraryPath);
                        discCert.setRequiresPin(true); // Tokens sempre requerem PIN para uso
                        discCert.setHasPrivateKey(true); // Tokens sempre têm chave privada
                        // The result keeps the keystore along with the provider that opened it.
                        // For slot 0 that provider is removed from Security when the library scan
                        // ends, while the objects stay referenced here.
                        discCert.setKeyStore(keyStore);
                        discCert.setProvider(provider);
                        
                        // Informações específicas do token
                        discCert.setTokenInfo(extractTokenInfo(provider, libraryPath));
                        
                        certificates.add(discCert);
                        logger.debug("Certificado encontrado em token: {}", certificate.getSubjectX500Principal().getName());
                    }
                }
            } catch (Exception e) {
                logger.debug("Erro ao processar certificado do token '{}': {}", alias, e.getMessage());
            }
        }
        
        return certificates;
    }
    
    /**
     * Cria placeholder para token que requer PIN
     */
    private DiscoveredCertificate createTokenPlaceholder(Provider provider, String libraryPath, String errorMessage) {
        DiscoveredCertificate placeholder = new DiscoveredCertificate();
        // With no certificate set, the service keeps this entry only because requiresPin is true.
        // hasPrivateKey also lets it pass the private-key filters.
        placeholder.setSource(CertificateSource.PKCS11_TOKEN);
        placeholder.setStoreLocation(libraryPath);
        placeholder.setRequiresPin(true);
        // This alias is the same for every placeholder, so several locked slots give entries with
        // equal aliases, and an alias lookup returns the first one.
        placeholder.setAlias("Token detectado - PIN necessário");
        placeholder.setFriendlyName("Token/Smartcard");
        placeholder.setDescription("Token detectado mas requer PIN para acesso");
        placeholder.setTokenInfo(extractTokenInfo(provider, libraryPath));
        placeholder.setHasPrivateKey(true); // Assumir que tem chave privada
        
        return placeholder;
    }
    
    /**
     * Extrai informações do token
     */
    private TokenInfo extractTokenInfo(Provider provider, String libraryPath) {
        TokenInfo info = new TokenInfo();
        info.setProviderName(provider.getName());
        info.setLibraryPath(libraryPath);
        // Login is always marked required, whatever the token reports.
        info.setLoginRequired(true);
        
        // Tentar extrair mais informações se possível
        String providerInfo = provider.getInfo();
        if (providerInfo != null) {
            // extractTokenLabel checks case-sensitive substrings in the order eToken, Gemalto,
            // OpenSC, so text containing both "OpenSC" and "eToken" gives "SafeNet eToken".
            // Without provider info the label stays unset.
            info.setTokenLabel(extractTokenLabel(providerInfo));
        }
        
        return info;
    }
    
    /**
     * Extrai label do token do provider info
     */
    private String extractTokenLabel(String providerInfo) {
        // Patterns comuns para identificar tipo de token
        if (providerInfo.contains("eToken")) {
            return "SafeNet eToken";
        } else if (providerInfo.contains("Gemalto")) {
            return "Gemalto Token";
        } else if (providerInfo.contains("OpenSC")) {
            return "OpenSC Token";
        } else {
            return "Token PKCS#11";
        }
    }
    
    /**
     * Verifica se certificado é adequado para assinatura
     */
    private boolean isValidForSigning(X509Certificate certificate) {
        // checkValidity throws for an expired or not yet valid certificate, and the catch turns
        // that into false.
        try {
            // Verificar validade temporal
            certificate.checkValidity();
            
            // Verificar key usage para assinatura digital
            boolean[] keyUsage = certificate.getKeyUsage();
            // At least two entries are needed to read both bits: [false,true,...] passes on
            // nonRepudiation alone, and [false,false,...] fails. A missing extension, or an array
            // of length 0 or 1, is accepted.
            if (keyUsage != null && keyUsage.length > 1) {
                // digitalSignature (0) ou nonRepudiation (1)
                return keyUsage[0] || keyUsage[1];
            }
            
            // Se não há restrições de uso, assumir válido
            return true;
            
        } catch (Exception e) {
            logger.debug("Certificado PKCS#11 inválido: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Rescans the file system on each call. The service calls this once at construction, so
     * libraries installed later are seen by discoverCertificates but cannot enable the provider
     * afterwards.
     */
    @Override
    public boolean isAvailable() {
        // Verificar se há pelo menos uma biblioteca PKCS#11 disponível
        return !getAvailableLibraries().isEmpty();
    }
    
    @Override
    public String getProviderName() {
        return "PKCS#11 Tokens/Smartcards";
    }
    
    @Override
    public int getPriority() {
        // Lower values sort first in the service, so this provider is queried ahead of any that
        // use the default of 50.
        return 20;
    }
    
    @Override
    public void initialize() throws Exception {
        logger.debug("Inicializando PKCS#11 Certificate Provider");
        
        // Only logs what the scan finds and keeps no state. An empty scan logs a warning rather
        // than throwing.
        List<String> libraries = getAvailableLibraries();
        logger.info("Bibliotecas PKCS#11 disponíveis: {}", libraries.size());
        
        for (String library : libraries) {
            logger.debug("Biblioteca PKCS#11 encontrada: {}", library);
        }
        
        if (libraries.isEmpty()) {
            logger.warn("Nenhuma biblioteca PKCS#11 encontrada no sistema");
        }
    }
}
