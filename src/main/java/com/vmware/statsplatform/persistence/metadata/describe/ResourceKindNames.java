package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;

/**
 * Lookup of resource kind names by key. The map is held by reference, not copied, so later changes
 * to it show up here.
 */
public class ResourceKindNames {

    public final Map<ResourceKindKey, String> resKndNames;

    /**
     * @param resKndNames - may not be null
     */
    public ResourceKindNames(Map<ResourceKindKey, String> resKndNames) {
        super();
        assert resKndNames != null;
        this.resKndNames = resKndNames;
    }

    /**
     * @param resourceKindKey - if null, returns null.
     *                        If the key is present in the underlying map but has no name, the resource kind
     *                        key itself is returned.
     *
     * @return resource kind name, or null if the key is null or not present in the underlying map.
     */
    public String getResourceKindName(ResourceKindKey resourceKindKey) {
        return getResourceKindName(resourceKindKey, true);
    }

    /**
     * @param resourceKindKey   - if null, returns null.
     * @param getKeyIfNameNull - whether to return the resource kind key when the key is present in the underlying
     *                          map but has no name.
     *
     * @return resource kind name, or null if the key is null or not present in the underlying map.
     */
    public String getResourceKindName(ResourceKindKey resourceKindKey, boolean getKeyIfNameNull) {
        if (resourceKindKey == null) {
            return null;
        }

        String result = resKndNames.get(resourceKindKey);

        // containsKey tells a key mapped to null apart from an absent key, since get returns null
        // for both. A key mapped to null yields its resourceKind string. An absent key yields
        // null.
        if (result == null && getKeyIfNameNull && resKndNames.containsKey(resourceKindKey)) {
            result = resourceKindKey.resourceKind;
        }

        return result;
    }

}
