package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;

/**
 * Serves {@link MetricViolationShardingClient} calls on this shard from the local metric violation
 * data service.
 */
public class MetricViolationShardServer extends EmbeddedShardServer<MetricViolationData, IMetricViolationDataService>
      implements MetricViolationShardServerInterface {

   public MetricViolationShardServer() {
      super(SpringService.Beans.DataService.METRIC_VIOLATION, IMetricViolationDataService.class);
   }
}
