// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.util;

/**
 * User actions written to the audit log.
 */
public enum UserAction {
    LOGOUT
}
