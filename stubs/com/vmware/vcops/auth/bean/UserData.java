// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What a signed-in user may see and do: the user, the roles (and so the privileges), and the
 * resources allowed per role (by internal id and by UUID). A role that has no entry in the
 * resource maps is not restricted to resources. With filterResources off, no resource is
 * filtered out.
 */
public class UserData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String ADMIN_ROLE = "Administrator";

    private User currentUser;
    private Set<Role> userRoles = new HashSet<Role>();
    private boolean filterResources;
    private boolean userDataSetupCompleted;
    private boolean vcUser;
    private boolean hasActiveSessions;
    private String instanceId;
    private String authSourceName;
    private long lastActiveTime;
    private long lastLogoutTime;
    private Set<String> userAccessRights;
    private Set<Integer> allowedResources;
    private Set<String> allowedResourceUUIDs;
    private Map<String, Set<Integer>> allowedResourcesMap = new HashMap<String, Set<Integer>>();
    private Map<String, Set<String>> allowedResourceUUIDsMap = new HashMap<String, Set<String>>();
    private Map<UUID, VcUserStruct> vcUserStructMap = new HashMap<UUID, VcUserStruct>();
    private Map<String, Set<String>> vcResourceUUIDMap = new HashMap<String, Set<String>>();

    public UserData() {
    }

    /**
     * Copy whose sets and maps can be changed without touching the original.
     */
    public UserData(UserData other) {
        this.currentUser = other.currentUser;
        this.userRoles = copySet(other.userRoles);
        this.filterResources = other.filterResources;
        this.userDataSetupCompleted = other.userDataSetupCompleted;
        this.vcUser = other.vcUser;
        this.hasActiveSessions = other.hasActiveSessions;
        this.instanceId = other.instanceId;
        this.authSourceName = other.authSourceName;
        this.lastActiveTime = other.lastActiveTime;
        this.lastLogoutTime = other.lastLogoutTime;
        this.userAccessRights = copySet(other.userAccessRights);
        this.allowedResources = copySet(other.allowedResources);
        this.allowedResourceUUIDs = copySet(other.allowedResourceUUIDs);
        this.allowedResourcesMap = copyMap(other.allowedResourcesMap);
        this.allowedResourceUUIDsMap = copyMap(other.allowedResourceUUIDsMap);
        this.vcUserStructMap = other.vcUserStructMap == null ? null : new HashMap<UUID, VcUserStruct>(other.vcUserStructMap);
        this.vcResourceUUIDMap = copyMap(other.vcResourceUUIDMap);
    }

    private static <T> Set<T> copySet(Set<T> set) {
        return set == null ? null : new HashSet<T>(set);
    }

    private static <T> Map<String, Set<T>> copyMap(Map<String, Set<T>> map) {
        if (map == null) {
            return null;
        }
        Map<String, Set<T>> copy = new HashMap<String, Set<T>>();
        for (Map.Entry<String, Set<T>> e : map.entrySet()) {
            copy.put(e.getKey(), copySet(e.getValue()));
        }
        return copy;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Set<Role> getUserRoles() {
        return userRoles;
    }

    /**
     * Each privilege key the user holds, with the names of the roles granting it; null when the
     * user has no roles.
     */
    public Map<String, Set<String>> getUserPrivilegesMap() {
        if (userRoles == null) {
            return null;
        }
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        for (Role role : userRoles) {
            if (role.getPrivilegeKeys() == null) {
                continue;
            }
            for (String key : role.getPrivilegeKeys()) {
                Set<String> roles = map.get(key);
                if (roles == null) {
                    roles = new HashSet<String>();
                    map.put(key, roles);
                }
                roles.add(role.getRoleName());
            }
        }
        return map;
    }

    public Set<String> getUserPrivileges() {
        Map<String, Set<String>> map = getUserPrivilegesMap();
        return map == null ? new HashSet<String>() : new HashSet<String>(map.keySet());
    }

    public boolean checkIfUserHasPrivileges(String privilegeKey) {
        return privilegeKey != null && getUserPrivileges().contains(privilegeKey);
    }

    public boolean checkIfUserHasPrivileges(Set<String> privilegeKeys) {
        return privilegeKeys != null && getUserPrivileges().containsAll(privilegeKeys);
    }

    public boolean isFilterResources() {
        return filterResources;
    }

    public void setFilterResources(boolean filterResources) {
        this.filterResources = filterResources;
    }

    public boolean isAllowAllResources() {
        return !filterResources;
    }

    public boolean isAllowAllResources(String privilegeKey) {
        return !filterResources && checkIfUserHasPrivileges(privilegeKey);
    }

    public boolean isAllowAllResources(Set<String> privilegeKeys) {
        return !filterResources && checkIfUserHasPrivileges(privilegeKeys);
    }

    public boolean isCurrentUserAdmin() {
        return findRole(ADMIN_ROLE) != null;
    }

    /**
     * An administrator whose role is not restricted to resources.
     */
    public boolean isCurrentUserSuperAdmin() {
        return findRole(ADMIN_ROLE) != null && allowedResourcesMap != null
                && allowedResourcesMap.get(ADMIN_ROLE) == null;
    }

    private Role findRole(String roleName) {
        if (userRoles != null) {
            for (Role role : userRoles) {
                if (roleName.equals(role.getRoleName())) {
                    return role;
                }
            }
        }
        return null;
    }

    public boolean checkIfCurrentUserHasAccessToResource(Integer resourceId, String privilegeKey) {
        return hasAccess(resourceId, privilegeKey, allowedResourcesMap, allowedResources);
    }

    public boolean checkIfCurrentUserHasAccessToResource(Integer resourceId, Set<String> privilegeKeys) {
        if (privilegeKeys == null || privilegeKeys.isEmpty()) {
            return hasAccess(resourceId, null, allowedResourcesMap, allowedResources);
        }
        for (String key : privilegeKeys) {
            if (!hasAccess(resourceId, key, allowedResourcesMap, allowedResources)) {
                return false;
            }
        }
        return true;
    }

    public boolean checkIfCurrentUserHasAccessToResourceByUUID(String resourceUUID, String privilegeKey) {
        return hasAccess(resourceUUID, privilegeKey, allowedResourceUUIDsMap, allowedResourceUUIDs);
    }

    public boolean checkIfCurrentUserHasAccessToResourceByUUID(String resourceUUID, Set<String> privilegeKeys) {
        if (privilegeKeys == null || privilegeKeys.isEmpty()) {
            return hasAccess(resourceUUID, null, allowedResourceUUIDsMap, allowedResourceUUIDs);
        }
        for (String key : privilegeKeys) {
            if (!hasAccess(resourceUUID, key, allowedResourceUUIDsMap, allowedResourceUUIDs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Without a privilege key, any role (or direct grant) reaching the resource is enough; with
     * one, the user must hold the privilege and a role granting it, or a direct grant, must reach
     * the resource.
     */
    private <T> boolean hasAccess(T resource, String privilegeKey, Map<String, Set<T>> byRole, Set<T> direct) {
        if (privilegeKey != null && !checkIfUserHasPrivileges(privilegeKey)) {
            return false;
        }
        if (!filterResources) {
            return true;
        }
        if (userRoles != null) {
            for (Role role : userRoles) {
                if (privilegeKey != null && (role.getPrivilegeKeys() == null
                        || !role.getPrivilegeKeys().contains(privilegeKey))) {
                    continue;
                }
                Set<T> ids = byRole == null ? null : byRole.get(role.getRoleName());
                if (ids == null || ids.contains(resource)) {
                    return true;
                }
            }
        }
        return direct != null && direct.contains(resource);
    }

    /**
     * Names of the roles through which the user reaches the resource.
     */
    public List<String> getRoleListCurrentUserAccessToResource(Integer resourceId) {
        List<String> roles = new ArrayList<String>();
        if (userRoles != null) {
            for (Role role : userRoles) {
                Set<Integer> ids = allowedResourcesMap == null ? null : allowedResourcesMap.get(role.getRoleName());
                if (!filterResources || ids == null || ids.contains(resourceId)) {
                    roles.add(role.getRoleName());
                }
            }
        }
        return roles;
    }

    /**
     * Every resource (internal id) the user reaches through a role or a direct grant; null when
     * the user is not restricted to resources.
     */
    public Set<Integer> getAllowedResourcesWithAccessRight() {
        return reachable(allowedResourcesMap, allowedResources);
    }

    public Set<String> getAllowedResourceUUIDsWithAccessRight() {
        return reachable(allowedResourceUUIDsMap, allowedResourceUUIDs);
    }

    private <T> Set<T> reachable(Map<String, Set<T>> byRole, Set<T> direct) {
        if (!filterResources) {
            return null;
        }
        Set<T> result = new HashSet<T>();
        if (userRoles != null) {
            for (Role role : userRoles) {
                Set<T> ids = byRole == null ? null : byRole.get(role.getRoleName());
                if (ids == null) {
                    return null;
                }
                result.addAll(ids);
            }
        }
        if (direct != null) {
            result.addAll(direct);
        }
        return result;
    }

    public Set<Integer> getAllowedResources() {
        return allowedResources;
    }

    public void setAllowedResources(Set<Integer> allowedResources) {
        this.allowedResources = allowedResources;
    }

    public Set<String> getAllowedResourceUUIDs() {
        return allowedResourceUUIDs;
    }

    public void setAllowedResourceUUIDs(Set<String> allowedResourceUUIDs) {
        this.allowedResourceUUIDs = allowedResourceUUIDs;
    }

    public Map<String, Set<Integer>> getAllowedResourcesMap() {
        return allowedResourcesMap;
    }

    public Map<String, Set<String>> getAllowedResourceUUIDsMap() {
        return allowedResourceUUIDsMap;
    }

    public void setUserAccessRights(Collection<String> userAccessRights) {
        this.userAccessRights = userAccessRights == null ? null : new HashSet<String>(userAccessRights);
    }

    public boolean isUserDataSetupCompleted() {
        return userDataSetupCompleted;
    }

    public void setUserDataSetupCompleted(boolean userDataSetupCompleted) {
        this.userDataSetupCompleted = userDataSetupCompleted;
    }

    public boolean isVcUser() {
        return vcUser;
    }

    public void setVcUser(boolean vcUser) {
        this.vcUser = vcUser;
    }

    public void setHasActiveSessions(boolean hasActiveSessions) {
        this.hasActiveSessions = hasActiveSessions;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAuthSourceName() {
        return authSourceName;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setLastLogoutTime(long lastLogoutTime) {
        this.lastLogoutTime = lastLogoutTime;
    }

    public Map<UUID, VcUserStruct> getVcUserStructMap() {
        return vcUserStructMap;
    }

    public Map<String, Set<String>> getVcResourceUUIDMap() {
        return vcResourceUUIDMap;
    }

    @Override
    public String toString() {
        return "UserData[" + currentUser + ", roles " + userRoles + "]";
    }
}
