// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.common.ResourceKindKey;
import java.io.Serializable;
import java.util.Objects;

/**
 * A badge of a resource kind.
 */
public class ResourceKindBadge implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResourceKindKey resourceKindKey;

    private Badge badge;

    public ResourceKindBadge(ResourceKindKey resourceKindKey, Badge badge) {
        this.resourceKindKey = resourceKindKey;
        this.badge = badge;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public Badge getBadge() {
        return badge;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ResourceKindBadge other = (ResourceKindBadge) obj;
        return Objects.equals(resourceKindKey, other.resourceKindKey) && Objects.equals(badge, other.badge);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceKindKey, badge);
    }

    @Override
    public String toString() {
        return resourceKindKey + ":" + badge;
    }
}
