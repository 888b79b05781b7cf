package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;

/**
 * Serves {@link ResourceHealthShardingClient} calls on this shard from the local resource health
 * data service.
 */
public class ResourceHealthShardServer extends EmbeddedShardServer<ResourceHealthData, IResourceHealthDataService>
      implements ResourceHealthShardServerInterface {

   public ResourceHealthShardServer() {
      super(SpringService.Beans.DataService.RESOURCE_HEALTH, IResourceHealthDataService.class);
   }
}
