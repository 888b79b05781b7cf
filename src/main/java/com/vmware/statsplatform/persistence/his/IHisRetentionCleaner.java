package com.vmware.statsplatform.persistence.his;

/**
 * Service responsible for configuring historical data retention.
 * 
 */
public interface IHisRetentionCleaner {
   /**
    * Configure which historical database access object to use.
    * 
    * @param dataService
    */
   public void setHisDataService(IHistoricalDataService dataService);
   
   /**
    * Configure the retention period (in seconds).
    * 
    * @param secs
    */
   public void setRetentionPeriodSecs(int secs);
   
   /**
    * Configure the retention frequency (in seconds).
    * 
    * @param secs
    */
   public void setRetentionFrequencySecs(int secs);
   
   /**
    * Configure the first run skip (in seconds).
    * 
    * @param secs
    */
   public void setRetentionFirstRunSkipSecs(int secs);
   
   /**
    * Start the cleaner service.
    */
   public void start();

   /**
    * Stop the cleaner service.
    * 
    * @param timeout The milliseconds to wait for shutdown.
    */
   public void stopAndWait(long timeout);
}
