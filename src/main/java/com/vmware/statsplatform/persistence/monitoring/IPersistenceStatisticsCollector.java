package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.vcops.platform.api.model.common.SliceMetricData;

/**
 * Adds metric data associated with a persistence "domain" (db) to the data slice.
 */
public interface IPersistenceStatisticsCollector {

   /**
    * Adds metric data for a persistence domain (db) to specified slice.
    * @param data  the data slice
    */
   void addMetricData(SliceMetricData data);
}
