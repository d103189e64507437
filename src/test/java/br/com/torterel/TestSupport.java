package br.com.torterel;

import br.com.torterel.main.MessageHandler;
import br.com.torterel.protocol.NativeRequest;
import br.com.torterel.protocol.NativeResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helpers: a test home per test class (Surefire runs each class in its own JVM), a test CA
 * named like an ICP-Brasil authority, certificates it issues, PKCS#12 files, PDFs and requests
 * sent to MessageHandler as Main joins them.
 */
public final class TestSupport {

    public static final ObjectMapper JSON = new ObjectMapper();
    public static final long DAY = 24L * 60 * 60 * 1000;
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final KeyPair caKeys = keyPair();
    public final X509Certificate ca;

    /** A self-signed CA, e.g. "CN=AC RAIZ Teste, O=ICP-Brasil, C=BR". */
    public TestSupport(String caName) throws Exception {
        X500Principal name = new X500Principal(caName);
        ca = certificate(serial(), name, caKeys, name, caKeys, -DAY, 365 * DAY, null, null,
                KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    /** Points user.home at a new, empty folder under the Surefire test home; call before any program class loads. */
    public static Path useHome(String name) throws Exception {
        Path home = Paths.get(System.getProperty("user.home"), name).toAbsolutePath();
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(home.resolve(".torterel/certificates"));
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Puts the CA certificate where ICPBrasilCertificateStore reads trusted roots. */
    public void trustRoot() throws Exception {
        Files.write(Paths.get(System.getProperty("user.home"), ".torterel/certificates/ac-teste.crt"), ca.getEncoded());
    }

    /** An end-entity certificate issued by this CA, valid from notBefore to notAfter (offsets from now). */
    public X509Certificate issue(String cn, KeyPair keys, long notBefore, long notAfter, String crlUrl, int keyUsage)
            throws Exception {
        return certificate(serial(), new X500Principal("CN=" + cn + ", O=Teste, C=BR"), keys,
                ca.getSubjectX500Principal(), caKeys, notBefore, notAfter, crlUrl, null, keyUsage);
    }

    public X509Certificate issue(String cn, KeyPair keys) throws Exception {
        return issue(cn, keys, -DAY, 365 * DAY, null, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    public static BigInteger serial() {
        return BigInteger.valueOf(SERIAL.incrementAndGet());
    }

    /** A certificate with the given serial, validity offsets, CRL URL and policy OID (both optional). */
    public static X509Certificate certificate(BigInteger serial, X500Principal subject, KeyPair keys,
            X500Principal issuer, KeyPair issuerKeys, long notBefore, long notAfter, String crlUrl, String policy,
            int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(now + notBefore), new Date(now + notAfter), subject, keys.getPublic());
        boolean isCa = keys == issuerKeys;
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    new DistributionPoint[] {new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        if (policy != null) {
            builder.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a PKCS#12 file holding one key entry with its chain. */
    public static void writePkcs12(File file, String alias, KeyPair keys, String password, Certificate... chain)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), chain);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }

    /** Puts a key entry in the local keystore (keystore.jks) as a user does with keytool. */
    public static void writeLocalKeystore(String alias, KeyPair keys, Certificate... chain) throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(null, null);
        keystore.setKeyEntry(alias, keys.getPrivate(), "torterel123".toCharArray(), chain);
        try (FileOutputStream out = new FileOutputStream(
                Paths.get(System.getProperty("user.home"), ".torterel/keystore.jks").toFile())) {
            keystore.store(out, "torterel123".toCharArray());
        }
    }

    /** Base64 of a new PDF with the given number of pages. */
    public static String pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /** Sends a JSON request to the handler as Main does. */
    public static NativeResponse send(MessageHandler handler, String json) throws Exception {
        return handler.handleMessage(JSON.readValue(json, NativeRequest.class));
    }

    /** Sends a request and reads the JSON that a successful handler puts in the message. */
    public static JsonNode call(MessageHandler handler, String json) throws Exception {
        NativeResponse response = send(handler, json);
        if (!"SUCCESS".equals(response.getStatus())) {
            throw new AssertionError("Resposta de erro: " + response.getMessage());
        }
        return JSON.readTree(response.getMessage());
    }
}
