// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.profile;

import com.vmware.vcops.platform.common.ResourceKindKey;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A custom profile of a resource kind: metric values that describe the profile, and resource kinds it does not apply to.
 */
public class CustomProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID id;

    private String name;

    private String description;

    private boolean systemProfile;

    private boolean enableInBasePolicy;

    private ResourceKindKey resourceKindKey;

    private List<ProfileMetricValueData> metricValues;

    private Set<ResourceKindKey> notApplicableResourceKinds;

    public CustomProfile() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSystemProfile() {
        return systemProfile;
    }

    public void setSystemProfile(boolean systemProfile) {
        this.systemProfile = systemProfile;
    }

    public boolean isEnableInBasePolicy() {
        return enableInBasePolicy;
    }

    public void setEnableInBasePolicy(boolean enableInBasePolicy) {
        this.enableInBasePolicy = enableInBasePolicy;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public void setResourceKindKey(ResourceKindKey resourceKindKey) {
        this.resourceKindKey = resourceKindKey;
    }

    public List<ProfileMetricValueData> getMetricValues() {
        return metricValues;
    }

    public void setMetricValues(List<ProfileMetricValueData> metricValues) {
        this.metricValues = metricValues;
    }

    public Set<ResourceKindKey> getNotApplicableResourceKinds() {
        return notApplicableResourceKinds;
    }

    public void setNotApplicableResourceKinds(Set<ResourceKindKey> notApplicableResourceKinds) {
        this.notApplicableResourceKinds = notApplicableResourceKinds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CustomProfile other = (CustomProfile) obj;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(description, other.description) && systemProfile == other.systemProfile && enableInBasePolicy == other.enableInBasePolicy && Objects.equals(resourceKindKey, other.resourceKindKey) && Objects.equals(metricValues, other.metricValues) && Objects.equals(notApplicableResourceKinds, other.notApplicableResourceKinds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, systemProfile, enableInBasePolicy, resourceKindKey, metricValues, notApplicableResourceKinds);
    }
}
