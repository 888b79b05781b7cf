// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/**
 * Number of root causes found on one resource (internal id). Ordered by count (then by resourceId), so a descending sort puts the largest first.
 */
public class ResourceRootCause implements Serializable, Comparable<ResourceRootCause> {

    private static final long serialVersionUID = 1L;

    private int resourceId;

    private int count;

    public ResourceRootCause() {
    }

    public ResourceRootCause(int resourceId, int count) {
        this.resourceId = resourceId;
        this.count = count;
    }

    @Override
    public int compareTo(ResourceRootCause other) {
        int c = Long.compare(count, other.count);
        if (c == 0) {
            c = Integer.compare(resourceId, other.resourceId);
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceRootCause)) {
            return false;
        }
        ResourceRootCause other = (ResourceRootCause) obj;
        return count == other.count && java.util.Objects.equals(resourceId, other.resourceId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(resourceId, count);
    }

    @Override
    public String toString() {
        return "ResourceRootCause[resourceId=" + resourceId + ", count=" + count + "]";
    }
}
