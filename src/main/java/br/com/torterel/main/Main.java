/*
 * Runs a native messaging host that loops forever: it reads a length-prefixed JSON request from
 * stdin, hands it to one shared MessageHandler, and writes the JSON response back to stdout with
 * the same framing. Each frame is a 4-byte little-endian length followed by UTF-8 bytes, and
 * getInt and getBytes convert that prefix. Stdout carries only frames, so all logging goes to
 * stderr. An InterruptedIOException ends the process with exit code 0. Any other failure is
 * answered with an ERROR response, and then the loop goes on.
 */
package br.com.torterel.main;

import br.com.torterel.protocol.NativeRequest;
import br.com.torterel.protocol.NativeResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class Main {

	/**
	 * One handler instance serves every request, so any state it keeps lasts between messages.
	 */
	private static final MessageHandler messageHandler = new MessageHandler();

	public static void main(String[] args) {
		// Configurar encoding para UTF-8
		try {
			// Autoflush is on, so each log line appears at once. If UTF-8 were rejected, the
			// original stderr stays in place.
			System.setErr(new PrintStream(System.err, true, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Ignorar
		}

		System.err.println("=== TORTEREL NATIVE HOST INICIADO (MODO LOOP) ===");
		System.err.println("Diretorio de trabalho: " + System.getProperty("user.dir"));
		System.err.println("==========================================");

		// Loop infinito para processar múltiplas requisições
		while (true) {
			// readMessage throws InterruptedIOException for a short header, an out-of-range size
			// or end of stream mid-message; each of these ends the host.
			try {
				// Ler mensagem da entrada padrão (stdin)
				String requestJson = readMessage(System.in);
				System.err.println("Requisição recebida: " + requestJson);

				// Parsear a requisição
				ObjectMapper mapper = new ObjectMapper();
				NativeRequest request = mapper.readValue(requestJson, NativeRequest.class);

				// Processar a requisição
				NativeResponse response = messageHandler.handleMessage(request);

				// Enviar resposta para a saída padrão (stdout)
				String responseJson = mapper.writeValueAsString(response);
				System.err.println("Enviando resposta: " + responseJson);
				sendMessage(responseJson);

			} catch (java.io.InterruptedIOException e) {
				// Conexão fechada pelo Chrome (extensão desconectou)
				System.err.println("Conexão com o Chrome fechada. Encerrando o host nativo.");
				System.exit(0);
			} catch (Exception e) {
				System.err.println("Erro no processamento: " + e.getMessage());
				e.printStackTrace();

				// Tentar enviar uma resposta de erro
				try {
					// The request id is null because the failing request may never have been
					// parsed.
					NativeResponse errorResponse = createErrorResponse(null, "Erro interno: " + e.getMessage());
					String responseJson = new ObjectMapper().writeValueAsString(errorResponse);
					sendMessage(responseJson);
				} catch (Exception ex) {
					System.err.println("Falha ao enviar resposta de erro: " + ex.getMessage());
					// Não sai do loop - continua processando próximas mensagens
				}
				// Não sai do loop - o host nativo deve permanecer ativo para servir futuras requisições
			}
		}
	}

	private static NativeResponse createErrorResponse(String requestId, String errorMessage) {
		NativeResponse response = new NativeResponse();
		response.setRequestId(requestId);
		response.setStatus("ERROR");
		response.setMessage(errorMessage);
		NativeResponse.ResponseData data = new NativeResponse.ResponseData();
		data.setErrorMessage(errorMessage);
		response.setData(data);
		return response;
	}

	private static String readMessage(InputStream in) throws IOException {
		// Ler o tamanho da mensagem (4 bytes)
		byte[] b = new byte[4];
		int bytesRead = in.read(b);

		if (bytesRead != 4) {
			throw new java.io.InterruptedIOException("Nao foi possivel ler o cabecalho da mensagem");
		}

		int size = getInt(b);
		System.err.println("Tamanho da mensagem: " + size);

		// The size is a signed int, so a header with its top bit set reads as negative and is
		// rejected here. Anything over 1,048,576 bytes is also rejected. For example, 00 00 10 00
		// gives 1,048,576 and is accepted, but 01 00 10 00 gives 1,048,577 and is refused.
		if (size <= 0 || size > 1024 * 1024) { // Limite de 1MB
			throw new java.io.InterruptedIOException("Tamanho de mensagem invalido: " + size);
		}

		// Ler a mensagem
		b = new byte[size];
		int totalRead = 0;
		// read may return fewer bytes than asked for, so each pass fills from totalRead until
		// exactly size bytes are in.
		while (totalRead < size) {
			int read = in.read(b, totalRead, size - totalRead);
			if (read == -1) {
				throw new java.io.InterruptedIOException("Conexao fechada durante leitura da mensagem");
			}
			totalRead += read;
		}

		String message = new String(b, "UTF-8");
		System.err.println("Mensagem lida: " + message.substring(0, Math.min(100, message.length()))
				+ (message.length() > 100 ? "..." : ""));

		return message;
	}

	private static void sendMessage(String message) throws IOException {
		byte[] messageBytes = message.getBytes("UTF-8");
		// The prefix counts UTF-8 bytes, not chars, so "é" adds 2.
		byte[] lengthBytes = getBytes(messageBytes.length);

		System.err.println("Enviando mensagem de " + messageBytes.length + " bytes");

		// Escrever o tamanho da mensagem
		System.out.write(lengthBytes);
		// Escrever a mensagem
		System.out.write(messageBytes);
		// Flushing hands over the whole frame before the loop blocks on the next read.
		System.out.flush();
	}

	public static int getInt(byte[] bytes) {
		// Assembles the value low byte first, and the masks drop the sign extension of negative
		// bytes. For example, {0x2A, 0x01, 0, 0} gives 0x012A = 298.
		return (bytes[3] << 24) & 0xff000000 |
				(bytes[2] << 16) & 0x00ff0000 |
				(bytes[1] << 8) & 0x0000ff00 |
				(bytes[0] << 0) & 0x000000ff;
	}

	/**
	 * This is the inverse of getInt: 298 becomes {0x2A, 0x01, 0x00, 0x00}.
	 */
	public static byte[] getBytes(int length) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (length & 0xff);
		bytes[1] = (byte) ((length >> 8) & 0xff);
		bytes[2] = (byte) ((length >> 16) & 0xff);
		bytes[3] = (byte) ((length >> 24) & 0xff);
		return bytes;
	}
}
