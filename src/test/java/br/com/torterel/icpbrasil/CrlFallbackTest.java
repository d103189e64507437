/*
 * Checks that revocation is still found when OCSP cannot be reached. The OCSP URL is pointed at
 * loopback port 1. The test then issues a certificate whose CRL URL is on port 18089 and starts
 * PkiStandInServer there, with the root key and that certificate's serial marked revoked.
 * VALIDATE_ICP_CERTIFICATE must then report REVOKED and not valid. The server is stopped in
 * finally even when an assertion fails.
 */
package br.com.torterel.icpbrasil;

import static br.com.torterel.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import stubs.pki.PkiStandInServer;

/** With the OCSP responder down, revocation is found through the CRL the certificate names. */
class CrlFallbackTest {

    @Test
    void revokedThroughTheCrl() throws Exception {
        // Set before the MessageHandler below is built.
        System.setProperty("torterel.ocsp.url", "http://127.0.0.1:1/ocsp");
        TestSupport.useHome("crl");
        TestSupport pki = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        pki.trustRoot();
        // Valid from yesterday to tomorrow, so revocation is the only reason for rejection.
        X509Certificate revoked = pki.issue("Revogado", TestSupport.keyPair(), -TestSupport.DAY, TestSupport.DAY,
                "http://127.0.0.1:18089/crl", KeyUsage.digitalSignature);
        PkiStandInServer server = PkiStandInServer.start(18089, pki.caKeys.getPrivate(), pki.ca,
                Set.of(revoked.getSerialNumber()));
        try {
            // certificateId carries the certificate's Base64 DER itself rather than a stored
            // alias.
            JsonNode result = call(new MessageHandler(), "{\"action\":\"VALIDATE_ICP_CERTIFICATE\",\"data\":{"
                    + "\"certificateId\":\"" + Base64.getEncoder().encodeToString(revoked.getEncoded()) + "\"}}");
            assertEquals("REVOKED", result.get("revocationStatus").asText());
            assertFalse(result.get("valid").asBoolean());
        } finally {
            server.stop();
        }
    }
}
