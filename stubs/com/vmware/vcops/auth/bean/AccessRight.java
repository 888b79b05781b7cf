// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;

/**
 * One access right carried by a privilege.
 */
public class AccessRight implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private Privilege.AccessRightType type;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Privilege.AccessRightType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessRight && key != null && key.equals(((AccessRight) o).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
