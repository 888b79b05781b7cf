package com.vmware.statsplatform.persistence.exception;

/**
 * A request to the global key-value store failed. Unchecked.
 */
public class GlobalDataPersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GlobalDataPersistenceException(String message) {
        super(message);
    }
}
