package com.vmware.statsplatform.persistence.monitoring;

/**
 * HDS (data) specific stats collector
 */
public interface IHdsStatsCollector {

   /**
    * Records one call of opName; durations are reported per collection interval.
    */
   void addOperationStat(String opName, long duration);
}
