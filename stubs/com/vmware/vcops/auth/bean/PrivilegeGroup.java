// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the privilege group tree: its privileges and its child groups.
 */
public class PrivilegeGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String privilegeGroupKey;
    private String name;
    private String description;
    private String parentPrivGroupKey;
    private Set<Privilege> assocPrivileges = new HashSet<Privilege>();
    private List<PrivilegeGroup> childPrivilegeGroups = new ArrayList<PrivilegeGroup>();

    public String getPrivilegeGroupKey() {
        return privilegeGroupKey;
    }

    public void setPrivilegeGroupKey(String privilegeGroupKey) {
        this.privilegeGroupKey = privilegeGroupKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentPrivGroupKey() {
        return parentPrivGroupKey;
    }

    public void setParentPrivGroupKey(String parentPrivGroupKey) {
        this.parentPrivGroupKey = parentPrivGroupKey;
    }

    public Set<Privilege> getAssocPrivileges() {
        return assocPrivileges;
    }

    public void setAssocPrivileges(Set<Privilege> assocPrivileges) {
        this.assocPrivileges = assocPrivileges;
    }

    public List<PrivilegeGroup> getChildPrivilegeGroups() {
        return childPrivilegeGroups;
    }

    @Override
    public String toString() {
        return privilegeGroupKey;
    }
}
