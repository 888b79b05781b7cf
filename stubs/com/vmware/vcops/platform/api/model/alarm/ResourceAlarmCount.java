// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/**
 * Number of active alarms of one resource. Ordered by count (then by resourceId), so a descending sort puts the largest first.
 */
public class ResourceAlarmCount implements Serializable, Comparable<ResourceAlarmCount> {

    private static final long serialVersionUID = 1L;

    private java.util.UUID resourceId;

    private int count;

    public ResourceAlarmCount() {
    }

    public ResourceAlarmCount(java.util.UUID resourceId, int count) {
        this.resourceId = resourceId;
        this.count = count;
    }

    @Override
    public int compareTo(ResourceAlarmCount other) {
        int c = Long.compare(count, other.count);
        if (c == 0 && resourceId != null && other.resourceId != null) {
            c = String.valueOf(resourceId).compareTo(String.valueOf(other.resourceId));
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceAlarmCount)) {
            return false;
        }
        ResourceAlarmCount other = (ResourceAlarmCount) obj;
        return count == other.count && java.util.Objects.equals(resourceId, other.resourceId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(resourceId, count);
    }

    @Override
    public String toString() {
        return "ResourceAlarmCount[resourceId=" + resourceId + ", count=" + count + "]";
    }
}
