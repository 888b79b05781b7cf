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
    public void setBufferPercentMetricKey(String bufferPercentMetricKey) { this.bufferPercentMetricKey = bufferPercentMetricKey; }
    public String getResourceCountMetricKey() { return resourceCountMetricKey; }
    public void setResourceCountMetricKey(String resourceCountMetricKey) { this.resourceCountMetricKey = resourceCountMetricKey; }
    public String getIsDedicatedResourceMetricKey() { return isDedicatedResourceMetricKey; }
    public void setIsDedicatedResourceMetricKey(String isDedicatedResourceMetricKey) { this.isDedicatedResourceMetricKey = isDedicatedResourceMetricKey; }
    public Set<ResourceKindReferenceDescribe> getHAProvider() { return hAProvider; }
    public void setHAProvider(Set<ResourceKindReferenceDescribe> hAProvider) { this.hAProvider = hAProvider; }
}
