// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.util;

import java.util.Collection;

/**
 * Privilege checks shared by the clients of the authorization services.
 */
public final class AuthClientUtil {

    private AuthClientUtil() {
    }

    /**
     * True when the privilege key is among the given privilege keys.
     */
    public static boolean validateUserHasPrivileges(Collection<String> privilegeKeys, String privilegeKey) {
        return privilegeKeys != null && privilegeKey != null && privilegeKeys.contains(privilegeKey);
    }
}
