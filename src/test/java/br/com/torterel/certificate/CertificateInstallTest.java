/*
 * Runs the certificate install flow through MessageHandler's JSON actions. start issues one
 * certificate from a test root, packs it as Base64 PKCS#12 and installs it; the tests then test,
 * export, list, select, validate and sign with that certificate, including through a newly built
 * handler. All tests share the static handler, home and PKI, so one test's installs are visible to
 * the others. installErrors depends on the alias "Meu certificado" that start has already taken.
 * Other tests remove and reinstall a certificate, reject wrong passwords, extensions, chains and
 * small keys, and accept an EC key.
 */
package br.com.torterel.certificate;

import static br.com.torterel.TestSupport.call;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torterel.TestSupport;
import br.com.torterel.main.MessageHandler;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificateInstallTest {

    /**
     * Static state set once in start and shared by every test in the class, so tests must not
     * depend on running in a set order.
     */
    static TestSupport pki;
    static Path home;
    static MessageHandler handler;
    static X509Certificate certificate;
    /**
     * Id returned by the first install; the tests also use it as the alias, both in the
     * SELECT_CERTIFICATE body and in listed, which compares it with each entry's alias.
     */
    static String certificateId;

    @BeforeAll
    static void start() throws Exception {
        // Per-class home directory; pfx writes its PKCS#12 files under it.
        home = TestSupport.useHome("install");
        pki = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR");
        // Done before the first install, whose icpValidation and chain checks the tests expect to
        // pass against this root.
        pki.trustRoot();
        handler = new MessageHandler();
        KeyPair keys = TestSupport.keyPair();
        certificate = pki.issue("Joana Instalada", keys);
        // The file and the install request use the same password; the full response is the
        // assertion message, so a failed install shows why.
        JsonNode installed = install(pfx(keys, certificate, "senha123"), "teste.pfx", "senha123", "Meu certificado");
        assertTrue(installed.get("success").asBoolean(), installed.toString());
        assertEquals("Meu certificado", installed.get("metadata").get("alias").asText());
        certificateId = installed.get("certificateId").asText();
    }

    /**
     * Builds a two-certificate chain (leaf, then the test root), putting the password first to
     * reach the varargs overload.
     */
    static String pfx(KeyPair keys, X509Certificate cert, String password) throws Exception {
        return pfx(keys, password, cert, pki.ca);
    }

    /**
     * Names the file after chain[0]'s serial so each leaf gets its own file, stores the key under
     * entry "chave" with the whole chain, and returns the file's bytes as Base64; an empty chain
     * throws at chain[0].
     */
    static String pfx(KeyPair keys, String password, X509Certificate... chain) throws Exception {
        File file = home.resolve(chain[0].getSerialNumber() + ".pfx").toFile();
        TestSupport.writePkcs12(file, "chave", keys, password, chain);
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    /**
     * Values are spliced into the JSON as they are, so callers only pass strings with no
     * characters JSON would need escaped.
     */
    static JsonNode install(String data, String fileName, String password, String alias) throws Exception {
        return call(handler, "{\"action\":\"INSTALL_CERTIFICATE\",\"data\":{\"fileName\":\"" + fileName
                + "\",\"fileData\":\"" + data + "\",\"password\":\"" + password + "\",\"alias\":\"" + alias + "\"}}");
    }

    /**
     * Request body for any action whose only field is certificateId.
     */
    static JsonNode byId(String action, String id) throws Exception {
        return call(handler, "{\"action\":\"" + action + "\",\"data\":{\"certificateId\":\"" + id + "\"}}");
    }

    static boolean listed(String id) throws Exception {
        // forceRefresh makes the list reflect installs and removals made just before.
        JsonNode all = call(handler, "{\"action\":\"GET_ALL_CERTIFICATES\",\"data\":{\"forceRefresh\":true}}");
        for (JsonNode entry : all.get("certificates")) {
            // The entry is matched on alias ignoring case; a match that is not a MANUAL_UPLOAD
            // entry with a private key fails the assertion instead of returning false.
            if (entry.get("alias").asText().equalsIgnoreCase(id)) {
                assertEquals("MANUAL_UPLOAD", entry.get("source").asText());
                assertTrue(entry.get("hasPrivateKey").asBoolean());
                return true;
            }
        }
        return false;
    }

    @Test
    void installedCertificateTestsAndExports() throws Exception {
        // TEST_CERTIFICATE must report a working signature and ICP validation; the export must
        // equal the Base64 of the issued certificate's DER bytes.
        JsonNode tested = byId("TEST_CERTIFICATE", certificateId);
        assertTrue(tested.get("success").asBoolean());
        assertTrue(tested.get("signatureTest").asBoolean());
        assertTrue(tested.get("icpValidation").asBoolean());
        assertEquals(Base64.getEncoder().encodeToString(certificate.getEncoded()),
                byId("EXPORT_CERTIFICATE", certificateId).get("certificateData").asText());
    }

    @Test
    void installedCertificateIsListedSelectedAndValidated() throws Exception {
        assertTrue(listed(certificateId));
        JsonNode certificates = call(handler, "{\"action\":\"GET_CERTIFICATES\"}").get("certificates");
        assertTrue(certificates.findValuesAsText("commonName").contains("Joana Instalada"));
        // One body serves both SELECT_CERTIFICATE and TEST_DISCOVERED_CERTIFICATE: the installed
        // id as alias, source MANUAL_UPLOAD, store "Local KeyStore", no PIN.
        String selection = "{\"alias\":\"" + certificateId + "\",\"source\":\"MANUAL_UPLOAD\","
                + "\"storeLocation\":\"Local KeyStore\",\"requiresPin\":false}";
        assertTrue(call(handler, "{\"action\":\"SELECT_CERTIFICATE\",\"data\":" + selection + "}")
                .get("success").asBoolean());
        assertTrue(call(handler, "{\"action\":\"TEST_DISCOVERED_CERTIFICATE\",\"data\":" + selection + "}")
                .get("success").asBoolean());
        assertTrue(call(handler, "{\"action\":\"VALIDATE_ICP_CERTIFICATE\",\"data\":{\"certificateAlias\":\""
                + certificateId + "\"}}").get("valid").asBoolean());
    }

    @Test
    void installedCertificateSignsAfterRestart() throws Exception {
        // A new handler can sign with the certificate only if the install outlived the handler
        // that made it.
        MessageHandler restarted = new MessageHandler();
        String signed = call(restarted, "{\"action\":\"SIGN_PDF\",\"data\":{\"content\":\"" + TestSupport.pdf(1)
                + "\",\"certificateAlias\":\"" + certificateId + "\"}}").get("signedPdfData").asText();
        JsonNode signature = call(restarted, "{\"action\":\"VERIFY_PDF_SIGNATURES\",\"data\":{\"content\":\""
                + signed + "\"}}").get("signatures").get(0);
        assertTrue(signature.get("certificateInfo").asText().contains("CN=Joana Instalada"));
        assertTrue(signature.get("integrityValid").asBoolean());
    }

    @Test
    void removeThenInstallAgain() throws Exception {
        KeyPair keys = TestSupport.keyPair();
        String data = pfx(keys, pki.issue("Removido", keys), "senha123");
        // Installs a second certificate under alias "Para remover", kept apart from the shared
        // one.
        String id = install(data, "r.p12", "senha123", "Para remover").get("certificateId").asText();

        assertTrue(byId("REMOVE_CERTIFICATE", id).get("success").asBoolean());
        // send exposes the error message; after removal the id is unknown to TEST_CERTIFICATE and
        // absent from the list.
        assertEquals("Certificado não encontrado", send(handler,
                "{\"action\":\"TEST_CERTIFICATE\",\"data\":{\"certificateId\":\"" + id + "\"}}").getMessage());
        assertFalse(listed(id));
        // Reinstalling the same data under the same alias succeeds, so removal freed the alias.
        assertTrue(install(data, "r.p12", "senha123", "Para remover").get("success").asBoolean());
        // Removing by the old id succeeds, so the reinstall came back under that same id.
        assertTrue(byId("REMOVE_CERTIFICATE", id).get("success").asBoolean());
        JsonNode again = byId("REMOVE_CERTIFICATE", id);
        // A second removal of an id already gone must fail with this message rather than succeed
        // silently.
        assertFalse(again.get("success").asBoolean());
        assertEquals("Certificado não encontrado ou erro na remoção", again.get("errorMessage").asText());
    }

    @Test
    void installErrors() throws Exception {
        KeyPair keys = TestSupport.keyPair();
        String data = pfx(keys, pki.issue("Erros", keys), "senha123");
        // Same data with the wrong password; then the right password with a .txt name, rejected on
        // the extension alone.
        assertEquals("Senha incorreta", install(data, "e.pfx", "outra-senha", "Erros").get("errorMessage").asText());
        assertEquals("Formato inválido. Use arquivos .pfx ou .p12",
                install(data, "e.txt", "senha123", "Erros").get("errorMessage").asText());
        // Alias taken by start, so a duplicate name is refused.
        assertEquals("Já existe um certificado com este nome",
                install(data, "e.pfx", "senha123", "Meu certificado").get("errorMessage").asText());

        // Cadeia com outra AC de mesmo nome (gerada de novo) depois do certificado
        X509Certificate wrongCa = new TestSupport("CN=AC RAIZ Teste, O=ICP-Brasil, C=BR").ca;
        // The chain's second certificate has the root's name but fresh keys, so the leaf's
        // signature no longer checks against it.
        assertTrue(install(pfx(keys, "senha123", pki.issue("Cadeia Errada", keys), wrongCa), "c.pfx", "senha123",
                "Cadeia errada").get("errorMessage").asText().startsWith("Certificado inválido: Erro na validação da cadeia"));
        // Cadeia com a AC intermediária vencida
        KeyPair intermediateKeys = TestSupport.keyPair();
        // Intermediate signed by the root keys, valid from ten days ago until one day ago, so it
        // is already expired.
        X509Certificate intermediate = TestSupport.certificate(TestSupport.serial(),
                new X500Principal("CN=AC Intermediária Vencida, O=ICP-Brasil, C=BR"), intermediateKeys,
                pki.ca.getSubjectX500Principal(), pki.caKeys, -10 * TestSupport.DAY, -TestSupport.DAY, null, null,
                KeyUsage.keyCertSign);
        // Leaf valid from yesterday to tomorrow and issued by the expired intermediate.
        X509Certificate leaf = TestSupport.certificate(TestSupport.serial(), new X500Principal("CN=Folha"), keys,
                intermediate.getSubjectX500Principal(), intermediateKeys, -TestSupport.DAY, TestSupport.DAY, null, null,
                KeyUsage.digitalSignature);
        // In the chain leaf, intermediate, root, the error names position 1, so positions count
        // from zero with the leaf at 0.
        assertTrue(install(pfx(keys, "senha123", leaf, intermediate, pki.ca), "v.pfx", "senha123", "Vencida")
                .get("errorMessage").asText().startsWith("Certificado inválido: Certificado na cadeia (posição 1) fora da validade"));
        // RSA de 1024 bits
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair small = generator.generateKeyPair();
        assertEquals("Certificado inválido: Chave pública muito pequena", install(pfx(small, "senha123",
                pki.issue("Chave Pequena", small), pki.ca), "p.pfx", "senha123", "Pequena").get("errorMessage").asText());
    }

    @Test
    void installEllipticCurveCertificate() throws Exception {
        // A P-256 (secp256r1) EC key must install like the RSA ones.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        JsonNode installed = install(pfx(keys, pki.issue("Chave EC", keys), "senha123"), "ec.pfx", "senha123", "Chave EC");
        assertTrue(installed.get("success").asBoolean(), installed.toString());
    }
}
