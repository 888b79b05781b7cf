/*
 * Reports the LRU cache of the given Cassandra-backed key data service: its current entry count
 * always, and Guava cache counters when stats are available.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.google.common.cache.CacheStats;
import com.vmware.statsplatform.persistence.impl.MetricKeyDataServiceCassandraImpl;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

public class LRUCacheStatsCollector  implements IPersistenceStatisticsCollector  {

	final MetricKeyDataServiceCassandraImpl impl;
	public LRUCacheStatsCollector( MetricKeyDataServiceCassandraImpl impl ){
		this.impl= impl;
	}
	private static  String LRU_CACHE_GROUP="LRUCache";
	@Override
	public void addMetricData(SliceMetricData  data) {
		Long total=impl.getLRUCacheTotalCount();
		CacheStats cacheStats=impl.getLRUCacheStats();
		
		
		data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|CurrentCount"),total.doubleValue());
		if(cacheStats!=null) {
			Long requestCount= cacheStats.requestCount();
			// Guava's hitRate is a fraction, so 0.85 is reported as 85.0. It is 1.0 when there
			// have been no requests.
			double hitRateCount=cacheStats.hitRate()*100;
			double evictioCount=cacheStats.evictionCount();
			double loadCount=cacheStats.loadCount();
			// totalLoadTime is in nanoseconds, and the long division truncates to whole
			// milliseconds before the double conversion, so 2,500,000 ns becomes 2.0.
			double totalLoadTime=cacheStats.totalLoadTime()/1000000;
			data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|TotalRequests"),(long)requestCount);
			data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|HitRate"),hitRateCount);
			data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|EvictionCount"),evictioCount);
			data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|ReadOperationCount"),loadCount);
			data.add(MetricKeyReferences.getMetricKey(LRU_CACHE_GROUP + "|ReadTotalLatencyDelta"),totalLoadTime);
			
		}
		
	}

	
}
