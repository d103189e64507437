/*
 * Validates an X.509 certificate against ICP-Brasil criteria and returns an
 * ICPBrasilValidationResult that collects flags and error messages. validateCertificate drives the
 * whole flow. It first checks a time-limited cache, then decides membership from policy OIDs or
 * the issuer name. If the certificate qualifies, it checks the validity dates, walks the signature
 * chain through ICPBrasilCertificateStore, and asks OCSP responders and then CRL distribution
 * points for revocation status. The certificate store is initialized once in the constructor and
 * then used by the chain, OCSP and CRL checks to find issuer certificates. Every network call goes
 * through one shared HttpClient.
 */
package br.com.torterel.icpbrasil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço principal para validação de certificados ICP-Brasil
 */
public class ICPBrasilService {
    
    private static final Logger logger = LoggerFactory.getLogger(ICPBrasilService.class);
    
    /**
     * Used to look up issuer certificates, recognize known issuer names and parse downloaded CRLs.
     * Chain, OCSP and CRL checks all call findIssuerCertificate on it separately.
     */
    private final ICPBrasilCertificateStore certificateStore;
    /**
     * One client shared by OCSP and CRL requests, with a 10 second connect limit. Each request
     * also sets its own overall timeout: 10 seconds for OCSP and 30 seconds for CRL.
     */
    private final HttpClient httpClient;
    /**
     * Keyed by generateCacheKey. An expired entry is not removed; it stays until a later
     * validation of the same key overwrites it. A ConcurrentHashMap keeps concurrent get and put
     * calls from corrupting the map.
     */
    private final Map<String, CachedValidationResult> validationCache;
    
    // URLs dos respondedores OCSP consultados (torterel.ocsp.url, quando definida, substitui a lista)
    private static final List<String> OCSP_RESPONDERS = System.getProperty("torterel.ocsp.url") != null
        ? List.of(System.getProperty("torterel.ocsp.url")) : Arrays.asList(
        "http://ocsp.serpro.gov.br/",
        "http://ocsp.receita.fazenda.gov.br/",
        "http://ocsp.certisign.com.br/"
    );
    
    // OIDs de política aceitos como ICP-Brasil
    private static final Set<String> ICP_BRASIL_POLICY_OIDS = new HashSet<>(Arrays.asList(
        "2.16.76.1.2.1",
        "2.16.76.1.2.1.1",
        "2.16.76.1.2.1.2",
        "2.16.76.1.2.1.3",
        "2.16.76.1.2.1.4",
        "2.16.76.1.2.1.5",
        "2.16.76.1.2.1.6",
        "2.16.76.1.2.1.7",
        "2.16.76.1.2.1.8"
    ));
    
    // Cache de validação (1 hora)
    private static final long VALIDATION_CACHE_TTL = 3600_000; // 1 hora em ms
    
    // OID do uso estendido de chave para assinatura de respostas OCSP
    private static final String OCSP_SIGNING_EKU_OID = "1.3.6.1.5.5.7.3.9";
    
    /**
     * A failure to create the store or the client is rethrown as a RuntimeException. A failure
     * inside the store's own initialize() is caught and only logged by initializeCertificateStore,
     * so the service can still be built with an uninitialized store.
     */
    public ICPBrasilService() {
        try {
            this.certificateStore = new ICPBrasilCertificateStore();
            this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
            this.validationCache = new ConcurrentHashMap<>();
            
            // Inicializar repositório de certificados
            initializeCertificateStore();
            
        } catch (Exception e) {
            logger.error("Erro ao inicializar ICPBrasilService", e);
            throw new RuntimeException("Falha na inicialização do serviço ICP-Brasil", e);
        }
    }
    
    /**
     * Valida um certificado ICP-Brasil completamente
     */
    public ICPBrasilValidationResult validateCertificate(X509Certificate certificate) {
        // A null certificate throws NullPointerException here, before the try block, so the caller
        // gets the exception instead of an invalid result.
        logger.info("Validando certificado ICP-Brasil: {}", certificate.getSubjectX500Principal().getName());
        
        // Verificar cache
        String cacheKey = generateCacheKey(certificate);
        CachedValidationResult cached = validationCache.get(cacheKey);
        // The key is only serial plus a hash of the issuer name, so two different certificates can
        // share it. Comparing the cached certificate with equals stops one from getting the
        // other's result. On a hit the caller receives the same result instance that was cached,
        // not a copy.
        if (cached != null && !cached.isExpired() && certificate.equals(cached.result.getCertificate())) {
            logger.debug("Retornando resultado do cache para certificado");
            return cached.result;
        }
        
        // The identity fields are filled before the try block, so even a result that ends in an
        // internal error carries subject, issuer, serial and dates.
        ICPBrasilValidationResult result = new ICPBrasilValidationResult();
        result.setCertificate(certificate);
        result.setValidationDate(new Date());
        result.setSubject(certificate.getSubjectX500Principal().getName());
        result.setIssuer(certificate.getIssuerX500Principal().getName());
        result.setSerialNumber(certificate.getSerialNumber().toString());
        result.setNotBefore(certificate.getNotBefore());
        result.setNotAfter(certificate.getNotAfter());
        
        try {
            // 1. Verificar se é um certificado ICP-Brasil
            boolean isICPBrasil = isICPBrasilCertificate(certificate);
            result.setICPBrasilCertificate(isICPBrasil);
            
            // A certificate outside ICP-Brasil skips every other check and is cached as invalid.
            // Its revocation status and type stay unset on the result.
            if (!isICPBrasil) {
                // Se não é um certificado ICP-Brasil, marcar como inválido
                result.setValid(false);
                result.addError("Certificado não é da ICP-Brasil");
                // Cache o resultado
                cacheResult(cacheKey, result);
                return result;
            }
            
            // 2. Verificar validade temporal
            boolean temporallyValid = isTemporallyValid(certificate);
            result.setTemporallyValid(temporallyValid);
            // A failed check does not return early. Every later check still runs, so the result
            // can list several errors at once, for example an expired certificate with a broken
            // chain gets two messages.
            if (!temporallyValid) {
                result.setValid(false);
                result.addError("Certificado expirado ou ainda não válido");
            }
            
            // 3. Verificar cadeia de certificação
            boolean chainValid = validateCertificateChain(certificate);
            result.setChainValid(chainValid);
            // A chain failure does not prevent the revocation lookup, which still runs network
            // requests.
            if (!chainValid) {
                result.setValid(false);
                result.addError("Cadeia de certificação inválida");
            }
            
            // 4. Verificar revogação
            RevocationStatus revocationStatus = checkRevocationStatus(certificate);
            result.setRevocationStatus(revocationStatus);
            // Only REVOKED counts as a failure. UNKNOWN, meaning neither OCSP nor CRL gave an
            // answer, leaves the certificate valid.
            if (revocationStatus == RevocationStatus.REVOKED) {
                result.setValid(false);
                result.addError("Certificado revogado");
            }
            
            // 5. Extrair informações do certificado
            extractCertificateInfo(certificate, result);
            
            // 6. Validação final
            result.setValid(temporallyValid && chainValid && revocationStatus != RevocationStatus.REVOKED);
            
            // Validity has just been recomputed as temporal && chain && not REVOKED. This agrees
            // with the earlier setValid(false) calls and makes true the outcome when every check
            // passed.
            logger.info("Validação concluída - Válido: {}", result.isValid());
            
            // Cache o resultado
            cacheResult(cacheKey, result);
            
        } catch (Exception e) {
            // A result that ends here is returned but never cached, so the next call for the same
            // certificate runs every check again.
            logger.error("Erro durante validação do certificado", e);
            result.setValid(false);
            result.addError("Erro interno: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Verifica se o certificado é da ICP-Brasil
     */
    private boolean isICPBrasilCertificate(X509Certificate certificate) {
        // Three tests run in order and the first match wins: policy OIDs, then issuers the store
        // knows, then keywords in the issuer name. The policy test uses substring matching on the
        // space-separated OID list. For example, a policy 2.16.76.1.2.1.33 contains the entry
        // 2.16.76.1.2.1 and matches. The OID set is a HashSet, so which matching OID gets logged
        // depends on its iteration order.
        try {
            // Verificar OIDs de política de certificado
            byte[] certificatePoliciesExt = certificate.getExtensionValue(Extension.certificatePolicies.getId());
            if (certificatePoliciesExt != null) {
                String policies = policyIdentifiers(certificatePoliciesExt);
                for (String oid : ICP_BRASIL_POLICY_OIDS) {
                    if (policies.contains(oid)) {
                        logger.debug("Certificado ICP-Brasil identificado por OID: {}", oid);
                        return true;
                    }
                }
            }
            
            // Verificar emissor conhecido da ICP-Brasil
            String issuer = certificate.getIssuerX500Principal().getName();
            if (certificateStore.isKnownICPBrasilIssuer(issuer)) {
                logger.debug("Certificado ICP-Brasil identificado por emissor: {}", issuer);
                return true;
            }
            
            // Verificar palavras-chave no emissor
            logger.debug("Verificando palavras-chave no emissor: {}", issuer);
            // The keyword test is a case-sensitive substring check on the RFC 2253 form of the
            // issuer name. For example, an issuer containing "AC RAIZ" matches, but one containing
            // "ac raiz" does not.
            if (issuer.contains("ICP-Brasil") || issuer.contains("AC RAIZ") || 
                issuer.contains("Autoridade Certificadora")) {
                logger.debug("Certificado ICP-Brasil identificado por palavra-chave no emissor");
                return true;
            }
            
            logger.debug("Certificado não identificado como ICP-Brasil");
            return false;
            
        } catch (Exception e) {
            // A malformed policies extension lands here, and the certificate is then treated as
            // not ICP-Brasil, so the issuer-name tests are skipped too.
            logger.warn("Erro ao verificar se é certificado ICP-Brasil", e);
            return false;
        }
    }
    
    /**
     * Verifica validade temporal do certificado
     */
    private boolean isTemporallyValid(X509Certificate certificate) {
        try {
            // Checks against the current clock. Both the expired and the not-yet-valid exceptions
            // are subclasses of CertificateException, so either one gives false.
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            logger.debug("Certificado temporalmente inválido: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Valida a cadeia de certificação
     */
    private boolean validateCertificateChain(X509Certificate certificate) {
        // Walks upward one issuer at a time, recursing once per intermediate. The recursion depth
        // therefore equals the number of non-self-issued certificates above this one. Any
        // exception, including a failed signature check, ends with false.
        try {
            // Verificar se não é um certificado raiz auto-assinado
            if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                // Tentar encontrar o certificado emissor no repositório
                X509Certificate issuerCert = certificateStore.findIssuerCertificate(certificate);
                // An issuer missing from the store ends the walk as invalid. That includes an
                // issuer missing from the store because initialization failed.
                if (issuerCert == null) {
                    logger.warn("Certificado emissor não encontrado");
                    return false;
                }
                
                // Verificar assinatura
                certificate.verify(issuerCert.getPublicKey());
                // Reached only if verify did not throw. A key mismatch throws SignatureException,
                // which the outer catch turns into false.
                logger.debug("Assinatura do certificado verificada com sucesso");
                
                // Recursivamente verificar cadeia até a raiz; a raiz alcançada não é reverificada
                if (!issuerCert.getSubjectX500Principal().equals(issuerCert.getIssuerX500Principal())) {
                    // Recurses only while the issuer is not self-issued. Once the issuer is a
                    // root, the walk stops without re-checking the root's own signature.
                    return validateCertificateChain(issuerCert);
                }
                // The issuer found here is self-issued. Having been returned by the store is what
                // counts for acceptance at this level.
                return true;
            } else {
                // Certificado auto-assinado - verificar a própria assinatura e se é uma raiz do repositório
                try {
                    // A self-signed certificate passes only if its own key verifies it and the
                    // store returns an equal certificate as its issuer. For example, a correctly
                    // self-signed certificate that is absent from the store yields false, because
                    // equals(null) is false.
                    certificate.verify(certificate.getPublicKey());
                    boolean trusted = certificate.equals(certificateStore.findIssuerCertificate(certificate));
                    logger.debug("Certificado raiz auto-assinado válido, no repositório: {}", trusted);
                    return trusted;
                } catch (Exception e) {
                    logger.debug("Certificado raiz auto-assinado inválido: {}", e.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            logger.warn("Erro na validação da cadeia de certificação", e);
            return false;
        }
    }
    
    /**
     * Verifica status de revogação via OCSP e CRL
     */
    private RevocationStatus checkRevocationStatus(X509Certificate certificate) {
        // OCSP is asked first. Only a definite GOOD or REVOKED ends the lookup there. UNKNOWN,
        // from any failure, missing issuer or unanswered request, falls through to the CRL check,
        // whose answer is returned as is.
        logger.debug("Verificando status de revogação");
        
        // Tentar OCSP primeiro
        RevocationStatus ocspStatus = checkOCSPStatus(certificate);
        if (ocspStatus != RevocationStatus.UNKNOWN) {
            logger.debug("Status obtido via OCSP: {}", ocspStatus);
            return ocspStatus;
        }
        
        // Se OCSP falhar, tentar CRL
        RevocationStatus crlStatus = checkCRLStatus(certificate);
        logger.debug("Status obtido via CRL: {}", crlStatus);
        return crlStatus;
    }
    
    /**
     * Verifica status via OCSP
     */
    private RevocationStatus checkOCSPStatus(X509Certificate certificate) {
        // The CertificateID is built from SHA-1 hashes of the issuer's name and key plus the
        // serial number. One encoded request is sent to each responder in list order, and the
        // first definite answer is returned.
        try {
            // Encontrar certificado emissor
            X509Certificate issuerCert = certificateStore.findIssuerCertificate(certificate);
            // Without the issuer certificate no CertificateID can be built, so the lookup gives up
            // at once.
            if (issuerCert == null) {
                return RevocationStatus.UNKNOWN;
            }
            
            // Construir requisição OCSP
            CertificateID certID = new JcaCertificateID(
                new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                issuerCert,
                certificate.getSerialNumber()
            );
            
            OCSPReqBuilder reqBuilder = new OCSPReqBuilder();
            reqBuilder.addRequest(certID);
            OCSPReq ocspReq = reqBuilder.build();
            
            // Tentar cada respondedor OCSP
            for (String responderUrl : OCSP_RESPONDERS) {
                // The try is per responder, so a timeout, connection error or malformed reply only
                // logs and moves on to the next URL.
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(responderUrl))
                        .header("Content-Type", "application/ocsp-request")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(ocspReq.getEncoded()))
                        .timeout(Duration.ofSeconds(10))
                        .build();
                    
                    HttpResponse<byte[]> response = httpClient.send(request, 
                        HttpResponse.BodyHandlers.ofByteArray());
                    
                    // A non-200 reply is skipped without logging, and the next responder is tried.
                    if (response.statusCode() == 200) {
                        OCSPResp ocspResp = new OCSPResp(response.body());
                        // OCSP-level failures such as tryLater or unauthorized are skipped in the
                        // same way as HTTP errors.
                        if (ocspResp.getStatus() == OCSPResp.SUCCESSFUL) {
                            BasicOCSPResp basicResp = (BasicOCSPResp) ocspResp.getResponseObject();
                            // A reply whose signature cannot be tied to the issuer is ignored,
                            // even if it contains a status for this certificate.
                            if (!isOCSPResponseSignatureValid(basicResp, issuerCert)) {
                                logger.debug("Assinatura da resposta OCSP inválida: {}", responderUrl);
                                continue;
                            }
                            SingleResp[] responses = basicResp.getResponses();
                            
                            for (SingleResp singleResp : responses) {
                                // A response may carry statuses for several certificates. Only the
                                // one whose CertificateID equals the request's is read.
                                if (!certID.equals(singleResp.getCertID())) {
                                    continue;
                                }
                                Object status = singleResp.getCertStatus();
                                if (status == CertificateStatus.GOOD) {
                                    return RevocationStatus.GOOD;
                                } else if (status instanceof RevokedStatus) {
                                    return RevocationStatus.REVOKED;
                                }
                                // The matching entry held an unknown status, so the scan stops and
                                // the next responder is asked.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Erro ao consultar OCSP responder {}: {}", responderUrl, e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.warn("Erro na verificação OCSP", e);
        }
        
        return RevocationStatus.UNKNOWN;
    }
    
    /**
     * Verifica a assinatura da resposta OCSP pelo emissor ou por respondedor delegado por ele
     */
    private boolean isOCSPResponseSignatureValid(BasicOCSPResp basicResp, X509Certificate issuerCert) {
        // Tries two paths in order. First the issuer's own key verifies the response. If that
        // throws or gives false, a delegated responder certificate embedded in the response is
        // tried.
        JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
        try {
            if (basicResp.isSignatureValid(verifierBuilder.build(issuerCert.getPublicKey()))) {
                return true;
            }
        } catch (Exception e) {
            logger.debug("Resposta OCSP não assinada pelo emissor: {}", e.getMessage());
        }
        // Each embedded certificate must carry the OCSP-signing extended key usage, be signed by
        // the issuer's key and be currently within its validity period. Only then may its key
        // verify the response. Any failure moves on to the next embedded certificate.
        for (X509CertificateHolder holder : basicResp.getCerts()) {
            try {
                X509Certificate responderCert = new JcaX509CertificateConverter().getCertificate(holder);
                List<String> eku = responderCert.getExtendedKeyUsage();
                if (eku == null || !eku.contains(OCSP_SIGNING_EKU_OID)) {
                    continue;
                }
                responderCert.verify(issuerCert.getPublicKey());
                responderCert.checkValidity();
                if (basicResp.isSignatureValid(verifierBuilder.build(responderCert.getPublicKey()))) {
                    return true;
                }
            } catch (Exception e) {
                logger.debug("Certificado do respondedor OCSP inválido: {}", e.getMessage());
            }
        }
        // No acceptable signer was found, so the caller discards this response and moves to the
        // next responder.
        return false;
    }
    
    /**
     * Verifica status via CRL
     */
    private RevocationStatus checkCRLStatus(X509Certificate certificate) {
        // The issuer certificate is needed because each downloaded CRL must verify against the
        // issuer's public key.
        try {
            // Encontrar certificado emissor para verificar a assinatura da CRL
            X509Certificate issuerCert = certificateStore.findIssuerCertificate(certificate);
            if (issuerCert == null) {
                return RevocationStatus.UNKNOWN;
            }
            
            // Extrair URLs de CRL do certificado
            List<String> crlUrls = getCRLDistributionPoints(certificate);
            
            // URLs are tried in the order the certificate lists them. The first one that returns
            // 200, parses and verifies decides the status. Later URLs are then not contacted.
            for (String crlUrl : crlUrls) {
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(crlUrl))
                        .timeout(Duration.ofSeconds(30))
                        .build();
                    
                    HttpResponse<byte[]> response = httpClient.send(request, 
                        HttpResponse.BodyHandlers.ofByteArray());
                    
                    if (response.statusCode() == 200) {
                        X509CRL crl = certificateStore.parseCRL(response.body());
                        // A CRL signed by another key throws here and is skipped. It never reports
                        // GOOD or REVOKED for this certificate.
                        crl.verify(issuerCert.getPublicKey());
                        // isRevoked looks for this certificate's serial number in the CRL entries.
                        // Absence means GOOD.
                        if (crl.isRevoked(certificate)) {
                            return RevocationStatus.REVOKED;
                        } else {
                            return RevocationStatus.GOOD;
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Erro ao verificar CRL {}: {}", crlUrl, e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.warn("Erro na verificação CRL", e);
        }
        
        return RevocationStatus.UNKNOWN;
    }
    
    /**
     * Extrai URLs de CRL do certificado
     */
    private List<String> getCRLDistributionPoints(X509Certificate certificate) {
        // Returns an empty list when the extension is absent. If parsing fails partway, it returns
        // the URLs gathered before the failure.
        List<String> crlUrls = new ArrayList<>();
        
        try {
            byte[] crlDPExt = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (crlDPExt != null) {
                // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the
                // octets are unwrapped before parsing the CRLDistPoint sequence.
                CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(ASN1OctetString.getInstance(crlDPExt).getOctets());
                DistributionPoint[] distPoints = crlDistPoint.getDistributionPoints();
                
                for (DistributionPoint dp : distPoints) {
                    if (dp.getDistributionPoint() != null && dp.getDistributionPoint().getName() != null) {
                        // The cast expects a fullName distribution point. A name given relative to
                        // the issuer fails the cast, and the catch below keeps only the URLs
                        // collected so far.
                        GeneralNames generalNames = (GeneralNames) dp.getDistributionPoint().getName();
                        for (GeneralName gn : generalNames.getNames()) {
                            // Only URI entries are kept. Other GeneralName types, such as
                            // directory names, are ignored.
                            if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                String url = gn.getName().toString();
                                crlUrls.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Erro ao extrair pontos de distribuição CRL", e);
        }
        
        return crlUrls;
    }
    
    /**
     * Extrai informações do certificado
     */
    private void extractCertificateInfo(X509Certificate certificate, ICPBrasilValidationResult result) {
        // Rewrites the identity fields, then adds the alternative name, CPF or CNPJ, and the
        // certificate type. On an exception, only fields that are still null get filled in again.
        try {
            String subject = certificate.getSubjectX500Principal().getName();
            String issuer = certificate.getIssuerX500Principal().getName();
            String serialNumber = certificate.getSerialNumber().toString();
            
            // Definir informações básicas novamente para garantir
            result.setSubject(subject);
            result.setIssuer(issuer);
            result.setSerialNumber(serialNumber);
            result.setNotBefore(certificate.getNotBefore());
            result.setNotAfter(certificate.getNotAfter());
            
            logger.debug("Informações básicas extraídas - Subject: {}, Issuer: {}", subject, issuer);
            
            // Extrair Subject Alternative Name
            String subjectAltName = extractSubjectAlternativeName(certificate);
            // Without an alternative name there is no source for CPF or CNPJ, so both stay unset.
            if (subjectAltName != null) {
                result.setSubjectAlternativeName(subjectAltName);
                
                // Tentar extrair CPF/CNPJ
                String cpfCnpj = extractCPFOrCNPJ(subjectAltName);
                if (cpfCnpj != null) {
                    result.setCpfCnpj(cpfCnpj);
                }
            }
            
            // Tentar determinar tipo de certificado (A1, A3, etc.)
            String certificateType = extractCertificateType(certificate);
            // Always set, to "Desconhecido" when no known policy OID is found or parsing fails.
            result.setCertificateType(certificateType);
            
        } catch (Exception e) {
            logger.error("Erro ao extrair informações do certificado", e);
            // Garantir que informações básicas estão presentes mesmo se houver erro
            if (result.getSubject() == null) {
                result.setSubject(certificate.getSubjectX500Principal().getName());
            }
            if (result.getIssuer() == null) {
                result.setIssuer(certificate.getIssuerX500Principal().getName());
            }
            if (result.getSerialNumber() == null) {
                result.setSerialNumber(certificate.getSerialNumber().toString());
            }
            if (result.getNotBefore() == null) {
                result.setNotBefore(certificate.getNotBefore());
            }
            if (result.getNotAfter() == null) {
                result.setNotAfter(certificate.getNotAfter());
            }
        }
    }
    
    /**
     * Extrai Subject Alternative Name
     */
    private String extractSubjectAlternativeName(X509Certificate certificate) {
        try {
            // Each entry is a two-element list of a type number and a value. The value of the
            // first well-formed entry is returned via toString, whatever its type, and later
            // entries are not examined.
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    if (altName.size() >= 2) {
                        return altName.get(1).toString();
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Erro ao extrair Subject Alternative Name", e);
        }
        return null;
    }
    
    /**
     * Extrai CPF ou CNPJ do Subject Alternative Name
     */
    private String extractCPFOrCNPJ(String subjectAltName) {
        // CPF is tested first, so a value containing both an 11-digit and a 14-digit run yields
        // the 11-digit one. Word boundaries keep an 11-digit match from being found inside a
        // 14-digit run. Because the leading .* is greedy, the last matching run is captured. For
        // example, "a 12345678901 b" yields 12345678901.
        if (subjectAltName != null) {
            // CPF: 11 dígitos
            if (subjectAltName.matches(".*\\b\\d{11}\\b.*")) {
                return subjectAltName.replaceAll(".*\\b(\\d{11})\\b.*", "$1");
            }
            
            // CNPJ: 14 dígitos
            if (subjectAltName.matches(".*\\b\\d{14}\\b.*")) {
                return subjectAltName.replaceAll(".*\\b(\\d{14})\\b.*", "$1");
            }
        }
        return null;
    }
    
    /**
     * Extrai tipo de certificado baseado nas políticas
     */
    private String extractCertificateType(X509Certificate certificate) {
        // The pairs are checked in order from A1 to A4, and the first hit wins. A certificate
        // listing both .1 and .5 is reported as A1. Matching is by substring, so 2.16.76.1.2.1.1
        // also matches 2.16.76.1.2.1.10.
        try {
            // Verificar Certificate Policies
            byte[] policiesExt = certificate.getExtensionValue(Extension.certificatePolicies.getId());
            if (policiesExt != null) {
                String policies = policyIdentifiers(policiesExt);
                
                if (policies.contains("2.16.76.1.2.1.1") || policies.contains("2.16.76.1.2.1.2")) {
                    return "A1";
                } else if (policies.contains("2.16.76.1.2.1.3") || policies.contains("2.16.76.1.2.1.4")) {
                    return "A2";
                } else if (policies.contains("2.16.76.1.2.1.5") || policies.contains("2.16.76.1.2.1.6")) {
                    return "A3";
                } else if (policies.contains("2.16.76.1.2.1.7") || policies.contains("2.16.76.1.2.1.8")) {
                    return "A4";
                }
            }
        } catch (Exception e) {
            logger.debug("Erro ao determinar tipo do certificado", e);
        }
        
        return "Desconhecido";
    }
    
    /**
     * OIDs de política (em texto, separados por espaço) do valor da extensão certificatePolicies
     */
    public static String policyIdentifiers(byte[] extensionValue) throws IOException {
        // parseExtensionValue unwraps the OCTET STRING that getExtensionValue returns. Each
        // identifier is appended in dotted form followed by a space, so two policies give "x y "
        // with a trailing space, and none give "". Malformed input throws IOException to the
        // caller.
        StringBuilder identifiers = new StringBuilder();
        for (PolicyInformation policy : CertificatePolicies.getInstance(
                JcaX509ExtensionUtils.parseExtensionValue(extensionValue)).getPolicyInformation()) {
            identifiers.append(policy.getPolicyIdentifier().getId()).append(' ');
        }
        return identifiers.toString();
    }
    
    /**
     * Gera chave de cache para o certificado
     */
    private String generateCacheKey(X509Certificate certificate) {
        // Decimal serial, an underscore, then String.hashCode of the issuer name. For example,
        // serial 255 under an issuer whose name hashes to -12345 gives "255_-12345". Different
        // issuers can collide on the hash, which is why the lookup also compares certificates.
        return certificate.getSerialNumber().toString() + "_" + 
               certificate.getIssuerX500Principal().getName().hashCode();
    }
    
    /**
     * Armazena resultado em cache
     */
    private void cacheResult(String key, ICPBrasilValidationResult result) {
        // Stamps the entry with the current time and replaces any earlier entry for the same key,
        // restarting its hour.
        validationCache.put(key, new CachedValidationResult(result, System.currentTimeMillis()));
    }
    
    /**
     * Inicializa o repositório de certificados
     */
    private void initializeCertificateStore() {
        // Initialization errors are logged and swallowed. Later lookups then run against whatever
        // state the store was left in.
        try {
            certificateStore.initialize();
            logger.info("Repositório de certificados ICP-Brasil inicializado");
        } catch (Exception e) {
            logger.error("Erro ao inicializar repositório de certificados", e);
        }
    }
    
    /**
     * Classe interna para cache de resultados
     */
    private static class CachedValidationResult {
        /**
         * The cached instance itself is handed back to callers on a hit, so changes made to it by
         * a caller are also seen by later hits.
         */
        final ICPBrasilValidationResult result;
        final long timestamp;
        
        CachedValidationResult(ICPBrasilValidationResult result, long timestamp) {
            this.result = result;
            this.timestamp = timestamp;
        }
        
        /**
         * Expiry is strictly greater than the TTL. An entry stored at t = 0 ms is still fresh at
         * 3,600,000 ms and expires from 3,600,001 ms on.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > VALIDATION_CACHE_TTL;
        }
    }
}
