package com.vmware.statsplatform.persistence.alert;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * The result of an alert resource id query.
 */
public class ResourceIdSearchResult implements Serializable {

   /**
    * Null when built with the single-argument constructor.
    */
   public final String shardName;

   /** The resource ids for the resources being alerted on. */
   public final Set<UUID> resourceIds;

   /**
    * Creates a new result given the ids.
    * @param resourceIds resource ids
    */
   public ResourceIdSearchResult(Set<UUID> resourceIds) {
      this(null, resourceIds);
   }

   /**
    * Stores the set as given. The final fields stop reassignment, not changes to the set.
    */
   public ResourceIdSearchResult(String shardName, Set<UUID> resourceIds) {
      this.shardName = shardName;
      this.resourceIds = resourceIds;
   }
}
