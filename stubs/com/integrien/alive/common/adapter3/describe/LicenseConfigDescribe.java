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
    public void setLicensibleResourceKind(ResourceKindReferenceDescribe licensibleResourceKind) { this.licensibleResourceKind = licensibleResourceKind; }
    public Set<ResourceKindReferenceDescribe> getAllowableResourceKinds() { return allowableResourceKinds; }
    public void setAllowableResourceKinds(Set<ResourceKindReferenceDescribe> allowableResourceKinds) { this.allowableResourceKinds = allowableResourceKinds; }
    public String getUsageCountingMethod() { return usageCountingMethod; }
    public void setUsageCountingMethod(String usageCountingMethod) { this.usageCountingMethod = usageCountingMethod; }
    public String getUsageCountingMetric() { return usageCountingMetric; }
    public void setUsageCountingMetric(String usageCountingMetric) { this.usageCountingMetric = usageCountingMetric; }
    public ResourceKindReferenceDescribe getResourceForMetricPublishing() { return resourceForMetricPublishing; }
    public void setResourceForMetricPublishing(ResourceKindReferenceDescribe resourceForMetricPublishing) { this.resourceForMetricPublishing = resourceForMetricPublishing; }
}
