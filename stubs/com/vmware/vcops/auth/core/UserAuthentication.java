// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.core;

/**
 * Stand-in for the sign-in service. The persistence layer only checks that one is configured; it
 * calls nothing on it.
 */
public class UserAuthentication {
}
