/*
 * Keeps an in-memory map of X.509 authority certificates, keyed by subject DN, that callers use to
 * find a certificate's issuer, to judge whether an issuer DN belongs to ICP-Brasil, and to decode
 * CRLs. After construction, initialize() first loads every .crt/.cer file from a per-user cache
 * directory. It then downloads a ZIP of certificates when the timestamp in .last_update is more
 * than 24 hours old. Each downloaded certificate is added to the map and the known-issuer set, and
 * is written back to the cache directory. The timestamp file is rewritten only after a download
 * succeeds.
 */
package br.com.torterel.icpbrasil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repositório de certificados ICP-Brasil Gerencia o download e cache dos
 * certificados das Autoridades Certificadoras
 */
public class ICPBrasilCertificateStore {
    private static final Logger logger = LoggerFactory.getLogger(ICPBrasilCertificateStore.class);

    /**
     * The key is getName() of the subject, so a later certificate with the same subject replaces
     * an earlier one; a downloaded copy overrides one loaded from disk.
     */
    private final Map<String, X509Certificate> certificateCache = new ConcurrentHashMap<>();
    /**
     * Filled with exactly the same keys as certificateCache and read only by
     * isKnownICPBrasilIssuer.
     */
    private final Set<String> knownICPBrasilIssuers = new HashSet<>();
    private final HttpClient httpClient;
    private final CertificateFactory certificateFactory;

    // URL para download dos certificados
    private static final String AC_RAIZ_URL = System.getProperty("torterel.acraiz.url", "https://acraiz.icpbrasil.gov.br/credenciadas/CertificadosAC-ICP-Brasil/ACcompactado.zip");

    /**
     * Resolved once when the class loads, for example to /home/u/.torterel/certificates.
     */
    private static final String CACHE_DIR = System.getProperty("user.home") +
            File.separator + ".torterel" + File.separator + "certificates";

    /**
     * 24*60*60*1000 = 86,400,000 ms, computed in int arithmetic without overflow because it is
     * below 2,147,483,647.
     */
    private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000; // 24 horas

    /**
     * No network or cache reads happen here. A failed mkdirs is only logged, so later file writes
     * fail and are caught per certificate or in updateCertificatesIfNeeded.
     */
    public ICPBrasilCertificateStore() throws Exception {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();

        // One factory is used for certificates and CRLs alike.
        this.certificateFactory = CertificateFactory.getInstance("X.509");

        // Criar diretório de cache
        File cacheDir = new File(CACHE_DIR);
        if (!cacheDir.exists()) {
            boolean created = cacheDir.mkdirs();
            if (created) {
                logger.info("Diretório de cache criado: {}", CACHE_DIR);
            } else {
                logger.warn("Não foi possível criar diretório de cache: {}", CACHE_DIR);
            }
        }
    }

    /**
     * Inicializa o repositório carregando certificados do cache e baixando da web se necessário
     */
    public void initialize() throws Exception {
        // Loading the cache first keeps stored certificates available when the download is skipped
        // or fails.
        logger.info("Inicializando repositório de certificados ICP-Brasil");

        // Tentar carregar certificados do cache local
        loadCachedCertificates();

        // Verificar se precisa atualizar
        updateCertificatesIfNeeded();

        logger.info("Repositório inicializado com {} certificados", certificateCache.size());
    }

    /**
     * Encontra o certificado emissor de um certificado
     */
    public X509Certificate findIssuerCertificate(X509Certificate certificate) {
        // Because cache keys are the subject DN strings, at most one entry can match. The match
        // needs identical getName() strings, and no signature is checked.
        String issuerDN = certificate.getIssuerX500Principal().getName();

        for (X509Certificate cachedCert : certificateCache.values()) {
            if (cachedCert.getSubjectX500Principal().getName().equals(issuerDN)) {
                logger.debug("Certificado emissor encontrado para: {}", issuerDN);
                return cachedCert;
            }
        }

        logger.debug("Certificado emissor não encontrado para: {}", issuerDN);
        // Also returned before initialize() has filled the cache.
        return null;
    }

    /**
     * Verifica se um emissor é conhecido do ICP-Brasil
     */
    public boolean isKnownICPBrasilIssuer(String issuerDN) {
        // The substring tests are case-sensitive and match anywhere in the DN, so a DN containing
        // "AC RAIZ" counts even if it is absent from the set. A null DN passes contains and then
        // throws NullPointerException.
        boolean isKnown = knownICPBrasilIssuers.contains(issuerDN) ||
                issuerDN.contains("ICP-Brasil") ||
                issuerDN.contains("AC RAIZ") ||
                issuerDN.contains("Autoridade Certificadora");

        logger.debug("Emissor {} é ICP-Brasil: {}", issuerDN, isKnown);
        return isKnown;
    }

    /**
     * Analisa uma CRL de formato binário
     */
    public X509CRL parseCRL(byte[] crlData) throws Exception {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(crlData)) {
            // Malformed bytes make the factory throw instead of returning null.
            return (X509CRL) certificateFactory.generateCRL(bis);
        }
    }

    /**
     * Carrega certificados do cache local
     */
    private void loadCachedCertificates() {
        File cacheDir = new File(CACHE_DIR);
        // listFiles returns null when the directory is missing or unreadable. The extension test
        // ignores case.
        File[] certFiles = cacheDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".crt") ||
                name.toLowerCase().endsWith(".cer"));

        if (certFiles != null) {
            for (File certFile : certFiles) {
                try {
                    X509Certificate cert = loadCertificateFromFile(certFile);
                    String key = cert.getSubjectX500Principal().getName();

                    // A file that fails to parse is skipped with a warning and the rest still
                    // load.
                    certificateCache.put(key, cert);
                    knownICPBrasilIssuers.add(key);

                } catch (Exception e) {
                    logger.warn("Erro ao carregar certificado {}: {}", certFile.getName(), e.getMessage());
                }
            }
        }

        logger.debug("Carregados {} certificados do cache local", certificateCache.size());
    }

    /**
     * Atualiza certificados se necessário
     */
    private void updateCertificatesIfNeeded() {
        File lastUpdateFile = new File(CACHE_DIR, ".last_update");

        // Staying at 0 when the file is missing or unparsable makes now - 0 exceed the interval,
        // forcing a download.
        long lastUpdate = 0;
        if (lastUpdateFile.exists()) {
            try {
                // Expects the decimal epoch milliseconds written by the writer below.
                String content = new String(Files.readAllBytes(lastUpdateFile.toPath()));
                lastUpdate = Long.parseLong(content.trim());
            } catch (Exception e) {
                logger.debug("Erro ao ler data da última atualização", e);
            }
        }

        long now = System.currentTimeMillis();

        // Example: a difference of 86,400,001 triggers a download, while exactly 86,400,000 does
        // not.
        if (now - lastUpdate > UPDATE_INTERVAL) {
            logger.info("Atualizando certificados ICP-Brasil...");

            try {
                // The timestamp is written only if this returns normally, so a failed download is
                // retried on the next initialize().
                downloadAndUpdateCertificates();

                // Atualizar timestamp
                try (FileWriter writer = new FileWriter(lastUpdateFile)) {
                    writer.write(String.valueOf(now));
                }

                logger.info("Certificados atualizados com sucesso");

            } catch (Exception e) {
                // The failure is swallowed, so initialize() still succeeds with whatever the cache
                // held.
                logger.warn("Erro ao atualizar certificados: {}", e.getMessage());
                logger.debug("Stack trace completo:", e);
            }
        } else {
            logger.debug("Certificados estão atualizados (última atualização: {})", new Date(lastUpdate));
        }
    }

    /**
     * Baixa e atualiza certificados da AC Raiz
     */
    private void downloadAndUpdateCertificates() throws Exception {
        logger.info("Baixando certificados da AC Raiz ICP-Brasil");

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(AC_RAIZ_URL))
                .timeout(Duration.ofMinutes(5))
                .build();

        // The whole ZIP is buffered in memory. IOException or InterruptedException propagates to
        // the caller's catch.
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

        // Only 200 is accepted; the client uses the default redirect policy, so a 3xx response
        // also ends up here.
        if (response.statusCode() != 200) {
            throw new IOException("Erro ao baixar certificados: HTTP " + response.statusCode());
        }

        // Extrair certificados do ZIP
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            ZipEntry entry;
            int count = 0;

            // Non-certificate entries, including directories, are skipped by closeEntry without
            // being read.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().toLowerCase().endsWith(".crt") ||
                        entry.getName().toLowerCase().endsWith(".cer")) {

                    // Ler certificado
                    byte[] certData = readAllBytes(zis);

                    // Processar certificado
                    try {
                        // Parsing comes before saving, so bytes that are not a certificate are
                        // never written to disk.
                        X509Certificate cert = (X509Certificate) certificateFactory
                                .generateCertificate(new ByteArrayInputStream(certData));

                        String key = cert.getSubjectX500Principal().getName();
                        certificateCache.put(key, cert);
                        knownICPBrasilIssuers.add(key);

                        // Salvar no cache local
                        File certFile = new File(CACHE_DIR, sanitizeFileName(entry.getName()));
                        try (FileOutputStream fos = new FileOutputStream(certFile)) {
                            fos.write(certData);
                        }

                        count++;
                    } catch (Exception e) {
                        logger.debug("Erro ao processar certificado {}: {}", entry.getName(), e.getMessage());
                    }
                }

                // Moves past any unread remainder so getNextEntry starts at the following entry.
                zis.closeEntry();
            }

            logger.info("Processados {} certificados da AC Raiz", count);
        }
    }

    /**
     * Carrega certificado de arquivo
     */
    private X509Certificate loadCertificateFromFile(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            return (X509Certificate) certificateFactory.generateCertificate(fis);
        }
    }

    /**
     * Sanitiza nome de arquivo
     */
    private String sanitizeFileName(String fileName) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // slashes cannot make the name more than one path element.
        return fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Lê todos os bytes de um InputStream
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Copies 1024-byte chunks into a growing buffer and returns an empty array for an empty
        // entry. It deliberately leaves the stream open so the ZIP iteration can continue.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }
}
