/*
 * Reports a verification outcome in one of three shapes: valid with a message and certificate
 * subject text, invalid with only a message, or error. Error is also not valid, but it sets
 * isError so callers can tell a failed check from an exception raised while checking.
 */
package br.com.torterel.signature;

public class VerificationResult {
    private final boolean valid;
    private final String message;
    private final String certificateInfo;
    private final boolean isError;
    
    private VerificationResult(boolean valid, String message, String certificateInfo, boolean isError) {
        this.valid = valid;
        this.message = message;
        this.certificateInfo = certificateInfo;
        this.isError = isError;
    }
    
    public static VerificationResult valid(String message, String certificateInfo) {
        return new VerificationResult(true, message, certificateInfo, false);
    }
    
    public static VerificationResult invalid(String message) {
        return new VerificationResult(false, message, null, false);
    }
    
    public static VerificationResult error(String errorMessage) {
        // The message field holds the error text; certificateInfo stays null, as it does for
        // invalid.
        return new VerificationResult(false, errorMessage, null, true);
    }
    
    // Getters
    public boolean isValid() { return valid; }
    public String getMessage() { return message; }
    public String getCertificateInfo() { return certificateInfo; }
    public boolean isError() { return isError; }
}
