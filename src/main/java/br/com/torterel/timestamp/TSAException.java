package br.com.torterel.timestamp;

/**
 * Erro ao obter carimbo de tempo da TSA
 */
public class TSAException extends Exception {
    
    public TSAException(String message) {
        super(message);
    }
    
    public TSAException(String message, Throwable cause) {
        super(message, cause);
    }
}
