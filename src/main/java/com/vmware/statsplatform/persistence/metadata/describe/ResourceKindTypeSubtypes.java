package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants.ResourceKindSubtype;
import com.integrien.alive.common.util.CommonConstants.ResourceKindType;
import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;

/**
 * Lookup of type and subtype per resource kind key. The map is held by reference, not copied, so
 * later changes to it show up here.
 */
public class ResourceKindTypeSubtypes {

    public final Map<ResourceKindKey, Pair<ResourceKindType, ResourceKindSubtype>> resKndTypeSubtypes;

    /**
     * @param resKndTypeSubtypes - may not be null
     */
    public ResourceKindTypeSubtypes(Map<ResourceKindKey, Pair<ResourceKindType, ResourceKindSubtype>> resKndTypeSubtypes) {
        super();
        assert resKndTypeSubtypes != null;
        this.resKndTypeSubtypes = resKndTypeSubtypes;
    }

    /**
     * @param resourceKindKey - if null, returns null. If {@code resourceKindKey} was key for an entry, then a non-null
     *                        type result is returned.
     * @return {@link ResourceKindType}, or
     * {@link com.integrien.alive.common.util.CommonConstants.ResourceKindType#GENERAL} if the key is present in the
     * underlying Map without a type; null if the key is null or not present.
     */
    public ResourceKindType getResourceKindType(ResourceKindKey resourceKindKey) {
        return getResourceKindType(resourceKindKey, true);
    }

    /**
     * @param resourceKindKey - if null, returns null.
     * @param getDefaultIfNull - whether to return the default when the key is present in the underlying Map without a type.
     * @return {@link ResourceKindType}, or
     * {@link com.integrien.alive.common.util.CommonConstants.ResourceKindType#GENERAL} if {@code getDefaultIfNull} is set
     * and the key is present in the underlying Map without a type; otherwise null if no type was found.
     */
    public ResourceKindType getResourceKindType(
            ResourceKindKey resourceKindKey, boolean getDefaultIfNull) {

        if (resourceKindKey == null) {
            return null;
        }

        Pair<ResourceKindType, ResourceKindSubtype> typeSubtype = resKndTypeSubtypes.get(resourceKindKey);

        // A key mapped to a null pair and a key whose pair has a null first element are treated
        // alike, as present without a type.
        ResourceKindType result = (typeSubtype != null) ? typeSubtype.getfirst() : null;

        // containsKey is needed because get returns null both for absent keys and for null values.
        // Only present keys fall back to GENERAL. Absent keys still return null.
        if (result == null && getDefaultIfNull && resKndTypeSubtypes.containsKey(resourceKindKey)) {
            result = ResourceKindType.GENERAL;
        }

        return result;
    }

    /**
     * @param resourceKindKey - if null, returns null. If {@code resourceKindKey} was key for an entry, then a non-null
     *                        subtype result is returned.
     * @return {@link ResourceKindSubtype}, or
     * {@link com.integrien.alive.common.util.CommonConstants.ResourceKindSubtype#GENERAL} if the key is present in the
     * underlying Map without a subtype; null if the key is null or not present.
     */
    public ResourceKindSubtype getResourceKindSubtype(ResourceKindKey resourceKindKey) {
        return getResourceKindSubtype(resourceKindKey, true);
    }

    /**
     * @param resourceKindKey  - if null, returns null
     * @param getDefaultIfNull - whether to return the default when the key is present in the underlying Map without a subtype.
     * @return {@link ResourceKindSubtype}, or
     * {@link com.integrien.alive.common.util.CommonConstants.ResourceKindSubtype#GENERAL} if {@code getDefaultIfNull} is
     * set and the key is present in the underlying Map without a subtype; otherwise null if no subtype was found.
     */
    public ResourceKindSubtype getResourceKindSubtype(
            ResourceKindKey resourceKindKey, boolean getDefaultIfNull) {

        if (resourceKindKey == null) {
            return null;
        }

        Pair<ResourceKindType, ResourceKindSubtype> typeSubtype = resKndTypeSubtypes.get(resourceKindKey);

        // A null pair and a pair with a null second element are treated alike, as present without
        // a subtype.
        ResourceKindSubtype result = (typeSubtype != null) ? typeSubtype.getsecond() : null;

        // As for the type, only keys present in the map fall back to GENERAL. Absent keys return
        // null.
        if (result == null && getDefaultIfNull && resKndTypeSubtypes.containsKey(resourceKindKey)) {
            result = ResourceKindSubtype.GENERAL;
        }

        return result;
    }
}
