// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Set;

/** The high-availability settings of a resource container. */
public class HAConfigDescribe {

    private String bufferPercentMetricKey;
    private String resourceCountMetricKey;
    private String isDedicatedResourceMetricKey;
    private Set<ResourceKindReferenceDescribe> hAProvider;

    public String getBufferPercentMetricKey() { return bufferPercentMetricKey; }
    public String getResourceCountMetricKey() { return resourceCountMetricKey; }
    public String getIsDedicatedResourceMetricKey() { return isDedicatedResourceMetricKey; }
    public Set<ResourceKindReferenceDescribe> getHAProvider() { return hAProvider; }
}
