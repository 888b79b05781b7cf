package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.vcops.platform.api.model.common.SliceMetricData;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;

/**
 * Adds metric data associated with a persistence "domain" (db) to the data slice.
 */
public interface IPersistenceStatisticsCollector {

   /**
    * Adds metric data for a persistence domain (db) to specified slice.
    * @param data  the data slice
    */
   void addMetricData(SliceMetricData data);

   /**
    * Reads the statistics and clears them under their own lock, so no value added in between is
    * lost and each slice covers only the values since the previous call.
    */
   static StatisticalSummary takeSummary(SynchronizedSummaryStatistics stats) {
      synchronized (stats) {
         StatisticalSummary summary = stats.getSummary();
         stats.clear();
         return summary;
      }
   }
}
