/*
 * Jackson-bound shape of a request from the Chrome extension: an id to echo back, an action name
 * that selects the operation, a free-text message, and an optional RequestData payload. Unknown
 * JSON properties are ignored at both levels, so extra fields sent by the extension do not break
 * parsing. RequestData holds the parameters of every action as nullable fields, and each action
 * reads only the fields it uses.
 */
package br.com.torterel.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Requisição recebida da extensão do Chrome
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeRequest {
    
    /**
     * Opaque value; nothing here checks it, so null or repeated ids pass through unchanged.
     */
    private String requestId;
    private String action;
    private String message;
    /**
     * Null when the JSON had no data object, so callers must check it before reading fields.
     */
    private RequestData data;
    
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public RequestData getData() { return data; }
    public void setData(RequestData data) { this.data = data; }
    
    /**
     * Dados da requisição. Campos não enviados ficam nulos e não aparecem em toString(), que
     * devolve o JSON dos dados lidos pelos handlers com objectMapper.readTree.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RequestData {
        
        /**
         * One mapper shared by all instances; it is only used to write values and is never
         * reconfigured after creation.
         */
        private static final ObjectMapper objectMapper = new ObjectMapper();
        
        private String content;
        private String fileName;
        private String signedContent;
        private String certificateAlias;
        private String certificateId;
        private String reason;
        private String location;
        /**
         * Flags are Boolean wrappers, so an absent flag stays null and can be told apart from an
         * explicit false; unboxing a null one into boolean throws NullPointerException.
         */
        private Boolean useTimestamp;
        /**
         * Carried as a JSON string, so any binary content must arrive already encoded as text.
         */
        private String fileData;
        /**
         * Serialized by toString like any other non-null field.
         */
        private String password;
        private String alias;
        private Boolean replaceIfExists;
        private Boolean forceRefresh;
        private String source;
        private String storeLocation;
        private Boolean requiresPin;
        private String pin;
        
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        
        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        
        public String getSignedContent() { return signedContent; }
        public void setSignedContent(String signedContent) { this.signedContent = signedContent; }
        
        public String getCertificateAlias() { return certificateAlias; }
        public void setCertificateAlias(String certificateAlias) { this.certificateAlias = certificateAlias; }
        
        public String getCertificateId() { return certificateId; }
        public void setCertificateId(String certificateId) { this.certificateId = certificateId; }
        
        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }
        
        public String getLocation() { return location; }
        public void setLocation(String location) { this.location = location; }
        
        public Boolean getUseTimestamp() { return useTimestamp; }
        public void setUseTimestamp(Boolean useTimestamp) { this.useTimestamp = useTimestamp; }
        
        public String getFileData() { return fileData; }
        public void setFileData(String fileData) { this.fileData = fileData; }
        
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        
        public String getAlias() { return alias; }
        public void setAlias(String alias) { this.alias = alias; }
        
        public Boolean getReplaceIfExists() { return replaceIfExists; }
        public void setReplaceIfExists(Boolean replaceIfExists) { this.replaceIfExists = replaceIfExists; }
        
        public Boolean getForceRefresh() { return forceRefresh; }
        public void setForceRefresh(Boolean forceRefresh) { this.forceRefresh = forceRefresh; }
        
        public String getSource() { return source; }
        public void setSource(String source) { this.source = source; }
        
        public String getStoreLocation() { return storeLocation; }
        public void setStoreLocation(String storeLocation) { this.storeLocation = storeLocation; }
        
        public Boolean getRequiresPin() { return requiresPin; }
        public void setRequiresPin(Boolean requiresPin) { this.requiresPin = requiresPin; }
        
        public String getPin() { return pin; }
        public void setPin(String pin) { this.pin = pin; }
        
        /**
         * Example: with only fileName "a.pdf" and useTimestamp true set, NON_NULL drops every null
         * field and the output has just those two keys, "fileName":"a.pdf" and
         * "useTimestamp":true.
         */
        @Override
        public String toString() {
            try {
                return objectMapper.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                // toString cannot declare the checked JsonProcessingException, so the failure is
                // rethrown unchecked to whoever called it.
                throw new IllegalStateException("Erro ao serializar dados da requisição", e);
            }
        }
    }
}
