/*
 * Covers two areas through MessageHandler. SIGN_DOCUMENT and VERIFY_SIGNATURE use a text document
 * signed with the key file torterel_private.key. The sign test deletes that file first, checks its
 * owner-only permissions, then verifies the original, an altered, a foreign-signed and a malformed
 * document. VALIDATE_ICP_CERTIFICATE runs on certificates from a trusted test root and on ones
 * that must fail. The validation cases are a plain certificate, one with a policy identifier typed
 * A3, and rejections for a foreign name, an unknown or self-made root, a reused serial from a
 * regenerated root, expiry and missing data.
 */
package br.com.torterel.icpbrasil;

import static br.com.torterel.TestSupport.call;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;
import br.com.torterel.protocol.NativeResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidationAndLegacySigningTest {

    /**
     * Relative path, so it resolves against the working directory of the test run, not the home
     * set by useHome.
     */
    static final Path KEY_FILE = Paths.get("torterel_private.key");
    static TestSupport pki;
    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome("validation");
        pki = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        pki.trustRoot();
        handler = new MessageHandler();
    }

    @Test
    void signDocumentThenVerify() throws Exception {
        // Deleted first so the permission check below sees a file the sign call created.
        Files.deleteIfExists(KEY_FILE);
        NativeResponse signed = send(handler,
                "{\"action\":\"SIGN_DOCUMENT\",\"data\":{\"content\":\"Contrato de teste\",\"fileName\":\"c.txt\"}}");
        assertEquals("SUCCESS", signed.getStatus());
        String document = signed.getData().getSignedContent();
        assertTrue(document.startsWith("=================== DOCUMENTO ORIGINAL ===================\nContrato de teste\n"));
        // Only checks the signature is valid Base64: decode throws IllegalArgumentException
        // otherwise, failing the test.
        Base64.getDecoder().decode(signed.getData().getSignature());
        assertEquals("CN=TorteRel Usuario Local, O=TorteRel Digital, C=BR",
                signed.getData().getCertificateInfo().getSubject());
        // rw------- means owner read and write only; getPosixFilePermissions throws on file
        // systems without POSIX attributes.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(KEY_FILE));

        NativeResponse verified = verify(document);
        assertTrue(verified.getData().getVerificationInfo().isValid());
        assertEquals("Assinatura válida", verified.getData().getVerificationInfo().getMessage());

        // Only the content changes, so the hash check must catch it.
        NativeResponse altered = verify(document.replace("Contrato de teste", "Contrato de outro"));
        assertFalse(altered.getData().getVerificationInfo().isValid());
        assertEquals("Hash do documento não confere - documento foi alterado",
                altered.getData().getVerificationInfo().getMessage());
        // Assinado por outra pessoa, com o certificado X.509 dela: não é a chave local
        KeyPair otherKeys = TestSupport.keyPair();
        Signature other = Signature.getInstance("SHA256withRSA");
        other.initSign(otherKeys.getPrivate());
        other.update("Contrato de teste".getBytes("UTF-8"));
        // Swaps the signature line and the certificate line for a signature over the same text by
        // another key, plus that key's certificate from the test root.
        String foreign = document.replaceAll("Assinatura: .*\n", "Assinatura: "
                + Base64.getEncoder().encodeToString(other.sign()) + "\n").replaceAll("Certificado \\(Base64\\): .*\n",
                "Certificado (Base64): " + Base64.getEncoder().encodeToString(pki.issue("Outra", otherKeys).getEncoded()) + "\n");
        assertEquals("Assinatura digital inválida", verify(foreign).getData().getVerificationInfo().getMessage());
        assertEquals("Formato de documento assinado inválido",
                verify("sem marcadores").getData().getVerificationInfo().getMessage());
        // Content of only spaces counts as not given.
        assertEquals("Conteúdo do documento não fornecido",
                send(handler, "{\"action\":\"SIGN_DOCUMENT\",\"data\":{\"content\":\"  \"}}").getMessage());
    }

    private static NativeResponse verify(String document) throws Exception {
        // Built with ObjectNode so the document's newlines are escaped, which plain string
        // concatenation would not do.
        ObjectNode request = TestSupport.JSON.createObjectNode().put("action", "VERIFY_SIGNATURE");
        request.putObject("data").put("signedContent", document);
        return send(handler, request.toString());
    }

    @Test
    void validateIcpCertificate() throws Exception {
        X509Certificate certificate = pki.issue("Fulano de Tal", TestSupport.keyPair());
        JsonNode result = validate(certificate);
        assertTrue(result.get("valid").asBoolean(), result.toString());
        assertTrue(result.get("chainValid").asBoolean());
        assertTrue(result.get("temporallyValid").asBoolean());
        // Serial as the BigInteger's decimal string; names come back with no space after commas,
        // e.g. the issuer given as "CN=AC RAIZ Teste, O=ICP-Brasil, C=BR" returns as "CN=AC RAIZ
        // Teste,O=ICP-Brasil,C=BR".
        assertEquals(certificate.getSerialNumber().toString(), result.get("serialNumber").asText());
        assertEquals("CN=Fulano de Tal,O=Teste,C=BR", result.get("subject").asText());
        assertEquals("CN=AC RAIZ Teste,O=ICP-Brasil,C=BR", result.get("issuer").asText());

        // Issued with the policy identifier "2.16.76.1.2.1.5", which the response must report as
        // type "A3".
        JsonNode withPolicy = validate(TestSupport.certificate(TestSupport.serial(), new X500Principal("CN=Titular A3"),
                TestSupport.keyPair(), pki.ca.getSubjectX500Principal(), pki.caKeys, -TestSupport.DAY,
                TestSupport.DAY, null, "2.16.76.1.2.1.5", KeyUsage.digitalSignature));
        assertTrue(withPolicy.get("valid").asBoolean());
        assertEquals("A3", withPolicy.get("certificateType").asText());
    }

    @Test
    void validateRejectsWhatIsNotIcpBrasil() throws Exception {
        // Self-signed root of a non-ICP-Brasil organisation; the first error names that.
        JsonNode foreign = validate(new TestSupport("CN=Fulano, O=Empresa, C=BR").ca);
        assertFalse(foreign.get("valid").asBoolean());
        assertEquals("Certificado não é da ICP-Brasil", foreign.get("errors").get(0).asText());

        // A root with an ICP-Brasil name that was never trusted, so the chain cannot be built.
        TestSupport unknownRoot = new TestSupport("CN=AC Desconhecida, O=ICP-Brasil, C=BR");
        JsonNode orphan = validate(unknownRoot.issue("Beltrano", TestSupport.keyPair()));
        assertFalse(orphan.get("valid").asBoolean());
        assertFalse(orphan.get("chainValid").asBoolean());

        X500Principal ownRootName = new X500Principal("CN=AC RAIZ Própria, O=ICP-Brasil, C=BR");
        KeyPair ownRootKeys = TestSupport.keyPair();
        // Self-signed under its own ICP-Brasil name, also outside the trusted chain.
        JsonNode ownRoot = validate(TestSupport.certificate(TestSupport.serial(), ownRootName, ownRootKeys, ownRootName,
                ownRootKeys, -TestSupport.DAY, TestSupport.DAY, null, null, KeyUsage.keyCertSign));
        assertFalse(ownRoot.get("valid").asBoolean());
        assertFalse(ownRoot.get("chainValid").asBoolean());

        // Uma AC gerada de novo com o mesmo nome, que recomeça os números de série
        X509Certificate first = pki.issue("Primeiro", TestSupport.keyPair());
        assertTrue(validate(first).get("valid").asBoolean());
        TestSupport regenerated = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        // Reuses the first certificate's serial and issuer name under regenerated root keys; it
        // must fail, so a matching name and serial alone are not enough.
        JsonNode sameSerial = validate(TestSupport.certificate(first.getSerialNumber(), new X500Principal("CN=Segundo"),
                TestSupport.keyPair(), regenerated.ca.getSubjectX500Principal(), regenerated.caKeys, -TestSupport.DAY,
                TestSupport.DAY, null, null, KeyUsage.digitalSignature));
        assertFalse(sameSerial.get("valid").asBoolean());

        // Valid from ten days ago until yesterday, so only the time check fails.
        JsonNode expired = validate(pki.issue("Ciclano", TestSupport.keyPair(), -10 * TestSupport.DAY,
                -TestSupport.DAY, null, KeyUsage.digitalSignature));
        assertFalse(expired.get("valid").asBoolean());
        assertFalse(expired.get("temporallyValid").asBoolean());

        // An empty data object gets this message.
        assertEquals("Dados do certificado não fornecidos (alias ou certificate)",
                send(handler, "{\"action\":\"VALIDATE_ICP_CERTIFICATE\",\"data\":{}}").getMessage());
    }

    private static JsonNode validate(X509Certificate certificate) throws Exception {
        return call(handler, "{\"action\":\"VALIDATE_ICP_CERTIFICATE\",\"data\":{\"certificateId\":\""
                + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"}}");
    }
}
