/*
 * Pairs a MetricKey with its integer ID as a Serializable value, and rejects null for either.
 */
package com.vmware.statsplatform.persistence;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/**
 * A simple class that contains a MetricKey and it's ID
 * 
 * 
 */
public class MetricKeyAndId implements Serializable {
   private static final long serialVersionUID = -608485292596568695L;
   public MetricKey key;
   public Integer id;
   
   public MetricKeyAndId(MetricKey key, Integer id) {
      // A non-null id keeps equals and hashCode, which dereference it, from throwing.
      if (key == null || id == null) {
         throw new IllegalArgumentException("key and id cannot be null");
      }
      this.key = key;
      this.id = id;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      final MetricKeyAndId that = (MetricKeyAndId) o;

      // Equality and the hash use only id, so two instances with id 7 but different keys are equal
      // and hash alike.
      if (!id.equals(that.id))
         return false;

      return true;
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }
}
