/*
 * Routes native-messaging requests to handlers by action name, ignoring case, and turns each
 * outcome into a NativeResponse carrying the request id, a SUCCESS or ERROR status and a message.
 * The constructor builds one instance of each service and passes the shared certificate manager to
 * the upload handler and the unified service, and the validation service to discovery. Most
 * handlers follow the same path: decode Base64 or JSON input, find a certificate by alias through
 * the unified service or by id through the manager, call a PDF, validation or signing service,
 * then serialize a small public-field response class with the static Jackson mapper. That JSON
 * text goes into the message field. Most handlers catch their own exceptions, and handleMessage
 * catches the rest.
 */
package br.com.torterel.main;

import br.com.torterel.certificate.CertificateInfo;
import br.com.torterel.certificate.CertificateManager;
import br.com.torterel.certificate.CertificateUploadHandler;
import br.com.torterel.certificate.UnifiedCertificateService;
import br.com.torterel.certificate.models.CertificateInstallationResult;
import br.com.torterel.certificate.models.CertificateUploadRequest;
import br.com.torterel.discovery.CertificateDiscoveryService;
import br.com.torterel.discovery.models.CertificateDiscoveryResult;
import br.com.torterel.discovery.models.DiscoveredCertificate;
import br.com.torterel.icpbrasil.ICPBrasilService;
import br.com.torterel.icpbrasil.ICPBrasilValidationResult;
import br.com.torterel.icpbrasil.RevocationStatus;
import br.com.torterel.pdf.PDFService;
import br.com.torterel.pdf.PDFSignatureInfo;
import br.com.torterel.protocol.NativeRequest;
import br.com.torterel.protocol.NativeResponse;
import br.com.torterel.signature.SignatureResult;
import br.com.torterel.signature.SimpleDocumentSigner;
import br.com.torterel.signature.VerificationResult;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processador de mensagens nativas otimizado para assinatura de PDF
 */
public class MessageHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(MessageHandler.class);
    /**
     * Shared by every handler, both to parse request JSON and to write response JSON. Jackson
     * mappers can be shared across threads once configured, and this class never configures this
     * one.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Read by PING, the legacy reply and VersionInfo, so changing it changes all three outputs.
     */
    private static final String VERSION = "2.1.1";
    
    private final PDFService pdfService;
    private final ICPBrasilService icpBrasilService;
    /**
     * The constructor hands this same instance to the upload handler and the unified service.
     * TEST_CERTIFICATE and EXPORT_CERTIFICATE also read from it directly by id.
     */
    private final CertificateManager certificateManager;
    /**
     * Used only by the legacy SIGN_DOCUMENT and VERIFY_SIGNATURE paths.
     */
    private final SimpleDocumentSigner documentSigner; // Mantido para compatibilidade legada
    private final CertificateUploadHandler certificateUploadHandler; // Handler para upload de certificados
    private final CertificateDiscoveryService certificateDiscoveryService; // Serviço de descoberta automática
    /**
     * Built from the discovery service and the manager. It backs the alias lookups for signing,
     * selection and testing, and the certificate listings.
     */
    private final UnifiedCertificateService unifiedCertificateService; // Serviço unificado
    
    /**
     * Builds the services in dependency order because each later constructor receives an earlier
     * field: the manager comes before the upload handler and the unified service, the validation
     * service before discovery, and discovery before the unified service. Any failure is logged
     * and rethrown as a RuntimeException, so the caller never receives a half-built handler.
     */
    public MessageHandler() {
        logger.info("Inicializando MessageHandler v{}", VERSION);
        
        try {
            this.pdfService = new PDFService();
            this.icpBrasilService = new ICPBrasilService();
            this.certificateManager = new CertificateManager();
            this.documentSigner = new SimpleDocumentSigner();
            this.certificateUploadHandler = new CertificateUploadHandler(certificateManager); // Inicializar upload handler
            this.certificateDiscoveryService = new CertificateDiscoveryService(icpBrasilService); // Inicializar serviço de descoberta
            this.unifiedCertificateService = new UnifiedCertificateService(certificateDiscoveryService, certificateManager); // Inicializar serviço unificado
            
            logger.info("MessageHandler inicializado com sucesso");
            
        } catch (Exception e) {
            logger.error("Erro ao inicializar MessageHandler", e);
            throw new RuntimeException("Falha na inicialização do MessageHandler", e);
        }
    }
    
    /**
     * Processa mensagem recebida e retorna resposta
     */
    public NativeResponse handleMessage(NativeRequest request) {
        String action = request.getAction();
        String requestId = request.getRequestId();
        
        logger.info("Processando mensagem: {} (ID: {})", action, requestId);
        
        // The action is upper-cased before the switch, so 'ping' and 'Ping' both reach handlePing.
        // The spelling as received is used only in the unsupported-action message.
        try {
            // Se não há action definida, tratar como mensagem simples (compatibilidade)
            if (action == null && request.getMessage() != null) {
                return processLegacyMessage(request);
            }
            
            // Verificar se action não é nula antes de usar em switch
            if (action == null || action.trim().isEmpty()) {
                // Reached for a blank action, and for a null action that also has no message.
                return createErrorResponse(requestId, "Ação não especificada");
            }
            
            // Processar ações específicas
            return switch (action.toUpperCase()) {
                // Testes básicos
                case "PING" -> handlePing(request);
                case "ECHO" -> handleEcho(request);
                case "GET_VERSION" -> handleGetVersion(request);
                
                // PDF Signing (principal funcionalidade)
                case "SIGN_PDF" -> handleSignPDF(request);
                case "VERIFY_PDF_SIGNATURES" -> handleVerifyPDFSignatures(request);
                
                // ICP-Brasil
                case "GET_CERTIFICATES" -> handleGetCertificates(request);
                case "VALIDATE_ICP_CERTIFICATE" -> handleValidateICPCertificate(request);
                
                // Gerenciamento de Certificados
                case "INSTALL_CERTIFICATE" -> handleInstallCertificate(request);
                case "TEST_CERTIFICATE" -> handleTestCertificate(request);
                case "EXPORT_CERTIFICATE" -> handleExportCertificate(request);
                case "REMOVE_CERTIFICATE" -> handleRemoveCertificate(request);
                
                // Métodos unificados para descoberta de certificados
                case "DISCOVER_CERTIFICATES" -> handleDiscoverCertificates(request);
                case "GET_ALL_CERTIFICATES" -> handleGetAllCertificates(request);
                case "SELECT_CERTIFICATE" -> handleSelectCertificate(request);
                case "TEST_DISCOVERED_CERTIFICATE" -> handleTestDiscoveredCertificate(request);
                
                // Legacy document signing (mantido para compatibilidade)
                case "SIGN_DOCUMENT" -> processSignDocument(request);
                // The two legacy handlers have no try block of their own. An exception thrown by
                // the document signer therefore becomes an 'Erro interno' response through the
                // catch below.
                case "VERIFY_SIGNATURE" -> processVerifySignature(request);
                
                // An unknown action gets an error response, not an exception, and the message
                // repeats the action as received.
                default -> createErrorResponse(requestId, "Ação não suportada: " + action);
            };
            
        } catch (Exception e) {
            // Catches exceptions that a handler lets escape. The client sees 'Erro interno: '
            // followed by the exception message, which can be null.
            logger.error("Erro ao processar mensagem: " + action, e);
            return createErrorResponse(requestId, "Erro interno: " + e.getMessage());
        }
    }
    
    // ==================== PING/PONG HANDLER ====================
    
    /**
     * Handler para PING - testa conectividade básica
     */
    private NativeResponse handlePing(NativeRequest request) {
        // Needs no request data; only the request id is copied into the reply.
        return createSuccessResponse(request.getRequestId(), "PONG - TorteRel v" + VERSION + " está funcionando!");
    }
    
    /**
     * Handler para ECHO - retorna a mensagem recebida
     */
    private NativeResponse handleEcho(NativeRequest request) {
        String message = request.getMessage();
        // Falls back to the data object's toString() only when no message was sent. With neither
        // present, the reply is 'ECHO: null'.
        if (message == null && request.getData() != null) {
            message = request.getData().toString();
        }
        return createSuccessResponse(request.getRequestId(), "ECHO: " + message);
    }
    
    /**
     * Handler para GET_VERSION - retorna informações de versão
     */
    private NativeResponse handleGetVersion(NativeRequest request) {
        try {
            // A new VersionInfo is built on each call, so its system properties are read at
            // request time.
            String versionInfo = objectMapper.writeValueAsString(new VersionInfo());
            return createSuccessResponse(request.getRequestId(), versionInfo);
        } catch (JsonProcessingException e) {
            logger.error("Erro ao serializar informações de versão", e);
            return createErrorResponse(request.getRequestId(), "Erro ao obter versão");
        }
    }
    
    // ==================== PDF HANDLERS ====================
    
    /**
     * Handler para assinatura de PDF com certificado ICP-Brasil
     */
    private NativeResponse handleSignPDF(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            // Verificar se a requisição contém dados
            if (request.getData() == null) {
                return createErrorResponse(requestId, "Erro: Dados da requisição não fornecidos");
            }
            
            NativeRequest.RequestData requestData = request.getData();
            
            // Extrair dados da requisição
            String pdfBase64 = requestData.getContent();
            String certificateAlias = requestData.getCertificateAlias();
            // The defaults apply only when a field is null. An empty reason or location string is
            // passed to the signer unchanged.
            String reason = requestData.getReason() != null ? requestData.getReason() : "Assinado digitalmente via TorteRel";
            String location = requestData.getLocation() != null ? requestData.getLocation() : "Brasil";
            
            // These presence checks run before any decoding or certificate lookup, so a request
            // missing either field never touches a certificate store.
            if (pdfBase64 == null || pdfBase64.trim().isEmpty()) {
                return createErrorResponse(requestId, "Dados do PDF não fornecidos");
            }
            
            if (certificateAlias == null || certificateAlias.trim().isEmpty()) {
                return createErrorResponse(requestId, "Alias do certificado não fornecido");
            }
            
            // Decodificar PDF de forma mais segura
            byte[] pdfBytes;
            try {
                // Remover whitespaces e caracteres especiais que podem corromper o Base64
                String cleanBase64 = pdfBase64.replaceAll("[^A-Za-z0-9+/=]", "");
                // Every character outside the standard Base64 alphabet is dropped before decoding,
                // so spaces and line breaks from wrapped input do not make the decoder fail. Input
                // that is still malformed raises IllegalArgumentException, which the catch below
                // turns into an error response.
                pdfBytes = Base64.getDecoder().decode(cleanBase64);
                
            } catch (IllegalArgumentException e) {
                logger.error("Erro ao decodificar Base64 do PDF: {}", e.getMessage());
                return createErrorResponse(requestId, "Erro ao processar arquivo PDF: " + e.getMessage());
            }
            
            // Obter certificado do armazenamento unificado (descoberta automática + tradicional)
            DiscoveredCertificate discoveredCert = unifiedCertificateService.findCertificateByAlias(certificateAlias);
            
            // A null from the unified alias lookup ends the request before any key is accessed.
            if (discoveredCert == null) {
                return createErrorResponse(requestId, "Certificado não encontrado: " + certificateAlias);
            }
            
            // The certificate and the private key are checked separately, and each gets its own
            // message, so the client can tell a missing certificate from a missing key.
            X509Certificate certificate = discoveredCert.getCertificate();
            PrivateKey privateKey = discoveredCert.getPrivateKey();
            
            if (certificate == null) {
                return createErrorResponse(requestId, "Certificado não acessível: " + certificateAlias);
            }
            
            if (privateKey == null) {
                return createErrorResponse(requestId, "Chave privada não acessível: " + certificateAlias);
            }
            
            // Validar certificado ICP-Brasil (com modo de desenvolvimento)
            ICPBrasilValidationResult validation = icpBrasilService.validateCertificate(certificate);
            
            // Modo de desenvolvimento: aceitar certificados de teste
            boolean developmentMode = Boolean.parseBoolean(System.getProperty("torterel.development", "false"));
            // A certificate counts as a test certificate only when the development system property
            // parses as true (in any letter case) and either the issuer DN contains the first
            // marker or the subject DN contains the second. Both substring checks are
            // case-sensitive. When the property is absent or false, this value is false.
            boolean isTestCertificate = developmentMode && 
                (certificate.getIssuerX500Principal().getName().contains("TorteRel") ||
                 certificate.getSubjectX500Principal().getName().contains("Teste"));
            
            logger.info("Modo desenvolvimento: {}, Certificado de teste: {}", developmentMode, isTestCertificate);
            
            // A failed validation stops signing here, and the response lists every validation
            // error joined by commas. The only exception is a certificate that qualified as a test
            // certificate above.
            if (!validation.isValid() && !isTestCertificate) {
                String errors = String.join(", ", validation.getErrors());
                return createErrorResponse(requestId, "Certificado inválido: " + errors);
            }
            
            // Para certificados de teste em modo de desenvolvimento, forçar validação como válida
            if (isTestCertificate) {
                // For a test certificate the valid flag and the temporal, chain and revocation
                // fields are overwritten, and the certificate is marked as not ICP-Brasil. The
                // error list keeps whatever validation produced.
                logger.info("Usando certificado de teste para desenvolvimento");
                validation.setValid(true);
                validation.setICPBrasilCertificate(false); // Marcar como não ICP-Brasil
                validation.setTemporallyValid(true);
                validation.setChainValid(true);
                validation.setRevocationStatus(RevocationStatus.GOOD);
            }
            
            // Obter configuração de timestamp (opcional)
            Boolean useTimestamp = requestData.getUseTimestamp();
            // A missing flag means no timestamp; only an explicit true enables one.
            boolean enableTimestamp = useTimestamp != null && useTimestamp;
            
            logger.info("Timestamp solicitado: {}", enableTimestamp);
            
            // Assinar PDF
            byte[] signedPdfBytes = pdfService.signPDF(pdfBytes, certificate, privateKey, reason, location, enableTimestamp);
            
            // Preparar resposta
            SignPDFResponse response = new SignPDFResponse();
            // The signed bytes are returned as standard Base64 with no line breaks.
            response.signedPdfData = Base64.getEncoder().encodeToString(signedPdfBytes);
            // Repeats the flag that was requested; it is not a value read back from the signer.
            response.timestampUsed = enableTimestamp;
            // certificateInfo is itself a JSON string, so it appears as an escaped string inside
            // the response JSON.
            response.certificateInfo = formatCertificateInfo(certificate);
            // Limpar o campo certificate antes de enviar como JSON (não é necessário)
            validation.setCertificate(null);
            response.validationResult = validation;
            
            // The whole response, validation result included, becomes the message text of a
            // SUCCESS reply.
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(requestId, responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao assinar PDF: " + e.getClass().getName() + " - " + e.getMessage(), e);
            // Log mais detalhado para debug
            e.printStackTrace();
            
            // Mensagem de erro mais informativa
            String errorMessage = "Erro na assinatura: " + e.getClass().getSimpleName() + " - " + e.getMessage();
            // When a cause exists, its message is appended, so the client also sees the text of
            // the underlying error.
            if (e.getCause() != null) {
                errorMessage += " (Causa: " + e.getCause().getMessage() + ")";
            }
            
            return createErrorResponse(requestId, errorMessage);
        }
    }
    
    /**
     * Handler para verificação de assinaturas PDF
     */
    private NativeResponse handleVerifyPDFSignatures(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            NativeRequest.RequestData requestData = request.getData();
            
            // Extrair dados da requisição
            String pdfBase64 = requestData.getContent();
            
            // A blank content field is rejected before any decoding is tried.
            if (pdfBase64 == null || pdfBase64.trim().isEmpty()) {
                return createErrorResponse(requestId, "Dados do PDF não fornecidos");
            }
            
            // Decodificar PDF com validação robusta
            byte[] pdfBytes;
            try {
                // Remover whitespaces e caracteres especiais que podem corromper o Base64
                String cleanBase64 = pdfBase64.replaceAll("[^A-Za-z0-9+/=]", "");
                // Uses the same cleaning as SIGN_PDF, so both actions accept Base64 in the same
                // forms.
                pdfBytes = Base64.getDecoder().decode(cleanBase64);
                
            } catch (IllegalArgumentException e) {
                logger.error("Erro ao decodificar Base64 do PDF: {}", e.getMessage());
                return createErrorResponse(requestId, "Erro ao processar arquivo PDF: " + e.getMessage());
            }
            
            // Obter informações das assinaturas
            List<PDFSignatureInfo> signatures = pdfService.getSignatureInfo(pdfBytes);
            
            // Preparar resposta
            VerifySignaturesResponse response = new VerifySignaturesResponse();
            // signatureCount is the list size, so a PDF whose signature list comes back empty
            // reports 0.
            response.signatureCount = signatures.size();
            response.signatures = signatures;
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(requestId, responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao verificar assinaturas PDF", e);
            return createErrorResponse(requestId, "Erro na verificação: " + e.getMessage());
        }
    }
    
    /**
     * Handler para obtenção de certificados ICP-Brasil (USANDO UNIFIED CERTIFICATE SERVICE)
     */
    private NativeResponse handleGetCertificates(NativeRequest request) {
        try {
            logger.info("Iniciando busca de certificados válidos via UnifiedCertificateService...");

            // Usar o UnifiedCertificateService para obter certificados válidos
            UnifiedCertificateService.UnifiedCertificateResult result = unifiedCertificateService.getAllCertificates(true).get();

            // The future from getAllCertificates(true) is waited on with no time limit, unlike the
            // 60-second waits in the discovery handlers. Each entry is counted in totalFound and
            // then in exactly one of invalidCount, expiredCount or validCount, so those three
            // always add up to the total.
            List<CertificateInfo> certificates = new ArrayList<>();
            int totalFound = 0;
            int validCount = 0;
            int expiredCount = 0;
            int invalidCount = 0;

            for (DiscoveredCertificate discovered : result.getCertificates()) {
                totalFound++;
                try {
                    // Converter DiscoveredCertificate para CertificateInfo com validação
                    CertificateInfo certInfo = convertToCertificateInfo(discovered);

                    // A null means the entry had no X.509 certificate. It is counted as invalid,
                    // not as expired.
                    if (certInfo == null) {
                        invalidCount++;
                        logger.debug("Certificado inválido ignorado: {}", discovered.getAlias());
                        continue;
                    }

                    // Verificar se o certificado está válido (não expirado)
                    if (certInfo.isExpired()) {
                        // Expiry is tested before temporal validity because an expired certificate
                        // also fails the temporal check. This order puts it in expiredCount rather
                        // than invalidCount.
                        expiredCount++;
                        logger.debug("Certificado expirado ignorado: {}", discovered.getAlias());
                        continue;
                    }

                    // Verificar se o certificado ainda está válido temporalmente
                    if (!certInfo.isTemporallyValid()) {
                        // Since expired certificates were already filtered out, what lands here is
                        // mainly a certificate whose validity period has not started yet.
                        invalidCount++;
                        logger.debug("Certificado temporalmente inválido ignorado: {}", discovered.getAlias());
                        continue;
                    }

                    // Adicionar informações adicionais
                    enhanceCertificateInfo(certInfo, discovered);

                    // enhanceCertificateInfo swallows its own errors, so a certificate that
                    // reaches this line is always listed, even if some derived fields were left
                    // unset.
                    certificates.add(certInfo);
                    validCount++;

                } catch (Exception e) {
                    // A conversion failure, such as a null source on the discovered entry, is
                    // counted as invalid and skipped rather than failing the whole listing.
                    invalidCount++;
                    logger.debug("Erro ao converter certificado '{}': {}", discovered.getAlias(), e.getMessage());
                }
            }

            GetCertificatesResponse response = new GetCertificatesResponse();
            response.certificates = certificates;
            response.count = certificates.size();
            // Example: 5 entries, one without a certificate, one expired, one not yet valid and
            // two current, give 'Certificados Válidos: 2 de 5 total (Expirados: 1, Inválidos: 2)'.
            response.keystoreStats = String.format("Certificados Válidos: %d de %d total (Expirados: %d, Inválidos: %d)",
                                                  validCount, totalFound, expiredCount, invalidCount);

            String responseJson = objectMapper.writeValueAsString(response);
            logger.info("Certificados válidos encontrados: {} de {} total (Expirados: {}, Inválidos: {})",
                       validCount, totalFound, expiredCount, invalidCount);

            return createSuccessResponse(request.getRequestId(), responseJson);

        } catch (Exception e) {
            logger.error("Erro ao obter certificados", e);
            return createErrorResponse(request.getRequestId(), "Erro ao obter certificados: " + e.getMessage());
        }
    }

    /**
     * Converte DiscoveredCertificate em CertificateInfo
     * @param discovered Certificado descoberto
     * @return CertificateInfo ou null se inválido
     */
    private CertificateInfo convertToCertificateInfo(DiscoveredCertificate discovered) {
        // Both a null entry and an entry without an X.509 certificate return null, which the
        // caller counts as invalid.
        if (discovered == null || discovered.getCertificate() == null) {
            logger.warn("Tentativa de converter um DiscoveredCertificate nulo ou sem certificado X.509. Ignorando.");
            return null;
        }

        CertificateInfo certInfo = new CertificateInfo();

        // Informações básicas
        certInfo.setAlias(discovered.getAlias());
        certInfo.setHasPrivateKey(discovered.isHasPrivateKey());
        certInfo.setRequiresPin(discovered.isRequiresPin());
        // getSource() is dereferenced without a check. A null source throws here, and the caller's
        // catch counts the entry as invalid.
        certInfo.setSource(discovered.getSource().toString());
        certInfo.setStoreLocation(discovered.getStoreLocation());

        // Informações do certificado X.509
        X509Certificate cert = discovered.getCertificate();
        
        // Limpar strings que podem conter caracteres problemáticos
        String subjectName = sanitizeString(cert.getSubjectX500Principal().getName());
        // Subject and issuer are sanitized once, here. The common name below comes from the
        // sanitized subject, and the provider and type lookups later search the issuer stored
        // here.
        String issuerName = sanitizeString(cert.getIssuerX500Principal().getName());
        
        certInfo.setSubject(subjectName);
        certInfo.setIssuer(issuerName);
        certInfo.setNotBefore(cert.getNotBefore());
        certInfo.setNotAfter(cert.getNotAfter());
        // The serial number is written in decimal, as produced by BigInteger.toString().
        certInfo.setSerialNumber(cert.getSerialNumber().toString());
        // Expired means notAfter is strictly before now. A certificate whose notAfter equals the
        // current instant is therefore not expired, but it is not temporally valid either.
        certInfo.setExpired(cert.getNotAfter().before(new Date()));
            // Temporal validity requires notBefore strictly before now and notAfter strictly after
            // now.
            certInfo.setTemporallyValid(cert.getNotBefore().before(new Date()) && cert.getNotAfter().after(new Date()));

        // Extrair nome comum (CN) do subject
        String commonName = extractCommonName(subjectName);
        certInfo.setCommonName(commonName);

        return certInfo;
    }

    /**
     * Extrai o Common Name (CN) do Distinguished Name
     * @param dn Distinguished Name completo
     * @return Common Name ou o DN limpo
     */
    private String extractCommonName(String dn) {
        // A null DN returns an empty string, the same result sanitizeString gives for null.
        if (dn == null) return "";
        
        // The first 'CN=' anywhere in the DN wins, and the value runs up to the next comma.
        // Example: 'CN=Example User,OU=Unit,O=Org' gives 'Example User'.
        Pattern pattern = Pattern.compile("CN=([^,]+)");
        Matcher matcher = pattern.matcher(dn);
        if (matcher.find()) {
            // The captured value is trimmed and sanitized. A DN with no CN is instead returned
            // whole, after sanitizing.
            return sanitizeString(matcher.group(1).trim());
        }
        
        // Se não encontrar CN, retorna o DN limpo
        return sanitizeString(dn);
    }
    
    /**
     * Limpa string removendo caracteres problemáticos
     * @param input String de entrada
     * @return String limpa
     */
    private String sanitizeString(String input) {
        // Null becomes an empty string. The replace call removes the literal three-character text
        // backslash, zero, zero. NUL and the other control, format, private-use and unassigned
        // code points are removed by the \p{C} class, and outer whitespace is trimmed last.
        if (input == null) return "";
        
        // Remove caracteres problemáticos: \00, caracteres de controle Unicode (\p{C})
        return input.replace("\\00", "")
                   .replaceAll("\\p{C}", "")
                   .trim();
    }

    /**
     * Aprimora CertificateInfo com dados adicionais específicos do TorteRel
     * @param certInfo CertificateInfo a ser aprimorado
     * @param discovered DiscoveredCertificate original
     */
    private void enhanceCertificateInfo(CertificateInfo certInfo, DiscoveredCertificate discovered) {
        // Any exception, such as a null notAfter, is logged at debug level and swallowed. Fields
        // set before the failure stay set.
        try {
            // Adicionar informações específicas sobre o provedor
            String issuer = certInfo.getIssuer();
            String providerName = determineCertificateProvider(issuer);
            certInfo.setProviderName(providerName);

            // Calcular dias até vencimento
            long daysUntilExpiry = calculateDaysUntilExpiry(certInfo.getNotAfter().getTime());
            certInfo.setDaysUntilExpiry(daysUntilExpiry);

            // Determinar status específico
            String validityStatus = determineValidityStatus(certInfo.getNotAfter().getTime(), daysUntilExpiry);
            certInfo.setValidityStatus(validityStatus);

            // Adicionar informações sobre tipo de certificado
            if (issuer.contains("ICP-Brasil")) {
                // The ICP-Brasil test is a case-sensitive substring match on the sanitized issuer
                // DN. The certificate type can still be null when the issuer has no A1 to A4
                // marker.
                certInfo.setIcpBrasilCompliant(true);
                certInfo.setCertificateType(determineICPCertificateType(issuer));
            } else {
                certInfo.setIcpBrasilCompliant(false);
                certInfo.setCertificateType("Não ICP-Brasil");
            }

            // Adicionar informações sobre o token (se aplicável)
            if (discovered.getTokenInfo() != null) {
                // Token details are copied only when the entry carries token information;
                // otherwise those fields keep their defaults.
                certInfo.setTokenProvider(discovered.getTokenInfo().getProviderName());
                certInfo.setTokenLabel(discovered.getTokenInfo().getTokenLabel());
            }

        } catch (Exception e) {
            logger.debug("Erro ao enriquecer informações do certificado '{}': {}", 
                       certInfo.getAlias(), e.getMessage());
        }
    }

    /**
     * Determina o provedor do certificado baseado no emissor
     * @param issuer String do emissor
     * @return Nome do provedor
     */
    private String determineCertificateProvider(String issuer) {
        // Checks run in a fixed order, and the first issuer substring that matches decides the
        // label. An issuer that matches none of the listed markers but contains ICP-Brasil gets a
        // generic ICP-Brasil label. A Windows marker maps to its own label, and everything else is
        // 'Desconhecido'.
        if (issuer == null) return "Desconhecido";

        // Principais autoridades certificadoras ICP-Brasil
        if (issuer.contains("AC VALID RFB")) return "Receita Federal do Brasil (RFB)";
        if (issuer.contains("AC SOLUTI")) return "SOLUTI";
        if (issuer.contains("AC SERASA")) return "SERASA";
        if (issuer.contains("AC SERPRO")) return "SERPRO";
        if (issuer.contains("AC CERTISIGN")) return "CERTISIGN";
        if (issuer.contains("AC IMPRENSA OFICIAL")) return "Imprensa Oficial";
        if (issuer.contains("AC CAIXA")) return "CAIXA";
        if (issuer.contains("AC BANCO DO BRASIL")) return "Banco do Brasil";
        // This check comes after the first check, whose marker begins with this same text. Issuers
        // carrying that longer marker therefore keep the first label; moving this check up would
        // change their label.
        if (issuer.contains("AC VALID"))
            return "VALID";
        if (issuer.contains("ICP-Brasil")) return "ICP-Brasil (Outros)";
        if (issuer.contains("Microsoft") || issuer.contains("CrossDevice")) return "Microsoft Windows";
        
        return "Desconhecido";
    }

    /**
     * Determina o tipo do certificado ICP-Brasil
     * @param issuer String do emissor
     * @return Tipo do certificado
     */
        private String determineICPCertificateType(String issuer) {
        // The first of A4, A3, A2 and A1 found anywhere in the issuer wins, so an issuer
        // containing both 'A3' and 'A1' is typed A3. The match is a plain substring, not a whole
        // word, and null is returned when none of them occurs.
        if (issuer.contains("A4")) return "A4";
        if (issuer.contains("A3")) return "A3";
        if (issuer.contains("A2")) return "A2";
        if (issuer.contains("A1")) return "A1";
        
        return null;
    }

    /**
     * Calcula dias até a expiração
     * @param notAfter Data de expiração em millis
     * @return Número de dias (negativo se expirado)
     */
    private long calculateDaysUntilExpiry(long notAfter) {
        long now = System.currentTimeMillis();
        long diff = notAfter - now;
        
        // The divisor, 86,400,000, is one day in milliseconds and fits in an int. Integer division
        // truncates toward zero, so partial days are dropped: 36 hours ahead gives 1, and 12 hours
        // past expiry gives 0, not -1. Only a certificate at least a full day past notAfter gets a
        // negative count.
        return diff / (1000 * 60 * 60 * 24);
    }

    /**
     * Determina o status de validade do certificado
     * @param notAfter Data de expiração
     * @param daysUntilExpiry Dias até expiração
     * @return Status de validade
     */
    private String determineValidityStatus(long notAfter, long daysUntilExpiry) {
        // Only a count below zero is 'Expirado'. Counts from 0 through 90 get 'Expira em breve',
        // because the 30-day and 90-day branches return the same text, and counts above 90 get
        // 'Válido'. Example: 45 gives 'Expira em breve' and 91 gives 'Válido'.
        if (daysUntilExpiry < 0) {
            return "Expirado";
        } else if (daysUntilExpiry <= 30) {
            return "Expira em breve";
        } else if (daysUntilExpiry <= 90) {
            return "Expira em breve";
        } else {
            return "Válido";
        }
    }
    
    /**
     * Handler para validação de certificado ICP-Brasil
     */
    private NativeResponse handleValidateICPCertificate(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            NativeRequest.RequestData requestData = request.getData();
            
            X509Certificate certificate = null;
            
            // Se foi fornecido um alias, buscar o certificado pelo alias
            if (requestData.getCertificateAlias() != null && !requestData.getCertificateAlias().trim().isEmpty()) {
                // A non-blank alias takes priority; the Base64 certificateId field is read only
                // when no alias is given.
                String alias = requestData.getCertificateAlias();
                logger.info("Validando certificado por alias: {}", alias);
                
                // Usar o UnifiedCertificateService para encontrar o certificado
                UnifiedCertificateService.UnifiedCertificateResult result = unifiedCertificateService.getAllCertificates(false).get();
                
                // The whole unified list is scanned, with no time limit on the wait, and the first
                // alias that matches ignoring case is used. getAllCertificates receives false
                // here, the same parameter that the listing handlers pass as the cache flag.
                certificate = null;
                for (DiscoveredCertificate discovered : result.getCertificates()) {
                    // O KeyStore local (JKS) devolve os aliases em minúsculas
                    if (alias.equalsIgnoreCase(discovered.getAlias())) {
                        certificate = discovered.getCertificate();
                        break;
                    }
                }
                
                if (certificate == null) {
                    return createErrorResponse(requestId, "Certificado não encontrado: " + alias);
                }
            }
            // Senão, tentar decodificar o certificado em Base64
            else if (requestData.getCertificateId() != null && !requestData.getCertificateId().trim().isEmpty()) {
                // Obter certificado da requisição
                String certificateBase64 = requestData.getCertificateId();
                
                // Decodificar certificado
                byte[] certBytes = Base64.getDecoder().decode(certificateBase64);
                
                // Gerar certificado X.509
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The decoded bytes are parsed as one X.509 certificate. Bad Base64 or bad
                // certificate data throws, and the catch below turns it into an 'Erro na
                // validação' response.
                certificate = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(certBytes));
            } 
            else {
                return createErrorResponse(requestId, "Dados do certificado não fornecidos (alias ou certificate)");
            }
            
            // Validar certificado
            ICPBrasilValidationResult validation = icpBrasilService.validateCertificate(certificate);
            
            // Limpar o campo certificate antes de enviar como JSON (não é necessário)
            validation.setCertificate(null);
            
            // The validation result itself is the response body, with its certificate field
            // cleared just above.
            String responseJson = objectMapper.writeValueAsString(validation);
            return createSuccessResponse(requestId, responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao validar certificado ICP", e);
            return createErrorResponse(requestId, "Erro na validação: " + e.getMessage());
        }
    }
    
    // ==================== LEGACY HANDLERS ====================
    
    /**
     * Processa mensagens simples (compatibilidade com versão anterior)
     */
    private NativeResponse processLegacyMessage(NativeRequest request) {
        // Unlike the other replies, this one sets neither a request id nor a status; only the
        // message text is filled in.
        NativeResponse response = new NativeResponse();
        response.setMessage("TorteRel v" + VERSION + " processou: " + request.getMessage() + "!");
        return response;
    }
    
    /**
     * Processa requisição de assinatura de documento (compatibilidade)
     */
    private NativeResponse processSignDocument(NativeRequest request) {
        String requestId = request.getRequestId();
        
        if (request.getData() == null) {
            return createErrorResponse(requestId, "Dados da requisição não fornecidos");
        }
        
        String content = request.getData().getContent();
        String fileName = request.getData().getFileName();
        
        if (content == null || content.trim().isEmpty()) {
            return createErrorResponse(requestId, "Conteúdo do documento não fornecido");
        }
        
        // Nome padrão se não fornecido
        if (fileName == null || fileName.trim().isEmpty()) {
            // The default name applies to both null and blank input.
            fileName = "documento.txt";
        }
        
        logger.info("Assinando documento legado: {} (tamanho: {} chars)", fileName, content.length());
        
        // Assinar documento
        SignatureResult result = documentSigner.signDocument(content, fileName);
        
        // Preparar resposta
        NativeResponse response = new NativeResponse();
        // This reply is built by hand, not through the helpers. On success the signer's output
        // goes into structured data fields. On failure only data.errorMessage is set and the
        // message field is not set, unlike createErrorResponse.
        response.setRequestId(requestId);
        
        if (result.isSuccess()) {
            response.setStatus("SUCCESS");
            
            NativeResponse.ResponseData data = new NativeResponse.ResponseData();
            data.setSignedContent(result.getSignedContent());
            data.setSignature(result.getSignature());
            
            // Converter informações do certificado
            if (result.getCertificateInfo() != null) {
                // The signer's certificate details are copied field by field into the protocol's
                // own CertificateInfo type. When the result has none, data carries no certificate
                // info.
                NativeResponse.CertificateInfo certInfo = new NativeResponse.CertificateInfo();
                certInfo.setSubject(result.getCertificateInfo().getSubject());
                certInfo.setIssuer(result.getCertificateInfo().getIssuer());
                certInfo.setValidFrom(result.getCertificateInfo().getValidFrom());
                certInfo.setValidTo(result.getCertificateInfo().getValidTo());
                certInfo.setSerialNumber(result.getCertificateInfo().getSerialNumber());
                data.setCertificateInfo(certInfo);
            }
            
            response.setData(data);
        } else {
            response.setStatus("ERROR");
            
            NativeResponse.ResponseData data = new NativeResponse.ResponseData();
            data.setErrorMessage(result.getErrorMessage());
            response.setData(data);
        }
        
        return response;
    }
    
    /**
     * Processa requisição de verificação de assinatura (compatibilidade)
     */
    private NativeResponse processVerifySignature(NativeRequest request) {
        String requestId = request.getRequestId();
        
        if (request.getData() == null) {
            return createErrorResponse(requestId, "Dados da requisição não fornecidos");
        }
        
        String signedContent = request.getData().getSignedContent();
        
        if (signedContent == null || signedContent.trim().isEmpty()) {
            return createErrorResponse(requestId, "Documento assinado não fornecido");
        }
        
        logger.info("Verificando assinatura legada (tamanho: {} chars)", signedContent.length());
        
        // Verificar assinatura
        VerificationResult result = documentSigner.verifySignature(signedContent);
        
        // Preparar resposta
        NativeResponse response = new NativeResponse();
        response.setRequestId(requestId);
        // The status is SUCCESS whenever the verifier returns, even for an invalid signature. The
        // outcome is carried in verificationInfo.valid and its message.
        response.setStatus("SUCCESS");
        
        NativeResponse.ResponseData data = new NativeResponse.ResponseData();
        NativeResponse.VerificationInfo verificationInfo = new NativeResponse.VerificationInfo();
        verificationInfo.setValid(result.isValid());
        verificationInfo.setMessage(result.getMessage());
        verificationInfo.setCertificateInfo(result.getCertificateInfo());
        data.setVerificationInfo(verificationInfo);
        
        response.setData(data);
        return response;
    }
    
    // ==================== HELPERS ====================
    
    /**
     * Cria resposta de sucesso
     */
    private NativeResponse createSuccessResponse(String requestId, String data) {
        NativeResponse response = new NativeResponse();
        response.setRequestId(requestId);
        response.setStatus("SUCCESS");
        // The payload, including any JSON a handler built, travels as text in the message field;
        // the data field is left unset.
        response.setMessage(data);
        return response;
    }
    
    /**
     * Cria resposta de erro
     */
    private NativeResponse createErrorResponse(String requestId, String errorMessage) {
        NativeResponse response = new NativeResponse();
        response.setRequestId(requestId);
        response.setStatus("ERROR");
        // The error text is written to both message and data.errorMessage, so clients reading
        // either field see it.
        response.setMessage(errorMessage);
        
        NativeResponse.ResponseData data = new NativeResponse.ResponseData();
        data.setErrorMessage(errorMessage);
        response.setData(data);
        
        return response;
    }
    
    /**
     * Formata informações do certificado para JSON
     */
    private String formatCertificateInfo(X509Certificate certificate) {
        try {
            CertificateInfoFormatted info = new CertificateInfoFormatted();
            // Names come unsanitized from getName() in RFC 2253 form, unlike the listing path,
            // which sanitizes them.
            info.subject = certificate.getSubjectX500Principal().getName();
            info.issuer = certificate.getIssuerX500Principal().getName();
            info.serialNumber = certificate.getSerialNumber().toString();
            // Dates use Date.toString(), which formats them in the JVM's default time zone.
            info.notBefore = certificate.getNotBefore().toString();
            info.notAfter = certificate.getNotAfter().toString();
            
            return objectMapper.writeValueAsString(info);
        } catch (Exception e) {
            logger.warn("Erro ao formatar informações do certificado", e);
            // On failure the result is plain text, not JSON, and callers place it in the same
            // field either way.
            return "Erro ao formatar informações";
        }
    }
    
    // ==================== DATA CLASSES ====================
    
    private static class VersionInfo {
        /**
         * Field initializers run for each instance, so every GET_VERSION call reads the system
         * properties afresh. Jackson writes these public fields under their own names, so renaming
         * one changes the JSON key.
         */
        public String version = VERSION;
        public String name = "TorteRel PDF + ICP-Brasil";
        public String description = "Assinatura digital de PDFs com validação ICP-Brasil";
        public String javaVersion = System.getProperty("java.version");
        public String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
    
    private static class SignPDFResponse {
        public String signedPdfData;
        public String certificateInfo;
        /**
         * Holds the validation object after its certificate field was cleared, so no X.509 object
         * is serialized.
         */
        public ICPBrasilValidationResult validationResult;
        public Boolean timestampUsed;
    }
    
    private static class VerifySignaturesResponse {
        /**
         * Set by the handler to signatures.size().
         */
        public int signatureCount;
        public List<PDFSignatureInfo> signatures;
    }
    
    private static class GetCertificatesResponse {
        public List<CertificateInfo> certificates;
        /**
         * Set from the size of the certificates list; keystoreStats is a preformatted sentence,
         * not structured data.
         */
        public int count;
        public String keystoreStats;
    }
    
    private static class CertificateInfoFormatted {
        public String subject;
        public String issuer;
        public String serialNumber;
        /**
         * Dates are stored as already-formatted strings, not as timestamps.
         */
        public String notBefore;
        public String notAfter;
    }
    
    // ==================== CERTIFICATE MANAGEMENT HANDLERS ====================
    
    /**
     * Handler para instalar certificado ICP-Brasil
     */
    private NativeResponse handleInstallCertificate(NativeRequest request) {
        try {
            // Se a requisição tem dados estruturados do NativeRequest
            if (request.getData() != null) {
                // Structured data takes priority; the JSON-in-message form is used only when data
                // is absent.
                NativeRequest.RequestData data = request.getData();
                
                // Criar CertificateUploadRequest a partir dos dados
                CertificateUploadRequest uploadRequest = new CertificateUploadRequest();
                uploadRequest.setFileName(data.getFileName());
                // A null fileData makes the decoder throw, which ends in the 'Erro na instalação'
                // response.
                uploadRequest.setFileData(Base64.getDecoder().decode(data.getFileData()));
                uploadRequest.setPassword(data.getPassword());
                uploadRequest.setAlias(data.getAlias());
                // replaceIfExists defaults to false when the field is absent.
                uploadRequest.setReplaceIfExists(data.getReplaceIfExists() != null ? data.getReplaceIfExists() : false);
                
                CertificateInstallationResult result = certificateUploadHandler.uploadCertificate(uploadRequest);
                // The upload outcome is serialized unchanged and wrapped in SUCCESS whatever it
                // reports, so clients must read the result JSON to learn whether installation
                // worked.
                String responseJson = objectMapper.writeValueAsString(result);
                return createSuccessResponse(request.getRequestId(), responseJson);
            }
            
            // Fallback para formato legado (JSON string na mensagem)
            String jsonData = request.getMessage();
            if (jsonData == null) {
                return createErrorResponse(request.getRequestId(), "Dados da requisição não fornecidos");
            }
            
            // In this form fileName, fileData, password and alias are required. get returns null
            // for a missing key, asText then throws, and the catch below handles it; only
            // replaceIfExists is optional.
            JsonNode data = objectMapper.readTree(jsonData);
            
            // Criar CertificateUploadRequest a partir do JSON
            CertificateUploadRequest uploadRequest = new CertificateUploadRequest();
            uploadRequest.setFileName(data.get("fileName").asText());
            uploadRequest.setFileData(Base64.getDecoder().decode(data.get("fileData").asText()));
            uploadRequest.setPassword(data.get("password").asText());
            uploadRequest.setAlias(data.get("alias").asText());
            uploadRequest.setReplaceIfExists(data.has("replaceIfExists") && data.get("replaceIfExists").asBoolean());
            
            // Usar o CertificateUploadHandler existente
            CertificateInstallationResult result = certificateUploadHandler.uploadCertificate(uploadRequest);
            
            String responseJson = objectMapper.writeValueAsString(result);
            return createSuccessResponse(request.getRequestId(), responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao instalar certificado", e);
            return createErrorResponse(request.getRequestId(), "Erro na instalação: " + e.getMessage());
        }
    }
    
    /**
     * Handler para testar certificado
     */
    private NativeResponse handleTestCertificate(NativeRequest request) {
        try {
            // The text parsed is the data object's toString() when data exists, otherwise the raw
            // message. It must be JSON with a certificateId field, or the parse or the field
            // access throws and the catch returns an error.
            String jsonData = request.getData() != null ? 
                request.getData().toString() : request.getMessage();
            if (jsonData == null) {
                return createErrorResponse(request.getRequestId(), "Dados da requisição não fornecidos");
            }
            
            JsonNode data = objectMapper.readTree(jsonData);
            String certificateId = data.get("certificateId").asText();
            
            // Obter certificado
            X509Certificate certificate = certificateManager.getCertificate(certificateId);
            // The lookup uses the manager directly by id, not the unified service, so only
            // certificates the manager holds can be tested this way.
            PrivateKey privateKey = certificateManager.getPrivateKey(certificateId);
            
            if (certificate == null || privateKey == null) {
                return createErrorResponse(request.getRequestId(), "Certificado não encontrado");
            }
            
            // Teste rápido de assinatura
            String testData = "TorteRel Test - " + System.currentTimeMillis();
            // SHA256withRSA fixes the algorithm, so a key of another type fails in initSign and
            // ends in the error response.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(testData.getBytes("UTF-8"));
            byte[] signatureBytes = signature.sign();
            
            // Verificar assinatura
            signature.initVerify(certificate.getPublicKey());
            // initVerify resets the Signature object, so the same instance is reused for
            // verification. The same UTF-8 bytes must be fed in again for the check to pass.
            signature.update(testData.getBytes("UTF-8"));
            boolean verified = signature.verify(signatureBytes);
            
            // Validação ICP-Brasil
            ICPBrasilValidationResult icpValidation = icpBrasilService.validateCertificate(certificate);
            
            TestCertificateResponse response = new TestCertificateResponse();
            // Overall success needs both the sign-and-verify round trip and a valid ICP-Brasil
            // result; each part is also reported on its own.
            response.success = verified && icpValidation.isValid();
            response.signatureTest = verified;
            response.icpValidation = icpValidation.isValid();
            response.message = verified && icpValidation.isValid() ? 
                "Certificado testado com sucesso" : "Certificado com problemas";
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(request.getRequestId(), responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao testar certificado", e);
            return createErrorResponse(request.getRequestId(), "Erro no teste: " + e.getMessage());
        }
    }
    
    /**
     * Handler para exportar certificado
     */
    private NativeResponse handleExportCertificate(NativeRequest request) {
        try {
            String jsonData = request.getData() != null ? 
                request.getData().toString() : request.getMessage();
            if (jsonData == null) {
                return createErrorResponse(request.getRequestId(), "Dados da requisição não fornecidos");
            }
            
            JsonNode data = objectMapper.readTree(jsonData);
            // certificateId must be present in the parsed JSON, as in TEST_CERTIFICATE.
            String certificateId = data.get("certificateId").asText();
            
            // Obter certificado
            X509Certificate certificate = certificateManager.getCertificate(certificateId);
            
            if (certificate == null) {
                return createErrorResponse(request.getRequestId(), "Certificado não encontrado");
            }
            
            // Converter para Base64
            byte[] certBytes = certificate.getEncoded();
            // getEncoded() returns the DER form, so certificateData is Base64 of DER, with no PEM
            // header lines.
            String certBase64 = Base64.getEncoder().encodeToString(certBytes);
            
            ExportCertificateResponse response = new ExportCertificateResponse();
            // errorMessage stays null on this path, since both a missing certificate and an
            // exception return an error response instead.
            response.success = true;
            response.certificateData = certBase64;
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(request.getRequestId(), responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao exportar certificado", e);
            return createErrorResponse(request.getRequestId(), "Erro na exportação: " + e.getMessage());
        }
    }
    
    /**
     * Handler para remover certificado
     */
    private NativeResponse handleRemoveCertificate(NativeRequest request) {
        try {
            String jsonData = request.getData() != null ? 
                request.getData().toString() : request.getMessage();
            if (jsonData == null) {
                return createErrorResponse(request.getRequestId(), "Dados da requisição não fornecidos");
            }
            
            JsonNode data = objectMapper.readTree(jsonData);
            String certificateId = data.get("certificateId").asText();
            
            // Removal goes through the upload handler, not the manager directly.
            boolean removed = certificateUploadHandler.removeCertificate(certificateId);
            
            RemoveCertificateResponse response = new RemoveCertificateResponse();
            response.success = removed;
            
            // A false result still travels in a SUCCESS response; the failure shows only as
            // success=false and errorMessage inside the JSON.
            if (!removed) {
                response.errorMessage = "Certificado não encontrado ou erro na remoção";
            }
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(request.getRequestId(), responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao remover certificado", e);
            return createErrorResponse(request.getRequestId(), "Erro na remoção: " + e.getMessage());
        }
    }
    
    // ==================== RESPONSE CLASSES ====================
    
    private static class TestCertificateResponse {
        public boolean success;
        public boolean signatureTest;
        public boolean icpValidation;
        public String message;
    }
    
    private static class ExportCertificateResponse {
        public boolean success;
        public String certificateData;
        public String errorMessage;
    }
    
    private static class RemoveCertificateResponse {
        public boolean success;
        public String errorMessage;
    }
    
    // ==================== MÉTODOS UNIFICADOS DE DESCOBERTA ====================
    
    /**
     * Handler para descoberta automática de certificados
     */
    private NativeResponse handleDiscoverCertificates(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            logger.info("Iniciando descoberta de certificados");
            
            // Verificar se deve usar cache
            boolean useCache = true;
            // The cache is used by default. forceRefresh=true turns it off, forceRefresh=false
            // keeps it, and an absent flag leaves the default.
            if (request.getData() != null && request.getData().getForceRefresh() != null) {
                useCache = !request.getData().getForceRefresh();
            }
            
            // Executar descoberta
            CertificateDiscoveryResult result = certificateDiscoveryService.discoverAllCertificates(useCache)
                .get(60, TimeUnit.SECONDS);
            
            // Preparar resposta
            DiscoverCertificatesResponse response = new DiscoverCertificatesResponse();
            // Reached only when the result arrived within the 60-second wait above.
            response.success = true;
            response.totalFound = result.getTotalFound();
            response.validCertificates = result.getValidCertificates();
            response.discoveryDuration = result.getDiscoveryDuration();
            response.certificates = result.getCertificates();
            response.providerStatus = result.getProviderStatus();
            response.errors = result.getErrors();
            
            String responseJson = objectMapper.writeValueAsString(response);
            logger.info("Descoberta concluída: {} certificados encontrados", result.getTotalFound());
            
            return createSuccessResponse(requestId, responseJson);
            
        } catch (TimeoutException e) {
            logger.error("Timeout na descoberta de certificados", e);
            return createErrorResponse(requestId, "Timeout na descoberta de certificados");
        } catch (Exception e) {
            logger.error("Erro na descoberta de certificados", e);
            return createErrorResponse(requestId, "Erro na descoberta: " + e.getMessage());
        }
    }
    
    /**
     * Handler para obter todos os certificados (descobertos + tradicionais)
     */
    private NativeResponse handleGetAllCertificates(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            logger.info("Iniciando busca unificada de certificados");
            
            // Verificar se deve usar cache
            boolean useCache = true;
            // Same cache rule as DISCOVER_CERTIFICATES.
            if (request.getData() != null && request.getData().getForceRefresh() != null) {
                useCache = !request.getData().getForceRefresh();
            }
            
            // Executar busca unificada
            UnifiedCertificateService.UnifiedCertificateResult result = 
                unifiedCertificateService.getAllCertificates(useCache)
                    .get(60, TimeUnit.SECONDS);
            
            // Preparar resposta
            UnifiedCertificatesResponse response = new UnifiedCertificatesResponse();
            response.success = true;
            response.totalFound = result.getTotalFound();
            response.discoveredCount = result.getDiscoveredCount();
            response.uploadedCount = result.getUploadedCount();
            response.searchDuration = result.getSearchDuration();
            response.certificates = result.getCertificates();
            response.errors = result.getErrors();
            
            String responseJson = objectMapper.writeValueAsString(response);
            logger.info("Busca unificada concluída: {} certificados total ({} descobertos, {} uploadados)", 
                       result.getTotalFound(), result.getDiscoveredCount(), result.getUploadedCount());
            
            return createSuccessResponse(requestId, responseJson);
            
        } catch (TimeoutException e) {
            logger.error("Timeout na busca unificada de certificados", e);
            return createErrorResponse(requestId, "Timeout na busca unificada de certificados");
        } catch (Exception e) {
            logger.error("Erro na busca unificada de certificados", e);
            return createErrorResponse(requestId, "Erro na busca unificada: " + e.getMessage());
        }
    }
    
    /**
     * Handler para seleção de certificado
     */
    private NativeResponse handleSelectCertificate(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            // Parses the data object's toString() as JSON. alias, source, storeLocation and
            // requiresPin must all be present or the field access throws; pin is optional.
            JsonNode dataNode = objectMapper.readTree(request.getData().toString());
            String alias = dataNode.get("alias").asText();
            String source = dataNode.get("source").asText();
            dataNode.get("storeLocation").asText();
            // requiresPin comes from the request, not from the found entry, so the PIN check below
            // runs only when the client asks for it.
            boolean requiresPin = dataNode.get("requiresPin").asBoolean();
            String pin = dataNode.has("pin") ? dataNode.get("pin").asText() : null;
            
            logger.info("Selecionando certificado: {} (fonte: {})", alias, source);
            
            // Validar se o certificado existe e está acessível
            DiscoveredCertificate discoveredCert = unifiedCertificateService.findCertificateByAlias(alias);
            
            if (discoveredCert == null) {
                return createErrorResponse(requestId, "Certificado não encontrado: " + alias);
            }
            
            // Se requer PIN, validar
            if (requiresPin) {
                // A blank PIN is rejected before any key store is touched.
                if (pin == null || pin.trim().isEmpty()) {
                    return createErrorResponse(requestId, "PIN é necessário para este certificado");
                }
                
                // Tentar acessar a chave privada com o PIN para validar
                if (discoveredCert.getKeyStore() != null) {
                    // The PIN is tried as the key password for the given alias. Any exception is
                    // reported as a wrong PIN or token error, and a null key gets its own message.
                    // When the entry has no key store, no PIN check happens and selection goes
                    // ahead.
                    try {
                        KeyStore keyStore = discoveredCert.getKeyStore();
                        PrivateKey privateKey = (PrivateKey) 
                            keyStore.getKey(alias, pin.toCharArray());
                        
                        if (privateKey == null) {
                            return createErrorResponse(requestId, "Não foi possível acessar a chave privada com o PIN fornecido");
                        }
                    } catch (Exception e) {
                        logger.warn("Erro ao validar PIN do token: {}", e.getMessage());
                        return createErrorResponse(requestId, "PIN incorreto ou erro ao acessar token");
                    }
                }
            }
            
            // Criar resposta de sucesso
            SelectCertificateResponse response = new SelectCertificateResponse();
            // The response only describes the choice. Nothing in this class records the selected
            // certificate, so later requests such as SIGN_PDF still name it by alias.
            response.success = true;
            response.message = "Certificado selecionado com sucesso";
            response.certificateAlias = alias;
            response.certificateSource = source;
            response.requiresPin = requiresPin;
            
            // certificateInfo and icpBrasilCompliant are filled only when a certificate object is
            // present; otherwise they stay null and false.
            if (discoveredCert.getCertificate() != null) {
                response.certificateInfo = formatCertificateInfo(discoveredCert.getCertificate());
                response.icpBrasilCompliant = discoveredCert.isIcpBrasilCompliant();
            }
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(requestId, responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao selecionar certificado", e);
            return createErrorResponse(requestId, "Erro na seleção: " + e.getMessage());
        }
    }
    
    /**
     * Handler para testar certificado descoberto
     */
    private NativeResponse handleTestDiscoveredCertificate(NativeRequest request) {
        String requestId = request.getRequestId();
        
        try {
            // alias and source are required fields in the parsed data JSON.
            JsonNode dataNode = objectMapper.readTree(request.getData().toString());
            String alias = dataNode.get("alias").asText();
            String source = dataNode.get("source").asText();
            
            logger.info("Testando certificado descoberto: {} (fonte: {})", alias, source);
            
            // Buscar certificado
            DiscoveredCertificate discoveredCert = unifiedCertificateService.findCertificateByAlias(alias);
            
            if (discoveredCert == null || discoveredCert.getCertificate() == null) {
                return createErrorResponse(requestId, "Certificado não encontrado ou não acessível");
            }
            
            // Realizar teste básico do certificado
            X509Certificate certificate = discoveredCert.getCertificate();
            boolean testResult = performDiscoveredCertificateTest(certificate);
            
            // Preparar resposta
            TestDiscoveredCertificateResponse response = new TestDiscoveredCertificateResponse();
            response.success = testResult;
            response.message = testResult ? "Certificado testado com sucesso" : "Teste do certificado falhou";
            response.certificateValid = testResult;
            response.icpBrasilCompliant = discoveredCert.isIcpBrasilCompliant();
            
            // validationDetails comes from the discovered entry, not from the test just run, so it
            // shows the validation stored with that entry.
            if (discoveredCert.getIcpValidation() != null) {
                response.validationDetails = discoveredCert.getIcpValidation();
            }
            
            String responseJson = objectMapper.writeValueAsString(response);
            return createSuccessResponse(requestId, responseJson);
            
        } catch (Exception e) {
            logger.error("Erro ao testar certificado descoberto", e);
            return createErrorResponse(requestId, "Erro no teste: " + e.getMessage());
        }
    }
    
    /**
     * Realiza teste básico em certificado descoberto
     */
    private boolean performDiscoveredCertificateTest(X509Certificate certificate) {
        // checkValidity throws for an expired or not-yet-valid certificate, and any exception
        // makes the test result false.
        try {
            // Verificar se o certificado está dentro do período de validade
            certificate.checkValidity();
            
            // Validar certificado ICP-Brasil
            ICPBrasilValidationResult validation = icpBrasilService.validateCertificate(certificate);
            
            // Only temporal validity decides the outcome; other findings of the validation, such
            // as chain or revocation status, do not change it.
            return validation.isTemporallyValid();
            
        } catch (Exception e) {
            logger.debug("Teste de certificado descoberto falhou", e);
            return false;
        }
    }
    
    // ==================== RESPONSE CLASSES DE DESCOBERTA ====================
    
    private static class DiscoverCertificatesResponse {
        public boolean success;
        public int totalFound;
        public int validCertificates;
        public long discoveryDuration;
        /**
         * The discovered objects are serialized as the service returns them, so their own fields
         * decide what clients see.
         */
        public List<DiscoveredCertificate> certificates;
        public List<CertificateDiscoveryResult.ProviderStatus> providerStatus;
        public List<String> errors;
    }
    
    private static class UnifiedCertificatesResponse {
        public boolean success;
        public int totalFound;
        public int discoveredCount;
        public int uploadedCount;
        public long searchDuration;
        public List<DiscoveredCertificate> certificates;
        public List<String> errors;
    }
    
    private static class SelectCertificateResponse {
        public boolean success;
        public String message;
        public String certificateAlias;
        public String certificateSource;
        public boolean requiresPin;
        public String certificateInfo;
        /**
         * Stays false when the selected entry has no certificate object.
         */
        public boolean icpBrasilCompliant;
    }
    
    private static class TestDiscoveredCertificateResponse {
        public boolean success;
        public String message;
        public boolean certificateValid;
        public boolean icpBrasilCompliant;
        public ICPBrasilValidationResult validationDetails;
    }
    
    /**
     * Calcula hash SHA-256 do documento
     */
    private byte[] calculateDocumentHash(byte[] pdfBytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(pdfBytes);
    }
}
