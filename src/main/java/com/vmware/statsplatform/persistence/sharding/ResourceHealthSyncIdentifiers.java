/*
 * Sync identifier for one resource-health record, carrying only its stored time so two records'
 * sync entries can be compared.
 */
package com.vmware.statsplatform.persistence.sharding;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * See {@link SyncIdentifiers}
 */
public class ResourceHealthSyncIdentifiers implements SyncIdentifiers<ResourceHealthSyncIdentifiers> {

    private static final long serialVersionUID = 8430272532718302789L;

    /**
     * Sole state: equals, hashCode and compareTo all depend on this value alone, so two entries
     * with the same stored time are equal.
     */
    private long storedTime;

    public ResourceHealthSyncIdentifiers(long storedTime) {
        this.storedTime = storedTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceHealthSyncIdentifiers)) {
            return false;
        }
        ResourceHealthSyncIdentifiers castOther = (ResourceHealthSyncIdentifiers) other;
        return new EqualsBuilder().append(this.storedTime, castOther.storedTime).isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd; changing them alters every hash value but
        // not equality.
        return new HashCodeBuilder(-537580781, 1102885167)
               .append(this.storedTime)
               .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
               .append("storedTime", this.storedTime)
               .toString();
    }

    public int compareTo(ResourceHealthSyncIdentifiers other) {
        // Orders by stored time ascending, e.g. 100 before 200; a null argument throws
        // NullPointerException at the field access.
        return new CompareToBuilder().append(this.storedTime, other.storedTime).toComparison();
    }
}
