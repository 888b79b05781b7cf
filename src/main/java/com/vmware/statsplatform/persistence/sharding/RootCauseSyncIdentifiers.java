/*
 * Sync identifier for one root-cause record, holding only its creation time for comparison between
 * shards.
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
public class RootCauseSyncIdentifiers implements SyncIdentifiers<RootCauseSyncIdentifiers> {

    private static final long serialVersionUID = 4982266299959767019L;

    /**
     * The only state; equality, hash and ordering all follow this value, so entries with equal
     * creation times are equal.
     */
    private long createTime;

    public RootCauseSyncIdentifiers(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object other) {
        // Any object that is not a RootCauseSyncIdentifiers, including null, is unequal.
        if (!(other instanceof RootCauseSyncIdentifiers)) {
            return false;
        }
        RootCauseSyncIdentifiers castOther = (RootCauseSyncIdentifiers) other;
        return new EqualsBuilder().append(this.createTime, castOther.createTime).isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd seeds; they affect the hash values only.
        return new HashCodeBuilder(-943262399, 100277629)
               .append(this.createTime)
               .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
               .append("createTime", this.createTime)
               .toString();
    }

    public int compareTo(RootCauseSyncIdentifiers other) {
        // Ascending creation time, e.g. 50 compares below 80; a null argument throws
        // NullPointerException.
        return new CompareToBuilder().append(this.createTime, other.createTime).toComparison();
    }
}
