/*
 * Runs the upload of a PKCS#12 certificate as a fixed chain of steps. It checks the request, opens
 * the file as a keystore with the given password and takes the first key entry. That certificate
 * then goes through CertificateValidator and ICPBrasilService, gets an ID from its SHA-256 hash,
 * is written to SecureStorageManager and to the CertificateManager keystore, and finally gets its
 * metadata stored and audited. Each step that fails returns an error result at once, so later
 * steps never run, and any exception becomes an "Erro interno" result. Removal goes through the
 * same two stores.
 */
package br.com.torterel.certificate;

import br.com.torterel.audit.AuditLogger;
import br.com.torterel.certificate.models.CertificateInstallationResult;
import br.com.torterel.certificate.models.CertificateMetadata;
import br.com.torterel.certificate.models.CertificateUploadRequest;
import br.com.torterel.certificate.models.CertificateValidationResult;
import br.com.torterel.certificate.models.PKCS12ParseResult;
import br.com.torterel.certificate.models.UploadValidationResult;
import br.com.torterel.icpbrasil.ICPBrasilService;
import br.com.torterel.icpbrasil.ICPBrasilValidationResult;
import br.com.torterel.security.SecureStorageManager;
import br.com.torterel.security.SecureStorageResult;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler para upload e instalação de certificados digitais.
 * 
 * Orquestra todo o processo de upload:
 * 1. Validação do arquivo e parâmetros
 * 2. Extração e validação do certificado
 * 3. Verificação de conformidade ICP-Brasil
 * 4. Armazenamento seguro no repositório
 * 5. Configuração de metadados
 * 6. Auditoria de instalação
 */
public class CertificateUploadHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificateUploadHandler.class);
    
    // Configurações de upload
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB
    private static final String[] VALID_EXTENSIONS = {".pfx", ".p12"};
    
    private final CertificateValidator validator;
    private final SecureStorageManager storageManager;
    private final AuditLogger auditLogger;
    private final ICPBrasilService icpBrasilService;
    private final CertificateManager certificateManager;
    
    /**
     * Creates the validator, storage, audit and ICP-Brasil collaborators itself but takes the
     * CertificateManager from the caller. Any exception while building them becomes a
     * RuntimeException, so a handler never exists half-built.
     */
    public CertificateUploadHandler(CertificateManager certificateManager) {
        logger.info("Inicializando CertificateUploadHandler");
        
        try {
            this.validator = new CertificateValidator();
            this.storageManager = new SecureStorageManager();
            this.auditLogger = new AuditLogger();
            this.icpBrasilService = new ICPBrasilService();
            this.certificateManager = certificateManager;
            
            logger.info("CertificateUploadHandler inicializado com sucesso");
            
        } catch (Exception e) {
            logger.error("Erro ao inicializar CertificateUploadHandler", e);
            throw new RuntimeException("Falha na inicialização do CertificateUploadHandler", e);
        }
    }
    
    /**
     * Executa o processo completo de upload de certificado.
     * 
     * @param request Dados da requisição de upload
     * @return Resultado da instalação
     */
    public CertificateInstallationResult uploadCertificate(CertificateUploadRequest request) {
        // Created before the try so the catch block can still tag its log line and audit entry
        // with this session.
        String sessionId = generateSessionId();
        
        logger.info("Iniciando upload de certificado - Session: {}, File: {}", 
            sessionId, request.getFileName());
        
        try {
            // Log de início da operação
            auditLogger.logCertificateUploadAttempt(sessionId, request.getFileName());
            
            // 1. Validações preliminares
            UploadValidationResult uploadValidation = validateUpload(request);
            // Request-level checks run before any byte of the file is parsed, so a bad size,
            // extension, password length or alias never reaches KeyStore.load.
            if (!uploadValidation.isValid()) {
                logger.warn("Validação de upload falhou: {}", uploadValidation.getErrorMessage());
                return CertificateInstallationResult.error(uploadValidation.getErrorMessage());
            }
            
            // 2. Parse do arquivo PKCS#12
            PKCS12ParseResult parseResult = parsePKCS12File(request.getFileData(), request.getPassword());
            // The parse error text is already worded for the user (for example "Senha incorreta")
            // and is passed through unchanged.
            if (!parseResult.isSuccess()) {
                logger.warn("Parse PKCS#12 falhou: {}", parseResult.getErrorMessage());
                return CertificateInstallationResult.error(parseResult.getErrorMessage());
            }
            
            // 3. Validação do certificado
            CertificateValidationResult validationResult = validator.validateCertificate(
                parseResult.getCertificate(), parseResult.getCertificateChain());
            
            // Covers the validity period, internal consistency, the chain when more than one
            // element is present, and minimum key size. The first failing check's message is
            // prefixed here.
            if (!validationResult.isValid()) {
                logger.warn("Validação de certificado falhou: {}", validationResult.getErrorMessage());
                return CertificateInstallationResult.error("Certificado inválido: " + validationResult.getErrorMessage());
            }
            
            // 4. Verificação ICP-Brasil
            ICPBrasilValidationResult icpValidation = icpBrasilService.validateCertificate(
                parseResult.getCertificate());
            
            // All ICP-Brasil errors are joined with ", " into a single message, so the caller sees
            // every problem at once.
            if (!icpValidation.isValid()) {
                String errors = String.join(", ", icpValidation.getErrors());
                logger.warn("Validação ICP-Brasil falhou: {}", errors);
                return CertificateInstallationResult.error("Certificado não conforme ICP-Brasil: " + errors);
            }
            
            // 5. Gerar ID único do certificado
            String certificateId = generateCertificateId(parseResult.getCertificate());
            
            // 6. Armazenar certificado de forma segura
            SecureStorageResult storageResult = storageManager.storeCertificate(
                certificateId,
                parseResult.getCertificate(),
                parseResult.getPrivateKey(),
                parseResult.getCertificateChain(),
                request.getPassword()
            );
            
            // On a storage failure this returns before the keystore entry and the metadata are
            // written, so neither store receives anything further for this certificate.
            if (!storageResult.isSuccess()) {
                logger.error("Falha no armazenamento: {}", storageResult.getErrorMessage());
                return CertificateInstallationResult.error("Erro no armazenamento: " + storageResult.getErrorMessage());
            }
            
            // Disponibilizar também no KeyStore local, onde as demais ações buscam pelo ID
            certificateManager.setKeyEntry(certificateId, parseResult.getPrivateKey(),
                parseResult.getCertificateChain());
            
            // 7. Criar metadados
            CertificateMetadata metadata = createMetadata(
                certificateId,
                parseResult.getCertificate(),
                icpValidation,
                request.getAlias()
            );
            
            // 8. Armazenar metadados
            storageManager.storeMetadata(certificateId, metadata);
            
            // 9. Log de sucesso
            auditLogger.logCertificateInstallationSuccess(sessionId, certificateId, metadata);
            
            logger.info("Certificado instalado com sucesso - ID: {}, Alias: {}", 
                certificateId, request.getAlias());
            
            // The success result carries the hash-based ID, which callers use later to find and
            // remove the certificate.
            return CertificateInstallationResult.success(certificateId, metadata);
            
        } catch (Exception e) {
            // Exceptions from any step land here, including those thrown after storeCertificate or
            // setKeyEntry have run. No earlier step is undone in this block.
            logger.error("Erro durante upload de certificado - Session: " + sessionId, e);
            auditLogger.logCertificateInstallationError(sessionId, e.getMessage());
            return CertificateInstallationResult.error("Erro interno: " + e.getMessage());
        }
    }
    
    /**
     * Remove o certificado do armazenamento seguro e do KeyStore local.
     * 
     * @param certificateId ID do certificado
     * @return true se havia algo a remover em algum dos dois
     */
    public boolean removeCertificate(String certificateId) {
        // Because of the short-circuit, removeCertificate on the storage manager is called only
        // when getCertificate finds something for this ID.
        boolean removedFromStorage = storageManager.getCertificate(certificateId) != null
            && storageManager.removeCertificate(certificateId);
        // Runs whatever the storage result was, so a certificate present in only one of the two
        // stores is still cleared from that one.
        boolean removedFromKeyStore = certificateManager.removeCertificate(certificateId);
        // True when at least one store reported a removal. False only when neither held the ID.
        return removedFromStorage || removedFromKeyStore;
    }
    
    /**
     * Valida dados iniciais do upload.
     */
    private UploadValidationResult validateUpload(CertificateUploadRequest request) {
        // Validar dados da requisição
        if (!request.isValid()) {
            // Checks run in a fixed order and the first failure's message is returned. This
            // request-completeness check comes before the password and alias are read.
            return UploadValidationResult.error("Dados da requisição incompletos");
        }
        
        // Validar tamanho do arquivo
        if (request.getFileSize() > MAX_FILE_SIZE) {
            // MAX_FILE_SIZE / (1024 * 1024) turns 10485760 bytes back into 10, giving the message
            // "máximo 10MB".
            return UploadValidationResult.error(
                String.format("Arquivo muito grande (máximo %dMB)", MAX_FILE_SIZE / (1024 * 1024)));
        }
        
        // Validar extensão do arquivo
        if (!request.hasValidFileExtension()) {
            return UploadValidationResult.error(
                "Formato inválido. Use arquivos .pfx ou .p12");
        }
        
        // Validar força da senha
        if (request.getPassword().trim().length() < 4) {
            // Length is measured after trim, so "  abcd " passes with 4 characters while "ab  "
            // fails with 2.
            return UploadValidationResult.error("Senha muito curta (mínimo 4 caracteres)");
        }
        
        // Validar alias
        if (request.getAlias().trim().length() < 3) {
            return UploadValidationResult.error("Nome do certificado muito curto (mínimo 3 caracteres)");
        }
        
        // Verificar se já existe certificado com mesmo alias
        if (!request.isReplaceIfExists() && storageManager.certificateExists(request.getAlias())) {
            // The duplicate check looks up the alias, not the hash-based ID, and is skipped
            // entirely when the request allows replacement.
            return UploadValidationResult.error("Já existe um certificado com este nome");
        }
        
        return UploadValidationResult.success();
    }
    
    /**
     * Faz parse do arquivo PKCS#12.
     */
    private PKCS12ParseResult parsePKCS12File(byte[] fileData, String password) {
        // fileData must be non-null here, because its length is read before the try block.
        logger.debug("Iniciando parse de arquivo PKCS#12 (tamanho: {} bytes)", fileData.length);
        
        try {
            // Tentar carregar como PKCS#12
            KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream bis = new ByteArrayInputStream(fileData);
            
            // Loading verifies the file's integrity with the password. A wrong password or
            // malformed bytes throw here and are turned into messages in the catch block below.
            pkcs12Store.load(bis, password.toCharArray());
            
            // Procurar primeiro alias de chave (certificado principal)
            Enumeration<String> aliases = pkcs12Store.aliases();
            String mainAlias = null;
            
            // Entries that hold only trusted certificates are skipped. The first key entry in
            // enumeration order wins, and any later key entries are ignored.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (pkcs12Store.isKeyEntry(alias)) {
                    mainAlias = alias;
                    logger.debug("Encontrado alias principal: {}", alias);
                    break;
                }
            }
            
            // A file that holds only certificates, with no private key, stops here.
            if (mainAlias == null) {
                return PKCS12ParseResult.error("Nenhuma chave privada encontrada no arquivo");
            }
            
            // Extrair certificado e chave privada
            X509Certificate certificate = (X509Certificate) pkcs12Store.getCertificate(mainAlias);
            // The private key is read with the same password that opened the store, so a file
            // whose key has its own password fails here or in the null check below.
            PrivateKey privateKey = (PrivateKey) pkcs12Store.getKey(mainAlias, password.toCharArray());
            // The chain may be null. The validator then skips its chain check, and the null chain
            // is passed on to storage and to setKeyEntry.
            Certificate[] certificateChain = pkcs12Store.getCertificateChain(mainAlias);
            
            if (certificate == null || privateKey == null) {
                return PKCS12ParseResult.error("Certificado ou chave privada não encontrados");
            }
            
            logger.debug("Parse PKCS#12 bem-sucedido - Subject: {}", 
                certificate.getSubjectX500Principal().getName());
            
            return PKCS12ParseResult.success(certificate, privateKey, certificateChain);
            
        } catch (Exception e) {
            logger.debug("Erro ao fazer parse do PKCS#12", e);
            
            // Diferentes tipos de erro
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                // Errors are classified by substring of the exception message, and password or
                // integrity errors are checked first. A null message skips both groups and falls
                // through to the generic text.
                if (errorMessage.contains("password") || 
                    errorMessage.contains("Keystore was tampered") ||
                    errorMessage.contains("integrity check failed")) {
                    return PKCS12ParseResult.error("Senha incorreta");
                }
                if (errorMessage.contains("DerInputStream.getLength()") ||
                    errorMessage.contains("invalid stream header")) {
                    return PKCS12ParseResult.error("Arquivo corrompido ou formato inválido");
                }
            }
            
            // Any other failure, including a ClassCastException from a non-X.509 certificate, ends
            // up here with its raw message.
            return PKCS12ParseResult.error("Arquivo PKCS#12 inválido: " + e.getMessage());
        }
    }
    
    /**
     * Gera ID único para o certificado.
     */
    private String generateCertificateId(X509Certificate certificate) {
        try {
            // Usar hash SHA-256 do certificado
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The hash covers the DER encoding, so uploading the same certificate again always
            // yields the same ID.
            byte[] hash = md.digest(certificate.getEncoded());
            
            // Converter para Base64 URL-safe sem padding
            return "cert_" + Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            
        } catch (Exception e) {
            logger.warn("Erro ao gerar hash do certificado, usando timestamp", e);
            // The fallback ID depends on the clock rather than the certificate, so the same
            // certificate can get different IDs on different uploads.
            return "cert_" + System.currentTimeMillis();
        }
    }
    
    /**
     * Cria metadados do certificado.
     */
    private CertificateMetadata createMetadata(String certificateId, X509Certificate certificate, 
                                             ICPBrasilValidationResult icpValidation, String alias) {
        CertificateMetadata metadata = new CertificateMetadata();
        
        metadata.setCertificateId(certificateId);
        metadata.setAlias(alias);
        metadata.setSubject(certificate.getSubjectX500Principal().getName());
        metadata.setIssuer(certificate.getIssuerX500Principal().getName());
        metadata.setSerialNumber(certificate.getSerialNumber().toString());
        metadata.setNotBefore(certificate.getNotBefore());
        metadata.setNotAfter(certificate.getNotAfter());
        // This records the time of this call, not any date taken from the certificate.
        metadata.setInstallationDate(new Date());
        // This is always true on this path, because uploadCertificate returns before reaching this
        // method when the ICP-Brasil check fails.
        metadata.setIcpBrasilCompliant(icpValidation.isValid());
        metadata.setCertificateType(extractCertificateType(certificate));
        metadata.setCpfCnpj(icpValidation.getCpfCnpj());
        // A new installation starts active with a usage count of zero.
        metadata.setActive(true);
        metadata.setUsageCount(0);
        
        return metadata;
    }
    
    /**
     * Extrai tipo do certificado (A1, A3, etc.).
     */
    private String extractCertificateType(X509Certificate certificate) {
        try {
            // Verificar OID de política de certificado
            byte[] policyExtension = certificate.getExtensionValue("2.5.29.32");
            if (policyExtension == null) {
                return "A1"; // Padrão
            }
            
            // Análise básica do tipo
            String policyStr = ICPBrasilService.policyIdentifiers(policyExtension);
            // The A1 policy identifiers are tested before the A3 ones. A policy list that matches
            // neither group also falls back to A1.
            if (policyStr.contains("2.16.76.1.2.1") || policyStr.contains("2.16.76.1.2.2")) {
                return "A1";
            } else if (policyStr.contains("2.16.76.1.2.3") || policyStr.contains("2.16.76.1.2.4")) {
                return "A3";
            }
            
            return "A1"; // Padrão
            
        } catch (Exception e) {
            logger.debug("Erro ao extrair tipo de certificado", e);
            // Only an exception while reading or decoding the extension produces "DESCONHECIDO". A
            // missing extension gives A1.
            return "DESCONHECIDO";
        }
    }
    
    /**
     * Gera ID único da sessão de upload.
     */
    private String generateSessionId() {
        // The suffix is the hex form of a random integer from 0 to 65534, for example a random
        // draw of 0.5 gives 32767 and so "7fff". Two uploads in the same millisecond can still
        // collide.
        return "upload_" + System.currentTimeMillis() + "_" + 
               Integer.toHexString((int)(Math.random() * 0xFFFF));
    }
}
