/*
 * Stand-in for the servers outside this machine that the program talks to: the time-stamp
 * authority (RFC 3161), the OCSP responder, the CRL distribution point and the ICP-Brasil
 * certificate ZIP download, for tries and tests. It is not part of the program.
 *
 * Usage: java stubs.pki.PkiStandInServer <port> <ca.p12> <password> [revokedSerial ...]
 *   serves POST /tsa, POST /ocsp, GET /crl and GET /ac.zip on 127.0.0.1:<port>, answering with
 *   the CA (first key entry of the PKCS#12) and listing the given (decimal) serials as revoked.
 */
package stubs.pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.security.auth.x500.X500Principal;

public final class PkiStandInServer {
    private static final ASN1ObjectIdentifier TEST_POLICY = new ASN1ObjectIdentifier("2.999.3161.1");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final X509CertificateHolder caHolder;
    private final Set<BigInteger> revoked;
    private final DigestCalculatorProvider digests;
    private final TimeStampResponseGenerator tsaResponses;
    private final AtomicLong tsaSerial = new AtomicLong(1);
    private HttpServer http;

    private interface Answer {
        byte[] from(byte[] request) throws Exception;
    }

    private PkiStandInServer(PrivateKey caKey, X509Certificate caCert, Set<BigInteger> revoked) throws Exception {
        this.caKey = caKey;
        this.caCert = caCert;
        this.caHolder = new JcaX509CertificateHolder(caCert);
        this.revoked = Collections.unmodifiableSet(new HashSet<>(revoked));
        this.digests = new JcaDigestCalculatorProviderBuilder().build();
        // The TSA key pair and its certificate are made fresh at each start, so the time-stamp
        // signer differs between runs; only the CA comes from the PKCS#12 file.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair tsaKeys = kpg.generateKeyPair();
        X509Certificate tsaCert = issueTsaCert(tsaKeys);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TEST_POLICY);
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert, caCert)));
        tsaResponses = new TimeStampResponseGenerator(tokens,
                Set.of(TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512));
    }

    public static PkiStandInServer start(int port, PrivateKey caKey, X509Certificate caCert,
                                         Set<BigInteger> revokedSerials) throws Exception {
        PkiStandInServer s = new PkiStandInServer(caKey, caCert, revokedSerials);
        // It listens only on the loopback address; port 0 lets the system choose a free port,
        // which main then prints.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.route("/tsa", "POST", "application/timestamp-reply", s::timeStamp);
        s.route("/ocsp", "POST", "application/ocsp-response", s::ocsp);
        s.route("/crl", "GET", "application/pkix-crl", body -> s.crl());
        s.route("/ac.zip", "GET", "application/zip", body -> s.zip());
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    private void route(String path, String method, String contentType, Answer answer) {
        http.createContext(path, ex -> {
            try {
                if (!path.equals(ex.getRequestURI().getPath())) {
                    send(ex, 404, "text/plain", "not found\n".getBytes());
                } else if (!method.equals(ex.getRequestMethod())) {
                    send(ex, 405, "text/plain", ("use " + method + "\n").getBytes());
                } else {
                    send(ex, 200, contentType, answer.from(ex.getRequestBody().readAllBytes()));
                }
            } catch (Exception e) {
                System.err.println("PkiStandInServer: " + path + " failed: " + e);
                send(ex, 500, "text/plain", (e + "\n").getBytes());
            } finally {
                ex.close();
            }
        });
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static String signatureAlgorithm(PrivateKey key) {
        return "SHA256with" + (key.getAlgorithm().startsWith("EC") ? "ECDSA" : "RSA");
    }

    private ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder(signatureAlgorithm(caKey)).build(caKey);
    }

    private X509Certificate issueTsaCert(KeyPair keys) throws Exception {
        long now = System.currentTimeMillis();
        // The TSA certificate is issued under the CA, valid from a day back to a year ahead but
        // cut at the CA's own end date, and its serial is the current time in milliseconds.
        Date notAfter = new Date(Math.min(now + 365 * DAY, caCert.getNotAfter().getTime()));
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now),
                new Date(now - DAY), notAfter,
                new X500Principal("CN=TSA Teste, O=ICP-Brasil, C=BR"), keys.getPublic());
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        return new JcaX509CertificateConverter().getCertificate(b.build(caSigner()));
    }

    private byte[] timeStamp(byte[] body) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(body);
        } catch (Exception e) {
            return tsaResponses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                    "malformed TimeStampRequest").getEncoded();
        }
        // Token serials count up from 1 in memory and restart at 1 on every start.
        BigInteger serial = BigInteger.valueOf(tsaSerial.getAndIncrement());
        return tsaResponses.generate(request, serial, new Date()).getEncoded();
    }

    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(body);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        Date now = new Date();
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            // A certificate whose issuer is not this CA gets unknown. A listed serial is revoked
            // with the request time as its revocation time and key compromise as its reason,
            // because no real revocation date is kept. Every other serial is good.
            CertificateStatus status = !id.matchesIssuer(caHolder, digests) ? new UnknownStatus()
                    : revoked.contains(id.getSerialNumber()) ? new RevokedStatus(now, CRLReason.keyCompromise)
                    : CertificateStatus.GOOD;
            b.addResponse(id, status);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(caSigner(), new X509CertificateHolder[] {caHolder}, now)).getEncoded();
    }

    private byte[] crl() throws Exception {
        // The CRL is built anew on each request, dated now and due again a day later, and every
        // listed serial gets the same request-time date and key-compromise reason.
        Date now = new Date();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(caCert, now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (BigInteger serial : revoked) {
            b.addCRLEntry(serial, now, CRLReason.keyCompromise);
        }
        return b.build(caSigner()).getEncoded();
    }

    private byte[] zip() throws Exception {
        // The ZIP holds a single entry, the CA certificate in DER. It is named after the CA's
        // first common name, with any character other than a letter, digit, dot, underscore or
        // dash turned into an underscore, or "ac" when the CA has no common name.
        RDN[] cn = caHolder.getSubject().getRDNs(BCStyle.CN);
        String name = cn.length == 0 ? "ac" : IETFUtils.valueToString(cn[0].getFirst().getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name.replaceAll("[^A-Za-z0-9._-]", "_") + ".crt"));
            zip.write(caCert.getEncoded());
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PkiStandInServer <port> <ca.p12> <password> [revokedSerial ...]");
            System.exit(2);
        }
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        char[] password = args[2].toCharArray();
        try (FileInputStream in = new FileInputStream(args[1])) {
            p12.load(in, password);
        }
        String alias = null;
        for (String a : Collections.list(p12.aliases())) {
            if (alias == null && p12.isKeyEntry(a)) {
                alias = a;
            }
        }
        if (alias == null) {
            throw new IllegalArgumentException("no key entry in " + args[1]);
        }
        Set<BigInteger> revokedSerials = new HashSet<>();
        for (int i = 3; i < args.length; i++) {
            revokedSerials.add(new BigInteger(args[i]));
        }
        PkiStandInServer s = start(Integer.parseInt(args[0]), (PrivateKey) p12.getKey(alias, password),
                (X509Certificate) p12.getCertificate(alias), revokedSerials);
        System.err.println("PkiStandInServer listening on http://127.0.0.1:" + s.http.getAddress().getPort()
                + " (POST /tsa, POST /ocsp, GET /crl, GET /ac.zip), CA " + s.caCert.getSubjectX500Principal()
                + ", revoked " + revokedSerials);
    }
}
