/*
 * Runs the SIGN_PDF and VERIFY_PDF_SIGNATURES actions end to end through MessageHandler. Setup
 * builds a test PKI, trusts its root and stores a key and issued certificate under the alias
 * "assinante" before the handler exists. The sign and verify helpers wrap the requests. The tests
 * cover a clean signature, a flipped byte, a corrupted signature container, a second signature on
 * an already signed file, an unsigned file and signing errors.
 */
package br.com.torterel.pdf;

import static br.com.torterel.TestSupport.call;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PdfSigningTest {

    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome("pdf");
        // A throwaway root with this DN; trustRoot and writeLocalKeystore must both run before the
        // handler is constructed on the last line.
        TestSupport pki = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        pki.trustRoot();
        KeyPair keys = TestSupport.keyPair();
        // Stores the fresh key pair with its issued certificate and the root under the alias that
        // the sign helper asks for.
        TestSupport.writeLocalKeystore("assinante", keys, pki.issue("Maria Assinante", keys), pki.ca);
        handler = new MessageHandler();
    }

    /**
     * The Base64 payload uses no quotes or backslashes, so it is spliced into the JSON text
     * without escaping. The Base64 signed PDF is read from the signedPdfData field.
     */
    static String sign(String pdf) throws Exception {
        return call(handler, "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\"" + pdf
                + "\",\"certificateAlias\":\"assinante\",\"reason\":\"Aprovação\",\"location\":\"São Paulo\"}}")
                .get("signedPdfData").asText();
    }

    static JsonNode verify(String pdf) throws Exception {
        return call(handler, "{\"action\":\"VERIFY_PDF_SIGNATURES\",\"data\":{\"content\":\"" + pdf + "\"}}");
    }

    @Test
    void signThenVerify() throws Exception {
        String signed = sign(TestSupport.pdf(2));
        try (PDDocument document = Loader.loadPDF(Base64.getDecoder().decode(signed))) {
            // Expects the signing action to leave three pages for the document built by pdf(2).
            assertEquals(3, document.getNumberOfPages());
        }
        JsonNode result = verify(signed);
        assertEquals(1, result.get("signatureCount").asInt());
        JsonNode signature = result.get("signatures").get(0);
        assertTrue(signature.get("fieldName").asText().startsWith("TorteRel_"));
        assertEquals("Aprovação", signature.get("reason").asText());
        assertEquals("São Paulo", signature.get("location").asText());
        assertTrue(signature.get("integrityValid").asBoolean());
        // The only signature, so its byte range reaches the end of the file.
        assertTrue(signature.get("signatureCoverWholeDocument").asBoolean());
        // No timestamp authority takes part in this setup, so no token is expected.
        assertFalse(signature.get("hasTimestamp").asBoolean());
        assertTrue(signature.get("certificateInfo").asText().contains("CN=Maria Assinante"));
    }

    @Test
    void tamperedTwiceSignedAndUnsigned() throws Exception {
        String signed = sign(TestSupport.pdf(1));
        byte[] tampered = Base64.getDecoder().decode(signed);
        // One flipped bit keeps the file parseable, so the signature is still found but its digest
        // no longer matches.
        tampered[10] ^= 0x01; // inside the header comment, which the byte range covers
        JsonNode altered = verify(Base64.getEncoder().encodeToString(tampered)).get("signatures").get(0);
        assertFalse(altered.get("integrityValid").asBoolean());

        byte[] damaged = Base64.getDecoder().decode(signed);
        // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
        // offset of the first hex digit after "/Contents <".
        int contents = new String(damaged, StandardCharsets.ISO_8859_1).indexOf("/Contents <") + "/Contents <".length();
        Arrays.fill(damaged, contents, contents + 8, (byte) '0'); // the CMS no longer parses
        JsonNode unreadable = verify(Base64.getEncoder().encodeToString(damaged));
        // A signature whose container can't be read is still counted and reported as invalid
        // instead of failing the whole call.
        assertEquals(1, unreadable.get("signatureCount").asInt());
        assertFalse(unreadable.get("signatures").get(0).get("integrityValid").asBoolean());

        // Signing the signed file appends a second revision. Both signatures stay valid, but the
        // first no longer covers the whole document.
        JsonNode twice = verify(sign(signed));
        assertEquals(2, twice.get("signatureCount").asInt());
        assertTrue(twice.get("signatures").get(0).get("integrityValid").asBoolean());
        assertTrue(twice.get("signatures").get(1).get("integrityValid").asBoolean());
        assertFalse(twice.get("signatures").get(0).get("signatureCoverWholeDocument").asBoolean());

        // An unsigned PDF yields a count of zero instead of an error.
        assertEquals(0, verify(TestSupport.pdf(1)).get("signatureCount").asInt());
    }

    @Test
    void signErrors() throws Exception {
        String notPdf = Base64.getEncoder().encodeToString("isto não é um PDF".getBytes("UTF-8"));
        // Bytes that are not a PDF must give this message text, checked with contains so that a
        // prefix or suffix is tolerated.
        String message = send(handler, "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\"" + notPdf
                + "\",\"certificateAlias\":\"assinante\"}}").getMessage();
        assertTrue(message.contains("Dados fornecidos não representam um PDF válido"), message);
        // An alias missing from the keystore gives this exact message.
        assertEquals("Certificado não encontrado: outro", send(handler, "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\""
                + TestSupport.pdf(1) + "\",\"certificateAlias\":\"outro\"}}").getMessage());
    }
}
