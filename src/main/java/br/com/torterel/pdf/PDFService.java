package br.com.torterel.pdf;

import br.com.torterel.timestamp.TSAException;
import br.com.torterel.timestamp.TSAService;
import br.com.torterel.timestamp.TSToken;
import br.com.torterel.timestamp.TSValidationResult;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.IExternalDigest;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servico responsavel pela assinatura digital de documentos PDF
 */
public class PDFService {

    private static final Logger logger = LoggerFactory.getLogger(PDFService.class);
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * There is one TSAService per PDFService instance, and all timestamp requests made by this
     * instance go through it.
     */
    private final TSAService tsaService = new TSAService();

    // Tamanho maximo do PDF em bytes (50MB)
    private static final int MAX_PDF_SIZE = 52428800;

    // Inicializar o provedor BouncyCastle
    static {
        // The provider is registered at most once per JVM, on first load of this class. The
        // provider lists below refer to it by the name "BC".
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Assina um documento PDF com assinatura digital (PAdES)
     *
     * @param pdfBytes Conteudo do PDF a ser assinado
     * @param certificate Certificado digital do assinante
     * @param privateKey Chave privada do assinante
     * @param reason Motivo da assinatura
     * @param location Local da assinatura
     * @return PDF assinado em bytes
     * @throws PDFSignatureException Se houver erro na assinatura
     * @throws PDFProcessingException Se o PDF for invalido ou corrompido
     */
    public byte[] signPDF(byte[] pdfBytes, X509Certificate certificate,
                         PrivateKey privateKey, String reason, String location)
                         throws PDFSignatureException, PDFProcessingException {

        return signPDF(pdfBytes, certificate, privateKey, reason, location, false);
    }

    /**
     * Assina um documento PDF com assinatura digital (PAdES) com opcao de timestamp
     *
     * @param pdfBytes Conteudo do PDF a ser assinado
     * @param certificate Certificado digital do assinante
     * @param privateKey Chave privada do assinante
     * @param reason Motivo da assinatura
     * @param location Local da assinatura
     * @param useTimestamp Se deve incluir timestamp TSA na assinatura
     * @return PDF assinado em bytes
     * @throws PDFSignatureException Se houver erro na assinatura
     * @throws PDFProcessingException Se o PDF for invalido ou corrompido
     */
    public byte[] signPDF(byte[] pdfBytes, X509Certificate certificate,
                         PrivateKey privateKey, String reason, String location,
                         boolean useTimestamp) throws PDFSignatureException, PDFProcessingException {

        System.err.println("===== signPDF CHAMADO - useTimestamp: " + useTimestamp + " =====");
        // The null guard is needed because this log runs before validatePDFInput rejects null
        // input.
        logger.info("Iniciando assinatura de PDF - Tamanho: {} bytes, Timestamp: {}",
                pdfBytes != null ? pdfBytes.length : 0, useTimestamp);

        // Validacoes de entrada
        validatePDFInput(pdfBytes);
        // Validation runs before hashing and before any iText object is created. Null, empty,
        // oversized or non-PDF input and a null or out-of-date certificate are rejected here.
        validateSigningParameters(certificate, privateKey);

        // Calcular hash do documento
        String documentHash = calculateDocumentHash(pdfBytes);
        // This hash is taken over the unsigned input bytes and is printed in the visible
        // appearance. It never equals the hash of the returned signed file.
        logger.info("Hash SHA-256 do documento calculado: {}", documentHash);

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(pdfBytes);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            // Criar leitor de PDF
            PdfReader pdfReader = new PdfReader(inputStream);

            // Criar propriedades de assinatura
            StampingProperties stampingProperties = new StampingProperties();

            // Criar assinador de PDF
            PdfSigner pdfSigner = new PdfSigner(pdfReader, outputStream, stampingProperties);

            // Configurar aparencia da assinatura
            PdfSignatureAppearance appearance = pdfSigner.getSignatureAppearance();
            appearance.setReason(sanitizeInput(reason));
            appearance.setLocation(sanitizeInput(location));

            // Nao reutilizar aparencia existente
            appearance.setReuseAppearance(false);

            // Definir nome do campo de assinatura
            String fieldName = "TorteRel_" + System.currentTimeMillis();
            // The field name must not clash with an existing field in the document. The
            // millisecond suffix provides this only when signings of the same document are at
            // least one millisecond apart.
            pdfSigner.setFieldName(fieldName);

            // Criar provedor de assinatura externa
            IExternalSignature externalSignature = createExternalSignature(privateKey);

            // ===== TIMESTAMP TSA =====
            // Digest externo para calcular hash corretamente
            IExternalDigest externalDigest = new BouncyCastleDigest();
            ITSAClient tsaClient = null;
            Date timestampDate = null;

            // A failure while building the TSA client only drops the timestamp. A failure of the
            // timestamp request itself happens later, inside signDetached, and aborts the whole
            // signing through the outer catch.
            if (useTimestamp) {
                System.err.println("===== TIMESTAMP SOLICITADO - Iniciando criação do TSAClient =====");
                logger.info("===== TIMESTAMP SOLICITADO - Iniciando criação do TSAClient =====");
                try {
                    tsaClient = createTSAClient();
                    // Capturar timestamp atual para aparência
                    timestampDate = new Date();
                    System.err.println("===== TSAClient criado com sucesso: " + tsaClient.getClass().getName() + " =====");
                    logger.info("===== TSAClient criado com sucesso: {} =====", tsaClient.getClass().getName());
                    logger.info("===== Token size estimate: {} =====", tsaClient.getTokenSizeEstimate());
                    logger.info("===== MessageDigest: {} =====", tsaClient.getMessageDigest());
                } catch (Exception tsaEx) {
                    System.err.println("===== ERRO CRÍTICO ao criar TSAClient - timestamp será ignorado =====");
                    System.err.println("Classe da exceção: " + tsaEx.getClass().getName());
                    System.err.println("Mensagem: " + tsaEx.getMessage());
                    tsaEx.printStackTrace(System.err);
                    logger.error("===== ERRO CRÍTICO ao criar TSAClient - timestamp será ignorado =====");
                    logger.error("Classe da exceção: {}", tsaEx.getClass().getName());
                    logger.error("Mensagem: {}", tsaEx.getMessage());
                    logger.error("Stack trace completo:", tsaEx);
                    // Continuar sem timestamp em vez de falhar completamente
                    tsaClient = null;
                }
            } else {
                System.err.println("===== Timestamp NÃO solicitado - useTimestamp=false =====");
                logger.info("===== Timestamp NÃO solicitado - useTimestamp=false =====");
            }

            // A aparência deve ser configurada antes do signDetached
            createSignatureAppearance(pdfSigner, certificate, documentHash, timestampDate);

            // Realizar a assinatura usando externalDigest e externalSignature
            logger.info("===== Iniciando signDetached com TSAClient: {} =====", 
                tsaClient != null ? "PRESENTE (" + tsaClient.getClass().getName() + ")" : "NULL");
            System.err.println("===== ANTES do signDetached - tsaClient: " + 
                (tsaClient != null ? "PRESENTE" : "NULL") + " =====");
                
            // With estimated size 0, iText sizes the signature placeholder itself and adds the TSA
            // client's getTokenSizeEstimate when a client is given. A token larger than that
            // reservation does not fit. The signer writes the complete signed file to
            // outputStream, so this call can be made only once per PdfSigner.
            pdfSigner.signDetached(
                externalDigest,              // IExternalDigest para calcular hash
                externalSignature,           // IExternalSignature para assinar
                new Certificate[]{certificate}, // Cadeia de certificados
                null,                        // CRL list
                null,                        // OCSP client
                tsaClient,                   // TSA client (null = sem timestamp)
                0,                           // Estimated size
                PdfSigner.CryptoStandard.CMS // Usar CMS (PKCS#7)
            );
            
            System.err.println("===== DEPOIS do signDetached - sucesso! =====");
            logger.info("===== signDetached concluído com sucesso =====");

            // The buffer holds the finished document only after signDetached has returned.
            byte[] signedPdf = outputStream.toByteArray();
            
            // VERIFICAÇÃO IMEDIATA: Ler o PDF recém-assinado
            System.err.println("===== VERIFICAÇÃO IMEDIATA: Lendo o PDF recém-assinado =====");
            // This read-back is diagnostic only. Its outcome and any exception never change the
            // returned bytes, and only the first signature name is inspected.
            try (ByteArrayInputStream verifyStream = new ByteArrayInputStream(signedPdf)) {
                PdfReader verifyReader = new PdfReader(verifyStream);
                PdfDocument verifyDoc = new PdfDocument(verifyReader);
                SignatureUtil verifyUtil = new SignatureUtil(verifyDoc);
                List<String> sigNames = verifyUtil.getSignatureNames();
                
                if (!sigNames.isEmpty()) {
                    PdfPKCS7 verifyPkcs7 = verifyUtil.readSignatureData(sigNames.get(0));
                    System.err.println("===== Timestamp no PDF assinado: " + 
                        (verifyPkcs7.getTimeStampDate() != null ? "PRESENTE (" + verifyPkcs7.getTimeStampDate() + ")" : "AUSENTE") + " =====");
                }
                verifyDoc.close();
            } catch (Exception verifyEx) {
                System.err.println("===== ERRO ao verificar PDF recém-assinado: " + verifyEx.getMessage() + " =====");
            }

            logger.info("PDF assinado com sucesso - Campo: {}, Tamanho final: {} bytes, Timestamp: {}",
                       fieldName, signedPdf.length, useTimestamp);

            return signedPdf;

        } catch (Exception e) {
            logger.error("Erro ao assinar PDF", e);
            throw new PDFSignatureException("Falha na assinatura do PDF: " + e.getMessage(), e);
        }
    }

    /**
     * Extrai informacoes de assinaturas existentes no PDF
     *
     * @param pdfBytes Conteudo do PDF a ser analisado
     * @return Lista de informacoes de assinaturas
     * @throws PDFProcessingException Se houver erro no processamento
     */
    public List<PDFSignatureInfo> getSignatureInfo(byte[] pdfBytes) throws PDFProcessingException {

        logger.info("Extraindo informações de assinatura do PDF");
        validatePDFInput(pdfBytes);

        List<PDFSignatureInfo> signatures = new ArrayList<>();

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(pdfBytes)) {

            PdfReader pdfReader = new PdfReader(inputStream);
            PdfDocument pdfDoc = new PdfDocument(pdfReader);
            SignatureUtil signatureUtil = new SignatureUtil(pdfDoc);

            List<String> signatureNames = signatureUtil.getSignatureNames();

            for (String name : signatureNames) {
                logger.debug("Processando assinatura: {}", name);

                try {
                    // Usar PdfPKCS7 que tem o metodo getTimeStampDate()
                    PdfPKCS7 pkcs7 = signatureUtil.readSignatureData(name);

                    System.err.println("===== VERIFICAÇÃO - Assinatura: " + name + " =====");
                    System.err.println("===== pkcs7.getTimeStampDate(): " + pkcs7.getTimeStampDate() + " =====");

                    PDFSignatureInfo info = new PDFSignatureInfo();

                    info.setFieldName(name);

                    // Obter certificado do assinante
                    X509Certificate cert = pkcs7.getSigningCertificate();
                    info.setSigningCertificate(cert);
                    info.setCertificateInfo(formatCertificateInfo(cert));

                    info.setSignDate(pkcs7.getSignDate());
                    info.setReason(pkcs7.getReason());
                    info.setLocation(pkcs7.getLocation());

                    // Verificar se a assinatura cobre todo o documento
                    info.setSignatureCoverWholeDocument(
                        signatureUtil.signatureCoversWholeDocument(name));

                    // Verificar integridade
                    boolean integrityValid = pkcs7.verifySignatureIntegrityAndAuthenticity();
                    info.setIntegrityValid(integrityValid);

                    // Verificar se há timestamp na assinatura
                    boolean hasTimestamp = (pkcs7.getTimeStampDate() != null);
                    info.setHasTimestamp(hasTimestamp);
                    
                    System.err.println("===== hasTimestamp definido como: " + hasTimestamp + " =====");

                    // Criar resultado de validação de timestamp
                    TSValidationResult timestampResult = new TSValidationResult();
                    // valid reflects only whether the token's imprint matches the signature. It
                    // does not check the TSA certificate. An exception during the check counts as
                    // invalid.
                    if (hasTimestamp) {
                        System.err.println("===== Timestamp PRESENTE - criando resultado =====");
                        boolean imprintValid = false;
                        try {
                            imprintValid = pkcs7.verifyTimestampImprint();
                        } catch (Exception e) {
                            logger.warn("Erro ao verificar imprint do timestamp da assinatura {}: {}", name, e.getMessage());
                        }
                        timestampResult.setValid(imprintValid);
                        if (!imprintValid) {
                            timestampResult.addError("Imprint do timestamp não corresponde à assinatura");
                        }
                        Calendar timestampCal = pkcs7.getTimeStampDate();
                        if (timestampCal != null) {
                            timestampResult.setTimestamp(timestampCal.getTime());
                            System.err.println("===== Data do timestamp: " + timestampCal.getTime() + " =====");
                        }
                        try {
                            String tsaName = "FreeTSA (www.freetsa.org)";
                            timestampResult.setTsaName(tsaName);
                            System.err.println("===== Timestamp válido - TSA: " + tsaName + " =====");
                        } catch (Exception e) {
                            System.err.println("===== AVISO: Não foi possível extrair nome do TSA =====");
                        }
                        info.setTimestampValidationResult(timestampResult);
                        logger.info("Timestamp detectado na assinatura {}: {}", info.getFieldName(), timestampResult.getTimestamp());
                    } else {
                        System.err.println("===== Timestamp NÃO presente - criando resultado vazio =====");
                        // A missing timestamp also yields valid=false. Callers must read
                        // hasTimestamp to tell "absent" from "present but not matching".
                        timestampResult.setValid(false);
                        timestampResult.addError("Assinatura não contém timestamp");
                        info.setTimestampValidationResult(timestampResult);
                    }

                    signatures.add(info);

                } catch (Exception e) {
                    // A signature that fails to parse or verify is logged and listed with
                    // integrityValid false, so the list has one entry per signature field and is
                    // empty only for an unsigned PDF.
                    logger.warn("Erro ao processar assinatura {}: {}", name, e.getMessage());
                    PDFSignatureInfo invalid = new PDFSignatureInfo();
                    invalid.setFieldName(name);
                    invalid.setIntegrityValid(false);
                    signatures.add(invalid);
                }
            }

            // The document is closed only on the success path, after all signatures have been
            // read.
            pdfDoc.close();

        } catch (Exception e) {
            logger.error("Erro ao extrair informações de assinatura", e);
            throw new PDFProcessingException("Falha ao processar assinaturas do PDF: " + e.getMessage(), e);
        }

        logger.info("Encontradas {} assinaturas no PDF", signatures.size());
        return signatures;
    }

    /**
     * Verifica se um PDF possui assinaturas
     *
     * @param pdfBytes Conteudo do PDF
     * @return true se possui assinaturas
     * @throws PDFProcessingException Se houver erro no processamento
     */
    public boolean hasPDFSignatures(byte[] pdfBytes) throws PDFProcessingException {
        validatePDFInput(pdfBytes);

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(pdfBytes)) {
            PdfReader pdfReader = new PdfReader(inputStream);
            PdfDocument pdfDoc = new PdfDocument(pdfReader);
            SignatureUtil signatureUtil = new SignatureUtil(pdfDoc);

            // Only signature field names are counted. Whether any signature is valid is not
            // checked.
            List<String> signatureNames = signatureUtil.getSignatureNames();
            pdfDoc.close();

            boolean hasSignatures = !signatureNames.isEmpty();
            logger.debug("PDF possui assinaturas: {}", hasSignatures);

            return hasSignatures;

        } catch (Exception e) {
            logger.error("Erro ao verificar assinaturas do PDF", e);
            throw new PDFProcessingException("Falha ao verificar assinaturas: " + e.getMessage(), e);
        }
    }

    /**
     * Valida os dados de entrada do PDF
     */
    private void validatePDFInput(byte[] pdfBytes) throws PDFProcessingException {
        // The checks run in this order: null or empty, then size, then header, so the header check
        // can assume at least one byte.
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new PDFProcessingException("Dados do PDF não podem ser nulos ou vazios");
        }

        // 52428800 = 50 * 1024 * 1024. A file of exactly that size is accepted.
        if (pdfBytes.length > MAX_PDF_SIZE) {
            throw new PDFProcessingException(
                String.format("PDF muito grande: %d bytes. Máximo permitido: %d bytes",
                             pdfBytes.length, MAX_PDF_SIZE));
        }

        // Verificar assinatura do arquivo PDF (deve comecar com %PDF)
        if (pdfBytes.length < 4 ||
            pdfBytes[0] != 0x25 || pdfBytes[1] != 0x50 ||
            pdfBytes[2] != 0x44 || pdfBytes[3] != 0x46) {
            // Only the first four bytes are checked. Any bytes before "%PDF" cause rejection, and
            // nothing beyond the header is inspected.
            throw new PDFProcessingException("Dados fornecidos não representam um PDF válido");
        }

        logger.debug("PDF validado - Tamanho: {} bytes", pdfBytes.length);
    }

    /**
     * Valida os parametros para assinatura
     */
    private void validateSigningParameters(X509Certificate certificate, PrivateKey privateKey)
                                           throws PDFSignatureException {
        if (certificate == null) {
            throw new PDFSignatureException("Certificado não pode ser nulo");
        }

        if (privateKey == null) {
            throw new PDFSignatureException("Chave privada não pode ser nula");
        }

        // Verificar se o certificado ainda e valido
        try {
            // The validity window is checked against the current clock only, not against any
            // timestamp time.
            certificate.checkValidity();
        } catch (Exception e) {
            throw new PDFSignatureException("Certificado expirado ou inválido: " + e.getMessage());
        }

        logger.debug("Parâmetros de assinatura validados");
    }

    /**
     * Sanitiza strings de entrada
     */
    private String sanitizeInput(String input) {
        if (input == null) {
            return null;
        }

        // Remove caracteres potencialmente perigosos
        String sanitized = input.replaceAll("[<>\"'&]", "").trim();

        // Limita o tamanho
        if (sanitized.length() > 255) {
            // Truncation happens after trimming, so a 255-character result may end in whitespace.
            sanitized = sanitized.substring(0, 255);
        }

        // For example, "  <Aprovado> & ok " becomes "Aprovado  ok". The characters are removed
        // rather than escaped, and null is passed through unchanged.
        return sanitized;
    }

    /**
     * Formata informacoes do certificado para JSON
     */
    private String formatCertificateInfo(X509Certificate certificate) {
        try {
            CertificateInfoFormatted info = new CertificateInfoFormatted();
            info.subject = certificate.getSubjectX500Principal().getName();
            info.issuer = certificate.getIssuerX500Principal().getName();
            info.serialNumber = certificate.getSerialNumber().toString();
            info.notBefore = certificate.getNotBefore().toString();
            info.notAfter = certificate.getNotAfter().toString();

            // The public field names of CertificateInfoFormatted become the JSON keys. The serial
            // number is in decimal, and the dates use Date.toString in the JVM's default zone.
            return objectMapper.writeValueAsString(info);

        } catch (Exception e) {
            logger.warn("Erro ao formatar informações do certificado", e);
            // On any failure, including a null certificate, a plain non-JSON message is returned.
            // Consumers that parse this value must handle that case.
            return "Erro ao formatar informações";
        }
    }

    /**
     * Cria uma assinatura externa com o formato adequado baseado no tipo de chave
     * Suporta chaves do Windows (MSCAPI), CNG (modernas), e HSMs (PKCS#11)
     *
     * @param privateKey Chave privada para assinatura
     * @return IExternalSignature configurado adequadamente
     * @throws Exception Se nao conseguir criar a assinatura
     */
    private IExternalSignature createExternalSignature(PrivateKey privateKey) throws Exception {
        String keyClass = privateKey.getClass().getName();
        String algorithm = privateKey.getAlgorithm();

        logger.info("Criando assinatura externa - Classe da chave: {}, Algoritmo: {}", keyClass, algorithm);

        // Tentar diferentes provedores em ordem de preferencia
        String[] providersToTry = determineProviderPriority(privateKey);

        Exception lastException = null;

        // The first provider whose PrivateKeySignature is constructed without error is returned.
        // Later entries are tried only after an exception, and the digest is always SHA-256.
        for (String provider : providersToTry) {
            try {
                logger.debug("Tentando provedor: {}", provider);

                // Criar assinatura com o provedor
                IExternalSignature signature = new PrivateKeySignature(privateKey, "SHA-256", provider);

                logger.info("Sucesso! Usando provedor: {} para chave {}", provider, keyClass);
                return signature;

            } catch (Exception e) {
                logger.warn("Falha com provedor {}: {}", provider, e.getMessage());
                lastException = e;
            }
        }

        // Se chegou aqui, nenhum provedor funcionou
        logger.error("Nenhum provedor de assinatura funcionou para a chave: {}", keyClass);
        // This is reached only when every provider threw. The last exception is kept as the cause.
        throw new PDFSignatureException(
            "Falha ao criar assinatura com todos os provedores testados. Último erro: " +
            (lastException != null ? lastException.getMessage() : "Desconhecido"),
            lastException);
    }

    /**
     * Determina a ordem de prioridade dos provedores baseado no tipo de chave
     *
     * @param privateKey Chave privada
     * @return Array de nomes de provedores em ordem de prioridade
     */
    private String[] determineProviderPriority(PrivateKey privateKey) {
        String keyClass = privateKey.getClass().getName();
        String algorithm = privateKey.getAlgorithm();

        // Detectar se e chave do Windows (MSCAPI/CNG)
        if (keyClass.contains("sun.security.mscapi") ||
            keyClass.contains("CNG") ||
            keyClass.contains("MSCAPI")) {
            logger.debug("Chave Windows detectada, priorizando provedores nativos");
            return new String[]{"SunMSCAPI", "SunRsaSign", "BC"};
        }

        // Detectar se e chave de HSM (PKCS#11)
        if (keyClass.contains("sun.security.pkcs11") ||
            keyClass.contains("PKCS11")) {
            logger.debug("Chave PKCS#11 detectada");
            return new String[]{"SunPKCS11", "SunRsaSign", "BC"};
        }

        // Chave padrao RSA/outros
        if ("RSA".equalsIgnoreCase(algorithm)) {
            logger.debug("Chave RSA padrão detectada");
            return new String[]{"SunRsaSign", "BC", "SunMSCAPI"};
        }

        // Default: tentar todos na ordem
        logger.debug("Usando ordem padrão de provedores");
        // "BC" is available because the static block registers BouncyCastle when the class loads.
        return new String[]{"BC", "SunRsaSign", "SunMSCAPI"};
    }

    /**
     * Determina o provedor apropriado para assinatura baseado no tipo de chave privada
     *
     * @param privateKey Chave privada
     * @return Nome do provedor a ser usado
     */
    private String determineSignatureProvider(PrivateKey privateKey) {
        // This chooses a single provider with the same class-name tests as
        // determineProviderPriority. The difference is that a null key falls back to "BC" instead
        // of throwing.
        if (privateKey == null) {
            logger.warn("Chave privada é nula, usando BouncyCastle como padrão");
            return "BC";
        }

        String keyClass = privateKey.getClass().getName();
        String algorithm = privateKey.getAlgorithm();

        logger.debug("Analisando chave privada - Classe: {}, Algoritmo: {}", keyClass, algorithm);

        // Detectar se e chave do Windows (MSCAPI/CNG)
        if (keyClass.contains("sun.security.mscapi") ||
            keyClass.contains("CNG") ||
            keyClass.contains("MSCAPI")) {
            logger.info("Detectada chave Windows CNG/MSCAPI, usando provedor SunMSCAPI");
            return "SunMSCAPI";
        }

        // Detectar se e chave de HSM (PKCS#11)
        if (keyClass.contains("sun.security.pkcs11") ||
            keyClass.contains("PKCS11")) {
            logger.info("Detectada chave PKCS#11, usando provedor SunPKCS11");
            return "SunPKCS11";
        }

        // Detectar se e chave RSA padrao
        if ("RSA".equalsIgnoreCase(algorithm)) {
            logger.info("Chave RSA detectada, usando provedor SunRsaSign");
            return "SunRsaSign";
        }

        // Default: BouncyCastle
        logger.info("Usando BouncyCastle como provedor padrão");
        return "BC";
    }

    /**
     * Classe interna para formatacao de informacoes do certificado
     */
    private static class CertificateInfoFormatted {
        public String subject;
        public String issuer;
        public String serialNumber;
        public String notBefore;
        public String notAfter;
    }

    /**
     * Calcula o hash SHA-256 do documento PDF original
     *
     * @param pdfBytes Bytes do PDF original
     * @return Hash SHA-256 em formato hexadecimal
     */
    private String calculateDocumentHash(byte[] pdfBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(pdfBytes);

            // Converter para hexadecimal
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff keeps negative bytes from producing sign-extended hex. A byte
                // 0x0A gives "a", which is padded to "0a" and then upper-cased to "0A". 32 digest
                // bytes give 64 characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString().toUpperCase();

        } catch (Exception e) {
            logger.error("Erro ao calcular hash do documento", e);
            // This sentinel replaces the hash and then appears in the visible appearance.
            return "ERRO_AO_CALCULAR_HASH";
        }
    }

    /**
     * Cria aparência visual da assinatura em NOVA PÁGINA no topo esquerdo
     *
     * @param signer Signer para obter acesso ao documento
     * @param certificate Certificado do assinante
     * @param documentHash Hash SHA-256 do documento
     * @param timestampDate Data do timestamp TSA, ou null se nao houver
     */
    private void createSignatureAppearance(PdfSigner signer, X509Certificate certificate, String documentHash, Date timestampDate) {
        try {
            PdfSignatureAppearance appearance = signer.getSignatureAppearance();

            // Adicionar NOVA PÁGINA ao documento
            PdfDocument pdfDoc = signer.getDocument();
            // The signature box is placed on an extra page appended at the end, so the signed
            // output always has one page more than the input when this succeeds. If a later step
            // throws, the page may already be added even though the box is not placed.
            PdfPage newPage = pdfDoc.addNewPage();

            // Obter tamanho da página
            Rectangle pageSize = newPage.getPageSize();

            // Obter o número da página (índice baseado em 1) - IMPORTANTE!
            int newPageNumber = pdfDoc.getNumberOfPages();

            // Configurar retangulo no topo esquerdo
            float width = 500;  // Largura do retangulo
            float height = 150; // Altura para que o texto fique visível
            float x = 50;  // Margem esquerda
            // The box is anchored 50 points below the top edge. For an A4 page of height 842, y =
            // 842 - 150 - 50 = 642.
            float y = pageSize.getHeight() - height - 50; // Topo da página com margem

            Rectangle rect = new Rectangle(x, y, width, height);
            appearance.setPageRect(rect);
            appearance.setPageNumber(newPageNumber); // Usar número da página, não o objeto

            // Criar texto visual da assinatura (texto simples)
            StringBuilder appearanceText = new StringBuilder();

            // Nome do assinante (extrair do certificado)
            String signerName = extractCommonName(certificate);
            appearanceText.append("Assinado por:\n");
            appearanceText.append(signerName).append("\n");

            // Data/hora da assinatura
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // The signing time shown is the local clock in the JVM's default zone at the moment
            // the appearance is built.
            appearanceText.append("Data: ").append(sdf.format(new Date())).append("\n");
            
            // Se houver timestamp TSA, adicionar
            if (timestampDate != null) {
                // timestampDate comes from the local clock, captured before the TSA is contacted.
                // It is not the time inside the token, so this line and the token's genTime can
                // differ.
                appearanceText.append("TSA: ").append(sdf.format(timestampDate)).append("\n");
            }

            // Hash completo do documento em hexadecimal
            appearanceText.append("Hash: ").append(documentHash);

            // Definir texto da apar\u00eancia (texto simples, sem imagem)
            appearance.setLayer2Text(appearanceText.toString());

            logger.info("Apar\u00eancia de assinatura criada em NOVA p\u00e1gina {} (topo esquerdo) em posi\u00e7\u00e3o ({}, {})",
                       newPageNumber, x, y);

        } catch (Exception e) {
            // The exception is swallowed, so signing continues with whatever appearance settings
            // were applied before the failure.
            logger.warn("Erro ao criar apar\u00eancia visual da assinatura: {}. Continuando sem apar\u00eancia.", e.getMessage());
            // N\u00e3o propagar a exce\u00e7\u00e3o - a assinatura deve funcionar mesmo sem apar\u00eancia visual
        }
    }

    /**
     * Extrai o Common Name (CN) do certificado
     *
     * @param certificate Certificado X509
     * @return Nome extraído do certificado
     */
    private String extractCommonName(X509Certificate certificate) {
        try {
            String subjectDN = certificate.getSubjectX500Principal().getName();
            // Buscar por CN= no DN
            String[] parts = subjectDN.split(",");
            for (String part : parts) {
                part = part.trim();
                // The first comma-separated component that starts with "CN=" wins, and its value
                // is returned without the prefix.
                if (part.startsWith("CN=")) {
                    return part.substring(3);
                }
            }
            // Se não encontrar CN, retornar o DN (truncado em 30 caracteres)
            return subjectDN.length() > 30 ? subjectDN.substring(0, 30) + "..." : subjectDN;
        } catch (Exception e) {
            logger.warn("Erro ao extrair CN do certificado", e);
            return "Signatário";
        }
    }

    /**
     * Formata o hash para exibição compacta
     *
     * @param fullHash Hash completo (64 caracteres hex)
     * @return Hash formatado (primeiros 16 + ... + últimos 8 caracteres)
     */
    private String formatHashForDisplay(String fullHash) {
        // Strings shorter than 24 characters, and null, are returned unchanged. A 64-character
        // hash becomes 16 + 3 + 8 = 27 characters.
        if (fullHash == null || fullHash.length() < 24) {
            return fullHash;
        }
        String prefix = fullHash.substring(0, 16);
        String suffix = fullHash.substring(fullHash.length() - 8);
        return prefix + "..." + suffix;
    }

    /**
     * Cria um cliente TSA integrado usando o TSAService
     *
     * @return ITSAClient configurado para usar o servico de timestamp
     */
    private ITSAClient createTSAClient() {
        return new TorteRelTSAClient();
    }

    /**
     * Implementacao customizada de ITSAClient que usa o TSAService
     */
    private class TorteRelTSAClient implements ITSAClient {

        @Override
        public byte[] getTimeStampToken(byte[] imprint) throws Exception {
            // iText passes in the digest of the signature value, computed with the digest from
            // getMessageDigest.
            System.err.println("===== getTimeStampToken CHAMADO - imprint: " + imprint.length + " bytes =====");
            logger.debug("Solicitando timestamp para hash de {} bytes", imprint.length);

            try {
                System.err.println("===== Chamando tsaService.getTimestamp() =====");
                TSToken tsToken = tsaService.getTimestamp(imprint);
                System.err.println("===== Timestamp obtido com sucesso de: " + tsToken.getTsaUrl() + " =====");
                System.err.println("===== Token bytes: " + tsToken.getTokenBytes().length + " bytes =====");
                logger.info("Timestamp obtido com sucesso de: {}", tsToken.getTsaUrl());
                return tsToken.getTokenBytes();
            } catch (TSAException e) {
                System.err.println("===== ERRO TSAException: " + e.getMessage() + " =====");
                e.printStackTrace(System.err);
                logger.error("Erro do serviço TSA: {}", e.getMessage());
                // Errors are rethrown so that signDetached fails instead of producing a signature
                // without the requested timestamp.
                throw new Exception("Falha no serviço de timestamp: " + e.getMessage(), e);
            } catch (Exception e) {
                System.err.println("===== ERRO Exception: " + e.getMessage() + " =====");
                e.printStackTrace(System.err);
                logger.error("Erro inesperado ao obter timestamp", e);
                throw new Exception("Erro interno ao obter timestamp: " + e.getMessage(), e);
            }
        }

        @Override
        public int getTokenSizeEstimate() {
            // This many bytes are reserved for the token inside the signature container.
            return 8192;
        }

        @Override
        public MessageDigest getMessageDigest() {
            try {
                // SHA-256 is required on every Java platform, so the null return is not expected
                // in practice.
                return MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                logger.error("Erro ao criar MessageDigest", e);
                return null;
            }
        }
    }
}
