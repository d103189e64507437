package br.com.torterel.timestamp;

/**
 * Carimbo de tempo (RFC 3161) obtido de uma TSA
 */
public class TSToken {
    private final byte[] tokenBytes;
    private final String tsaUrl;
    
    public TSToken(byte[] tokenBytes, String tsaUrl) {
        this.tokenBytes = tokenBytes;
        this.tsaUrl = tsaUrl;
    }
    
    public byte[] getTokenBytes() { return tokenBytes; }
    public String getTsaUrl() { return tsaUrl; }
}
