/*
 * Mutable outcome of checking a signature's timestamp: a valid flag, the time and TSA name found,
 * and a list of error texts. valid defaults to false and is not derived from the error list, so
 * callers set it themselves. Errors grow only through addError or the live list that getErrors
 * returns.
 */
package br.com.torterel.timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Resultado da validação do carimbo de tempo de uma assinatura
 */
public class TSValidationResult {
    private boolean valid;
    private final List<String> errors = new ArrayList<>();
    private Date timestamp;
    private String tsaName;
    
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    
    public List<String> getErrors() { return errors; }
    public void addError(String error) { errors.add(error); }
    
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    
    public String getTsaName() { return tsaName; }
    public void setTsaName(String tsaName) { this.tsaName = tsaName; }
}
