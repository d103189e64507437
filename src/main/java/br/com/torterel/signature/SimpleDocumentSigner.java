/*
 * Signs text with an RSA key kept in a local file, and later checks text signed that way.
 * signDocument loads or generates the key pair, builds a self-signed certificate, signs the UTF-8
 * bytes with SHA256withRSA, hashes them with SHA-256, and wraps the content and a signature block
 * into one marker-delimited text. verifySignature parses that text, compares the recomputed hash,
 * then checks the signature against the public key of the local key file. Verification therefore
 * needs the same key file that was used at signing time. Both public methods catch exceptions and
 * return result objects instead of throwing.
 */
package br.com.torterel.signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class SimpleDocumentSigner {
    
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String KEYSTORE_TYPE = "JKS";
    private static final String KEYSTORE_FILE = "torterel.jks";
    private static final String KEYSTORE_PASSWORD = "torterel123";
    private static final String KEY_ALIAS = "document-signer";
    private static final String CERT_SUBJECT = "CN=TorteRel Usuario Local, O=TorteRel Digital, C=BR";
    
    /**
     * The key pair must exist before the certificate and the signature, and the hash and the
     * signature both cover the same UTF-8 bytes of content. fileName only appears in the log line.
     * Any exception, including one from a null content, becomes an error result with its stack
     * trace printed on stderr.
     */
    public SignatureResult signDocument(String content, String fileName) {
        try {
            System.err.println("Iniciando processo de assinatura para: " + fileName);
            
            // 1. Carregar ou criar par de chaves
            KeyPair keyPair = getOrCreateKeyPair();
            // Each call creates a new certificate with a fresh random serial and a validity
            // starting now, so two documents signed with the same key carry different
            // certificates.
            X509Certificate certificate = getOrCreateCertificate(keyPair);
            
            // 2. Criar assinatura digital
            String signature = createDigitalSignature(content, keyPair.getPrivate());
            
            // 3. Criar hash do documento para verificação de integridade
            String documentHash = calculateDocumentHash(content);
            
            // 4. Formatar documento assinado
            String signedDocument = buildSignedDocument(content, signature, documentHash, certificate);
            
            System.err.println("Documento assinado com sucesso!");
            return SignatureResult.success(signedDocument, signature, certificate);
            
        } catch (Exception e) {
            System.err.println("Erro durante assinatura: " + e.getMessage());
            e.printStackTrace();
            return SignatureResult.error("Erro na assinatura: " + e.getMessage());
        }
    }
    
    /**
     * Returns invalid for a malformed document, a hash mismatch or a failed signature check. It
     * returns error only when an exception escapes from these steps. parseSignedDocument handles
     * its own exceptions by returning null, so parse problems surface as the invalid-format
     * message.
     */
    public VerificationResult verifySignature(String signedContent) {
        try {
            System.err.println("Iniciando verificação de assinatura...");
            
            // 1. Extrair componentes do documento assinado
            DocumentComponents components = parseSignedDocument(signedContent);
            if (components == null) {
                return VerificationResult.invalid("Formato de documento assinado inválido");
            }
            
            // 2. Verificar integridade do hash
            String calculatedHash = calculateDocumentHash(components.originalContent);
            // The comparison is an exact string match, so both sides must be the same 64 lowercase
            // hex characters.
            if (!calculatedHash.equals(components.documentHash)) {
                return VerificationResult.invalid("Hash do documento não confere - documento foi alterado");
            }
            
            // 3. Verificar assinatura digital
            boolean signatureValid = verifyDigitalSignature(
                components.originalContent, 
                components.signature, 
                components.publicKey
            );
            
            if (signatureValid) {
                System.err.println("Assinatura verificada com sucesso!");
                return VerificationResult.valid("Assinatura válida", components.certificateInfo);
            } else {
                return VerificationResult.invalid("Assinatura digital inválida");
            }
            
        } catch (Exception e) {
            System.err.println("Erro durante verificação: " + e.getMessage());
            return VerificationResult.error("Erro na verificação: " + e.getMessage());
        }
    }
    
    /**
     * The file name is relative to the process working directory, so running from another
     * directory creates a different key pair. If the file exists but fails to load, a new pair is
     * generated and overwrites it. After that, documents signed with the old key no longer verify,
     * because verification always uses this local pair.
     */
    private KeyPair getOrCreateKeyPair() throws Exception {
        // Par de chaves guardado num arquivo simples, não em JKS
        File keyFile = new File("torterel_private.key");
        
        if (keyFile.exists()) {
            try {
                return loadKeyPairFromFile(keyFile);
            } catch (Exception e) {
                System.err.println("Erro ao carregar chave existente, criando nova: " + e.getMessage());
            }
        }
        
        // Criar novo par de chaves
        System.err.println("Gerando novo par de chaves RSA...");
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        keyGen.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();
        
        // The pair is saved before returning, so later calls, including those made during
        // verification, load this same pair.
        saveKeyPairToFile(keyPair, keyFile);
        System.err.println("Novo par de chaves criado e salvo");
        
        return keyPair;
    }
    
    /**
     * File layout: a 4-byte little-endian length of the PKCS#8 private key, then the private key
     * bytes, then the X.509 public key bytes with no length prefix, running to end of file.
     * loadKeyPairFromFile reads the parts back in this order.
     */
    private void saveKeyPairToFile(KeyPair keyPair, File keyFile) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(keyFile)) {
            // Apenas o dono lê e escreve o arquivo, antes de a chave ser gravada
            keyFile.setReadable(false, false);
            keyFile.setWritable(false, false);
            keyFile.setReadable(true, true);
            keyFile.setWritable(true, true);
            
            byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();
            byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
            
            // Salvar tamanho da chave privada
            fos.write(getBytes(privateKeyBytes.length));
            fos.write(privateKeyBytes);
            fos.write(publicKeyBytes);
        }
    }
    
    private KeyPair loadKeyPairFromFile(File keyFile) throws Exception {
        try (FileInputStream fis = new FileInputStream(keyFile)) {
            // Ler tamanho da chave privada
            byte[] sizeBytes = new byte[4];
            // Reads the 4-byte length prefix. Any exception while reading or decoding is caught by
            // getOrCreateKeyPair, which then generates a new pair.
            fis.read(sizeBytes);
            int privateKeySize = getInt(sizeBytes);
            
            // Ler chave privada
            byte[] privateKeyBytes = new byte[privateKeySize];
            fis.read(privateKeyBytes);
            
            // Ler chave pública (resto do arquivo)
            byte[] publicKeyBytes = fis.readAllBytes();
            
            // Reconstituir chaves
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            
            System.err.println("Par de chaves carregado do arquivo");
            return new KeyPair(publicKey, privateKey);
        }
    }
    
    /**
     * Splits an int into four bytes, least significant first. Example: 300 is 0x0000012C, giving
     * 0x2C, 0x01, 0x00, 0x00.
     */
    private static byte[] getBytes(int length) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[3] = (byte) ((length >> 24) & 0xFF);
        return bytes;
    }
    
    /**
     * Reverses getBytes. Each byte is masked because Java bytes are signed. Bytes 0x2C and 0x01
     * give 0x2C | 0x100 = 300. A byte such as 0xC2 (-62) would otherwise sign-extend to 0xFFFFFFC2
     * and corrupt the higher bits.
     */
    private static int getInt(byte[] bytes) {
        return (bytes[3] << 24) & 0xff000000 |
               (bytes[2] << 16) & 0x00ff0000 |
               (bytes[1] << 8) & 0x0000ff00 |
               (bytes[0] << 0) & 0x000000ff;
    }
    
    /**
     * Nothing is read or stored here; every call builds a new certificate, so signing and
     * verification never share one certificate instance.
     */
    private X509Certificate getOrCreateCertificate(KeyPair keyPair) throws Exception {
        // Para o MVP, vamos usar um certificado mock simples
        System.err.println("Criando certificado mock para MVP...");
        
        return createSelfSignedCertificate(keyPair);
    }
    
    private X509Certificate createSelfSignedCertificate(KeyPair keyPair) throws Exception {
        // Implementação simplificada de certificado auto-assinado para MVP
        System.err.println("Criando certificado auto-assinado...");
        
        KeyStore tempKeyStore = KeyStore.getInstance("JKS");
        tempKeyStore.load(null, null);
        
        String tempAlias = "temp-cert";
        String tempPassword = "temp123";
        
        return createMockCertificate(keyPair, tempAlias, tempPassword);
    }
    
    private X509Certificate createMockCertificate(KeyPair keyPair, String alias, String password) throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            
            // Criar certificado auto-assinado manualmente (simplificado para MVP)
            X500Principal subject = new X500Principal(CERT_SUBJECT);
            Date notBefore = new Date();
            // The 365L literal makes the product a long. 365 × 24 × 60 × 60 × 1000 is
            // 31,536,000,000 ms, which would overflow an int (maximum 2,147,483,647).
            Date notAfter = new Date(notBefore.getTime() + (365L * 24 * 60 * 60 * 1000)); // 1 ano
            // The serial is uniformly random and non-negative, between 0 and 2^64 - 1.
            BigInteger serialNumber = new BigInteger(64, new SecureRandom());
            
            // Para o MVP, criar um certificado falso que funcione para nossos propósitos
            X509Certificate cert = new SimpleMockCertificate(keyPair.getPublic(), subject, serialNumber, notBefore, notAfter);
            
            System.err.println("Certificado criado: " + cert.getSubjectDN().toString());
            return cert;
            
        } catch (Exception e) {
            System.err.println("Erro ao criar certificado: " + e.getMessage());
            e.printStackTrace();
            // Rethrown after logging, so signDocument still reports the failure as an error
            // result.
            throw e;
        }
    }
    
    /**
     * The basic Base64 encoder emits no line breaks, so the signature fits on the single
     * newline-terminated line that the parser reads back. verifyDigitalSignature must feed the
     * identical UTF-8 bytes.
     */
    private String createDigitalSignature(String content, PrivateKey privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(content.getBytes("UTF-8"));
        
        byte[] signatureBytes = signature.sign();
        return Base64.getEncoder().encodeToString(signatureBytes);
    }
    
    private String calculateDocumentHash(String content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(content.getBytes("UTF-8"));
        // The 32 digest bytes become 64 lowercase hex characters.
        return bytesToHex(hashBytes);
    }
    
    /**
     * This layout must stay in step with parseSignedDocument. The content sits between the start
     * marker line and a newline followed by the end marker, and each of hash, signature and
     * certificate fills the rest of its labelled line. The timestamp, issuer and validity lines
     * are not read back.
     */
    private String buildSignedDocument(String originalContent, String signature, 
                                    String documentHash, X509Certificate certificate) {
        StringBuilder sb = new StringBuilder();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        sb.append("=================== DOCUMENTO ORIGINAL ===================\n");
        sb.append(originalContent);
        sb.append("\n=================== FIM DO DOCUMENTO ===================\n\n");
        
        sb.append("=================== ASSINATURA DIGITAL ===================\n");
        sb.append("Assinado digitalmente em: ").append(sdf.format(new Date())).append("\n");
        sb.append("Algoritmo: ").append(SIGNATURE_ALGORITHM).append("\n");
        sb.append("Hash do documento: ").append(documentHash).append("\n");
        sb.append("Assinatura: ").append(signature).append("\n");
        
        // Codificar certificado em Base64 (ou informações simplificadas para MVP)
        try {
            // If the certificate cannot produce its encoding, the fallback writes the Base64 of
            // the text MVP-CERT:subject:serial instead. The parser recognises that prefix and
            // takes the local-key path.
            byte[] certBytes = certificate.getEncoded();
            String certBase64 = Base64.getEncoder().encodeToString(certBytes);
            sb.append("Certificado (Base64): ").append(certBase64).append("\n");
        } catch (Exception e) {
            // Para MVP, usar informações básicas do certificado
            System.err.println("Usando informações básicas do certificado (MVP): " + e.getMessage());
            String certInfo = String.format("MVP-CERT:%s:%s", 
                certificate.getSubjectDN().toString(),
                certificate.getSerialNumber().toString());
            // Uses the platform default charset, the same one new String uses when the parser
            // decodes this value.
            String certBase64 = Base64.getEncoder().encodeToString(certInfo.getBytes());
            sb.append("Certificado (Base64): ").append(certBase64).append("\n");
        }
        
        sb.append("Emissor: ").append(certificate.getIssuerDN().toString()).append("\n");
        sb.append("Válido de: ").append(sdf.format(certificate.getNotBefore()))
          .append(" até ").append(sdf.format(certificate.getNotAfter())).append("\n");
        sb.append("=================== FIM DA ASSINATURA ===================\n");
        
        return sb.toString();
    }
    
    /**
     * Text that is not valid Base64 makes decode throw, and verifySignature turns that into an
     * error result rather than invalid.
     */
    private boolean verifyDigitalSignature(String content, String signatureBase64, PublicKey publicKey) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(publicKey);
        signature.update(content.getBytes("UTF-8"));
        
        byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
        return signature.verify(signatureBytes);
    }
    
    /**
     * Returns null for any structural problem. This includes a missing marker or label, a label
     * with no following newline (substring with -1 throws), undecodable Base64 and a certificate
     * that cannot be parsed.
     */
    private DocumentComponents parseSignedDocument(String signedContent) {
        try {
            // Extrair conteúdo original
            String originalStartMarker = "=================== DOCUMENTO ORIGINAL ===================\n";
            // The end marker begins with the newline that buildSignedDocument appends after the
            // content, so the extracted substring is exactly the original content without that
            // newline.
            String originalEndMarker = "\n=================== FIM DO DOCUMENTO ===================";
            
            int originalStart = signedContent.indexOf(originalStartMarker);
            int originalEnd = signedContent.indexOf(originalEndMarker);
            
            if (originalStart == -1 || originalEnd == -1) {
                return null;
            }
            
            String originalContent = signedContent.substring(
                originalStart + originalStartMarker.length(), 
                originalEnd
            );
            
            // Extrair hash do documento (procurado apenas após o conteúdo original)
            String hashMarker = "Hash do documento: ";
            int hashStart = signedContent.indexOf(hashMarker, originalEnd);
            if (hashStart == -1) return null;
            int hashEnd = signedContent.indexOf("\n", hashStart);
            String documentHash = signedContent.substring(hashStart + hashMarker.length(), hashEnd);
            
            // Extrair assinatura
            String sigMarker = "Assinatura: ";
            int sigStart = signedContent.indexOf(sigMarker, originalEnd);
            if (sigStart == -1) return null;
            int sigEnd = signedContent.indexOf("\n", sigStart);
            String signature = signedContent.substring(sigStart + sigMarker.length(), sigEnd);
            
            // Extrair certificado
            String certMarker = "Certificado (Base64): ";
            int certStart = signedContent.indexOf(certMarker, originalEnd);
            if (certStart == -1) return null;
            int certEnd = signedContent.indexOf("\n", certStart);
            String certificateBase64 = signedContent.substring(certStart + certMarker.length(), certEnd);
            
            // Para o MVP, processar certificados MVP ou tentar carregar como X509
            try {
                // Base64 decode, then a text check. Fallback output starts with MVP-CERT:, while
                // DER certificate bytes begin with a binary sequence tag instead.
                byte[] certBytes = Base64.getDecoder().decode(certificateBase64);
                String certString = new String(certBytes);
                
                if (certString.startsWith("MVP-CERT:")) {
                    // Certificado MVP simplificado - usar chave local
                    System.err.println("Detectado certificado MVP simplificado");
                    
                    // Tentar recuperar o par de chaves local
                    try {
                        // The MVP-CERT text carries no key, so the public key and a freshly built
                        // certificate both come from the local key pair.
                        KeyPair keyPair = getOrCreateKeyPair();
                        X509Certificate certificate = getOrCreateCertificate(keyPair);
                        
                        return new DocumentComponents(
                            originalContent,
                            documentHash,
                            signature,
                            keyPair.getPublic(),
                            certificate
                        );
                    } catch (Exception e) {
                        System.err.println("Erro ao recuperar chave para verificação: " + e.getMessage());
                        return null;
                    }
                } else {
                    // Tentar carregar como certificado X509 real; a assinatura só vale com a chave local
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // CertificateFactory throws on bytes that are not an X.509 certificate, and
                    // the surrounding catch turns that into null.
                    X509Certificate certificate = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(certBytes)
                    );
                    
                    return new DocumentComponents(
                        originalContent,
                        documentHash,
                        signature,
                        getOrCreateKeyPair().getPublic(),
                        certificate
                    );
                }
            } catch (Exception certParseError) {
                System.err.println("Erro ao processar certificado: " + certParseError.getMessage());
                return null;
            }
            
        } catch (Exception e) {
            System.err.println("Erro ao analisar documento assinado: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Each byte becomes two lowercase hex digits. Formatter treats a negative byte as unsigned, so
     * -1 prints as ff.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
    
    // Classe auxiliar para componentes do documento
    private static class DocumentComponents {
        final String originalContent;
        final String documentHash;
        final String signature;
        final PublicKey publicKey;
        final X509Certificate certificate;
        final String certificateInfo;
        
        DocumentComponents(String originalContent, String documentHash, String signature, 
                          PublicKey publicKey, X509Certificate certificate) {
            this.originalContent = originalContent;
            this.documentHash = documentHash;
            this.signature = signature;
            this.publicKey = publicKey;
            this.certificate = certificate;
            // The subject DN text captured here becomes the certificateInfo of a valid
            // VerificationResult.
            this.certificateInfo = certificate.getSubjectDN().toString();
        }
    }
}
