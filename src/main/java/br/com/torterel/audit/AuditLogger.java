/*
 * Appends one pipe-separated line per audited event to certificate-audit.log in the
 * .torterel/audit folder under the user's home directory, and mirrors each event to SLF4J. Each
 * public log method builds an action code, a description and an optional details string, then
 * passes them to logAuditEvent. logAuditEvent serializes writes through auditLock and opens,
 * appends to and closes the file on every call. The constructor creates the directory and writes
 * an initialization entry before the instance is returned. rotateLogIfNeeded and
 * getAuditStatistics take the same lock, so neither runs while an entry is being written.
 */
package br.com.torterel.audit;

import br.com.torterel.certificate.models.CertificateMetadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogger {
    
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);
    
    /**
     * Resolved once when the class loads, so later changes to the user.home property do not move
     * the audit directory.
     */
    private static final String AUDIT_DIR = System.getProperty("user.home") + File.separator + ".torterel" + File.separator + "audit";
    
    private static final String AUDIT_FILE = "certificate-audit.log";
    /**
     * SimpleDateFormat keeps mutable state; it is used only inside auditLock in logAuditEvent, so
     * two threads never format with it at the same time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Guards every write, rename and read of the audit file within one instance; separate
     * AuditLogger instances each have their own lock.
     */
    private final Object auditLock = new Object();
    
    public AuditLogger() {
        // A failure to create the directory is rethrown as RuntimeException, so no instance is
        // returned without its audit directory.
        try {
            initializeAuditDirectory();
            logger.info("AuditLogger inicializado");
        } catch (Exception e) {
            logger.error("Erro ao inicializar AuditLogger", e);
            throw new RuntimeException("Falha na inicialização do AuditLogger", e);
        }
    }

    private void initializeAuditDirectory() throws IOException {
        Path auditDir = Paths.get(AUDIT_DIR);
        // Creates any missing parent folders and does nothing if the directory already exists; an
        // IOException here reaches the constructor.
        Files.createDirectories(auditDir);
        
        // logAuditEvent catches its own errors, so a failed first write does not abort
        // construction.
        logAuditEvent("SYSTEM", "AUDIT_SYSTEM_INITIALIZED", 
                     "Sistema de auditoria inicializado", null, true);
    }
    
    public void logCertificateUploadAttempt(String sessionId, String fileName) {
        String details = String.format("Session: %s, File: %s", sessionId, fileName);
        logAuditEvent(sessionId, "CERTIFICATE_UPLOAD_ATTEMPT", 
                     "Tentativa de upload de certificado", details, true);
    }
    
    public void logCertificateInstallationSuccess(String sessionId, String certificateId, 
                                                CertificateMetadata metadata) {
        // metadata is dereferenced before logAuditEvent's try block, so a null metadata throws
        // NullPointerException out of this method; null strings appear as 'null' in the details.
        String details = String.format("Session: %s, CertID: %s, Alias: %s, Subject: %s, ICP-Brasil: %s, Type: %s",
                                      sessionId, certificateId, metadata.getAlias(), 
                                      metadata.getSubject(), metadata.isIcpBrasilCompliant(),
                                      metadata.getCertificateType());
        logAuditEvent(sessionId, "CERTIFICATE_INSTALLATION_SUCCESS", 
                     "Certificado instalado com sucesso", details, true);
    }
    
    public void logCertificateInstallationError(String sessionId, String errorMessage) {
        String details = String.format("Session: %s, Error: %s", sessionId, errorMessage);
        logAuditEvent(sessionId, "CERTIFICATE_INSTALLATION_ERROR", 
                     "Erro na instalação de certificado", details, false);
    }
    
    public void logCertificateUsage(String certificateId, String documentName, boolean success) {
        // Unlike the session-based methods, the usage, test and removal methods put certificateId
        // in the entity column of the line.
        String action = success ? "CERTIFICATE_USAGE_SUCCESS" : "CERTIFICATE_USAGE_ERROR";
        String description = success ? "Certificado usado para assinatura" : "Erro ao usar certificado para assinatura";
        String details = String.format("CertID: %s, Document: %s", certificateId, documentName);
        logAuditEvent(certificateId, action, description, details, success);
    }
    
    public void logCertificateTest(String certificateId, String testType, boolean success) {
        String action = success ? "CERTIFICATE_TEST_SUCCESS" : "CERTIFICATE_TEST_ERROR";
        String description = String.format("Teste de certificado: %s", testType);
        String details = String.format("CertID: %s, TestType: %s", certificateId, testType);
        logAuditEvent(certificateId, action, description, details, success);
    }
    
    public void logCertificateRemoval(String certificateId, String alias, boolean success) {
        String action = success ? "CERTIFICATE_REMOVAL_SUCCESS" : "CERTIFICATE_REMOVAL_ERROR";
        String description = success ? "Certificado removido" : "Erro ao remover certificado";
        String details = String.format("CertID: %s, Alias: %s", certificateId, alias);
        logAuditEvent(certificateId, action, description, details, success);
    }
    
    public void logSecurityEvent(String sessionId, String attemptType, String details) {
        // Security events are always recorded with FAILURE status and logged at WARN, whatever
        // attemptType says.
        logAuditEvent(sessionId, "SECURITY_EVENT", "Evento de segurança: " + attemptType, details, false);
    }
    
    public void logSystemEvent(String eventType, String description) {
        // Details are null, so the written line ends after the description, for example '... |
        // SYSTEM | SYSTEM_EVENT | LOG_ROTATION: ...'.
        logAuditEvent("SYSTEM", "SYSTEM_EVENT", eventType + ": " + description, null, true);
    }
    
    private void logAuditEvent(String entityId, String action, String description, 
                              String details, boolean success) {
        // Holding the lock keeps whole lines from interleaving in the file and keeps dateFormat on
        // one thread at a time.
        synchronized (auditLock) {
            try {
                Path auditFilePath = Paths.get(AUDIT_DIR, AUDIT_FILE);
                
                String timestamp = dateFormat.format(new Date());
                String status = success ? "SUCCESS" : "FAILURE";
                String user = System.getProperty("user.name", "unknown");
                String pid = getProcessId();

                // Field order is timestamp, status, user, pid, entityId, action, description; for
                // example, logCertificateRemoval("c1", "a1", false) yields '<timestamp> | FAILURE
                // | <user> | <pid> | c1 | CERTIFICATE_REMOVAL_ERROR | Erro ao remover certificado
                // | CertID: c1, Alias: a1'. A null entityId is written as 'null'.
                StringBuilder logEntry = new StringBuilder();
                logEntry.append(timestamp).append(" | ");
                logEntry.append(status).append(" | ");
                logEntry.append(user).append(" | ");
                logEntry.append(pid).append(" | ");
                logEntry.append(entityId).append(" | ");
                logEntry.append(action).append(" | ");
                logEntry.append(description);
                
                // Blank details add no trailing separator, so a line has seven fields, or eight
                // with details, unless a value itself contains ' | '.
                if (details != null && !details.trim().isEmpty()) {
                    logEntry.append(" | ").append(details);
                }

                // FileWriter in append mode creates the file if it is missing, which is how a new
                // file starts after rotation; the writer is closed after each entry, so no handle
                // stays open between calls.
                try (PrintWriter writer = new PrintWriter(new FileWriter(auditFilePath.toFile(), true))) {
                    writer.println(logEntry.toString());
                    writer.flush();
                }

                if (success) {
                    logger.info("AUDIT: {} - {}", action, description);
                } else {
                    logger.warn("AUDIT: {} - {}", action, description);
                }
                
            } catch (Exception e) {
                // Write failures are never rethrown: the event then survives only as a WARN line
                // in the application log, and that line includes the details.
                logger.error("Erro ao escrever log de auditoria", e);

                logger.warn("AUDIT (fallback): {} - {} - {}", action, description, details);
            }
        }
    }

    private String getProcessId() {
        try {
            // JVM name has the form "pid@hostname"
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // If the name contains no '@', split returns it whole as element 0, so the full name
            // is used as the pid.
            return jvmName.split("@")[0];
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    public void rotateLogIfNeeded() {
        synchronized (auditLock) {
            try {
                Path auditFilePath = Paths.get(AUDIT_DIR, AUDIT_FILE);
                
                // A missing file means there is nothing to rotate; the next logAuditEvent creates
                // it.
                if (Files.exists(auditFilePath)) {
                    long fileSize = Files.size(auditFilePath);

                    // Rotates only above 10,485,760 bytes (10 MiB); a file of exactly that size
                    // stays in place.
                    if (fileSize > 10 * 1024 * 1024) {
                        // Names have one-second resolution: if a rotated file with the same name
                        // already exists, Files.move throws, the catch below logs it, and the
                        // current file stays in place.
                        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
                        Path rotatedFile = Paths.get(AUDIT_DIR, "certificate-audit-" + timestamp + ".log");

                        Files.move(auditFilePath, rotatedFile);

                        // Java monitors are reentrant for the same thread, so this nested
                        // logAuditEvent call proceeds and writes the first line of a new
                        // certificate-audit.log.
                        logSystemEvent("LOG_ROTATION", "Arquivo de auditoria rotacionado: " + rotatedFile.getFileName());
                    }
                }
            } catch (Exception e) {
                logger.error("Erro ao rotacionar log de auditoria", e);
            }
        }
    }
    
    public String getAuditStatistics() {
        synchronized (auditLock) {
            try {
                Path auditFilePath = Paths.get(AUDIT_DIR, AUDIT_FILE);
                
                // A missing file yields a message string rather than zero counts, so the result is
                // not always in the numeric format below.
                if (!Files.exists(auditFilePath)) {
                    return "Arquivo de auditoria não existe";
                }
                
                long fileSize = Files.size(auditFilePath);
                long lineCount;
                // Files.lines decodes as UTF-8; a decoding failure during count throws an
                // unchecked exception, and the catch below turns it into an error string.
                try (Stream<String> lines = Files.lines(auditFilePath)) {
                    lineCount = lines.count();
                }
                
                // For example, 'Arquivo: certificate-audit.log, Tamanho: 2048 bytes, Linhas: 20'.
                return String.format("Arquivo: %s, Tamanho: %d bytes, Linhas: %d", 
                                   auditFilePath.getFileName(), fileSize, lineCount);
                
            } catch (Exception e) {
                logger.error("Erro ao obter estatísticas de auditoria", e);
                return "Erro ao obter estatísticas: " + e.getMessage();
            }
        }
    }
}
