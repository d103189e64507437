/*
 * Checked exception for a failed PDF signing step; the two-argument constructor keeps the original
 * cause.
 */
package br.com.torterel.pdf;

/**
 * Erro na assinatura de PDF
 */
public class PDFSignatureException extends Exception {
    
    public PDFSignatureException(String message) {
        super(message);
    }
    
    public PDFSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
