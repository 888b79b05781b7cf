// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** The attribute groups, attributes and computed metrics of custom groups. */
public class CustomGroupMetricsDescribe {

    private List<ResourceGroupDescribe> resourceGroups;
    private List<ResourceAttributeDescribe> resourceAttributes;
    private ComputedMetricsDescribe computedMetrics;

    public List<ResourceGroupDescribe> getResourceGroups() { return resourceGroups; }
    public List<ResourceAttributeDescribe> getResourceAttributes() { return resourceAttributes; }
    public ComputedMetricsDescribe getComputedMetrics() { return computedMetrics; }
}
