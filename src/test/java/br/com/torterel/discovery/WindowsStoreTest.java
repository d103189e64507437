/*
 * Builds a PKCS12 file holding three entries: a current ICP key entry "icp", an expired key entry
 * "vencido" and a certificate-only root entry. start points the system properties stubs.windows.my
 * and stubs.windows.my.password at it, then builds the handler. The tests check that discovery
 * reports the Windows store with only "icp", as an ICP-Brasil entry with a private key. They also
 * check that the entry was copied into the local JKS under "windows_icp" while listings still show
 * "icp", and that SIGN_PDF with alias "icp" produces a signature naming the user.
 */
package br.com.torterel.discovery;

import static br.com.torterel.TestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs in the Surefire execution that names Windows and installs the Windows store stand-in. */
class WindowsStoreTest {

    static Path home;
    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        home = TestSupport.useHome("windows");
        TestSupport pki = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        pki.trustRoot();
        // load(null, null) starts an empty keystore that entries can be added to.
        KeyStore personal = KeyStore.getInstance("PKCS12");
        personal.load(null, null);
        KeyPair keys = TestSupport.keyPair();
        // Chain of leaf then root; every key entry and the file share the password "senha" given
        // in the property below.
        personal.setKeyEntry("icp", keys.getPrivate(), "senha".toCharArray(),
                new Certificate[] {pki.issue("Usuario Windows", keys), pki.ca});
        KeyPair old = TestSupport.keyPair();
        // Valid from ten days ago until yesterday; discovery must leave it out, since only "icp"
        // is expected.
        personal.setKeyEntry("vencido", old.getPrivate(), "senha".toCharArray(), new Certificate[] {pki.issue(
                "Vencido", old, -10 * TestSupport.DAY, -TestSupport.DAY, null, KeyUsage.digitalSignature)});
        // Entry with no private key, also kept out of the discovered aliases.
        personal.setCertificateEntry("raiz", pki.ca);
        Path file = home.resolve("windows-my.p12");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            personal.store(out, "senha".toCharArray());
        }
        // Both properties are set before the handler is constructed.
        System.setProperty("stubs.windows.my", file.toString());
        System.setProperty("stubs.windows.my.password", "senha");
        handler = new MessageHandler();
    }

    @Test
    void discoversTheWindowsStore() throws Exception {
        JsonNode result = call(handler, "{\"action\":\"DISCOVER_CERTIFICATES\"}");
        // The Windows store must be the first providerStatus entry.
        assertEquals("Windows Certificate Store", result.get("providerStatus").get(0).get("providerName").asText());
        assertTrue(result.get("providerStatus").get(0).get("available").asBoolean());
        assertEquals(List.of("icp"), result.get("certificates").findValuesAsText("alias"));
        JsonNode icp = result.get("certificates").get(0);
        assertEquals("WINDOWS_STORE", icp.get("source").asText());
        assertEquals("Windows-MY", icp.get("storeLocation").asText());
        assertTrue(icp.get("hasPrivateKey").asBoolean());
        assertTrue(icp.get("icpBrasilCompliant").asBoolean());

        KeyStore local = KeyStore.getInstance("JKS");
        // Local keystore at home/.torterel/keystore.jks, opened as JKS with password
        // "torterel123".
        try (FileInputStream in = new FileInputStream(home.resolve(".torterel/keystore.jks").toFile())) {
            local.load(in, "torterel123".toCharArray());
        }
        // The copy carries the "windows_" prefix, but GET_ALL_CERTIFICATES must list the original
        // alias and not the copy.
        assertTrue(local.isKeyEntry("windows_icp"));
        List<String> all = call(handler, "{\"action\":\"GET_ALL_CERTIFICATES\"}").get("certificates")
                .findValuesAsText("alias");
        assertTrue(all.contains("icp"));
        assertFalse(all.contains("windows_icp"));
    }

    @Test
    void signsWithAWindowsKey() throws Exception {
        String signed = call(handler, "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\"" + TestSupport.pdf(1)
                + "\",\"certificateAlias\":\"icp\"}}").get("signedPdfData").asText();
        JsonNode signature = call(handler, "{\"action\":\"VERIFY_PDF_SIGNATURES\",\"data\":{\"content\":\""
                + signed + "\"}}").get("signatures").get(0);
        assertTrue(signature.get("certificateInfo").asText().contains("CN=Usuario Windows"));
    }
}
