/*
 * Groups custom metric definitions: attribute groups, attributes and computed metrics. Each is
 * filled either by replacing a whole list through a setter or by adding items one at a time. The
 * add methods ignore null items and create their list or ComputedMetrics holder on first use.
 * Equality and hashing look only at groups and attributes, so two objects that differ only in
 * computed metrics compare equal.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("CustomGroupMetrics")
public class CustomGroupMetrics implements Serializable {

    private static final long serialVersionUID = 7815512489642324633L;

    @XStreamImplicit(itemFieldName = "ResourceGroupDescribe")
    private List<ResourceKindAttrGroup> resourceGroups;

    @XStreamImplicit(itemFieldName = "ResourceAttributeDescribe")
    private List<ResourceKindAttribute> resourceAttributes;

    @XStreamAlias("ComputedMetrics")
    private ComputedMetrics computedMetrics;

    /**
     * Leaves out computedMetrics, as equals does, so equal objects keep equal hashes.
     */
    public int hashCode() {
        HashCodeBuilder hcBuilder = new HashCodeBuilder(31, 23);
        hcBuilder.append(resourceGroups).append(resourceAttributes);

        return hcBuilder.toHashCode();
    }

    public boolean equals(Object obj) {
        // Returns false for null. There is no same-instance shortcut, but comparing an object with
        // itself still ends equal through EqualsBuilder.
        if (!(obj instanceof CustomGroupMetrics)) {
            return false;
        }

        CustomGroupMetrics oth = (CustomGroupMetrics) obj;
        EqualsBuilder eqBuilder = new EqualsBuilder();
        eqBuilder.append(resourceGroups, oth.resourceGroups).append(resourceAttributes,
                oth.resourceAttributes);

        return eqBuilder.isEquals();
    }

    public List<ResourceKindAttrGroup> getResourceGroups() {
        return resourceGroups;
    }

    public void setResourceGroups(List<ResourceKindAttrGroup> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    /**
     * A null group is dropped silently; otherwise the list is created on first use and the group
     * appended, keeping duplicates.
     */
    public void addChildGroup(ResourceKindAttrGroup resourceGroup) {
        if (resourceGroup == null) {
            return;
        }
        if (resourceGroups == null) {
            resourceGroups = new ArrayList<ResourceKindAttrGroup>();
        }
        resourceGroups.add(resourceGroup);
    }

    public List<ResourceKindAttribute> getResourceAttributes() {
        return resourceAttributes;
    }

    public void setResourceAttributes(List<ResourceKindAttribute> resourceAttributes) {
        this.resourceAttributes = resourceAttributes;
    }

    public void addChildAttribute(ResourceKindAttribute resourceAttribute) {
        if (resourceAttribute == null) {
            return;
        }
        if (resourceAttributes == null) {
            resourceAttributes = new ArrayList<ResourceKindAttribute>();
        }
        resourceAttributes.add(resourceAttribute);
    }

    public ComputedMetrics getComputedMetrics() {
        return computedMetrics;
    }

    public void setComputedMetrics(ComputedMetrics computedMetrics) {
        this.computedMetrics = computedMetrics;
    }

    public void addComputedMetric(ComputedMetric computedMetric) {
        // Files the metric under the empty namespace name.
        addComputedMetric("", computedMetric);
    }

    public void addComputedMetric(String namespaceName, ComputedMetric computedMetric) {
        // A null namespace is rejected before the null metric check, so addComputedMetric(null,
        // null) still throws.
        if (namespaceName == null) {
            throw new IllegalArgumentException("namespaceName cannot be null.");
        }
        if (computedMetric == null) {
            return;
        }

        if (computedMetrics == null) {
            computedMetrics = new ComputedMetrics();
        }
        computedMetrics.addComputedMetric(namespaceName, computedMetric);
    }

}
