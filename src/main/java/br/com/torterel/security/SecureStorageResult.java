/*
 * Fixed success/failure outcome of a secure-storage operation, created only by the two factories
 * because the constructor is private.
 */
package br.com.torterel.security;

/**
 * Resultado de operação no armazenamento seguro
 */
public class SecureStorageResult {
    private boolean success;
    private String errorMessage;
    
    private SecureStorageResult() {}
    
    /**
     * errorMessage stays null on success.
     */
    public static SecureStorageResult success() {
        SecureStorageResult result = new SecureStorageResult();
        result.success = true;
        return result;
    }
    
    /**
     * The message is stored as given, including null; success is false either way.
     */
    public static SecureStorageResult error(String errorMessage) {
        SecureStorageResult result = new SecureStorageResult();
        result.success = false;
        result.errorMessage = errorMessage;
        return result;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
}
