// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.core;

import com.vmware.vcops.auth.bean.Privilege;
import com.vmware.vcops.auth.bean.PrivilegeGroup;
import com.vmware.vcops.auth.exception.AuthException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the action authorization service, kept in memory: a tree of privilege groups
 * (starting with "environment" and its child "environment.action"), the privileges in them, and
 * the privilege keys of each role.
 */
public class ActionAuthorization {

    private final List<PrivilegeGroup> rootGroups = new ArrayList<PrivilegeGroup>();
    private final Map<String, PrivilegeGroup> groups = new HashMap<String, PrivilegeGroup>();
    private final Map<String, Privilege> privileges = new LinkedHashMap<String, Privilege>();
    private final Map<String, Set<String>> rolePrivileges = new HashMap<String, Set<String>>();

    public ActionAuthorization() {
        PrivilegeGroup environment = newGroup("environment", null);
        rootGroups.add(environment);
        groups.put(environment.getPrivilegeGroupKey(), environment);
        PrivilegeGroup action = newGroup("environment.action", "environment");
        environment.getChildPrivilegeGroups().add(action);
        groups.put(action.getPrivilegeGroupKey(), action);
    }

    private static PrivilegeGroup newGroup(String key, String parentKey) {
        PrivilegeGroup group = new PrivilegeGroup();
        group.setPrivilegeGroupKey(key);
        group.setName(key);
        group.setParentPrivGroupKey(parentKey);
        return group;
    }

    /**
     * The top groups of the tree, with their children.
     */
    public synchronized List<PrivilegeGroup> getAllAvailablePrivilegeGroups() throws AuthException {
        return new ArrayList<PrivilegeGroup>(rootGroups);
    }

    public synchronized List<Privilege> getAllAvailablePrivileges() throws AuthException {
        return new ArrayList<Privilege>(privileges.values());
    }

    public synchronized void addPrivilegeGroup(PrivilegeGroup group, String parentGroupKey) throws AuthException {
        PrivilegeGroup parent = groups.get(parentGroupKey);
        if (parent == null) {
            throw new AuthException("No privilege group " + parentGroupKey);
        }
        if (groups.containsKey(group.getPrivilegeGroupKey())) {
            throw new AuthException("Privilege group " + group.getPrivilegeGroupKey() + " exists already");
        }
        group.setParentPrivGroupKey(parentGroupKey);
        if (group.getAssocPrivileges() == null) {
            group.setAssocPrivileges(new HashSet<Privilege>());
        }
        parent.getChildPrivilegeGroups().add(group);
        groups.put(group.getPrivilegeGroupKey(), group);
        for (Privilege privilege : group.getAssocPrivileges()) {
            privileges.put(privilege.getPrivilegeKey(), privilege);
        }
    }

    public synchronized void addPrivileges(Set<Privilege> added, String groupKey) throws AuthException {
        PrivilegeGroup group = groups.get(groupKey);
        if (group == null) {
            throw new AuthException("No privilege group " + groupKey);
        }
        for (Privilege privilege : added) {
            group.getAssocPrivileges().remove(privilege);
            group.getAssocPrivileges().add(privilege);
            privileges.put(privilege.getPrivilegeKey(), privilege);
        }
    }

    /**
     * Removes the privileges from every group and role.
     */
    public synchronized void deletePrivileges(Set<String> privilegeKeys) throws AuthException {
        for (String key : privilegeKeys) {
            privileges.remove(key);
        }
        for (PrivilegeGroup group : groups.values()) {
            for (Iterator<Privilege> it = group.getAssocPrivileges().iterator(); it.hasNext();) {
                if (privilegeKeys.contains(it.next().getPrivilegeKey())) {
                    it.remove();
                }
            }
        }
        for (Set<String> keys : rolePrivileges.values()) {
            keys.removeAll(privilegeKeys);
        }
    }

    public synchronized void deletePrivilegeGroup(String groupKey) throws AuthException {
        PrivilegeGroup group = groups.remove(groupKey);
        if (group == null) {
            throw new AuthException("No privilege group " + groupKey);
        }
        PrivilegeGroup parent = groups.get(group.getParentPrivGroupKey());
        if (parent != null) {
            parent.getChildPrivilegeGroups().remove(group);
        } else {
            rootGroups.remove(group);
        }
    }

    public synchronized void addPrivilegesToRole(String roleName, Set<String> privilegeKeys) throws AuthException {
        Set<String> keys = rolePrivileges.get(roleName);
        if (keys == null) {
            keys = new HashSet<String>();
            rolePrivileges.put(roleName, keys);
        }
        keys.addAll(privilegeKeys);
    }
}
