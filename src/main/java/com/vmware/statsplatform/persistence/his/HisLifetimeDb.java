/*
 * Holds the two dates of a resource's lifetime with value equality: equals and hashCode both use
 * the two dates, and two nulls count as equal.
 */
package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.Date;

/**
 * Lifetime of a historical resource: the time it was created and, once it has been deleted, the
 * time of its deletion. A null deletion time means the resource still exists.
 */
public class HisLifetimeDb implements Serializable {

   private static final long serialVersionUID = -6250871164458237163L;

   private Date creationTime;

   private Date deletionTime;

   public HisLifetimeDb() {
   }

   /**
    * Returns the stored Date itself, so a caller changing it changes this object and its hash
    * code.
    */
   public Date getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Date creationTime) {
      this.creationTime = creationTime;
   }

   public Date getDeletionTime() {
      return deletionTime;
   }

   public void setDeletionTime(Date deletionTime) {
      this.deletionTime = deletionTime;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // A null date adds 0, e.g. with both dates null the hash is 31*(31*1+0)+0 = 961.
      result = prime * result + ((creationTime == null) ? 0 : creationTime.hashCode());
      result = prime * result + ((deletionTime == null) ? 0 : deletionTime.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // Comparing getClass rather than using instanceof keeps a subclass instance from ever
      // equalling a plain one.
      if (obj == null || getClass() != obj.getClass())
         return false;
      HisLifetimeDb other = (HisLifetimeDb) obj;
      if (creationTime == null ? other.creationTime != null : !creationTime.equals(other.creationTime))
         return false;
      return deletionTime == null ? other.deletionTime == null : deletionTime.equals(other.deletionTime);
   }

   @Override
   public String toString() {
      return "HisLifetimeDb [creationTime=" + creationTime + ", deletionTime=" + deletionTime + "]";
   }
}
