// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.core;

import com.vmware.vcops.auth.bean.PrincipalType;
import com.vmware.vcops.auth.bean.TraversalSpecExtensionType;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.exception.AuthException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the object authorization service, kept in memory: the traversal specs and their
 * extensions by unique key, and the objects each principal was given per permission.
 */
public class ObjectAuthorization {

    private final Map<String, TraversalSpecType> traversalSpecs = new LinkedHashMap<String, TraversalSpecType>();
    private final Map<String, TraversalSpecExtensionType> extensions =
            new LinkedHashMap<String, TraversalSpecExtensionType>();
    private final Map<String, Map<String, Set<String>>> permissions = new HashMap<String, Map<String, Set<String>>>();

    /**
     * Every traversal spec by unique key. This stand-in keeps no other kind of spec, so the two
     * flags change nothing.
     */
    public synchronized Map<String, TraversalSpecType> getAllTraversalSpecTypes(boolean flag1, boolean flag2)
            throws AuthException {
        return new LinkedHashMap<String, TraversalSpecType>(traversalSpecs);
    }

    public synchronized void addTraversalSpecTypes(Set<TraversalSpecType> specs) throws AuthException {
        for (TraversalSpecType spec : specs) {
            if (traversalSpecs.containsKey(spec.getUniqueKey())) {
                throw new AuthException("Traversal spec " + spec.getUniqueKey() + " exists already");
            }
        }
        for (TraversalSpecType spec : specs) {
            traversalSpecs.put(spec.getUniqueKey(), spec);
        }
    }

    public synchronized void updateTraversalSpecTypes(Set<TraversalSpecType> specs) throws AuthException {
        for (TraversalSpecType spec : specs) {
            traversalSpecs.put(spec.getUniqueKey(), spec);
        }
    }

    public synchronized void deleteTraversalSpecTypes(Set<TraversalSpecType> specs) throws AuthException {
        for (TraversalSpecType spec : specs) {
            traversalSpecs.remove(spec.getUniqueKey());
        }
    }

    public synchronized Map<String, TraversalSpecExtensionType> getAllTraversalSpecExtensionTypes()
            throws AuthException {
        return new LinkedHashMap<String, TraversalSpecExtensionType>(extensions);
    }

    public synchronized void addTraversalSpecExtensionTypes(Set<TraversalSpecExtensionType> specs)
            throws AuthException {
        for (TraversalSpecExtensionType spec : specs) {
            if (extensions.containsKey(spec.getUniqueKey())) {
                throw new AuthException("Traversal spec extension " + spec.getUniqueKey() + " exists already");
            }
        }
        for (TraversalSpecExtensionType spec : specs) {
            extensions.put(spec.getUniqueKey(), spec);
        }
    }

    public synchronized void updateTraversalSpecExtensionTypes(Set<TraversalSpecExtensionType> specs)
            throws AuthException {
        for (TraversalSpecExtensionType spec : specs) {
            extensions.put(spec.getUniqueKey(), spec);
        }
    }

    public synchronized void deleteTraversalSpecExtensionTypes(Set<String> uniqueKeys) throws AuthException {
        for (String key : uniqueKeys) {
            extensions.remove(key);
        }
    }

    /**
     * Gives the principal the permission on the objects (resource UUIDs), on top of what it had.
     */
    public synchronized void assignObjectPermissionsToPrincipal(UUID principalId, PrincipalType principalType,
            String permission, Set<String> objectIds) throws AuthException {
        if (principalId == null || permission == null) {
            throw new AuthException("No principal or permission given");
        }
        String principal = principalType + ":" + principalId;
        Map<String, Set<String>> byPermission = permissions.get(principal);
        if (byPermission == null) {
            byPermission = new HashMap<String, Set<String>>();
            permissions.put(principal, byPermission);
        }
        Set<String> objects = byPermission.get(permission);
        if (objects == null) {
            objects = new HashSet<String>();
            byPermission.put(permission, objects);
        }
        if (objectIds != null) {
            objects.addAll(objectIds);
        }
    }
}
