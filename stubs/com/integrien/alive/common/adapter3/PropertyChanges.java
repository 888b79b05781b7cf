// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The changed properties of one resource, one value per property key. */
public class PropertyChanges implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<MetricKey, MetricData> propertyData = new LinkedHashMap<MetricKey, MetricData>();

    public Map<MetricKey, MetricData> getPropertyData() {
        return propertyData;
    }

    public int size() {
        return propertyData.size();
    }
}
