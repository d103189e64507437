/*
 * Checks that a PKCS#11 token is discovered and selected through MessageHandler and
 * CertificateDiscoveryService. A forced DISCOVER_CERTIFICATES must report the PKCS#11 provider as
 * available with exactly one PIN-protected certificate under a fixed alias. A later unforced call
 * must return with zero duration, and GET_ALL_CERTIFICATES must include the token too. Another
 * test runs eight discoveries on one service at once. A third shows that selecting the token fails
 * without a PIN and succeeds with one. The helpers token and pkcs11Status find their entry or
 * throw an AssertionError that carries the whole response.
 */
package br.com.torterel.discovery;

import static br.com.torterel.TestSupport.call;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.discovery.models.CertificateDiscoveryResult;
import br.com.torterel.icpbrasil.ICPBrasilService;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the SoftHSM2 token that stubs/softhsm/setup.sh links at /usr/local/lib/opensc-pkcs11.so. */
class TokenDiscoveryTest {

    /**
     * Alias under which discovery reports the token; LIBRARY must come back as both storeLocation
     * and tokenInfo.libraryPath.
     */
    static final String TOKEN_ALIAS = "Token detectado - PIN necessário";
    static final String LIBRARY = "/usr/local/lib/opensc-pkcs11.so";
    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome("token");
        handler = new MessageHandler();
    }

    /**
     * Returns the first entry with TOKEN_ALIAS; throwing instead of returning null makes a missing
     * token fail with the full response in the message.
     */
    static JsonNode token(JsonNode result) {
        for (JsonNode certificate : result.get("certificates")) {
            if (TOKEN_ALIAS.equals(certificate.get("alias").asText())) {
                return certificate;
            }
        }
        throw new AssertionError("Token não descoberto: " + result);
    }

    static JsonNode pkcs11Status(JsonNode result) {
        for (JsonNode status : result.get("providerStatus")) {
            if ("PKCS#11 Tokens/Smartcards".equals(status.get("providerName").asText())) {
                return status;
            }
        }
        throw new AssertionError("Provider PKCS#11 ausente: " + result);
    }

    @Test
    void discoversTheTokenBehindAPin() throws Exception {
        // Forced run; the unforced call below is expected to be served from its result, which
        // shows as a discoveryDuration of 0.
        JsonNode result = call(handler, "{\"action\":\"DISCOVER_CERTIFICATES\",\"data\":{\"forceRefresh\":true}}");
        assertTrue(result.get("success").asBoolean());
        assertTrue(pkcs11Status(result).get("available").asBoolean());
        assertEquals(1, pkcs11Status(result).get("certificatesFound").asInt());
        JsonNode token = token(result);
        assertEquals("PKCS11_TOKEN", token.get("source").asText());
        assertTrue(token.get("requiresPin").asBoolean());
        assertEquals(LIBRARY, token.get("storeLocation").asText());
        assertEquals(LIBRARY, token.get("tokenInfo").get("libraryPath").asText());
        assertEquals("Token PKCS#11", token.get("tokenInfo").get("tokenLabel").asText());

        JsonNode cached = call(handler, "{\"action\":\"DISCOVER_CERTIFICATES\"}");
        assertEquals(0, cached.get("discoveryDuration").asLong());
        token(cached);

        JsonNode all = call(handler, "{\"action\":\"GET_ALL_CERTIFICATES\"}");
        assertTrue(all.get("discoveredCount").asInt() > 0);
        token(all);
    }

    @Test
    void discoveriesAtOnce() throws Exception {
        // More calls than the service's four threads, so that all of them are busy with calls at once
        CertificateDiscoveryService service = new CertificateDiscoveryService(new ICPBrasilService());
        // The service is built directly rather than through the handler, so all eight calls share
        // its one thread pool.
        List<CompletableFuture<CertificateDiscoveryResult>> runs = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            runs.add(service.discoverAllCertificates(false));
        }
        for (CompletableFuture<CertificateDiscoveryResult> run : runs) {
            // Each run waits at most 25 seconds; a timeout throws and fails the test.
            CertificateDiscoveryResult result = run.get(25, TimeUnit.SECONDS);
            assertTrue(result.getErrors().isEmpty(), result.getErrors().toString());
            assertEquals(1, result.getValidCertificates()); // one token, read once
        }
    }

    @Test
    void selectingTheTokenNeedsAPin() throws Exception {
        // The body is left open on purpose: one request closes it with "}}", the other adds the
        // pin field first.
        String selection = "{\"alias\":\"" + TOKEN_ALIAS + "\",\"source\":\"PKCS11_TOKEN\",\"storeLocation\":\""
                + LIBRARY + "\",\"requiresPin\":true";
        // Without a pin field, selection fails with this message; with "1234" it succeeds and
        // still reports requiresPin.
        assertEquals("PIN é necessário para este certificado",
                send(handler, "{\"action\":\"SELECT_CERTIFICATE\",\"data\":" + selection + "}}").getMessage());
        JsonNode selected = call(handler, "{\"action\":\"SELECT_CERTIFICATE\",\"data\":" + selection
                + ",\"pin\":\"1234\"}}");
        assertTrue(selected.get("success").asBoolean());
        assertTrue(selected.get("requiresPin").asBoolean());
    }
}
