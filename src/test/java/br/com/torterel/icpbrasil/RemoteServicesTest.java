/*
 * Exercises the timestamp authority, OCSP and certificate download against PkiStandInServer on
 * port 18089, with root "AC RAIZ Remota" and one revoked serial. start starts the server, writes a
 * local key entry "assinante" and only then builds the handler. Tests check that building it
 * downloaded the root and wrote a .last_update marker, that OCSP answers GOOD and REVOKED, and
 * that a timestamped PDF signature verifies. With the server down, signing must fail with a
 * timestamp and succeed without one. No trustRoot call is made, so chainValid depends on the
 * downloaded root.
 */
package br.com.torterel.icpbrasil;

import static br.com.torterel.TestSupport.call;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.PkiStandInServer;

/** The TSA, OCSP and certificate download against the stand-in on the port the Surefire settings name. */
class RemoteServicesTest {

    static TestSupport pki;
    static Path certificates;
    static X509Certificate revoked;
    static PkiStandInServer server;
    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        // Directory under the per-class home where the downloaded certificates are expected.
        certificates = TestSupport.useHome("remote").resolve(".torterel/certificates");
        pki = new TestSupport("CN=AC RAIZ Remota, O=ICP-Brasil, C=BR");
        revoked = pki.issue("Revogado", TestSupport.keyPair());
        // The server starts before the handler, whose construction is expected to have downloaded
        // from it.
        server = PkiStandInServer.start(18089, pki.caKeys.getPrivate(), pki.ca, Set.of(revoked.getSerialNumber()));
        KeyPair keys = TestSupport.keyPair();
        TestSupport.writeLocalKeystore("assinante", keys, pki.issue("Assinante Carimbado", keys), pki.ca);
        handler = new MessageHandler();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static JsonNode validate(X509Certificate certificate) throws Exception {
        return call(handler, "{\"action\":\"VALIDATE_ICP_CERTIFICATE\",\"data\":{\"certificateId\":\""
                + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"}}");
    }

    @Test
    void startDownloadsTheAuthorities() throws Exception {
        assertTrue(Files.exists(certificates.resolve(".last_update")));
        // The file name is the root's CN with spaces as underscores: "AC RAIZ Remota" gives
        // AC_RAIZ_Remota.crt, holding the root's DER bytes.
        assertArrayEquals(pki.ca.getEncoded(), Files.readAllBytes(certificates.resolve("AC_RAIZ_Remota.crt")));
        assertTrue(validate(pki.issue("Cadeia", TestSupport.keyPair())).get("chainValid").asBoolean());
    }

    @Test
    void ocspAnswersGoodAndRevoked() throws Exception {
        JsonNode good = validate(pki.issue("Em dia", TestSupport.keyPair()));
        assertEquals("GOOD", good.get("revocationStatus").asText());
        assertTrue(good.get("valid").asBoolean());

        JsonNode result = validate(revoked);
        assertEquals("REVOKED", result.get("revocationStatus").asText());
        assertFalse(result.get("valid").asBoolean());
        assertTrue(result.get("errors").toString().contains("Certificado revogado"));
    }

    @Test
    void stampedSignatureIsVerified() throws Exception {
        String request = "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\"" + TestSupport.pdf(1)
                + "\",\"certificateAlias\":\"assinante\",\"useTimestamp\":true}}";
        // Taken before signing; the verified timestamp must be within 60 000 ms of it.
        long before = System.currentTimeMillis();
        String signed = call(handler, request).get("signedPdfData").asText();
        JsonNode signature = call(handler, "{\"action\":\"VERIFY_PDF_SIGNATURES\",\"data\":{\"content\":\""
                + signed + "\"}}").get("signatures").get(0);
        assertTrue(signature.get("hasTimestamp").asBoolean());
        JsonNode timestamp = signature.get("timestampValidationResult");
        assertTrue(timestamp.get("valid").asBoolean());
        assertTrue(Math.abs(timestamp.get("timestamp").asLong() - before) < 60_000);

        // With the server down, the same request with useTimestamp must fail, and the request with
        // useTimestamp false must succeed.
        server.stop();
        try {
            assertEquals("ERROR", send(handler, request).getStatus());
            assertEquals("SUCCESS", send(handler, request.replace("true", "false")).getStatus());
        } finally {
            // Restarted in finally so later tests and the AfterAll stop find a running server.
            server = PkiStandInServer.start(18089, pki.caKeys.getPrivate(), pki.ca, Set.of(revoked.getSerialNumber()));
        }
    }
}
