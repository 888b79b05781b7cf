// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal metric values of one resource (the slice) taken at one time: metric key to value.
 */
public class SliceMetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ResourceKey resourceKey;

    private final long timestamp;

    private final Map<MetricKey, Double> values = new LinkedHashMap<MetricKey, Double>();

    /**
     * @param resourceName name of the resource the metrics belong to
     * @param resourceKind its resource kind
     * @param adapterKind its adapter kind
     */
    public SliceMetricData(String resourceName, String resourceKind, String adapterKind) {
        this.resourceKey = new ResourceKey(resourceName, resourceKind, adapterKind);
        this.timestamp = System.currentTimeMillis();
    }

    /** The key of the resource; identifiers may be added to it. */
    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    /** Sets the value of a metric; a later value of the same key replaces the earlier one. */
    public synchronized void add(MetricKey metricKey, double value) {
        values.put(metricKey, value);
    }

    public synchronized Map<MetricKey, Double> getValues() {
        return new LinkedHashMap<MetricKey, Double>(values);
    }

    @Override
    public synchronized String toString() {
        return "SliceMetricData[" + resourceKey + ", " + values + "]";
    }
}
