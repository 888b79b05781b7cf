package com.vmware.statsplatform.persistence.sharding;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The goal of this class is to be able to persist enough data per object (MetricViolationData) to identify instances of
 * the object. In hybris we need to identify which is the newer version of the object in cases where we have it on
 * multiple nodes. So e can do that by simply comparing the time the object was last stored.
 */
public class MetricViolationSyncIdentifiers implements SyncIdentifiers<MetricViolationSyncIdentifiers> {

   private static final long serialVersionUID = 363098156742064507L;
   /**
    * Equality, hash and ordering depend on this field alone. Two versions stored in the same
    * millisecond compare equal and are never synced.
    */
   private long storedTime;

   public MetricViolationSyncIdentifiers(final long storedTime) {
      this.storedTime = storedTime;
   }

   @Override
   public boolean equals(final Object other) {
      if (!(other instanceof MetricViolationSyncIdentifiers)) {
         return false;
      }

      MetricViolationSyncIdentifiers castOther = (MetricViolationSyncIdentifiers) other;
      return new EqualsBuilder()
            .append(storedTime, castOther.storedTime)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // HashCodeBuilder requires both seeds to be odd and non-zero; an even value throws.
      return new HashCodeBuilder(1522320341, 467493063).append(storedTime).toHashCode();
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
            .append("storedTime", storedTime)
            .toString();
   }

   @Override
   public int compareTo(final MetricViolationSyncIdentifiers other) {
      // A larger storedTime sorts after a smaller one. With local 2000 and remote 1000 the result
      // is positive, and the local copy is sent.
      return new CompareToBuilder()
            .append(storedTime, other.storedTime)
            .toComparison();
   }
}
