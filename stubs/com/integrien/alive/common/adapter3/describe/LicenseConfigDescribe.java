// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Set;

/** How an adapter kind's licensed usage is counted. */
public class LicenseConfigDescribe {

    private ResourceKindReferenceDescribe licensibleResourceKind;
    private Set<ResourceKindReferenceDescribe> allowableResourceKinds;
    private String usageCountingMethod;
    private String usageCountingMetric;
    private ResourceKindReferenceDescribe resourceForMetricPublishing;

    public ResourceKindReferenceDescribe getLicensibleResourceKind() { return licensibleResourceKind; }
    public Set<ResourceKindReferenceDescribe> getAllowableResourceKinds() { return allowableResourceKinds; }
    public String getUsageCountingMethod() { return usageCountingMethod; }
    public String getUsageCountingMetric() { return usageCountingMetric; }
    public ResourceKindReferenceDescribe getResourceForMetricPublishing() { return resourceForMetricPublishing; }
}
