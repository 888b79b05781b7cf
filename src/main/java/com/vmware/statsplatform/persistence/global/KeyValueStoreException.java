/*
 * Checked exception carrying a message and cause for key-value store failures.
 */
package com.vmware.statsplatform.persistence.global;

public class KeyValueStoreException extends Exception {
    private static final long serialVersionUID = 8784267429506505261L;

    public KeyValueStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
