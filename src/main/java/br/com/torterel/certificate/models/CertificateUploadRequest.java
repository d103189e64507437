package br.com.torterel.certificate.models;

/**
 * Requisição de upload de certificado
 */
public class CertificateUploadRequest {
    private String fileName;
    /**
     * The array is stored and returned by reference, not copied. Changes made by the caller show
     * up here.
     */
    private byte[] fileData;
    private String password;
    private String alias;
    private boolean replaceIfExists;
    
    public CertificateUploadRequest() {
    }
    
    public CertificateUploadRequest(String fileName, byte[] fileData, String password, String alias) {
        this.fileName = fileName;
        this.fileData = fileData;
        this.password = password;
        this.alias = alias;
        // This constructor always leaves replaceIfExists false; set it explicitly to allow
        // replacing.
        this.replaceIfExists = false;
    }
    
    // Getters e Setters
    
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public byte[] getFileData() {
        return fileData;
    }
    
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public boolean isReplaceIfExists() {
        return replaceIfExists;
    }
    
    public void setReplaceIfExists(boolean replaceIfExists) {
        this.replaceIfExists = replaceIfExists;
    }
    
    /**
     * Verifica se a requisição é válida
     * @return true se válida, false caso contrário
     */
    public boolean isValid() {
        // trim() makes whitespace-only names, passwords and aliases fail. The extension is not
        // checked here; call hasValidFileExtension separately.
        return fileName != null && !fileName.trim().isEmpty() &&
               fileData != null && fileData.length > 0 &&
               password != null && !password.trim().isEmpty() &&
               alias != null && !alias.trim().isEmpty();
    }
    
    /**
     * Verifica se o arquivo tem extensão válida (.pfx ou .p12)
     * @return true se válido, false caso contrário
     */
    public boolean hasValidFileExtension() {
        if (fileName == null) return false;
        
        // The comparison ignores case, so "CERT.P12" passes. Only the name is checked, never the
        // file content.
        String lowerName = fileName.toLowerCase();
        return lowerName.endsWith(".pfx") || lowerName.endsWith(".p12");
    }
    
    /**
     * Obtém o tamanho do arquivo em bytes
     * @return tamanho do arquivo
     */
    public long getFileSize() {
        return fileData != null ? fileData.length : 0;
    }
    
    @Override
    public String toString() {
        // The password and the file bytes are left out of this text; only the size is shown.
        return String.format("CertificateUploadRequest{fileName='%s', alias='%s', fileSize=%d, replaceIfExists=%s}", 
                           fileName, alias, getFileSize(), replaceIfExists);
    }
}
