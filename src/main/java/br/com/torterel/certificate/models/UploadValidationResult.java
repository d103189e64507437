/*
 * Fixed pass/fail outcome of the preliminary upload checks, built only through the two factory
 * methods because the constructor is private.
 */
package br.com.torterel.certificate.models;

/**
 * Resultado das validações preliminares de upload
 */
public class UploadValidationResult {
    private boolean valid;
    private String errorMessage;
    
    /**
     * Private so that the valid flag and the message can only be paired through success() or
     * error().
     */
    private UploadValidationResult() {}
    
    /**
     * Leaves errorMessage null, so callers branch on isValid() rather than on the message.
     */
    public static UploadValidationResult success() {
        UploadValidationResult result = new UploadValidationResult();
        result.valid = true;
        return result;
    }
    
    /**
     * Sets valid to false even when the message passed in is null.
     */
    public static UploadValidationResult error(String errorMessage) {
        UploadValidationResult result = new UploadValidationResult();
        result.valid = false;
        result.errorMessage = errorMessage;
        return result;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
}
