/*
 * Fetches an RFC 3161 timestamp token for a SHA-256 digest supplied by the caller. It builds a
 * request with a random 64-bit nonce, posts it over HTTP to the configured TSA, requires status
 * 200, checks the reply against the request, and returns the encoded token together with the URL
 * used. The URL is read once, when the class loads. Each instance reuses one HttpClient and one
 * SecureRandom across calls.
 */
package br.com.torterel.timestamp;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente RFC 3161 de carimbo de tempo. O endereço da TSA vem da propriedade torterel.tsa.url.
 */
public class TSAService {
    
    private static final Logger logger = LoggerFactory.getLogger(TSAService.class);
    
    /**
     * Static final, so it is read once per class load; the property must be set before the class
     * is first used.
     */
    private static final String TSA_URL = System.getProperty("torterel.tsa.url", "https://freetsa.org/tsr");
    
    /**
     * Only connection setup is limited to 10 seconds here; each request also has its own 30-second
     * limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final SecureRandom random = new SecureRandom();
    
    /**
     * Solicita um carimbo de tempo para o hash SHA-256 informado
     *
     * @param imprint Hash SHA-256 dos dados a carimbar
     * @return Token do carimbo de tempo
     * @throws TSAException Se a TSA não responder ou a resposta não conferir com a requisição
     */
    public TSToken getTimestamp(byte[] imprint) throws TSAException {
        logger.info("Solicitando carimbo de tempo a {}", TSA_URL);
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the TSA to include its signing certificate, so the token carries the
            // certificate needed to check its signature.
            generator.setCertReq(true);
            // The nonce is a random non-negative integer below 2^64; validate() later compares the
            // response against this request, nonce included.
            TimeStampRequest tsRequest = generator.generate(TSPAlgorithms.SHA256, imprint,
                    new BigInteger(64, random));
            
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(TSA_URL))
                    .header("Content-Type", "application/timestamp-query")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(tsRequest.getEncoded()))
                    .timeout(Duration.ofSeconds(30))
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Any status other than 200 is treated as failure, including other 2xx codes.
            if (response.statusCode() != 200) {
                throw new TSAException("TSA respondeu HTTP " + response.statusCode());
            }
            
            TimeStampResponse tsResponse = new TimeStampResponse(response.body());
            // Throws when a returned token does not match this request; a rejection that carries
            // no token gets past this check and is handled by the null test below.
            tsResponse.validate(tsRequest);
            TimeStampToken token = tsResponse.getTimeStampToken();
            if (token == null) {
                throw new TSAException("TSA recusou a requisição: " + tsResponse.getStatusString());
            }
            
            logger.info("Carimbo de tempo recebido: {}", token.getTimeStampInfo().getGenTime());
            return new TSToken(token.getEncoded(), TSA_URL);
            
        } catch (TSAException e) {
            // Rethrown as is, so the generic handler below does not wrap the specific message a
            // second time.
            throw e;
        } catch (Exception e) {
            // Every other failure (network, interruption, malformed reply, failed validation) is
            // wrapped with the TSA URL in the message and the original kept as cause.
            throw new TSAException("Erro ao obter carimbo de tempo de " + TSA_URL + ": " + e.getMessage(), e);
        }
    }
}
