// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/**
 * Total alarm duration of one resource (internal id). Ordered by duration (then by resourceId), so a descending sort puts the largest first.
 */
public class ResourceAlarmDuration implements Serializable, Comparable<ResourceAlarmDuration> {

    private static final long serialVersionUID = 1L;

    private Integer resourceId;

    private long duration;

    public ResourceAlarmDuration() {
    }

    public ResourceAlarmDuration(Integer resourceId, long duration) {
        this.resourceId = resourceId;
        this.duration = duration;
    }

    @Override
    public int compareTo(ResourceAlarmDuration other) {
        int c = Long.compare(duration, other.duration);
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
        if (!(obj instanceof ResourceAlarmDuration)) {
            return false;
        }
        ResourceAlarmDuration other = (ResourceAlarmDuration) obj;
        return duration == other.duration && java.util.Objects.equals(resourceId, other.resourceId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(resourceId, duration);
    }

    @Override
    public String toString() {
        return "ResourceAlarmDuration[resourceId=" + resourceId + ", duration=" + duration + "]";
    }
}
