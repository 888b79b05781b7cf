// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.util;

/**
 * Outcome of a user action, with the message written to the audit log.
 */
public enum UserActionState {
    LOGOUT("User logged out");

    private final String message;

    UserActionState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
