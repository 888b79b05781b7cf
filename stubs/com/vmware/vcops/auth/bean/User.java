// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A signed-in user. A user with a source id comes from an outside authentication source.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private UUID userId;
    private String userName;
    private UUID sourceId;
    private boolean enabled = true;
    private boolean locked;
    private Set<String> assignedGroups = new HashSet<String>();
    private Set<String> assignedPermissionControls = new HashSet<String>();

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public String getUserName() {
        return userName;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public boolean getIsEnabled() {
        return enabled;
    }

    public boolean getIsLocked() {
        return locked;
    }

    public Set<String> getAssignedGroups() {
        return assignedGroups;
    }

    public Set<String> getAssignedPermissionControls() {
        return assignedPermissionControls;
    }

    @Override
    public String toString() {
        return userName;
    }
}
