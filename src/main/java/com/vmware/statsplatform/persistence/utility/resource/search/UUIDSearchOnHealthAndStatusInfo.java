/*
 * Combines resource UUID sets chosen by health and by status. When both are set the result is
 * their intersection; when only one is set it is that set; when neither is set it is an empty
 * TreeSet.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class UUIDSearchOnHealthAndStatusInfo implements IResourceSearchUUIDCollector {
   private Set<String> uuidsByHealths;
   private Set<String> uuidsByStatuses;

   @Override
   public Set<String> getUUIDSet() {
      Set<String> result = new TreeSet<>();
      if (uuidsByHealths != null) {
         result.addAll(uuidsByHealths);
      }
      if (uuidsByStatuses != null) {
         if (uuidsByHealths != null) {
            result.retainAll(uuidsByStatuses);
         } else {
            result.addAll(uuidsByStatuses);
         }
      }
      return result;
   }

   public boolean hasAnySelections() {
      return uuidsByHealths != null || uuidsByStatuses != null;
   }

   public void setUuidsByHealths(Set<UUID> uuids) {
      this.uuidsByHealths = getUuidStrsByObjects(uuids);
   }

   public void setUuidsByStatuses(Set<UUID> uuids) {
      this.uuidsByStatuses = getUuidStrsByObjects(uuids);
   }

   /**
    * Returns null for a null or empty input, so passing an empty set clears that selection rather
    * than matching nothing.
    */
   public Set<String> getUuidStrsByObjects(Set<UUID> uuids) {
      Set<String> result = null;
      if (uuids != null && !uuids.isEmpty()) {
         result = new HashSet<>(uuids.size());
         for (UUID uuid : uuids) {
            result.add(uuid.toString());
         }
      }
      return result;
   }
   
}
