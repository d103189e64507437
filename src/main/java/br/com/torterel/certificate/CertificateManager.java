/*
 * Keeps a JKS keystore file from .torterel in the user's home directory loaded in memory, and
 * serves certificates, private keys and summary data from it by alias. The constructor loads the
 * file or creates an empty one, then on Windows copies key entries from the Windows-MY store under
 * a 'windows_' prefix. Public reads and writes go through keystoreLock, and each change to entries
 * is written back to disk at once through saveKeyStore. One password protects both the file and
 * every key entry, so getPrivateKey needs no per-key secret. Errors become null, false, an empty
 * list or a message string; only the constructor and setKeyEntry throw.
 */
package br.com.torterel.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateManager {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateManager.class);

    private static final String KEYSTORE_PATH = System.getProperty("user.home") + File.separator + ".torterel" + File.separator + "keystore.jks";
    /**
     * Used both to load and store the file and as the protection password of each key entry
     * written by setKeyEntry and loadWindowsCertificates.
     */
    private static final String KEYSTORE_PASSWORD = "torterel123";
    private static final String KEYSTORE_TYPE = "JKS";
    
    /**
     * Replaced wholesale by each loadKeyStore call, and read or written under keystoreLock by the
     * public methods.
     */
    private KeyStore keyStore;
    /**
     * Guards keyStore and the keystore file; saveKeyStore and createCertificateInfo rely on their
     * callers already holding it.
     */
    private final Object keystoreLock = new Object();
    
    public CertificateManager() {
        try {
            loadKeyStore();
            logger.info("CertificateManager inicializado com sucesso");
        } catch (Exception e) {
            logger.error("Erro ao inicializar gerenciador de certificados", e);
            throw new RuntimeException("Falha na inicialização do CertificateManager", e);
        }
    }
    
    public X509Certificate getCertificate(String alias) {
        // Blank aliases are rejected here, but a non-blank alias is passed on untrimmed, so ' a'
        // and 'a' are different lookups.
        if (alias == null || alias.trim().isEmpty()) {
            logger.warn("Alias não pode ser nulo ou vazio");
            return null;
        }
        
        synchronized (keystoreLock) {
            try {
                // A missing alias gives null; an entry whose certificate is not X.509 makes the
                // cast throw ClassCastException, which the catch also turns into null.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    logger.debug("Certificado encontrado para alias: {}", alias);
                } else {
                    logger.debug("Certificado não encontrado para alias: {}", alias);
                }
                return cert;
            } catch (Exception e) {
                logger.error("Erro ao obter certificado para alias: " + alias, e);
                return null;
            }
        }
    }
    
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null || alias.trim().isEmpty()) {
            logger.warn("Alias não pode ser nulo ou vazio");
            return null;
        }
        
        synchronized (keystoreLock) {
            try {
                // KeyStore.getKey returns null when the alias does not exist or names a
                // trusted-certificate entry, so both cases reach the 'not found' branch.
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, KEYSTORE_PASSWORD.toCharArray());
                if (key != null) {
                    logger.debug("Chave privada encontrada para alias: {}", alias);
                } else {
                    logger.debug("Chave privada não encontrada para alias: {}", alias);
                }
                return key;
            } catch (Exception e) {
                logger.error("Erro ao obter chave privada para alias: " + alias, e);
                return null;
            }
        }
    }
    
    public List<CertificateInfo> getAvailableCertificates() {
        // Built outside the lock and returned even if listing fails partway, so callers may
        // receive a partial or empty list.
        List<CertificateInfo> certificates = new ArrayList<>();
        
        synchronized (keystoreLock) {
            try {
                Enumeration<String> aliases = keyStore.aliases();
                
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    
                    // Each alias has its own try, so one unreadable entry is skipped with a
                    // warning instead of ending the loop.
                    try {
                        if (keyStore.isCertificateEntry(alias) || keyStore.isKeyEntry(alias)) {
                            
                            // For a key entry this is the first certificate of its chain.
                            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                            
                            if (cert != null) {
                                CertificateInfo info = createCertificateInfo(alias, cert);
                                certificates.add(info);
                                logger.debug("Certificado adicionado à lista: {}", alias);
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Erro ao processar certificado com alias {}: {}", alias, e.getMessage());
                    }
                }
                
            } catch (Exception e) {
                logger.error("Erro ao listar certificados", e);
            }
        }
        
        logger.info("Encontrados {} certificados no keystore", certificates.size());
        return certificates;
    }

    public boolean isCertificateValid(String alias) {
        // Null covers blank, missing and unreadable aliases alike, and all of them are reported as
        // invalid.
        X509Certificate cert = getCertificate(alias);
        if (cert == null) {
            return false;
        }
        
        try {
            // Compares against the current time and throws for both expired and not-yet-valid
            // certificates, so either case makes this false.
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            logger.debug("Certificado {} não é válido: {}", alias, e.getMessage());
            return false;
        }
    }

    public CertificateInfo getCertificateInfo(String alias) {
        // The lock is released between this lookup and createCertificateInfo, so if the entry is
        // removed in between, the certificate already fetched is reported with
        // hasPrivateKey=false.
        X509Certificate cert = getCertificate(alias);
        if (cert == null) {
            return null;
        }
        
        // createCertificateInfo reads keyStore, so the lock is taken again around it.
        synchronized (keystoreLock) {
            try {
                return createCertificateInfo(alias, cert);
            } catch (Exception e) {
                logger.error("Erro ao criar informações do certificado: " + alias, e);
                return null;
            }
        }
    }

    /**
     * Grava uma entrada de chave (com a cadeia) no keystore local e salva o arquivo.
     */
    public void setKeyEntry(String alias, PrivateKey key, Certificate[] chain) throws Exception {
        // An existing entry under the same alias is overwritten. If saving fails, the exception
        // reaches the caller after the in-memory entry has already changed, so memory and file
        // differ until the next successful save or reload.
        synchronized (keystoreLock) {
            keyStore.setKeyEntry(alias, key, KEYSTORE_PASSWORD.toCharArray(), chain);
            saveKeyStore();
        }
    }
    
    /**
     * Remove a entrada do keystore local e salva o arquivo. Retorna false se o alias não existia
     * ou em caso de erro.
     */
    public boolean removeCertificate(String alias) {
        synchronized (keystoreLock) {
            try {
                if (!keyStore.containsAlias(alias)) {
                    return false;
                }
                // The entry is deleted in memory first; if saving then fails, the method returns
                // false even though the entry is already gone from the in-memory keystore.
                keyStore.deleteEntry(alias);
                saveKeyStore();
                return true;
            } catch (Exception e) {
                logger.error("Erro ao remover certificado: " + alias, e);
                return false;
            }
        }
    }

    // Caller must hold keystoreLock.
    private void saveKeyStore() throws Exception {
        // FileOutputStream truncates the file, and store rewrites every entry, including the
        // windows_ copies.
        try (FileOutputStream fos = new FileOutputStream(KEYSTORE_PATH)) {
            keyStore.store(fos, KEYSTORE_PASSWORD.toCharArray());
        }
    }

    public void reloadKeyStore() {
        synchronized (keystoreLock) {
            try {
                // loadKeyStore assigns a fresh KeyStore before reading the file, so a failure
                // leaves the field holding that unloaded instance. Later calls then hit exceptions
                // that the other methods turn into null, false or error messages. A successful
                // reload also runs the Windows import again, which adds only aliases not yet
                // present.
                loadKeyStore();
                logger.info("KeyStore recarregado com sucesso");
            } catch (Exception e) {
                logger.error("Erro ao recarregar keystore", e);
            }
        }
    }

    private void loadKeyStore() throws Exception {
        // Assigned before loading, so loadSystemCertificates and saveKeyStore below work on the
        // new instance.
        keyStore = KeyStore.getInstance(KEYSTORE_TYPE);

        File keystoreFile = new File(KEYSTORE_PATH);
        
        if (keystoreFile.exists()) {

            try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                // A wrong password or a corrupt file throws here, and from the constructor that
                // failure becomes a RuntimeException.
                keyStore.load(fis, KEYSTORE_PASSWORD.toCharArray());
                logger.info("KeyStore carregado de: {}", KEYSTORE_PATH);
            }
        } else {

            // Loading from a null stream initializes an empty keystore.
            keyStore.load(null, KEYSTORE_PASSWORD.toCharArray());

            File parentDir = keystoreFile.getParentFile();
            // If the directory cannot be created, only a warning is logged; the FileOutputStream
            // below then throws if the directory is still missing, and that exception propagates.
            if (!parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                if (!created) {
                    logger.warn("Não foi possível criar diretório: {}", parentDir.getPath());
                }
            }

            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                keyStore.store(fos, KEYSTORE_PASSWORD.toCharArray());
            }
            logger.info("Novo KeyStore criado em: {}", KEYSTORE_PATH);
        }

        // Runs on both branches, so Windows certificates are merged into an existing keystore or a
        // newly created one.
        loadSystemCertificates();
    }

    private void loadSystemCertificates() {
        try {

            // A missing os.name property causes a NullPointerException, which the catch below
            // handles like any other failure; on other systems nothing is imported.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                loadWindowsCertificates();
            }
        } catch (Exception e) {
            logger.debug("Não foi possível carregar certificados do sistema: {}", e.getMessage());
        }
    }

    // Copies key entries from the Windows personal store into the local keystore
    private void loadWindowsCertificates() {
        // From the constructor this runs without keystoreLock; from reloadKeyStore it runs with
        // the lock held.
        try {
            KeyStore windowsStore = KeyStore.getInstance("Windows-MY");
            // Windows-MY is the current user's personal store exposed by the SunMSCAPI provider;
            // where that store type is unavailable, getInstance throws and the outer catch logs
            // the failure at debug level.
            windowsStore.load(null, null);
            
            Enumeration<String> aliases = windowsStore.aliases();
            int count = 0;
            
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (windowsStore.isKeyEntry(alias)) {
                        X509Certificate cert = (X509Certificate) windowsStore.getCertificate(alias);
                        PrivateKey key = (PrivateKey) windowsStore.getKey(alias, null);
                        
                        // Only entries that have both a certificate and a private key are copied.
                        if (cert != null && key != null) {
                            String uniqueAlias = "windows_" + alias;
                            // An alias that is already present is skipped rather than overwritten,
                            // so a renewed certificate under the same Windows alias is not picked
                            // up while the old windows_ entry exists.
                            if (!keyStore.containsAlias(uniqueAlias)) {
                                // The copied chain holds only the end-entity certificate, without
                                // its issuers, and the key is protected with the local keystore
                                // password.
                                keyStore.setKeyEntry(uniqueAlias, key, KEYSTORE_PASSWORD.toCharArray(), 
                                                   new Certificate[] { cert });
                                count++;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Erro ao processar certificado Windows {}: {}", alias, e.getMessage());
                }
            }
            
            // The file is rewritten only when something new was added; for example, 2 new aliases
            // out of 5 in Windows-MY give count 2 and a single save.
            if (count > 0) {
                logger.info("Carregados {} certificados do Windows Certificate Store", count);

                // A save failure here is caught by the outer catch and logged only at debug level,
                // which leaves the imported entries in memory only.
                saveKeyStore();
            }
            
        } catch (Exception e) {
            logger.debug("Windows Certificate Store não disponível: {}", e.getMessage());
        }
    }

    /**
     * The caller must hold keystoreLock, since isKeyEntry reads the shared keystore.
     */
    private CertificateInfo createCertificateInfo(String alias, X509Certificate cert) throws Exception {
        CertificateInfo info = new CertificateInfo();
        
        info.setAlias(alias);
        // X500Principal.getName() returns the RFC 2253 form, comma-separated with no space after
        // each comma, which extractCommonNameFromSubject splits.
        info.setSubject(cert.getSubjectX500Principal().getName());
        info.setIssuer(cert.getIssuerX500Principal().getName());
        info.setNotBefore(cert.getNotBefore());
        info.setNotAfter(cert.getNotAfter());
        // Decimal text of the BigInteger serial number, for example 255 rather than ff.
        info.setSerialNumber(cert.getSerialNumber().toString());

        info.setHasPrivateKey(keyStore.isKeyEntry(alias));

        Date now = new Date();
        // Strictly after notAfter: at the exact expiry instant the certificate is not yet counted
        // as expired, and not-yet-valid certificates also get false.
        info.setExpired(now.after(cert.getNotAfter()));
        
        return info;
    }
    
    public String getKeystoreStats() {
        synchronized (keystoreLock) {
            try {
                int totalEntries = 0;
                int keyEntries = 0;
                int certEntries = 0;
                int expiredCerts = 0;
                
                Enumeration<String> aliases = keyStore.aliases();
                Date now = new Date();
                
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    totalEntries++;
                    
                    // Key entries are checked first, so each alias counts toward Keys or Certs,
                    // never both.
                    if (keyStore.isKeyEntry(alias)) {
                        keyEntries++;
                    } else if (keyStore.isCertificateEntry(alias)) {
                        certEntries++;
                    }
                    
                    // Applies to both entry kinds, using the first certificate of a key entry's
                    // chain; a non-X.509 certificate makes the cast throw, and the whole call then
                    // returns the error message.
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null && now.after(cert.getNotAfter())) {
                        expiredCerts++;
                    }
                }
                
                // For example, aliases a (key entry, expired), b (key entry) and c (trusted
                // certificate) give 'Keystore Stats: Total=3, Keys=2, Certs=1, Expired=1'.
                return String.format("Keystore Stats: Total=%d, Keys=%d, Certs=%d, Expired=%d",
                                    totalEntries, keyEntries, certEntries, expiredCerts);
                
            } catch (Exception e) {
                return "Erro ao obter estatísticas: " + e.getMessage();
            }
        }
    }
}
