package com.vmware.statsplatform.persistence.exception;

/**
 * A versioned write to the global key-value store failed because the stored version differs
 * from the one given, i.e. the entry was changed concurrently.
 */
public class GlobalDataVersionMismatchException extends GlobalDataPersistenceException {

    private static final long serialVersionUID = 1L;

    public GlobalDataVersionMismatchException(String message) {
        super(message);
    }
}
