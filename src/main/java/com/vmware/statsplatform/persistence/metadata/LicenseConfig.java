/*
 * Describes how an adapter is licensed, read from XML under LicenseConfigDescribe: a licensible
 * resource kind, a set of allowable kinds, a usage counting method and metric, and a resource kind
 * used for metric publishing. getAllResourceKindsForAdapter merges every kind it references into
 * one fresh set, and update copies most fields from another configuration.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@XStreamAlias("LicenseConfigDescribe")
public class LicenseConfig implements Serializable
{

    private static final long  serialVersionUID           = -1L;

    /**
     * Excluded from the XML by XStreamOmitField, so it is neither read from nor written to the
     * document.
     */
    @XStreamOmitField
    private boolean            enabled                    = true;

    @XStreamAlias("licensibleResourceKind")
    private ResourceKindKey    licensibleResourceKind;

    @XStreamAlias("allowableResourceKinds")
    private Set<ResourceKindKey> allowableResourceKinds;

    @XStreamAlias("usageCountingMethod")
    private String             usageCountingMethod;

    @XStreamAlias("usageCountingMetric")
    private String             usageCountingMetric;

    @XStreamAlias("resourceForMetricPublishing")
    private ResourceKindKey    resourceForMetricPublishing;

    /*
     * Getters and Setters
     */

    public ResourceKindKey getLicensibleResourceKind()
    {
        return licensibleResourceKind;
    }

    public void setLicensibleResourceKind(ResourceKindKey licensibleResource)
    {
        this.licensibleResourceKind = licensibleResource;
    }

    public ResourceKindKey getResourceForMetricPublishing()
    {
        return this.resourceForMetricPublishing;
    }

    public void setResourceForMetricPublishing(ResourceKindKey resourceForMetricPublishing)
    {
        this.resourceForMetricPublishing = resourceForMetricPublishing;
    }

    public Set<ResourceKindKey> getAllowableResourceKinds()
    {
        return this.allowableResourceKinds;
    }

    public void setAllowableResourceKinds(Set<ResourceKindKey> allowableResources)
    {
        this.allowableResourceKinds = allowableResources;
    }

    public String getUsageCountingMethod()
    {
        return usageCountingMethod;
    }

    public void setUsageCountingMethod(String method)
    {
        this.usageCountingMethod = method;
    }

    public String getUsageCountingMetric()
    {
        return usageCountingMetric;
    }

    public void setUsageCountingMetric(String metric)
    {
        this.usageCountingMetric = metric;
    }

    /**
     * Builds a new set on each call from the allowable kinds, the licensible kind and the
     * publishing kind, skipping any that are null. Duplicates collapse by ResourceKindKey
     * equality: allowable {A, B}, licensible A and no publishing kind give {A, B}. When all three
     * are absent, the result is an empty set. Callers may change the result without affecting this
     * object.
     */
    public Collection<ResourceKindKey> getAllResourceKindsForAdapter()
    {
        Set<ResourceKindKey> allResourceKinds = new HashSet<ResourceKindKey>();

        if (allowableResourceKinds != null)
        {
            allResourceKinds.addAll(allowableResourceKinds);
        }

        if (licensibleResourceKind != null)
        {
            allResourceKinds.add(licensibleResourceKind);
        }

        if (resourceForMetricPublishing != null)
        {
            allResourceKinds.add(resourceForMetricPublishing);
        }

        return allResourceKinds;
    }

    /**
     * A null argument is ignored. Only the licensible kind, the allowable set (taken by
     * reference), the method and the metric are copied, so resourceForMetricPublishing and enabled
     * keep their current values.
     */
    public void update(LicenseConfig definition)
    {
        if (definition == null)
            return;

        this.licensibleResourceKind = definition.getLicensibleResourceKind();
        this.allowableResourceKinds = definition.getAllowableResourceKinds();
        this.usageCountingMethod = definition.getUsageCountingMethod();
        this.usageCountingMetric = definition.getUsageCountingMetric();
    }
}
