// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.Set;

/**
 * A privilege, known by its key. Two privileges with the same key are equal.
 */
public class Privilege implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum AccessRightType {
        INTERNAL_PRIVILEGE
    }

    private String privilegeKey;
    private String name;
    private String description;
    private Set<AccessRight> accessRights;

    public String getPrivilegeKey() {
        return privilegeKey;
    }

    public void setPrivilegeKey(String privilegeKey) {
        this.privilegeKey = privilegeKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAccessRights(Set<AccessRight> accessRights) {
        this.accessRights = accessRights;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Privilege && privilegeKey != null && privilegeKey.equals(((Privilege) o).privilegeKey);
    }

    @Override
    public int hashCode() {
        return privilegeKey == null ? 0 : privilegeKey.hashCode();
    }

    @Override
    public String toString() {
        return privilegeKey;
    }
}
