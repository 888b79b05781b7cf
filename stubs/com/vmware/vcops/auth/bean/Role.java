// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A role: its name and the privilege keys it grants. Roles are equal by name.
 */
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleName;
    private Set<String> privilegeKeys = new HashSet<String>();

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Set<String> getPrivilegeKeys() {
        return privilegeKeys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && roleName != null && roleName.equals(((Role) o).roleName);
    }

    @Override
    public int hashCode() {
        return roleName == null ? 0 : roleName.hashCode();
    }

    @Override
    public String toString() {
        return roleName;
    }
}
