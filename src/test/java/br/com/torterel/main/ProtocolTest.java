/*
 * Checks the native-messaging protocol at two levels. In-process, it sends JSON requests through
 * TestSupport.send to a shared MessageHandler: PING, ECHO and get_version, a message with no
 * action, and actions that are unknown, empty or absent. It also checks Main's 4-byte
 * little-endian length prefix both ways. It then starts Main as a child JVM and trades
 * length-prefixed UTF-8 JSON frames over the child's stdin and stdout until closing stdin makes it
 * exit.
 */
package br.com.torterel.main;

import static br.com.torterel.TestSupport.JSON;
import static br.com.torterel.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torterel.TestSupport;
import br.com.torterel.protocol.NativeResponse;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtocolTest {

    /**
     * Built once in start and shared by every test in the class.
     */
    static MessageHandler handler;

    @BeforeAll
    static void start() throws Exception {
        // Runs before the handler is constructed, so the handler is created only after this
        // class's test-support setup is in place.
        TestSupport.useHome("protocol");
        handler = new MessageHandler();
    }

    @Test
    void pingEchoAndVersion() throws Exception {
        assertEquals("PONG - TorteRel v2.1.1 está funcionando!",
                send(handler, "{\"action\":\"PING\",\"requestId\":\"1\"}").getMessage());
        NativeResponse echo = send(handler, "{\"action\":\"ECHO\",\"requestId\":\"2\",\"message\":\"olá\"}");
        assertEquals("2", echo.getRequestId());
        assertEquals("ECHO: olá", echo.getMessage());
        // The extra "unknown" field causes no error and does not come back in the echo; only the
        // content field is written out again.
        assertEquals("ECHO: {\"content\":\"x\"}",
                send(handler, "{\"action\":\"ECHO\",\"data\":{\"content\":\"x\",\"unknown\":1}}").getMessage());
        // The reply's message is itself a JSON document, so it is parsed a second time to reach
        // the version fields.
        JsonNode version = JSON.readTree(send(handler, "{\"action\":\"get_version\"}").getMessage());
        assertEquals("2.1.1", version.get("version").asText());
        // The handler runs in this JVM, so it must report this JVM's java.version.
        assertEquals(System.getProperty("java.version"), version.get("javaVersion").asText());
    }

    @Test
    void legacyMessageAndUnknownActions() throws Exception {
        // With no action, a bare message gets the legacy "processou" reply instead of an error.
        assertEquals("TorteRel v2.1.1 processou: oi!", send(handler, "{\"message\":\"oi\"}").getMessage());
        NativeResponse unknown = send(handler, "{\"action\":\"NOPE\"}");
        assertEquals("ERROR", unknown.getStatus());
        assertEquals("Ação não suportada: NOPE", unknown.getData().getErrorMessage());
        // An empty action string and a missing action give the same reply.
        assertEquals("Ação não especificada", send(handler, "{\"action\":\"\"}").getMessage());
        assertEquals("Ação não especificada", send(handler, "{}").getMessage());
    }

    @Test
    void lengthPrefixIsLittleEndian() {
        // 300 is 0x012C, so little-endian order puts the low byte 0x2C first, then 0x01, then two
        // zero bytes.
        assertArrayEquals(new byte[] {0x2C, 0x01, 0, 0}, Main.getBytes(300));
        assertEquals(300, Main.getInt(new byte[] {0x2C, 0x01, 0, 0}));
        assertEquals(200, Main.getInt(Main.getBytes(200)));
    }

    @Test
    void mainAnswersFramesAndExitsWhenStdinCloses() throws Exception {
        // Uses the same java binary, classpath and user.home as the test, and points
        // torterel.acraiz.url at a loopback address. Discarding stderr means a full, unread error
        // pipe can never block the child.
        Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "-Dtorterel.acraiz.url=http://127.0.0.1:18089/ac.zip", Main.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Named for the child's side: writing to the process's output stream feeds the child's
        // stdin.
        OutputStream in = host.getOutputStream();
        DataInputStream out = new DataInputStream(host.getInputStream());

        JsonNode pong = JSON.readTree(exchange(in, out, "{\"action\":\"PING\",\"requestId\":\"7\"}"));
        assertEquals("7", pong.get("requestId").asText());
        assertEquals("SUCCESS", pong.get("status").asText());
        // Invalid JSON still gets a framed ERROR reply with a null requestId, and the next
        // exchange shows the host keeps serving.
        JsonNode error = JSON.readTree(exchange(in, out, "not json"));
        assertEquals("ERROR", error.get("status").asText());
        assertEquals(true, error.get("requestId").isNull());
        // "é" takes two bytes in UTF-8, so this exchange checks that the prefix counts bytes, not
        // characters.
        assertEquals("ECHO: é", JSON.readTree(exchange(in, out, "{\"action\":\"ECHO\",\"message\":\"é\"}"))
                .get("message").asText());

        // Closing stdin is the only stop signal. The child must exit with status 0 within 30
        // seconds, and its stdout must then be at end of stream.
        in.close();
        assertEquals(true, host.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, host.exitValue());
        assertEquals(-1, out.read());
    }

    /**
     * Sends one request and reads one reply. readFully blocks until the 4-byte header and then
     * exactly the announced number of body bytes arrive, and throws EOFException if the child
     * closes its output first.
     */
    private static String exchange(OutputStream in, DataInputStream out, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The prefix is the UTF-8 byte length of the body, e.g. 32 for the ECHO frame, not its
        // character count.
        frame.write(Main.getBytes(body.length));
        frame.write(body);
        // Header and body go out in a single write and are flushed together, so the child never
        // waits on half a frame.
        in.write(frame.toByteArray());
        in.flush();
        byte[] header = new byte[4];
        out.readFully(header);
        byte[] reply = new byte[Main.getInt(header)];
        out.readFully(reply);
        return new String(reply, StandardCharsets.UTF_8);
    }
}
