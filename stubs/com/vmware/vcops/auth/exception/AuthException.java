// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.exception;

/**
 * Failure reported by the authorization services.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
