// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.exception;

/**
 * Failure of a statement run against the key-value database.
 */
public class DBException extends Exception {
    private static final long serialVersionUID = 1L;

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
