package com.vmware.statsplatform.persistence.monitoring;

/**
 * Collects stats for HDS data activity (store) requests
 */
public interface IHdsActivityStatsCollector {

   /**
    * Request completed after specified delay (ms).
    * @param delay is the time from the moment request has been submitted to executor to the moment store completed
    */
   void activityCompleted(long delay);
   /** Request submitted */
   void activitySubmitted();
   /** Request aborted */
   void activityAborted();
}
