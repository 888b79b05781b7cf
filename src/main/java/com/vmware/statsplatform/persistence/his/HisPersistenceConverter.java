/*
 * Turns his resource property results into ResourceProperty objects in three ways: one collection
 * at a time, per UUID across a map, or for a single resource looked up in a UUID- or Integer-keyed
 * map. Each method returns null for null input and an immutable empty collection for empty input,
 * and the map forms delegate to the collection form.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.resource.ResourceProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Converter to make it more abstracted for his resource property result.
 */
public class HisPersistenceConverter {


    /**
     * Keys are copied unchanged into a new HashMap; a null value in the input map stays null in
     * the result, because the collection overload returns null for it.
     */
    public static Map<UUID, Collection<ResourceProperty>> convert(Map<UUID, Collection<HisResourcePropertyResult>> propertyResults) {
        if (propertyResults == null) {
            return null;
        }
        Map<UUID, Collection<ResourceProperty>> results;
        if (propertyResults.isEmpty()) {
            results = Collections.emptyMap();
        } else {
            results = new HashMap<UUID, Collection<ResourceProperty>>();
            for (Map.Entry<UUID, Collection<HisResourcePropertyResult>> entry : propertyResults.entrySet()) {
                results.put(entry.getKey(), convert(entry.getValue()));
            }
        }
        return results;

    }

    public static Collection<ResourceProperty> convert(Collection<HisResourcePropertyResult> propertyResults) {
        if (propertyResults == null) {
            return null;
        }
        List<ResourceProperty> properties;
        if (propertyResults.isEmpty()) {
            properties = Collections.emptyList();
        } else {
            properties = new ArrayList<ResourceProperty>(propertyResults.size());
            for (HisResourcePropertyResult propertyResult : propertyResults) {
                properties.add(new ResourceProperty(propertyResult.getPropertyType(), propertyResult.getPropertyName(), propertyResult.getPropertyValue()));
            }
        }
        return properties;
    }

    /**
     * An id missing from the map makes get() return null, so the result is null, the same as for a
     * null map.
     */
    public static Collection<ResourceProperty> getForIdAndConvert(UUID resourceId, Map<UUID, Collection<HisResourcePropertyResult>> propertyResults) {
        if (propertyResults == null) {
            return null;
        }
        return convert(propertyResults.get(resourceId));
    }

    /**
     * The int id is boxed to an Integer for the lookup, so it only matches maps keyed by Integer.
     */
    public static Collection<ResourceProperty> getForIdAndConvert(int resourceId, Map<Integer, Collection<HisResourcePropertyResult>> propertyResults) {
        if (propertyResults == null) {
            return null;
        }
        return convert(propertyResults.get(resourceId));
    }

}
