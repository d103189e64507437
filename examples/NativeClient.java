import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Exemplo de cliente que faz o papel do Chrome: inicia o host com o comando dado, envia cada linha
 * JSON lida da entrada padrão como mensagem nativa (4 bytes little-endian com o tamanho, depois o
 * JSON em UTF-8), imprime cada resposta numa linha e fecha a entrada do host no fim.
 *
 * Uso: java examples/NativeClient.java java -jar target/torterel-native-host.jar < pedidos.jsonl
 */
public class NativeClient {

    public static void main(String[] args) throws Exception {
        Process host = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        OutputStream toHost = host.getOutputStream();
        DataInputStream fromHost = new DataInputStream(host.getInputStream());
        BufferedReader requests = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        String line;
        while ((line = requests.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            byte[] message = line.getBytes(StandardCharsets.UTF_8);
            toHost.write(littleEndian(message.length));
            toHost.write(message);
            toHost.flush();

            byte[] header = new byte[4];
            fromHost.readFully(header);
            byte[] reply = new byte[(header[0] & 0xff) | (header[1] & 0xff) << 8
                    | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24];
            fromHost.readFully(reply);
            System.out.println(new String(reply, StandardCharsets.UTF_8));
        }

        toHost.close();
        System.err.println("Host encerrado com código " + host.waitFor());
    }

    private static byte[] littleEndian(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
