// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.LinkedHashSet;
import java.util.Arrays;

import com.vmware.vcops.platform.api.UserContext;

/**
 * A user context that carries object permission checks: a stack of privilege key sets, the
 * latest of which applies.
 */
public class PlatformUserContext extends UserContext {

    private static final long serialVersionUID = 1L;

    private boolean objectPermissionCheckEnabled;

    private final LinkedHashMap<String, Set<String>> privileges = new LinkedHashMap<String, Set<String>>();

    public PlatformUserContext() {
    }

    public boolean isObjectPermissionCheckEnabled() {
        return objectPermissionCheckEnabled;
    }

    public void setObjectPermissionCheckEnabled(boolean enabled) {
        this.objectPermissionCheckEnabled = enabled;
    }

    /** Pushes a set of privilege keys; returns the id that removes it again. */
    public synchronized String addPrivilege(String[] privilegeKeys) {
        String id = UUID.randomUUID().toString();
        privileges.put(id, new LinkedHashSet<String>(Arrays.asList(privilegeKeys)));
        return id;
    }

    public String addPrivilege(String privilegeKey) {
        return addPrivilege(new String[] { privilegeKey });
    }

    public synchronized void removePrivileges(String id) {
        privileges.remove(id);
    }

    /** The keys of the latest pushed set, or null when none is pushed. */
    public synchronized Set<String> getObjectPrivilegeKeys() {
        Set<String> last = null;
        for (Map.Entry<String, Set<String>> e : privileges.entrySet()) {
            last = e.getValue();
        }
        return last;
    }
}
