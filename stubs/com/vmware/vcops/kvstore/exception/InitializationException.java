// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.exception;

/**
 * Failure while setting up the key-value store.
 */
public class InitializationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
