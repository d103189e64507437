/*
 * Checked exception for failures while processing a PDF; the two-argument constructor keeps the
 * underlying cause for stack traces.
 */
package br.com.torterel.pdf;

/**
 * Erro no processamento de PDF
 */
public class PDFProcessingException extends Exception {
    
    public PDFProcessingException(String message) {
        super(message);
    }
    
    public PDFProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
