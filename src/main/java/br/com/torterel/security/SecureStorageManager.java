/*
 * Keeps signing certificates, their private keys and metadata on disk under the user's home, in a
 * JCEKS keystore plus a properties file. The constructor creates the directory, then loads or
 * generates an AES master key. That key is stored in .master.key, encrypted with AES-GCM under a
 * key hashed from the user name, home directory and OS name. The keystore password is derived from
 * the master key, so the key must exist before the keystore is opened. Each certificate id maps to
 * the aliases "<id>_key" and "<id>_cert" and to property keys "<id>.<field>". Public methods all
 * share one lock, and every write rewrites its whole file.
 */
package br.com.torterel.security;

import br.com.torterel.certificate.models.CertificateMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureStorageManager {
    private static final Logger logger = LoggerFactory.getLogger(SecureStorageManager.class);
    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    private static final String STORAGE_DIR = System.getProperty("user.home") + File.separator + 
                                             ".torterel" + File.separator + "certificates";
    
    private static final String KEYSTORE_FILE = "certificates.jks";
    private static final String METADATA_FILE = "metadata.properties";
    private static final String MASTER_KEY_FILE = ".master.key";
    private static final String KEYSTORE_TYPE = "JCEKS"; // JCEKS suporta chaves simétricas
    private static final int AES_KEY_LENGTH = 256;
    /**
     * decryptWithUserContext splits the stored bytes at this offset, so it must match the length
     * of the IV that encryptWithUserContext writes first.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Given in bytes; GCMParameterSpec wants bits, so decryption passes 16 * 8 = 128.
     */
    private static final int GCM_TAG_LENGTH = 16;
    
    private KeyStore secureKeyStore;
    /**
     * Must be set before any keystore access, because getMasterKeyPassword hashes it.
     */
    private SecretKey masterKey;
    /**
     * Guards both the in-memory keystore and the metadata file. Private helpers such as
     * saveKeyStore and removeMetadata take no lock and rely on the calling public method holding
     * this one.
     */
    private final Object storageLock = new Object();
    
    /**
     * Any failure during setup, including a master key that cannot be decrypted, becomes a
     * RuntimeException, so no half-set-up instance is returned.
     */
    public SecureStorageManager() {
        try {
            initializeSecureStorage();
            logger.info("SecureStorageManager inicializado com sucesso");
        } catch (Exception e) {
            logger.error("Erro ao inicializar SecureStorageManager", e);
            throw new RuntimeException("Falha na inicialização do SecureStorageManager", e);
        }
    }
    
    /**
     * The order matters: initializeKeyStore needs masterKey, which initializeMasterKey sets.
     */
    private void initializeSecureStorage() throws Exception {
        // Criar diretório com permissões restritivas
        Path storageDir = Paths.get(STORAGE_DIR);
        Files.createDirectories(storageDir);
        
        // Definir permissões apenas para o usuário atual
        setRestrictivePermissions(storageDir);
        
        // Inicializar ou carregar chave mestra
        initializeMasterKey();
        
        // Inicializar ou carregar KeyStore
        initializeKeyStore();
        
        logger.info("Armazenamento seguro inicializado em: {}", STORAGE_DIR);
    }
    
    /**
     * Grants owner read, write and execute only (mode 700). Where POSIX attributes are not
     * supported, the exception is logged at debug level and the file keeps its default
     * permissions.
     */
    private void setRestrictivePermissions(Path path) {
        try {
            // Tentar definir permissões POSIX (Linux/Mac)
            Set<PosixFilePermission> permissions = Set.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE
            );
            Files.setPosixFilePermissions(path, permissions);
            logger.debug("Permissões POSIX configuradas para: {}", path);
        } catch (Exception e) {
            // Sistemas não-POSIX (Windows) seguem sem as permissões
            logger.debug("Não foi possível definir permissões POSIX: {}", e.getMessage());
        }
    }
    
    /**
     * The first run generates a new 256-bit key; later runs decrypt the saved file. If user.name,
     * user.home or os.name change, the derived key differs, GCM authentication fails, and the
     * constructor throws.
     */
    private void initializeMasterKey() throws Exception {
        Path masterKeyPath = Paths.get(STORAGE_DIR, MASTER_KEY_FILE);
        
        if (Files.exists(masterKeyPath)) {
            // Carregar chave mestra existente
            byte[] encryptedMasterKey = Files.readAllBytes(masterKeyPath);
            this.masterKey = decryptMasterKey(encryptedMasterKey);
            logger.debug("Chave mestra carregada");
        } else {
            // Gerar nova chave mestra
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(AES_KEY_LENGTH);
            this.masterKey = keyGen.generateKey();
            
            // Salvar chave mestra criptografada
            byte[] encryptedMasterKey = encryptMasterKey(masterKey);
            // Files.write creates or truncates the file, and the permissions are tightened only
            // after the bytes are written.
            Files.write(masterKeyPath, encryptedMasterKey);
            setRestrictivePermissions(masterKeyPath);
            
            logger.info("Nova chave mestra gerada e salva");
        }
    }
    
    private byte[] encryptMasterKey(SecretKey key) throws Exception {
        // Usar um contexto específico do usuário para derivar uma chave
        return encryptWithUserContext(key.getEncoded());
    }
    
    private SecretKey decryptMasterKey(byte[] encryptedKey) throws Exception {
        byte[] keyBytes = decryptWithUserContext(encryptedKey);
        return new SecretKeySpec(keyBytes, "AES");
    }
    
    /**
     * The SHA-256 digest of the joined user name, home and OS name gives 32 bytes, used directly
     * as an AES-256 key. The output is IV followed by ciphertext and tag; for a 32-byte master key
     * with a 12-byte IV that is 12 + 32 + 16 = 60 bytes.
     */
    private byte[] encryptWithUserContext(byte[] data) throws Exception {
        // Derivar chave do contexto do usuário
        String userContext = System.getProperty("user.name") + 
                           System.getProperty("user.home") +
                           System.getProperty("os.name");
        
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] contextKeyBytes = md.digest(userContext.getBytes("UTF-8"));
        SecretKey contextKey = new SecretKeySpec(contextKeyBytes, "AES");
        
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied here, so the cipher generates a random one, which getIV then returns
        // for storage.
        cipher.init(Cipher.ENCRYPT_MODE, contextKey);
        
        byte[] iv = cipher.getIV();
        byte[] encryptedData = cipher.doFinal(data);
        
        // Combinar IV + dados criptografados
        byte[] result = new byte[iv.length + encryptedData.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encryptedData, 0, result, iv.length, encryptedData.length);
        
        return result;
    }
    
    private byte[] decryptWithUserContext(byte[] encryptedData) throws Exception {
        // Derivar chave do contexto do usuário
        String userContext = System.getProperty("user.name") + 
                           System.getProperty("user.home") +
                           System.getProperty("os.name");
        
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] contextKeyBytes = md.digest(userContext.getBytes("UTF-8"));
        SecretKey contextKey = new SecretKeySpec(contextKeyBytes, "AES");
        
        // Separar IV dos dados
        byte[] iv = new byte[GCM_IV_LENGTH];
        // Input shorter than 12 bytes gives a negative array size and throws; the constructor
        // reports this as an initialization failure.
        byte[] cipherText = new byte[encryptedData.length - GCM_IV_LENGTH];
        System.arraycopy(encryptedData, 0, iv, 0, GCM_IV_LENGTH);
        System.arraycopy(encryptedData, GCM_IV_LENGTH, cipherText, 0, cipherText.length);
        
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
        cipher.init(Cipher.DECRYPT_MODE, contextKey, gcmSpec);
        
        // doFinal checks the GCM tag and throws if the bytes or the derived key differ from those
        // used at encryption.
        return cipher.doFinal(cipherText);
    }
    
    private void initializeKeyStore() throws Exception {
        Path keystorePath = Paths.get(STORAGE_DIR, KEYSTORE_FILE);
        
        secureKeyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        
        if (Files.exists(keystorePath)) {
            // Carregar KeyStore existente
            try (FileInputStream fis = new FileInputStream(keystorePath.toFile())) {
                secureKeyStore.load(fis, getMasterKeyPassword());
                logger.debug("KeyStore existente carregado");
            }
        } else {
            // Criar novo KeyStore
            secureKeyStore.load(null, getMasterKeyPassword());
            saveKeyStore();
            logger.info("Novo KeyStore criado");
        }
    }
    
    /**
     * The Base64 of the 32-byte SHA-256 of the master key is a 44-character password ending in one
     * '='. The same password protects the keystore file and every private-key entry.
     */
    private char[] getMasterKeyPassword() throws Exception {
        // Derivar senha do KeyStore da chave mestra
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(masterKey.getEncoded());
        String password = Base64.getEncoder().encodeToString(hash);
        return password.toCharArray();
    }
    
    /**
     * Writing an alias that already exists replaces it. The chain is stored with the key, and the
     * leaf certificate is also stored alone. A failure returns an error result carrying the
     * exception message instead of throwing.
     */
    public SecureStorageResult storeCertificate(String certificateId, 
                                              X509Certificate certificate,
                                              PrivateKey privateKey,
                                              Certificate[] certificateChain,
                                              String originalPassword) {
        synchronized (storageLock) {
            try {
                logger.debug("Armazenando certificado: {}", certificateId);
                
                // Armazenar no KeyStore (certificado + chave privada + chain)
                secureKeyStore.setKeyEntry(
                    certificateId + "_key",
                    privateKey,
                    getMasterKeyPassword(),
                    certificateChain
                );
                
                // Armazenar também apenas o certificado para acesso rápido
                secureKeyStore.setCertificateEntry(certificateId + "_cert", certificate);
                
                // Salvar KeyStore
                saveKeyStore();
                
                logger.info("Certificado armazenado com segurança: {}", certificateId);
                return SecureStorageResult.success();
                
            } catch (Exception e) {
                logger.error("Erro ao armazenar certificado: " + certificateId, e);
                return SecureStorageResult.error("Falha no armazenamento: " + e.getMessage());
            }
        }
    }
    
    public X509Certificate getCertificate(String certificateId) {
        synchronized (storageLock) {
            try {
                // KeyStore.getCertificate returns null for an unknown alias, so callers get null
                // both when the id is missing and when an error occurs.
                return (X509Certificate) secureKeyStore.getCertificate(certificateId + "_cert");
            } catch (Exception e) {
                logger.error("Erro ao recuperar certificado: " + certificateId, e);
                return null;
            }
        }
    }
    
    public PrivateKey getPrivateKey(String certificateId) {
        synchronized (storageLock) {
            try {
                // Uses the same derived password that storeCertificate used when it added the
                // entry; the result is null for an unknown id or on any error.
                return (PrivateKey) secureKeyStore.getKey(
                    certificateId + "_key", 
                    getMasterKeyPassword()
                );
            } catch (Exception e) {
                logger.error("Erro ao recuperar chave privada: " + certificateId, e);
                return null;
            }
        }
    }
    
    private void saveKeyStore() throws Exception {
        Path keystorePath = Paths.get(STORAGE_DIR, KEYSTORE_FILE);
        
        // FileOutputStream truncates the file, so the whole keystore is written again on each
        // save.
        try (FileOutputStream fos = new FileOutputStream(keystorePath.toFile())) {
            secureKeyStore.store(fos, getMasterKeyPassword());
        }
        
        setRestrictivePermissions(keystorePath);
    }
    
    /**
     * Loads the existing properties, adds or replaces this id's keys, and writes the whole file
     * back. A failure is only logged and the caller gets no signal. Properties rejects null
     * values, so any other null field throws here and nothing is written.
     */
    public void storeMetadata(String certificateId, CertificateMetadata metadata) {
        synchronized (storageLock) {
            try {
                Path metadataPath = Paths.get(STORAGE_DIR, METADATA_FILE);
                
                Properties props = new Properties();
                
                // Carregar metadados existentes se houver
                if (Files.exists(metadataPath)) {
                    try (FileInputStream fis = new FileInputStream(metadataPath.toFile())) {
                        props.load(fis);
                    }
                }
                
                String prefix = certificateId + ".";
                props.setProperty(prefix + "alias", metadata.getAlias());
                props.setProperty(prefix + "subject", metadata.getSubject());
                props.setProperty(prefix + "issuer", metadata.getIssuer());
                props.setProperty(prefix + "serialNumber", metadata.getSerialNumber());
                props.setProperty(prefix + "notBefore", String.valueOf(metadata.getNotBefore().getTime()));
                props.setProperty(prefix + "notAfter", String.valueOf(metadata.getNotAfter().getTime()));
                props.setProperty(prefix + "installationDate", String.valueOf(metadata.getInstallationDate().getTime()));
                props.setProperty(prefix + "icpBrasilCompliant", String.valueOf(metadata.isIcpBrasilCompliant()));
                props.setProperty(prefix + "certificateType", metadata.getCertificateType());
                // Mapped to an empty string because Properties cannot hold null.
                props.setProperty(prefix + "cpfCnpj", metadata.getCpfCnpj() != null ? metadata.getCpfCnpj() : "");
                props.setProperty(prefix + "active", String.valueOf(metadata.isActive()));
                props.setProperty(prefix + "usageCount", String.valueOf(metadata.getUsageCount()));
                
                // Salvar metadados
                try (FileOutputStream fos = new FileOutputStream(metadataPath.toFile())) {
                    props.store(fos, "TorteRel Certificate Metadata");
                }
                
                setRestrictivePermissions(metadataPath);
                logger.debug("Metadados armazenados para certificado: {}", certificateId);
                
            } catch (Exception e) {
                logger.error("Erro ao armazenar metadados do certificado: " + certificateId, e);
            }
        }
    }
    
    /**
     * Matches on the stored alias value across every "*.alias" key, not on the certificate id. It
     * returns false when the file is missing or unreadable.
     */
    public boolean certificateExists(String alias) {
        synchronized (storageLock) {
            try {
                Path metadataPath = Paths.get(STORAGE_DIR, METADATA_FILE);
                
                if (!Files.exists(metadataPath)) {
                    return false;
                }
                
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(metadataPath.toFile())) {
                    props.load(fis);
                }
                
                // Verificar se existe algum certificado com este alias
                return props.stringPropertyNames().stream()
                    .filter(key -> key.endsWith(".alias"))
                    .anyMatch(key -> alias.equals(props.getProperty(key)));
                    
            } catch (Exception e) {
                logger.error("Erro ao verificar existência do certificado", e);
                return false;
            }
        }
    }
    
    /**
     * Returns true once the keystore has been saved, even if removing the metadata fails, because
     * removeMetadata only logs its errors.
     */
    public boolean removeCertificate(String certificateId) {
        synchronized (storageLock) {
            try {
                // Remover do KeyStore
                secureKeyStore.deleteEntry(certificateId + "_key");
                secureKeyStore.deleteEntry(certificateId + "_cert");
                saveKeyStore();
                
                // Remover metadados
                removeMetadata(certificateId);
                
                logger.info("Certificado removido: {}", certificateId);
                return true;
                
            } catch (Exception e) {
                logger.error("Erro ao remover certificado: " + certificateId, e);
                return false;
            }
        }
    }
    
    private void removeMetadata(String certificateId) {
        try {
            Path metadataPath = Paths.get(STORAGE_DIR, METADATA_FILE);
            
            if (!Files.exists(metadataPath)) {
                return;
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(metadataPath.toFile())) {
                props.load(fis);
            }
            
            // Remover todas as propriedades deste certificado
            String prefix = certificateId + ".";
            // Drops every key that starts with "<id>.", so removing id "cert" also removes the
            // keys of an id such as "cert.1".
            props.keySet().removeIf(key -> key.toString().startsWith(prefix));
            
            try (FileOutputStream fos = new FileOutputStream(metadataPath.toFile())) {
                props.store(fos, "TorteRel Certificate Metadata");
            }
            
        } catch (Exception e) {
            logger.error("Erro ao remover metadados: " + certificateId, e);
        }
    }
}
