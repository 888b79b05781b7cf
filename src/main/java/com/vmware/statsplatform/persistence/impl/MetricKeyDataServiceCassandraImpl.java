package com.vmware.statsplatform.persistence.impl;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.dataobject.events.MessageEvent;
import com.vmware.statsplatform.persistence.IServerCacheSetup;
import com.vmware.statsplatform.persistence.MetricKeyAndId;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.MetricKeysCreationResult;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.exception.DBException;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.Scope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricKeyDataServiceCassandraImpl implements IMetricKeyDataService,
		IServerCacheSetup, IPersistenceStatisticsCollector {

	final static Logger logger = LoggerFactory
			.getLogger(MetricKeyDataServiceCassandraImpl.class);
	
	/**
	 * Only removeUnusedMetricKeys writes to this logger, recording the set sizes behind each
	 * removal decision.
	 */
	static Logger removeLogger = LoggerFactory.getLogger("MetricKeyRemove");
	
	/**
	 * Receives queue sizes around each drain, threshold triggers, cleanup runs and the sampled
	 * stack traces from cache-miss profiling.
	 */
	static Logger cacheProfileLogger = LoggerFactory.getLogger("LRUCacheProfiler");

	/**
	 * Fetch size for the two full-table scans, so the driver pages rows in groups of 1000 rather
	 * than pulling the whole table in one response.
	 */
	private static final int LIMIT_SIZE = 1000;
	/**
	 * Id-to-key cache; a miss reads the metric_id table through MetricIdLoaderWithAttributeCache,
	 * and its loads and removals are what keep the attribute regions current.
	 */
	private LoadingCache<Integer, MetricKey> metricIdToKeyCacheLimited;
	/**
	 * Key-to-id cache, filled on a miss through MetricKeyLoader or directly after a key is
	 * created; it has no removal listener, so its evictions never reach the regions.
	 */
	private Cache<MetricKey, Integer> metricKeyToIdCacheLimited;
	private static final String ATTR_METRIC_REGION = "ATTR_TO_METRIC_REGION";
	private static final String ATTR_METRIC_CACHE_MAIN = "ATTR_TO_METRIC_Main";
	/**
	 * Keyed by node name plus lowercased attribute; each value holds the instanced keys and ids
	 * that this node's id-to-key cache holds, and a node writes only entries under its own name.
	 */
	private Region<AttributeKeyOnSlice, MetricKeyAndIdSet> attributeMetricIdCacheMap;
	/**
	 * Lowercased attribute to one non-instanced key and id; a value already present is never
	 * overwritten, so the first writer for an attribute wins.
	 */
	private Region<String, MetricKeyAndId> attributeMetricIdCacheMain;

	private ClusterUIDGeneratorKVImpl idGenerator;
	/**
	 * Decides whether creation must run on another node, and lists the live member names used to
	 * pick region entries at query time.
	 */
	private RemoteExecutor remoteExecutor;
	private CassandraClient client;
	/**
	 * Supplied through setGemfireCache and needed by initGemfireCaches, so it must be set before
	 * init.
	 */
	private org.apache.geode.cache.Cache gemfireCache;

	//cache configuration.
	protected Integer maxInstanceMetricIdSize = null;
	/**
	 * Hours after a write before an entry expires, applied to both caches; null or a value of zero
	 * or less leaves write expiry off.
	 */
	protected Integer expireAfterWriteInHours = null;
	/**
	 * Hours after the last access before an entry expires, for both caches; CacheStatsCollector
	 * also uses it to delay its alerts until the caches have had time to settle.
	 */
	protected Integer expireAfterReadInHours = null;
	/**
	 * Bound on the key-to-id cache; null or a value of zero or less leaves it unbounded.
	 */
	protected Integer maxMetricKeySize = 20000;
	/**
	 * Period in minutes of the scheduled drain; the first run waits three periods, which is 15
	 * minutes at the default of 5.
	 */
	protected Integer attributeCacheUpdateInMinutes = 5;
	/**
	 * Queue length at which a load or removal submits an immediate drain instead of waiting for
	 * the schedule; it is read on every enqueue.
	 */
	protected Integer lruCacheChangeThreshold = 1000;
	/**
	 * A positive value turns on stats recording for both caches and sets how often
	 * CacheStatsCollector runs.
	 */
	protected Integer cacheProfileInMinutes = null;
	/**
	 * Pending region changes; the cache loader and removal listener add to it on caller threads,
	 * and only HandleLRUCacheChange takes from it.
	 */
	private ConcurrentLinkedQueue<LRUCacheUpdate> lruCacheUpdates = new ConcurrentLinkedQueue<>();
	/**
	 * Counts the queue alongside it because ConcurrentLinkedQueue.size() walks the whole queue;
	 * the add and the increment are separate steps, so the value is approximate.
	 */
	private AtomicInteger lruCacheUpdatesCount = new AtomicInteger(0);
	/**
	 * One shared instance is both scheduled and submitted on demand, so all runs use the same sync
	 * state and take turns on its lock.
	 */
	private HandleLRUCacheChange handleLRUUpdate = new HandleLRUCacheChange();
	private CacheCleanUpTask cacheCleanUp = new CacheCleanUpTask();
	private CacheStatsCollector cacheStatsCollector = new CacheStatsCollector();

	//used for profiling cache status.
	private boolean enableCacheProfiling = false;

	//used for cache miss profiling
	private static final Random random = new Random();
	/**
	 * Sampling rate, out of 100, for cache-miss profiling; a load is logged when
	 * random.nextInt(100) is below it, so 5 logs about 5 of every 100 loads.
	 */
	private int percent;
	private boolean profileCacheMiss = false;

	/**
	 * Runs HandleLRUCacheChange both on its schedule and on demand; it must be set before init,
	 * since the cache callbacks submit to it as soon as loads or removals occur.
	 */
	private ScheduledExecutorService executor = null;
	/**
	 * Runs CacheCleanUpTask; initLRUCaches schedules it, so it must be set before init.
	 */
	private ScheduledExecutorService cacheCleanupExecutor = null;

	private IntegerIdCacheRemovalListener cacheListener;

	/**
	 * Process instance id, set in initGemfireCaches; it forms the node half of every region key
	 * this node writes or removes.
	 */
	private String myName;
	/**
	 * Filled lazily by getLocalPersistenceResourceId and kept once found, so later alerts skip the
	 * lookup.
	 */
	Integer localPersistenceResourceId = null;

	/**
	 * Reports the two cache sizes and the main region size; a null data object is ignored, and the
	 * fields are only set by init, so calling this earlier throws NullPointerException.
	 */
	@Override
	public void addMetricData(SliceMetricData data) {
		if (data != null) {
			data.add(new MetricKey(new String[] {"metricRegions", "metricIdToKeyRegionSize"}),
					metricIdToKeyCacheLimited.size());
			data.add(new MetricKey(new String[] {"metricRegions", "metricKeyToIdRegionSize"}),
					metricKeyToIdCacheLimited.size());
			data.add(new MetricKey(new String[] {"metricRegions", "attributeKeyToMetricIdRegionSize"}),
					attributeMetricIdCacheMain.size());
		}
	}

	enum LRUCacheUpdateOperation {
		add, remove
	};

	/**
	 * One queued change: whether a key and id entered or left the id-to-key cache.
	 */
	static class LRUCacheUpdate {
		LRUCacheUpdateOperation operation;
		MetricKeyAndId metricId;

		LRUCacheUpdate(LRUCacheUpdateOperation op, MetricKeyAndId metricId) {
			this.operation = op;
			this.metricId = metricId;
		}
	}

	@Override
	public void setGemfireCache(org.apache.geode.cache.Cache gemfireCache) {
		this.gemfireCache = gemfireCache;
	}

	/**
	 * Mirrors the instanced entries of the id-to-key cache into this node's part of the instanced
	 * region, by draining the change queue in normal runs or by rebuilding from the whole cache in
	 * a full sync, and raises an alert while full syncs keep failing.
	 */
	class HandleLRUCacheChange implements Runnable {

		//run sync thread.
		private boolean runFullSync = false;
		/**
		 * 86400 seconds between periodic full syncs.
		 */
		private final long fullSyncPeriodInSec = 60L * 60 * 24; //24 hours.
		/**
		 * Starts at construction time, so the first periodic full sync falls due a day after
		 * construction rather than on the first run.
		 */
		private long lastFullSyncCompletedInSec = System.currentTimeMillis() /1000;
		/**
		 * Failed full syncs since the last success; the first failure raises the alert and a later
		 * success cancels it.
		 */
		private int fullSyncFailureCount = 0;
		/**
		 * False until a full sync has finished or failed, so the first successful full sync also
		 * sends a cancel event, clearing an alert that may be left open from before.
		 */
		private boolean runFullSyncOnce = false;

		/**
		 * Builds a warning event against this service's own resource and sends it; when the
		 * resource id cannot be resolved nothing is sent, and cancel=true also sets a cancel date
		 * so the event closes an open alert.
		 */
		private void sendSyncFailedEvent(boolean cancel) {
			Integer resourceId = getLocalPersistenceResourceId();
			if (resourceId != null) {
				MessageEvent me = new MessageEvent();
				String m = "Metric Key LRU Cache synchronization failed.";
				me.setNotificationMessage(m);
				me.setEventClass(5);
				me.setEventSubclass(13);
				me.setResId(resourceId);
				me.setStartDate(System.currentTimeMillis());
				if (cancel) {
					me.setCancelDate(System.currentTimeMillis());
				}
				me.setType(1);
				me.setUpdateDate(me.getStartDate());
				me.setState(1);
				me.setCriticality(2);
				me.setWatchWaitCycle(1);
				me.setManagedExternally(true);
				logger.warn("send LRU cache sync failed event, cancel:" + cancel);
				PersistenceService.theAnalyticsClient.addEvent(me);
			}
		}
		
		// The schedule and the threshold both submit this one instance to a pool; runs take turns,
		// so no queued change is drained (and counted off) twice.
		@Override
		public synchronized void run() {
			// Picks full sync or queue drain, then updates the failure and alert state; any
			// exception is caught here, so the scheduled job keeps running and the next run
			// becomes a full sync.
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("run HandleLRUCacheChange. runFullSync:" + runFullSync);
				}
				// Example of the check below: with the last full sync at 1000 and now at 87401 the
				// gap is 86401, more than 86400, so this run is a full sync.
				long currentTimeInSec = System.currentTimeMillis()/1000;
				//run a full sync after errors or once the full sync period has passed.
				runFullSync = runFullSync?runFullSync: (currentTimeInSec-lastFullSyncCompletedInSec) > fullSyncPeriodInSec;
				if (runFullSync) {
					sync();
				} else {
					processChangeQueue();
				}
				// Reached only when the chosen work finished without throwing.
				if (runFullSync) {
					runFullSync = false;
					//only send one alert for failure. The alert can be only cleared when full sync succeeded.
					if (fullSyncFailureCount>0 || !runFullSyncOnce) {
						// Cancel event, sent after a failed full sync has been followed by a
						// success, or on the first successful full sync.
						sendSyncFailedEvent(true);
						fullSyncFailureCount = 0;
					}
					// The run's start time, not its end, becomes the new baseline for the 24-hour
					// period.
					lastFullSyncCompletedInSec = currentTimeInSec;
					runFullSyncOnce = true;
				}
			} catch (Exception ex) {
				// Failures of either mode land here; a drain failure leaves queued changes behind,
				// which the full sync then discards and replaces with a rebuild.
				logger.error("caught error:", ex);
				logger.error("since there are errors processing the change queue, we will run full sync next time");
				// Only a failed full sync counts toward the alert; the alert goes out on the first
				// such failure and not again until a success resets the count.
				if (runFullSync) {
					fullSyncFailureCount++;
					//if full sync is failed again, send alert and wait for next full sync.
					if (fullSyncFailureCount==1) {
						sendSyncFailedEvent(false);
					}
					runFullSyncOnce = true;
				}	
				// Set whatever failed, so the next run rebuilds from the cache instead of trusting
				// the queue.
				runFullSync = true;
			}
		}

		/**
		 * Discards the queue, since a snapshot of the cache supersedes it, then rebuilds every
		 * instanced attribute set for this node from the current cache contents and replaces the
		 * region values with them; non-instanced entries are added to the main region only where
		 * missing, and other nodes' entries are never touched.
		 */
		private void sync() {
			logger.warn("full sync of attribute region and lru cache.");
			lruCacheUpdates.clear();
			lruCacheUpdatesCount.set(0);
			Map<AttributeKeyOnSlice, MetricKeyAndIdSet> attributeRegionAdd = new HashMap<>();
			// Iterating asMap() reads the current entries without triggering loads or refreshing
			// access times.
			for (Map.Entry<Integer, MetricKey> entry: metricIdToKeyCacheLimited.asMap().entrySet()) {
				// Lowercased so region keys match the lowercased lookups in
				// getMetricsForAttribute.
				String attrKey = entry.getValue().getAttribute().toLowerCase();
				if (entry.getValue().isInstanced()) {
					AttributeKeyOnSlice sliceMetricKey = new AttributeKeyOnSlice(myName, attrKey);
					MetricKeyAndIdSet tmpSet = attributeRegionAdd.get(sliceMetricKey);
					if (tmpSet == null) {
						tmpSet = new MetricKeyAndIdSet();
						attributeRegionAdd.put(sliceMetricKey, tmpSet);
					}
					tmpSet.add(new MetricKeyAndId(entry.getValue(), entry.getKey()));
				} else {
					// Keeps the main region's first-writer-wins rule in place during a rebuild as
					// well.
					if (!attributeMetricIdCacheMain.containsKey(attrKey)) {
						attributeMetricIdCacheMain.put(attrKey, new MetricKeyAndId(entry.getValue(), entry.getKey()));	
					}
				}
			}
			
			//remove not used attribute key in instance region. this should not normally happen.
			Set<AttributeKeyOnSlice> allAttrKeys = new HashSet<>(attributeMetricIdCacheMap.keySet());
			// Narrows the region's keys to those written under this node's name.
			Set<AttributeKeyOnSlice> sliceAttrKeys = new HashSet<>();
			for (AttributeKeyOnSlice attrKey: allAttrKeys) {
				if (attrKey.getSliceId().equals(myName)) {
					sliceAttrKeys.add(attrKey);
				}
			}
			// What remains are attributes this node has in the region but no longer holds in its
			// cache, so they are the ones to delete.
			sliceAttrKeys.removeAll(attributeRegionAdd.keySet());
			// Whole sets replace the region values, so ids dropped from the cache disappear from
			// the region in the same step.
			attributeMetricIdCacheMap.putAll(attributeRegionAdd);
			if (!sliceAttrKeys.isEmpty()) {
				logger.warn("need to remove following attributes from gemfire instance region.");
				for (AttributeKeyOnSlice attr: sliceAttrKeys) {
					logger.warn("remove attribute key:" + attr.getAttributeKey());
				}
				attributeMetricIdCacheMap.removeAll(sliceAttrKeys);
			}
		}

		//Non-instanced attribute value is assumed not to change during runtime.
		private void processChangeQueue() {
			//TODO, we need to check for the same metric key if they appear
			//in both add and remove queue.
			Map<String, MetricKeyAndId> attributeRegionMain = new HashMap<>();
			// Groups the drained queue into three batches keyed by lowercased attribute
			// (non-instanced adds, instanced adds and removals) and applies each batch to the
			// regions with one region put per attribute instead of one per change.
			Map<String, MetricKeyAndIdSet> attributeRegionRemove = new HashMap<>();
			Map<String, MetricKeyAndIdSet> attributeRegionAdd = new HashMap<>();
			// The queue's iterator does not fail on concurrent change, so entries added during the
			// drain may or may not be taken now; those left behind wait for the next run.
			Iterator<LRUCacheUpdate> iter = lruCacheUpdates.iterator();
			cacheProfileLogger.info("start approximate queue size:" + lruCacheUpdatesCount.get());
			while (iter.hasNext()) {
				LRUCacheUpdate val = iter.next();
				String attrKey = val.metricId.key.getAttribute().toLowerCase();
				// Removals are grouped without checking isInstanced, since the removal listener
				// queues only instanced keys.
				if (val.operation.equals(LRUCacheUpdateOperation.remove)) {
					MetricKeyAndIdSet tmpSet = attributeRegionRemove.get(attrKey);
					if (tmpSet == null) {
						tmpSet = new MetricKeyAndIdSet();
						attributeRegionRemove.put(attrKey, tmpSet);
					}
					tmpSet.add(val.metricId);
				} else {
					if (val.metricId.key.isInstanced()) {
						MetricKeyAndIdSet tmpSet = attributeRegionAdd.get(attrKey);
						if (tmpSet == null) {
							tmpSet = new MetricKeyAndIdSet();
							attributeRegionAdd.put(attrKey, tmpSet);
						}
						tmpSet.add(val.metricId);
					} else {
						// Within one batch a later non-instanced add for the same attribute
						// overwrites an earlier one.
						attributeRegionMain.put(attrKey, val.metricId);
					}
				}
				// Each taken entry is removed and counted off at once, so the counter tracks what
				// is still waiting even if a later step throws.
				iter.remove();
				lruCacheUpdatesCount.decrementAndGet();
			}
			cacheProfileLogger.info("end approximate queue size:" + lruCacheUpdatesCount.get());
			//add/update attr key to metric key mapping in non-instance map.
			for (Map.Entry<String, MetricKeyAndId> entry: attributeRegionMain.entrySet()) {
				//since attribute value is not supposed to change during discovery metric to id/metric key mapping time,
				//so we use simplest conflict resolution policy.
				//if attributeMetricIdCacheMain already contains value for the current attribute string, we will skip.
				if (attributeMetricIdCacheMain.containsValueForKey(entry.getKey())) {
					continue;
				}
				attributeMetricIdCacheMain.put(entry.getKey(), entry.getValue());
			}
			//to improve performance in instance map, we will check if new data and remove data
			//are for the same attribute, then we will combine and add the result only once.
			Set<String> commonAttributeSet = new HashSet<>(attributeRegionRemove.keySet());
			// Attributes with both adds and removals are written once: for example region set
			// {1,2}, removals {2} and adds {3} give {1,3} in one put; removals are applied first,
			// so an id removed and then re-added in the same batch ends up present.
			commonAttributeSet.retainAll(attributeRegionAdd.keySet());
			for (String attr: commonAttributeSet) {
				MetricKeyAndIdSet removeSet = attributeRegionRemove.get(attr);
				MetricKeyAndIdSet addSet = attributeRegionAdd.get(attr);
				AttributeKeyOnSlice currNodeAttrKey = new AttributeKeyOnSlice(myName, attr);
				// The value read from the region is changed locally and has to be put back for the
				// change to reach the other members.
				MetricKeyAndIdSet tmpSet = attributeMetricIdCacheMap.get(currNodeAttrKey);
				if (tmpSet != null && !tmpSet.metricIdSet.isEmpty()) {
					tmpSet.remove(removeSet);
				}
				// With no existing entry the batch's add set becomes the region value as it is.
				if (tmpSet == null) {
					tmpSet = addSet;
				} else {
					tmpSet.add(addSet);
				}
				attributeMetricIdCacheMap.put(currNodeAttrKey, tmpSet);
				// Dropped from both batches so the loops below do not apply these attributes a
				// second time.
				attributeRegionRemove.remove(attr);
				attributeRegionAdd.remove(attr);
			}
			//for remove data, only remove external queue (current node name).
			for (Map.Entry<String, MetricKeyAndIdSet> entry: attributeRegionRemove.entrySet()) {
				AttributeKeyOnSlice currNodeAttrKey = new AttributeKeyOnSlice(myName, entry.getKey());
				MetricKeyAndIdSet regionValue = attributeMetricIdCacheMap.get(currNodeAttrKey);
				// Nothing to remove from a missing or empty set.
				if (regionValue == null || regionValue.metricIdSet.isEmpty()) {
					continue;
				}
				regionValue.remove(entry.getValue());
				// Put back so the shrunken set reaches the other members.
				attributeMetricIdCacheMap.put(currNodeAttrKey, regionValue);
			}
			//add data to external queue (this will be just data from current node).
			for (Map.Entry<String, MetricKeyAndIdSet> entry: attributeRegionAdd.entrySet()) {
				AttributeKeyOnSlice currNodeAttrKey = new AttributeKeyOnSlice(myName, entry.getKey());
				MetricKeyAndIdSet regionValue = attributeMetricIdCacheMap.get(currNodeAttrKey);
				// First entry for this node and attribute: the batch set becomes the value.
				if (regionValue == null) {
					regionValue = entry.getValue();
				} else {
					regionValue.add(entry.getValue());
				}
				attributeMetricIdCacheMap.put(currNodeAttrKey, regionValue);
			}
		}
	};

	/**
	 * Guava calls this on the thread doing cache maintenance, for every removal cause (size
	 * eviction, expiry, invalidation and replacement), so each instanced entry that leaves the
	 * id-to-key cache is queued for deletion from this node's region set.
	 */
	class IntegerIdCacheRemovalListener implements RemovalListener<Integer, MetricKey> {

		public void onRemoval(RemovalNotification notification) {
			int id = (Integer) notification.getKey();
			MetricKey metricKey = (MetricKey) notification.getValue();
			// Non-instanced keys are left out because the main region keeps one entry per
			// attribute regardless of what the cache holds.
			if (!metricKey.isInstanced()) {
				return;
			}
			MetricKeyAndId item = new MetricKeyAndId(metricKey, id);
			lruCacheUpdates.add(new LRUCacheUpdate(LRUCacheUpdateOperation.remove, item));
			int count = lruCacheUpdatesCount.incrementAndGet();
			// Every removal while the count stays at or above the threshold submits another run;
			// those runs wait on the run lock and find whatever is left to drain.
			if (count >= lruCacheChangeThreshold) {
				cacheProfileLogger.info("REMOVE: queued changes is bigger than " + lruCacheChangeThreshold + ", trigger HandleLRUCacheChange job");
				executor.submit(handleLRUUpdate);
			}
		}

	};

	/**
	 * Loader behind the id-to-key cache: a miss reads the metric_id table and also records the
	 * loaded key as an add for the attribute regions.
	 */
	class MetricIdLoaderWithAttributeCache extends CacheLoader<Integer, MetricKey> {
		@Override
		public MetricKey load(Integer id) throws NoSuchElementException {
			// A missing id throws NoSuchElementException, which Guava wraps in
			// UncheckedExecutionException and getExistingMetricKeyForId turns back into null;
			// nothing is cached, so the next lookup of that id reads the table again.
			MetricKey key = getMetricKeyFromIdDB(id);
			if (key == null) {
				throw new NoSuchElementException();
			}
			MetricKeyAndId val = new MetricKeyAndId(key, id);
			// Queued for instanced and non-instanced keys alike; the drain sends non-instanced
			// ones to the main region.
			lruCacheUpdates.add(new LRUCacheUpdate(LRUCacheUpdateOperation.add, val));
			int cnt = lruCacheUpdatesCount.incrementAndGet();
			if (cnt >= lruCacheChangeThreshold) {

				cacheProfileLogger.info("ADD: updates count = "+ cnt + " >= " + lruCacheChangeThreshold
						+ " , manually run HandleLRUCacheUpdate.");
				executor.submit(handleLRUUpdate);
			}

			// Sampled logging of the key and the caller's stack, showing which code paths cause
			// cache misses.
			if (profileCacheMiss) {
				if (random.nextInt(100)<percent) {
					cacheProfileLogger.info("MetricKey:" + key.toString() + ", Id:" + id);
					cacheProfileLogger.info("stack trace:");
					cacheProfileLogger.info(org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(new Throwable()));
				}
			}
			return key;	
		}
	};

	private static String METRIC_KEY_COL = "metric_key";
	private static String METRIC_ID_COL = "metric_id";
	private static String ATTRIBUTE_COL = "attribute";

	public static String ATTRIBUTE_TABLE = "attribute_metric_v3";

    /**
     * Older attribute table, written only by storeAllMetricsInDBForMigrationFromKV.
     */
    public static String ATTRIBUTE_TABLE_OLD = "attribute_metric_v2";

	/**
	 * The partition key is the compound (attribute, metric_key), so a lookup must give both
	 * values; putOneMapping stores both lowercased.
	 */
	private static String Q_CREATE_ATTRIBUTE_TABLE = "create table if not exists " + ATTRIBUTE_TABLE
			+ "( " + ATTRIBUTE_COL + " varchar, " + METRIC_KEY_COL
			+ "  varchar, " + METRIC_ID_COL + " int, primary key ((" + ATTRIBUTE_COL + ", "
			+ METRIC_KEY_COL + ")))";

	public static String METRIC_ID_TABLE = "metric_id";
	/**
	 * Keyed by id alone; the metric text is stored with its original case, so a key read back by
	 * id keeps that case.
	 */
	private static String Q_CREATE_METRIC_ID_TABLE = "create table if not exists " + METRIC_ID_TABLE + "(" + METRIC_ID_COL
			+ " int primary key, " + METRIC_KEY_COL + " varchar)";

	/**
	 * Creates the keyspace and both mapping tables, turning any failure into a RuntimeException
	 * that aborts init; the statements use "if not exists", so repeated calls are harmless.
	 */
	private void createTables() {
		try {
			logger.info("create keyspace for metric data");
			client.createKeyspaceDefault();
		} catch (DBException ex) {
			logger.error("caught an error:", ex);
			throw new RuntimeException(ex);
		}

		try {
			client.executeWrite(Q_CREATE_ATTRIBUTE_TABLE, new Object[0]);
			logger.info("Table: " + ATTRIBUTE_TABLE + " created if not existed...");
		} catch (DBException e) {
			logger.error("Unable to create table: " + ATTRIBUTE_TABLE, e);
			throw new RuntimeException("Unable to create table: " + ATTRIBUTE_TABLE
					+ ":" + e.getMessage(), e);
		}
		try {
			client.executeWrite(Q_CREATE_METRIC_ID_TABLE, new Object[0]);
			logger.info("Table: " + METRIC_ID_TABLE + " created if not existed...");
		} catch (DBException e) {
			logger.error("Unable to create table: " + METRIC_ID_TABLE, e);
			throw new RuntimeException("Unable to create table: " + METRIC_ID_TABLE
					+ ":" + e.getMessage(), e);
		}

		// enableCacheProfiling is set by initLRUCaches, which init runs before initDB, so that
		// order decides whether the profiling tables get created.
		if (enableCacheProfiling) {
			createProfilingTables();
		}
	}

	private static final String Q_SELECT_METRIC_KEY_BY_ID = "SELECT " + METRIC_KEY_COL + " FROM "
			+ METRIC_ID_TABLE + " WHERE " + METRIC_ID_COL + " =? ";

	/**
	 * Returns null for a null result, no row, or an empty metric string, and turns database errors
	 * into RuntimeException; the text is turned into a key by MetricKeyReferences.
	 */
	MetricKey getMetricKeyFromIdDB(int id) {
		try {
			ResultSet result = client.executeRead(Q_SELECT_METRIC_KEY_BY_ID, id);
			if (result == null) {
				return null;
			}
			Row row = result.one();
			if (row == null) {
				return null;
			}
			String tmp = row.getString(METRIC_KEY_COL);
			// An empty string counts as absent, so such a row reads as a missing id.
			if (tmp == null || tmp.isEmpty()) {
				return null;
			}
			return MetricKeyReferences.getMetricKey(tmp);
		} catch (DBException e) {
			logger.error("Exception while reading metric_key with id" + id
					+ " from database.", e);
			throw new RuntimeException("Exception while reading metric_key with id"
					+ id + " from database:" + e.getMessage(), e);
		}
	}

	private static final String Q_SELECT_METRIC_ID_BY_ATTR_KEY = "select "
			+ METRIC_ID_COL + " from " + ATTRIBUTE_TABLE + " where " + ATTRIBUTE_COL
			+ " = ? and " + METRIC_KEY_COL + " = ? ";

	/**
	 * Looks up the id by lowercased attribute and lowercased metric text, so keys that differ only
	 * in case share one id.
	 */
	private MetricKeyAndId getMetricIdForKeyDB(MetricKey key) {
		try {
			ResultSet result = client.executeRead(Q_SELECT_METRIC_ID_BY_ATTR_KEY,
					getAttributeStringValue(key), getMetricKeyForAttributeMetricTable(key));
			if (result == null) {
				String errMsg = "Error getting run result: " + Q_SELECT_METRIC_ID_BY_ATTR_KEY + " for metric "
						+ key;
				logger.error(errMsg);
				throw new RuntimeException(errMsg);
			}
			Row r = result.one();
			// A missing row throws NoSuchElementException, which getExistingIdForMetricKey treats
			// as "not found" rather than an error.
			if (r == null) {
				throw new NoSuchElementException();
			}
			int id = r.getInt(METRIC_ID_COL);
			return new MetricKeyAndId(key, id);
		} catch (DBException ex) {
			logger.error("Error running: " + Q_SELECT_METRIC_ID_BY_ATTR_KEY + " for metric "
					+ key, ex);
			throw new RuntimeException(ex);
		}
	}

	static final String Q_INSERT_METRIC_ID_TABLE = "insert into " + METRIC_ID_TABLE
			+ "(" + METRIC_ID_COL + " , " + METRIC_KEY_COL + ") values (?, ?)";

	static final String Q_INSERT_ATTRIBUTE_TABLE = "insert into " + ATTRIBUTE_TABLE
			+ "(" + ATTRIBUTE_COL + " , " + METRIC_KEY_COL + " , " + METRIC_ID_COL + " ) values (?, ?, ?)";
	
	static final String Q_INSERT_ATTRIBUTE_TABLE_FROM_KV = "insert into " + ATTRIBUTE_TABLE_OLD
			+ "(" + ATTRIBUTE_COL + " , " + METRIC_KEY_COL + " , " + METRIC_ID_COL + " ) values (?, ?, ?)";
	

	/**
	 * Writes the attribute row and the id row, bound together and passed in one execute call.
	 */
	private void putOneMapping(MetricKey key, int id) {
		Statement[] stmts = new Statement[2];
		try {
			stmts[0] = client.bindStatement(Q_INSERT_ATTRIBUTE_TABLE,
					getAttributeStringValue(key), getMetricKeyForAttributeMetricTable(key), id);
			stmts[1] = client.bindStatement(Q_INSERT_METRIC_ID_TABLE, id,
					getMetricKeyForMetricTable(key));
			client.execute(stmts);
		} catch (DBException ex) {
			logger.error("error in putOneMapping", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Rewrites only the id row; used when the attribute table has an id that the metric_id table
	 * lacks.
	 */
	private void repairOneMapping(MetricKey key, int id) throws DBException {
		Statement stmt = client.bindStatement(Q_INSERT_METRIC_ID_TABLE, id,
				getMetricKeyForMetricTable(key));
		client.execute(stmt);
	}

	/**
	 * Lowercased together with the attribute, giving the case-insensitive attribute table key.
	 */
	private String getMetricKeyForAttributeMetricTable(MetricKey key) {
		return key.getMetric().toLowerCase();
	}

	/**
	 * Original case, since the metric_id table is where keys are read back from.
	 */
	private String getMetricKeyForMetricTable(MetricKey key) {
		return key.getMetric();
	}

	private String getAttributeStringValue(MetricKey key) {
		return key.getAttribute().toLowerCase();
	}

	/**
	 * Callable used on a key-to-id cache miss; NoSuchElementException from the lookup reaches the
	 * caller wrapped in UncheckedExecutionException, and no value is cached, so the next call
	 * queries again.
	 */
	class MetricKeyLoader implements Callable<Integer> {
		MetricKey key;

		public MetricKeyLoader(MetricKey key) {
			this.key = key;
		}

		@Override
		public Integer call() throws NoSuchElementException {
			MetricKeyAndId val = getMetricIdForKeyDB(key);
			assert(val != null);
			return val.id;
		}
	};

	/**
	 * Runs Guava's pending maintenance so expired entries are actually removed, and their removal
	 * events queued, even when the cache sees no traffic.
	 */
	class CacheCleanUpTask implements Runnable {
		@Override
		public void run() {
			try {
				cacheProfileLogger.info("run cache cleanUp");
				// Exceptions are caught because one escaping would stop every later run of a
				// fixed-delay schedule.
				metricIdToKeyCacheLimited.cleanUp();
			} catch (Exception ex) {
				cacheProfileLogger.error("caught an error:", ex);
			}
		}
	};

	/**
	 * Builds both caches from the configuration and schedules cleanup; each bound or expiry is
	 * applied only when set and above zero, and the profiling flag set here is read later by
	 * createTables and init.
	 */
	void initLRUCaches() {
		logger.info("init LRU caches in MetricKeyDataServiceCassandraImpl.");
		logger.info("cache configuration for metric id cache.");
		logger.info("max entry size:" + (maxInstanceMetricIdSize==null?"null":maxInstanceMetricIdSize));
		logger.info("expire hours after read:" + (this.expireAfterReadInHours==null?"null":this.expireAfterReadInHours));
		logger.info("expire hours after write:" + (this.expireAfterWriteInHours==null?"null":this.expireAfterWriteInHours));
		if (this.cacheProfileInMinutes!=null && this.cacheProfileInMinutes.intValue()>0) {
			logger.info("cache profiling is enabled and we will collect stats every " + this.cacheProfileInMinutes + " minutes.");
			this.enableCacheProfiling = true;
		} else {
			logger.info("cache profiling is NOT enabled.");
		}

		CacheBuilder builderLimited = CacheBuilder.newBuilder();
		// maxInstanceMetricIdSize starts null, so this cache stays unbounded unless the size is
		// set.
		if (this.maxInstanceMetricIdSize != null && this.maxInstanceMetricIdSize.intValue()>0) {
			builderLimited.maximumSize(this.maxInstanceMetricIdSize);
		}
		if (this.expireAfterWriteInHours!=null && this.expireAfterWriteInHours.intValue()>0) {
			builderLimited.expireAfterWrite(this.expireAfterWriteInHours, TimeUnit.HOURS);
		}
		if (this.expireAfterReadInHours != null && this.expireAfterReadInHours.intValue()>0) {
			builderLimited.expireAfterAccess(this.expireAfterReadInHours, TimeUnit.HOURS);
		}
		cacheListener = new IntegerIdCacheRemovalListener();
		// Only the id-to-key cache gets the listener; it is the one mirrored into the regions.
		builderLimited.removalListener(cacheListener);
		// Without recordStats Guava reports all-zero stats, and the collector that reads them is
		// scheduled only when profiling is on.
		if (this.enableCacheProfiling) {
			builderLimited.recordStats();
		}
		metricIdToKeyCacheLimited = builderLimited.build(new MetricIdLoaderWithAttributeCache());

		logger.info("schedule a recurring CacheCleanupTask");
		// Runs two hours after init and every two hours after each run ends.
		cacheCleanupExecutor.scheduleWithFixedDelay(cacheCleanUp, 2, 2, TimeUnit.HOURS);


		logger.info("max cache size for metric key cache:" + this.maxMetricKeySize);
		// Same expiry settings as the id-to-key cache, but the size comes from maxMetricKeySize
		// (20000 by default).
		CacheBuilder builderLimited2 = CacheBuilder.newBuilder();
		if (this.maxMetricKeySize != null && this.maxMetricKeySize.intValue()>0) {
			builderLimited2.maximumSize(this.maxMetricKeySize);
		}
		if (this.expireAfterWriteInHours!=null && this.expireAfterWriteInHours.intValue()>0) {
			builderLimited2.expireAfterWrite(this.expireAfterWriteInHours, TimeUnit.HOURS);
		}
		if (this.expireAfterReadInHours != null && this.expireAfterReadInHours.intValue()>0) {
			builderLimited2.expireAfterAccess(this.expireAfterReadInHours, TimeUnit.HOURS);
		}
		if (this.enableCacheProfiling) {
			builderLimited2.recordStats();
		}
		metricKeyToIdCacheLimited = builderLimited2.build();
	}

	/**
	 * Initialises the remote executor, records this node's name, then reuses the main region if
	 * the cache already has it or creates it; the instanced region is created without such a
	 * check, so this runs once per Geode cache.
	 */
	private void initGemfireCaches() {
		logger.info("init attr to metric id region");
		remoteExecutor.init(this.gemfireCache);
		// Must be set before any drain or full sync, since those key region entries by it.
		myName = PlatformEnvironment.getProcessInstanceId();
		logger.info("my node name is:" + myName);
		//get main region (not instanced).
		attributeMetricIdCacheMain = this.gemfireCache.<String, MetricKeyAndId> getRegion(ATTR_METRIC_CACHE_MAIN);
		if (attributeMetricIdCacheMain != null) {
			logger.info(ATTR_METRIC_CACHE_MAIN + " already exists.");
		} else {
			RegionFactory<String, MetricKeyAndId> metricIdRegionFactory = this.gemfireCache
					.<String, MetricKeyAndId> createRegionFactory(RegionShortcut.REPLICATE);
			// REPLICATE keeps a full copy on every member, and DISTRIBUTED_NO_ACK sends updates
			// without waiting for acknowledgement, so members can briefly see different values.
			metricIdRegionFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
			attributeMetricIdCacheMain = metricIdRegionFactory
					.<String, MetricKeyAndId> create(ATTR_METRIC_CACHE_MAIN);
			logger.info(ATTR_METRIC_CACHE_MAIN + " created.");
		}
		//get instanced region.
		RegionFactory<AttributeKeyOnSlice, MetricKeyAndIdSet> metricIdRegionFactory = this.gemfireCache
				.<AttributeKeyOnSlice, MetricKeyAndIdSet> createRegionFactory(RegionShortcut.REPLICATE);
		metricIdRegionFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
		attributeMetricIdCacheMap = metricIdRegionFactory
				.<AttributeKeyOnSlice, MetricKeyAndIdSet> create(ATTR_METRIC_REGION);
		logger.info("attr to metric id region initialized.");

	}

	@Override
	public void init() {
		logger.info("MetricKeyDataServiceCassandraImpl init started...");
		// Order matters: caches first (sets the profiling flag), then regions (sets the node name
		// the drain needs), then tables.
		client.init();

		initLRUCaches();
		initGemfireCaches();
		initDB();

		//health check after 3 attributeCacheUpdateInMinutes.
		logger.info("schedule a attribute cache sync thread to run " + attributeCacheUpdateInMinutes + " minutes.");
		// Delay of three periods before the first drain, then one drain per period after each
		// ends.
		executor.scheduleWithFixedDelay(handleLRUUpdate, attributeCacheUpdateInMinutes*3,
				attributeCacheUpdateInMinutes, TimeUnit.MINUTES);

		if (enableCacheProfiling) {
			// Uses the shared task scheduler bean; the first stats run is 15 minutes after init.
			ScheduledThreadPoolExecutor scheduleExecutor = SpringService.getInstance().
					getBean("taskScheduler", ScheduledThreadPoolExecutor.class);
			logger.info("schedule a cache stats write thread to run for every " + cacheProfileInMinutes + " minutes.");
			scheduleExecutor.scheduleWithFixedDelay(cacheStatsCollector, 15,
					cacheProfileInMinutes, TimeUnit.MINUTES);
		}
	}

	/**
	 * Always throws; the caches cannot be rebuilt through this service.
	 */
	@Override
	public void reInitCache() {
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Despite the log message, this only creates the keyspace and tables; the caches fill lazily.
	 */
	public void initDB() {
		logger.info("populating cache with db data");
		createTables();
	}

	/**
	 * Takes one id from the generator and writes both tables; createMetricKey calls it while
	 * holding the object lock.
	 */
	private Integer createMetricKeyInDB(MetricKey metricKey) {

		Integer retVal = (Integer)idGenerator.getNextUID(ObjectType.ADAPTERMETRIC);
		putOneMapping(metricKey, retVal);
		return retVal;
	}

	/**
	 * Fills only the key-to-id cache; the id-to-key cache gets this key on its first lookup by id,
	 * which also queues it for the regions.
	 */
	protected void putNewMetricKeyInCache(int metricKeyId, MetricKey metricKey) {
		metricKeyToIdCacheLimited.put(metricKey, metricKeyId);
	}

	/**
	 * Reads through the key-to-id cache, returning null when the key is unknown and rethrowing any
	 * other load failure; a found id is then looked up by id as a consistency check, and a missing
	 * metric_id row is rewritten.
	 */
	private Integer getExistingIdForMetricKey(MetricKey key) {
		Integer retVal = null;
		try {
			retVal = metricKeyToIdCacheLimited.get(key,
					new MetricKeyLoader(key));
		} catch (UncheckedExecutionException ex) {
			// Guava wraps unchecked loader exceptions in UncheckedExecutionException; only
			// NoSuchElementException means "not found" and leaves the result null.
			if (!(ex.getCause() instanceof NoSuchElementException)) {
				throw new RuntimeException(ex.getCause());
			}
		} catch (ExecutionException ex) {
			logger.error("caught error:", ex);
			throw new RuntimeException(ex);
		}
		if (retVal != null) {
			try {
				//check from the db for data consistency.
				MetricKey k = getExistingMetricKeyForId(retVal);
				if (k == null) {
					logger.error("metric key:" + key + " exists in attribute_metric_v2 table with integer id:" + retVal);
					logger.error("integer id:" + retVal + " does not exist in metric_id table.");
					logger.error("repair metric_id table..");
					repairOneMapping(key, retVal.intValue());
				}	
			} catch (DBException ex) {
				// Errors during the check or repair are logged only; the id found is still
				// returned.
				logger.error("error in check db integrity:", ex);
			} catch (RuntimeException ex) {
				logger.error("runtime error in check/repair db integrity:", ex);
			}
		}
		return retVal;
	}

	/**
	 * Null id gives null; an unknown id gives null and is not cached, so it is read from the table
	 * again on each call.
	 */
	private MetricKey getExistingMetricKeyForId(Integer id) {
		if (id == null) {
			return null;
		}
		MetricKey retVal = null;
		try {
		    retVal = metricIdToKeyCacheLimited.get(id);
		}  catch (UncheckedExecutionException ex) {
			if (!(ex.getCause() instanceof NoSuchElementException)) {
				throw new RuntimeException(ex.getCause());
			}
		} catch (ExecutionException ex) {
			logger.error("caught error:", ex);
			throw new RuntimeException(ex);
		}
		return retVal;
	}
	
	//There might be an issue for cache with defined size. The integer id might not be available in the cache yet,
	//But it might present in the db side.
	@Override
	public Integer createMetricKey(MetricKey metricKey) {
		// A null key gives null; a bad node format is only logged; a known key is returned from
		// cache or table; otherwise the call is forwarded to the designated node or created here
		// under the lock.
		if (metricKey == null) {
			return null;
		}
		if (!checkNodeFormat(metricKey.getNodes())) {
			logger.error("Wrong metric format detected: " + metricKey.getMetric(), new Throwable());
		}
		Integer metricKeyId = getExistingIdForMetricKey(metricKey);
		if (metricKeyId!=null) {
			logger.info("MetricKey:" + metricKey.getMetric() + " already exists in cache, just return the value");
			return metricKeyId;
		}
		if (remoteExecutor.remoteNeeded()) {
			String fullName = IMetricKeyDataService.class.getSimpleName() + ".createMetricKey";
			if (logger.isDebugEnabled()) {
				logger.debug("call designated node to createMetricKey, function name = " + fullName);
			}
			// The whole call runs on the designated node, which repeats the lookup and creates the
			// key there.
			return (Integer) remoteExecutor.executeOnDesignatedNode(fullName, metricKey);
		} else {
			synchronized (this) {
				// Checked again under the lock: of two threads that both missed, the first creates
				// and caches the key, and the second finds it here and reuses the id.
				metricKeyId = getExistingIdForMetricKey(metricKey);
				if (metricKeyId == null) {
					metricKeyId = createMetricKeyInDB(metricKey);
					//update cache
					putNewMetricKeyInCache(metricKeyId, metricKey);
				}
			}
		}
		return metricKeyId;
	}

	/**
	 * Returns null for a null or empty list and forwards to the designated node when needed;
	 * locally it creates the missing keys in one locked batch, then resolves every input key in
	 * order, so idList lines up with metricKeyList index by index.
	 */
	@Override
	public MetricKeysCreationResult createMetricKeys(ArrayList<MetricKey> metricKeyList) {
		if (metricKeyList == null || metricKeyList.isEmpty()) {
			return null;
		}
		if (remoteExecutor.remoteNeeded()) {
			String functionName = IMetricKeyDataService.class.getSimpleName()
					+ ".createMetricKeys";
			return (MetricKeysCreationResult) remoteExecutor.executeOnDesignatedNode(functionName,
					metricKeyList);
		} else {
			synchronized (this) {
				// A set removes duplicates, so a key listed twice gets one id.
				Set<MetricKey> creationList = new HashSet<>(metricKeyList);
				Iterator<MetricKey> iter = creationList.iterator();
				while (iter.hasNext()) {
					MetricKey metric = iter.next();
					if (!checkNodeFormat(metric.getNodes())) {
						logger.error("Wrong metric format detected: " + metric.getMetric(), new Throwable());
					}
					// Drops keys that already have an id; what is left is exactly what needs new
					// ids.
					Integer id = getExistingIdForMetricKey(metric);
					if (id != null) {
						iter.remove();
					}
				}
				// One block of ids, matched to the set in its iteration order by idx in the loop
				// below.
				int[] newIdList = idGenerator.generateIds(ObjectType.ADAPTERMETRIC, creationList.size());
				int idx = 0;
				for (MetricKey oneKey : creationList) {
					putOneMapping(oneKey, newIdList[idx]);
					putNewMetricKeyInCache(newIdList[idx], oneKey);
					idx++;
				}
			}
			// Outside the lock; duplicates resolve to the same id, so input [A,B,A] with A already
			// 7 and B given 8 yields ids [7,8,7].
			ArrayList<Integer> intIdList = new ArrayList<>(metricKeyList.size());
			for (int i = 0; i < metricKeyList.size(); i++) {
				Integer id = getExistingIdForMetricKey(metricKeyList.get(i));
				if (id == null) {
					String errMsg = "cannot find integer id for metric key:" + metricKeyList.get(i);
					logger.error(errMsg);
					// A key that still has no id after creation stops the whole call.
					throw new RuntimeException(errMsg);
				}
				intIdList.add(id);
			}
			return new MetricKeysCreationResult(intIdList, metricKeyList);
		}
	}

	/**
	 * Splits the keys into known and unknown, creates the unknown ones through createMetricKeys
	 * and merges its index-aligned result into the map; an empty input gives an empty map.
	 */
	@Override
	public Map<MetricKey, Integer> getOrCreateMetricKeyIds(
			Set<MetricKey> metricKeys) {
		if (metricKeys == null || metricKeys.isEmpty()) {
			return Collections.<MetricKey, Integer> emptyMap();
		}
		Map<MetricKey, Integer> retVal = new HashMap<MetricKey, Integer>();
		ArrayList<MetricKey> metricKeyList = new ArrayList<MetricKey>();
		for (MetricKey key : metricKeys) {
			Integer id = getExistingIdForMetricKey(key);
			if (id == null){
				metricKeyList.add(key);
			} else {
				retVal.put(key, id);
			}
		}
		if (metricKeyList.isEmpty()) {
			return retVal;
		}
		MetricKeysCreationResult metricKeyResult = createMetricKeys(metricKeyList);
		List<MetricKey> keys = metricKeyResult.metricKeyList;
		List<Integer> ids = metricKeyResult.idList;
		for (int i = 0; i < ids.size(); i++) {
			retVal.put(keys.get(i), ids.get(i));
		}
		return retVal;
	}

	/**
	 * getExistingIdForMetricKey already turns "not found" into null, so unknown keys return null
	 * here; nothing is created.
	 */
	@Override
	public Integer getMetricIdByKey(MetricKey metricKey) {
		Integer retVal = null;
		try {
			retVal = getExistingIdForMetricKey(metricKey);
		} catch (NoSuchElementException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("key:" + metricKey + " does not exist.");
			}
		}
		return retVal;
	}

	@Override
	public MetricKey getMetricKeyById(Integer id) {
		return getExistingMetricKeyForId(id);
	}

	/**
	 * Returns false only for a key with exactly one node whose name contains '|', such as a single
	 * node "cpu|usage"; two nodes "cpu" and "usage" pass, and callers only log a false result.
	 */
	private boolean checkNodeFormat(MetricKey.NodeList nodeList) {
		// Checked only when assertions are enabled at run time.
		assert(nodeList != null)&&(nodeList.size()!=0);
		int nodeSize = nodeList.size();
		if (nodeSize == 1) {
			if (nodeList.get(nodeSize-1).name.contains("|")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * Retrieve metricKey mappings.
	 * 
	 * @param metricKeys
	 * @return Map <MetricKey, Integer>
	 */
	@Override
	public Map<MetricKey, Integer> getMetricKeyToIdMap(
			Collection<MetricKey> metricKeys) {
		// A null collection is logged and rethrown; null elements are skipped, and keys with no id
		// are left out of the map rather than created.
		if (metricKeys == null) {
			IllegalArgumentException ex = new IllegalArgumentException(
					"metricKeys cannot be null");
			logger.error(ExceptionUtils.getFullStackTrace(ex));
			throw ex;
		}
		Map<MetricKey, Integer> result = new HashMap<MetricKey, Integer>(
				metricKeys.size());
		for (MetricKey metricKey : metricKeys) {
			if (metricKey == null) {
				continue;
			}
			Integer metricId = getExistingIdForMetricKey(metricKey);
			if (metricId != null) {
				result.put(metricKey, metricId);
			}
		}
		return result;
	}

	/**
	 * 
	 * Retrieve metric key mappings.
	 * 
	 * @param metricIds
	 * @return Map<Integer, MetricKey>
	 */
	@Override
	public Map<Integer, MetricKey> getMetricIdToKeyMap(
			Collection<Integer> metricIds) {
		// Same rules in the id direction: null ids are skipped, and ids with no metric_id row are
		// left out.
		if (metricIds == null) {
			IllegalArgumentException ex = new IllegalArgumentException(
					"metricKeys cannot be null");
			logger.error(ExceptionUtils.getFullStackTrace(ex));
			throw ex;
		}
		Map<Integer, MetricKey> result = new HashMap<Integer, MetricKey>(
				metricIds.size());
		for (Integer metricId : metricIds) {
			if (metricId == null) {
				continue;
			}
			MetricKey mk = getExistingMetricKeyForId(metricId);
			if (mk != null) {
				result.put(metricId, mk);
			}
		}
		return result;
	}

	/**
	 * Lowercases the attribute, then unions the main region's entry with the instanced sets of
	 * every currently live member; entries under members that are no longer live stay in the
	 * region but are not read.
	 */
	private Set<MetricKeyAndId> getMetricsForAttribute(String attr) {
		//need to lower case attribute as the cached attribute keys are in lower case.
		String attrLower = attr.toLowerCase();
		// Never null, possibly empty.
		Set<MetricKeyAndId> retVal = new HashSet<>();
		//check non-instanced, first
		MetricKeyAndId nonInstanced = attributeMetricIdCacheMain.get(attrLower);
		if (nonInstanced != null) {
			retVal.add(nonInstanced);
		}
		//then check for instanced data.
		Set<String> liveMembers = remoteExecutor.getLiveMemberNames();
		// One region get per live member, since each member's instanced ids sit under its own key.
		for (String liveMember: liveMembers) {
			AttributeKeyOnSlice sliceAttrCompostie = new AttributeKeyOnSlice(liveMember, attrLower);
			MetricKeyAndIdSet metricKeys = attributeMetricIdCacheMap.get(sliceAttrCompostie);
			if (metricKeys != null && metricKeys.metricIdSet != null) {
				retVal.addAll(metricKeys.metricIdSet);	
			}
		}
		return retVal;
	}

	/**
	 * Looks up the resource's bound metric ids in the resource cache and keeps, for each
	 * attribute, the keys whose id is in that set, returned as key strings; an attribute repeated
	 * in the list repeats its keys, and a resource with no ids gives an empty list.
	 */
	@Override
	public List<String> listInstanceMetricKeysFor(UUID resource, List<String> attributeKeys) {
		//use the resource metric ids kept in the resource cache.
		ResourceCache cache = SpringService.getInstance().getBean("resourceCache", ResourceCache.class);
		Set<UUID> resourceSet = new HashSet<>();
		resourceSet.add(resource);
		Map<UUID, Set<Integer>> metricIdSet = cache.getResourceMetrics(resourceSet);
		Set<Integer> allMetricIds = metricIdSet.get(resource);
		List<String> retVal = new ArrayList<>();
		if (allMetricIds != null && !allMetricIds.isEmpty()) {
			for (String attrKey: attributeKeys) {
				Set<MetricKeyAndId> dataFetched = getMetricsForAttribute(attrKey);
				if (dataFetched == null || dataFetched.isEmpty()) {
					continue;
				}
				for (MetricKeyAndId one: dataFetched) {
					if (allMetricIds.contains(one.id)) {
						retVal.add(one.key.toString());
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Every requested attribute gets an entry, empty when nothing matches; a null or empty input
	 * gives an empty map.
	 */
	@Override
	public Map<AttributeKey, Set<MetricKey>> getInstanceMetricsFromAttributes(Set<AttributeKey> attributeKeys) {
		if (attributeKeys == null || attributeKeys.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<AttributeKey, Set<MetricKey>> retVal = new HashMap<>();
		for (AttributeKey key: attributeKeys) {
			Set<MetricKey> metricKeySet = new HashSet<>();
			retVal.put(key, metricKeySet);
			Set<MetricKeyAndId> dataFetched = getMetricsForAttribute(key.getAttribute());
			if (dataFetched == null || dataFetched.isEmpty()) {
				continue;
			}
			for (MetricKeyAndId one : dataFetched) {
				metricKeySet.add(one.key);
			}
		}
		return retVal;
	}

	/**
	 * Returns an empty set when the attribute has no keys.
	 */
	@Override
	public Set<MetricKey> getInstanceMetricsFromAttribute(AttributeKey attributeKey) {
		Set<MetricKeyAndId> dataFetched = getMetricsForAttribute(attributeKey.getAttribute());
		if (dataFetched == null || dataFetched.isEmpty()) {
			return Collections.emptySet();
		}
		Set<MetricKey> retVal = new HashSet<>();
		for (MetricKeyAndId item: dataFetched) {
			retVal.add(item.key);
		}
		return retVal;
	}

	/**
	 * getMetricsForAttribute never returns null, so every attribute in the input gets an entry,
	 * possibly empty.
	 */
	@Override
	public Map<AttributeKey, Set<MetricKeyAndId>> getInstanceMetricIdsFromAttributes(
			Collection<AttributeKey> attrStringList) {
		Map<AttributeKey, Set<MetricKeyAndId>> retVal = new HashMap<>();
		for (AttributeKey attr: attrStringList) {
			Set<MetricKeyAndId> valueSet = getMetricsForAttribute(attr.getAttribute());
			if (valueSet != null) {
				retVal.put(attr, valueSet);
			}
		}
		return retVal;
	}

	/**
	 * Unlike getInstanceMetricsFromAttributes, attributes with no ids are left out, and map keys
	 * are the strings as passed in, not lowercased.
	 */
	@Override
	public Map<String, Set<Integer>> getAttributeKeyToMetricIdMap(Set<String> attributeKeys) {
		Map<String, Set<Integer>> retVal = new HashMap<>();
		if (attributeKeys == null || attributeKeys.isEmpty()) {
			return retVal;
		}
		for (String attribute: attributeKeys) {
			Set<MetricKeyAndId> dataFetched = getMetricsForAttribute(attribute);
			if (dataFetched == null || dataFetched.isEmpty()) {
				continue;
			}
			Set<Integer> idSet = new HashSet<>();
			retVal.put(attribute, idSet);
			for (MetricKeyAndId one: dataFetched) {
				idSet.add(one.id);
			}
		}
		return retVal;
	}

	//used by getMetricIdKeys
	Set<MetricKeyAndId> getMetricIdsForAttributes(Set<AttributeKey> attributeKeys) {
		// Union of key and id pairs across all given attributes; a null or empty set gives an
		// empty result.
		Set<MetricKeyAndId> dataFetched = new HashSet<>();
		if (attributeKeys != null && !attributeKeys.isEmpty()) {
			for (AttributeKey oneKey: attributeKeys) {
				Set<MetricKeyAndId> oneSet = getMetricsForAttribute(oneKey.getAttribute());
				if (oneSet != null) {
					dataFetched.addAll(oneSet);
				}
			}
		}
		return dataFetched;
	}

	/**
	 * With checkBothFilters, both filters must be non-empty and the result is their intersection;
	 * otherwise at least one must be non-empty and the result is the union, for example keys {A}
	 * plus attribute "cpu" gives A's id together with every id under "cpu".
	 */
	@Override
	public Map<Integer, MetricKey> getMetricIdKeys(Set<AttributeKey> attributeKeys, Set<MetricKey> metricKeys,
			boolean checkBothFilters) {
		boolean attrKeysIsEmpty = (attributeKeys == null || attributeKeys.isEmpty());
		boolean metricKeysIdEmpty = (metricKeys == null || metricKeys.isEmpty());
		boolean hasMeaningToProcess = checkBothFilters ? (!attrKeysIsEmpty && !metricKeysIdEmpty)
				: ((attrKeysIsEmpty == false) || (metricKeysIdEmpty == false));
		if (!hasMeaningToProcess) {
			return Collections.<Integer, MetricKey>emptyMap();
		}
		Map<Integer, MetricKey> retVal = new HashMap<>();
		if (checkBothFilters) {
			Set<MetricKeyAndId> dataFetched = getMetricIdsForAttributes(attributeKeys);
			if (dataFetched.isEmpty()) {
				return retVal;
			}
			for (MetricKeyAndId one: dataFetched) {
				if (metricKeys.contains(one.key)) {
					retVal.put(one.id, one.key);
				}
			}
			return retVal;
		} 
		// Ids for the given keys come from cache or table; unknown keys are skipped, never
		// created.
		if (metricKeys != null && metricKeys.isEmpty()==false) {
			for (MetricKey key: metricKeys) {
				Integer id = getExistingIdForMetricKey(key);
				if (id!=null) {
					retVal.put(id, key);
				}
			}
		}
		if (attributeKeys != null && attributeKeys.isEmpty()==false) {
			Set<MetricKeyAndId> dataFetched = getMetricIdsForAttributes(attributeKeys);
			if (dataFetched == null || dataFetched.isEmpty()) {
				return retVal;
			}
			for (MetricKeyAndId one: dataFetched) {
				retVal.put(one.id, one.key);
			}
		}
		return retVal;
	}

	/**
	 * Creates the tables and writes each mapping with the usual lowercased attribute row; ids are
	 * parsed from strings, so a non-numeric value throws NumberFormatException, and the caches and
	 * regions are left untouched.
	 */
	@Override
	public void storeAllMetricsInDBForMigration(List<IntegerToMetricKeyMapping> allData) {
		if (allData==null || allData.isEmpty()) {
			logger.info("allData is empty, return.");
			return ;
		}
		createTables();
		logger.info("put metric key size:" + allData.size());
		long start = System.currentTimeMillis();
		int count=0;
		for (IntegerToMetricKeyMapping oneMapping: allData) {
			putOneMapping(oneMapping.metricKey, Integer.parseInt(oneMapping.intVal));
			count++;
			if (count%1000 == 0) {
				logger.info("successfully put 1k metrics to kv");
			}
		}
		long end = System.currentTimeMillis();
		logger.info("total time to insert:" + (end-start) + " msec");
	}

	/**
	 * Writes into the older attribute table with the metric text in its original case, unlike
	 * putOneMapping, which lowercases it.
	 */
	public void storeAllMetricsInDBForMigrationFromKV(List<IntegerToMetricKeyMapping> allData) {
		if (allData==null || allData.isEmpty()) {
			logger.info("allData is empty, return.");
			return ;
		}
		createTables();
		logger.info("put metric key size:" + allData.size());
		long start = System.currentTimeMillis();
		int count=0;
		// Reused on every iteration; both slots are rebound before each execute.
		Statement[] stmts = new Statement[2];
		for (IntegerToMetricKeyMapping oneMapping: allData) {
			MetricKey key = oneMapping.metricKey;
			int id = Integer.parseInt(oneMapping.intVal);

			try {
				String attribute = key.getAttribute().toLowerCase();
				String keyStr = key.getMetric();
				stmts[0] = client.bindStatement(Q_INSERT_ATTRIBUTE_TABLE_FROM_KV,
						attribute, keyStr, id);
				stmts[1] = client.bindStatement(Q_INSERT_METRIC_ID_TABLE, id,
						keyStr);
				client.execute(stmts);
			} catch (DBException ex) {
				logger.error("error in putOneMapping", ex);
				throw new RuntimeException(ex);
			}

			count++;
			if (count%1000 == 0) {
				logger.info("successfully put 1k metrics from kv to " + ATTRIBUTE_TABLE_OLD );
			}
		}
		long end = System.currentTimeMillis();
		logger.info("total time to insert:" + (end-start) + " msec");
	}

	static final String Q_SELECT_ALL = "select " + METRIC_ID_COL + " , "
			+ METRIC_KEY_COL + " from " + METRIC_ID_TABLE;

	/**
	 * Initialises the client itself, then scans the whole metric_id table page by page, returning
	 * each id as a string with its raw metric text.
	 */
	@Override
	public List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration() {
		client.init();
		List<IntegerToMetricKeyMapping> retVal = new ArrayList<>();
		try {
			Statement st = new SimpleStatement(Q_SELECT_ALL);
			st.setFetchSize(LIMIT_SIZE);
			ResultSet rs = client.executeRead(st);
			Iterator<Row> iter = rs.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				Integer metricId = r.getInt("metric_id");
				String metricString = r.getString("metric_key");
				IntegerToMetricKeyMapping val = new IntegerToMetricKeyMapping(metricId.toString(),
						metricString);
				retVal.add(val);
			}
			return retVal;
		} catch (DBException ex) {
			logger.error("caught error:", ex);
			throw new RuntimeException(ex);		
		}
	}

	static final String Q_DELETE_FROM_ATTRIBUTE_TABLE = "delete from " + ATTRIBUTE_TABLE + " where " + 
			ATTRIBUTE_COL + " = ? and " + METRIC_KEY_COL + " = ? ";

	static final String Q_DELETE_FROM_METRIC_ID_TABLE = "delete from " + METRIC_ID_TABLE + " where " +
			METRIC_ID_COL + " = ? ";

	/**
	 * Deletes the attribute row found from the key's lowercased attribute and metric, and the id
	 * row; the caches and regions are not changed here, so a mapping already cached stays visible
	 * until it expires or is evicted.
	 */
	private void removeOneMetricKey(MetricKey key, int id) {
		Statement[] stmts = new Statement[2];
		try {
			stmts[0] = client.bindStatement(Q_DELETE_FROM_ATTRIBUTE_TABLE,
					getAttributeStringValue(key), getMetricKeyForAttributeMetricTable(key));
			stmts[1] = client.bindStatement(Q_DELETE_FROM_METRIC_ID_TABLE, id);
			client.execute(stmts);
		} catch (DBException ex) {
			logger.error("error in putOneMapping", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Ids without a metric_id row are skipped, since the key needed to find the attribute row
	 * comes from that row.
	 */
	@Override
	public void removeMetricsFromDB(Collection<Integer> metricIdList) {
		logger.info("remove metric id size:" + metricIdList.size());
		client.init();
		for (Integer integer : metricIdList) {
			int oneId = integer;
			// Read straight from the table, bypassing the cache, so this neither fills the cache
			// nor queues region changes.
			MetricKey key = getMetricKeyFromIdDB(oneId);
			if (key != null) {
				logger.info("remove key:" + key.toString());
				removeOneMetricKey(key, oneId);
			}
		}
	}

	static final String Q_SELECT_ALL_METRIC_ID = "select " + METRIC_ID_COL + "  from " + METRIC_ID_TABLE;

	/**
	 * Full scan of the ids in the metric_id table, paged by LIMIT_SIZE.
	 */
	Set<Integer> getAllIntegerKeys() {
		Set<Integer> retVal = new HashSet<>();
		try {
			Statement st = new SimpleStatement(Q_SELECT_ALL_METRIC_ID);
			st.setFetchSize(LIMIT_SIZE);
			ResultSet rs = client.executeRead(st);
			Iterator<Row> iter = rs.iterator();
			while (iter.hasNext())
			{
				Row row = iter.next();
				retVal.add(row.getInt("metric_id"));
			}
			return retVal;
		} catch (DBException ex) {
			logger.error("caught error:", ex);
			throw new RuntimeException(ex);		
		}
	}

	/**
	 * Deletes every stored id not bound to any resource, but only when at least 1000 are unused:
	 * 999 unused ids means nothing is removed this time.
	 */
	@Override
	public void removeUnusedMetricKeys() {
		//step 1: get metric keys in use.
		IResourceDataService resourceDataService = SpringService.getInstance().getBean("resourceDataService",
				IResourceDataService.class);
		Set<Integer> allUsedMetricKeys = resourceDataService.getAllUsedMetricIdSetFromDB();
		logger.info("currently binded metric key size:" + allUsedMetricKeys.size());
		//step 2: get all metric keys in database.
		Set<Integer> allMetricIds = getAllIntegerKeys();
		removeLogger.info("usedMetricKeys size:" + allUsedMetricKeys.size());
		removeLogger.info("all metric keys size:" + allMetricIds.size());
		//step 3: get the diff.
		allMetricIds.removeAll(allUsedMetricKeys);
		// allMetricIds now holds only the unused ids.
		removeLogger.info("metric keys to be removed size:" + allMetricIds.size());
		//only run the removal when at least 1K metric keys are unused.
		int actionThreshold = 1000;
		if (allMetricIds.size() < actionThreshold) {
			removeLogger.info("it is less than 1K , so we will skip the action this time.");
			return;
		}
		// Drops the reference so the large used-id set can be collected while the deletion loop
		// runs.
		allUsedMetricKeys = null;
		for (Integer integer : allMetricIds) {
			int oneId = integer;
			MetricKey key = getMetricKeyFromIdDB(oneId);
			if (key != null) {
				logger.info("remove key:" + key.toString());
				removeOneMetricKey(key, oneId);
			}
		}
	}

	/**
	 * Appends a report to the file: cached ids grouped by lowercased attribute, each group's main
	 * region entry and this node's instanced set, then the ids found on only one side; I/O errors
	 * are logged, not thrown.
	 */
	public void dumpLRUCache(String filePath) {
		logger.warn("dump lru cache to file:" + filePath);
		BufferedWriter bw = null;
		try {
			FileWriter w = new FileWriter(filePath, true);
			
			bw = new BufferedWriter(w);
			long total = this.metricIdToKeyCacheLimited.size();
			bw.write("total entry in intId to MetricKey cache:" + total);
			bw.newLine();

			Map<String, Set<Integer>> attrMap = new HashMap<>();
			// A snapshot view; reading it does not load entries or refresh their access times.
			for (Map.Entry<Integer, MetricKey> entry: metricIdToKeyCacheLimited.asMap().entrySet()) {
				String attr = entry.getValue().getAttribute().toLowerCase();
				Set<Integer> keyIdList = attrMap.get(attr);
				if (keyIdList == null) {
					keyIdList = new HashSet<>();
					attrMap.put(attr, keyIdList);
				}
				keyIdList.add(entry.getKey());
			}

			for (Map.Entry<String, Set<Integer>> entry: attrMap.entrySet()) {
				Set<Integer> metricIdSet = entry.getValue();
				// Collects ids from both regions for the comparison, so a non-instanced id counts
				// as "in region" as well.
				Set<Integer> metricIdSetFromRegion = new HashSet<>();
				bw.write("attribute key:" + entry.getKey() + ", metric id list size:" + metricIdSet.size());
				bw.newLine();
				for (Integer id: metricIdSet) {
					MetricKey k = metricIdToKeyCacheLimited.getIfPresent(id);
					if (k != null) {
						bw.write("metric key:" + k.toString() + ", id:" + id);
						bw.newLine();
					}
				}
				bw.write("dump its attribute cache region (main) values.");
				bw.newLine();
				
				// The main region is keyed by the lowercased attribute, the same form used for the
				// grouping.
				MetricKeyAndId val = attributeMetricIdCacheMain.get(entry.getKey());
				if (val != null) {
					bw.write("metric key:" + val.key.toString() + ", id:" + val.id);
					bw.newLine();
					//add metricId to metricIdSetFromRegion, so later we can compare with metricIdSet
					metricIdSetFromRegion.add(val.id);
				}
				
				bw.write("dump its instance attribute cache region values.");
				bw.newLine();
				AttributeKeyOnSlice sliceAttrCompostie = new AttributeKeyOnSlice(myName, entry.getKey());
				MetricKeyAndIdSet valuesInRegion = this.attributeMetricIdCacheMap.get(sliceAttrCompostie);
				if (valuesInRegion ==null || valuesInRegion.metricIdSet==null || valuesInRegion.metricIdSet.isEmpty()) {
					bw.write("no metric ids for attribute:" + entry.getKey());
					bw.newLine();
				} else {
					bw.write("attribute key:" + entry.getKey() + ", metric id size in gemfire:" + valuesInRegion.metricIdSet.size());
					bw.newLine();
					for (MetricKeyAndId one: valuesInRegion.metricIdSet) {
						bw.write("metric key:" + one.key.toString() + ", id:" + one.id);
						bw.newLine();
						metricIdSetFromRegion.add(one.id);
					}
				}
				
				bw.write("diffing attribute cache and lru cache for attribute key:" + entry.getKey());
				bw.newLine();
				// Equal sets mean this attribute is in sync and the diff is skipped.
				if (metricIdSet.equals(metricIdSetFromRegion)) {
					bw.write("attribute:" + entry.getKey() + " gemfire region is in sync with LRU cache.");
					bw.newLine();
					continue;
				}
				// Ids cached here but missing from the regions.
				Set<Integer> metricIdSetInLRU = new HashSet<>(metricIdSet);
				metricIdSetInLRU.removeAll(metricIdSetFromRegion);
				if (metricIdSetInLRU.size()==0) {
					bw.write("every metric id in LRU is in attribute region.");
					bw.newLine();
				} else {
					bw.write("the following metric id in LRU , but not in attribute region.");
					bw.newLine();
					for (int id: metricIdSetInLRU) {
						bw.write("metric id:" + id);
						bw.newLine();
					}
				}
				// Ids in the regions but no longer in the cache.
				metricIdSetFromRegion.removeAll(metricIdSet);
				if (metricIdSetFromRegion.size() == 0) {
					bw.write("every metric id in attribute region is in LRU cache.");
					bw.newLine();
				} else {
					bw.write("the following metric id in attribute region, but not in LRU cache.");
					bw.newLine();
					for (int id: metricIdSetFromRegion) {
						bw.write("metric id:" + id);
						bw.newLine();
					}
				}
			}

		} catch (IOException ex) {
			logger.error("error:", ex);
		} finally {
			try {
				if (bw!=null) {
					bw.close();
				}
			} catch (Exception ex) {
				logger.error("error:", ex);
			}
		}
	}

	//enable attribute/metric id cache miss profiling.
	public void enableCacheMissProfiling(int percent) {
		// The percentage is read by the loader on each miss; 100 or more logs every load, and zero
		// or less logs none.
		logger.warn("enable lru cache miss profiling with percent:" + percent);
		this.percent = percent;
		this.profileCacheMiss = true;
	}

	//disable cache miss profiling.
	public void disableCacheMissProfiling() {
		// Resets both fields, so loads stop sampling at once.
		logger.warn("disable cache miss profiling");
		this.percent = 0;
		this.profileCacheMiss = false;
	}

	//profile cache stats.
    public static String CACHE_STATS_TABLE = "cache_stats_new";

    public static String CACHE_STATS_TABLE_OLD = "cache_stats";

	/**
	 * Partitioned by node and cache name with the newest rows first, so the latest stats for one
	 * cache are read from the front of its partition.
	 */
	private static String Q_CREATE_CACHE_STATS_TABLE = "create table if not exists " + CACHE_STATS_TABLE + " (id uuid , "
			+ "node_id uuid, cache_name varchar, hit_rate double, miss_rate double, "
			+ " hit_count bigint, miss_count bigint, "
			+ "request_count bigint, load_time bigint, eviction_count bigint, "
			+ "insert_time timestamp, load_count bigint, entry_count bigint, "
			+ "primary key ((node_id, cache_name), insert_time))"
			+ " with clustering order by (insert_time desc) ";

	public static String CACHE_MISS_TABLE = "cache_miss_new";

	public static String CACHE_MISS_TABLE_OLD = "cache_miss";

    /**
     * Clusters by time and then miss rate, newest first.
     */
    private static String Q_CREATE_CACHE_MISS_TABLE = "create table if not exists " + CACHE_MISS_TABLE + "(node_id uuid, cache_name text, insert_time timestamp, "
    		+ "miss_rate double, id uuid,  primary key ((node_id, cache_name), insert_time, miss_rate)) "
    		+ " with clustering order by (insert_time desc, miss_rate desc) ";

	public static String CACHE_LOAD_TABLE = "cache_load_new";

	public static String CACHE_LOAD_TABLE_OLD = "cache_load";

	/**
	 * Clusters by time and then load time, newest first.
	 */
	private static String Q_CREATE_CACHE_LOAD_TABLE = "create table if not exists " + CACHE_LOAD_TABLE
    		+ "(node_id uuid, cache_name text, insert_time timestamp, "
    		+ "load_time bigint, id uuid,  primary key ((node_id, cache_name), insert_time, load_time)) "
    		+ " with clustering order by (insert_time desc, load_time desc) ";

	public static String CACHE_REQUEST_TABLE = "cache_request_new";

	public static String CACHE_REQUEST_TABLE_OLD = "cache_request";

	/**
	 * Clusters by time and then request count, newest first.
	 */
	private static String Q_CREATE_CACHE_REQUEST_TABLE = "create table if not exists " + CACHE_REQUEST_TABLE
    		+ "(node_id uuid, cache_name text, insert_time timestamp, "
    		+ "request_count bigint, id uuid,  primary key ((node_id, cache_name), insert_time, request_count)) "
    		+ " with clustering order by (insert_time desc, request_count desc) ";

	/**
	 * Run from createTables only when profiling is on; any failure aborts table creation.
	 */
	void createProfilingTables() {
		try {
			client.executeWrite(Q_CREATE_CACHE_STATS_TABLE, new Object[0]);
			client.executeWrite(Q_CREATE_CACHE_MISS_TABLE, new Object[0]);
			client.executeWrite(Q_CREATE_CACHE_LOAD_TABLE, new Object[0]);
			client.executeWrite(Q_CREATE_CACHE_REQUEST_TABLE, new Object[0]);
		} catch (DBException ex) {
			logger.error("unable to create cache profiling tables.", ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 60*60*24*7 = 604800 seconds.
	 */
	private static Integer TIME_TO_LIVE_IN_SEC = 60*60*24*7; //hold data for one week.
	/**
	 * insert_time is set by the server through dateOf(now()), and each row expires after the
	 * time-to-live above.
	 */
	private static String Q_INSERT_CACHE_STATS = " insert into " + CACHE_STATS_TABLE
			+ " (insert_time, id, node_id, cache_name, hit_rate, miss_rate, hit_count, miss_count, "
			+ " request_count, load_time , eviction_count, load_count, entry_count) values" +
			" (dateOf(now()), ?,?,?,?,?, ?,?,?,?, ?, ?, ?)  using ttl " + TIME_TO_LIVE_IN_SEC;
	private static String Q_INSERT_CACHE_MISS = " insert into " + CACHE_MISS_TABLE
			+ " (node_id, cache_name, insert_time, miss_rate, id ) values (?, ?, dateOf(now()), ?, ?)  using ttl " + TIME_TO_LIVE_IN_SEC;
	private static String Q_INSERT_CACHE_LOAD = " insert into " + CACHE_LOAD_TABLE
			+ " (node_id, cache_name, insert_time, load_time, id) values (?, ?, dateOf(now()), ?, ?)  using ttl " + TIME_TO_LIVE_IN_SEC;
	private static String Q_INSERT_CACHE_REQUEST = " insert into " + CACHE_REQUEST_TABLE
			+ " (node_id, cache_name, insert_time, request_count, id) values(?,?,dateOf(now()),?,?)  using ttl " + TIME_TO_LIVE_IN_SEC;

	//record cache stats in cassandra.
	void logCacheStats(UUID id, String name, CacheStats cacheStats, long entryCount) {
		// Parsed before the try, so a process instance id that is not in UUID form throws out of
		// this method.
		UUID nodeId = UUID.fromString(PlatformEnvironment.getProcessInstanceId());
		try {
			// totalLoadTime is in nanoseconds; dividing by 1,000,000 stores milliseconds.
			client.executeWrite(Q_INSERT_CACHE_STATS,
					id, nodeId, name, cacheStats.hitRate(), cacheStats.missRate(),
					cacheStats.hitCount(), cacheStats.missCount(), cacheStats.requestCount(),
					cacheStats.totalLoadTime()/1000000, cacheStats.evictionCount(),
					cacheStats.loadCount(), entryCount);
			// The same row id links the four inserts; if one fails the rest are skipped and the
			// error is only logged.
			client.executeWrite(Q_INSERT_CACHE_MISS,
					nodeId, name, cacheStats.missRate(), id);
			client.executeWrite(Q_INSERT_CACHE_LOAD,
					nodeId, name, cacheStats.totalLoadTime()/1000000, id);
			client.executeWrite(Q_INSERT_CACHE_REQUEST,
					nodeId, name, cacheStats.requestCount(), id);

		} catch (Exception ex) {
			logger.error("error inserting rows into cassandra.", ex);
		}
	}

	//get analytics resource id for this persistence service.
	private Integer getLocalPersistenceResourceId() {
		// Once found the id is kept; while not found, each call repeats the lookup.
		if (localPersistenceResourceId != null) {
			return localPersistenceResourceId;
		}
		String ownName = PlatformEnvironment.getPersistenceResourceName();
		IResourceDataService resourceDataService = SpringService.getInstance().getBean("resourceDataService",
				IResourceDataService.class);
		List<ResourceData> resources = resourceDataService.fetchResources("vCenter Operations Adapter",
				"vC-Ops-Persistence", ownName);
		// Needs exactly one matching resource; zero or several leaves the id null, and the events
		// are then not sent.
		if (resources == null || resources.size()!=1) {
			logger.error("cannot find a unique resource for :" + ownName);
		} else {
			if (resources.get(0).getId() != null) {
				localPersistenceResourceId = resources.get(0).getId().getInternalId();
			} else {
				logger.error("resource:" + ownName + " does not have integer id.");
			}
		}
		logger.warn("analytics resource id:" + localPersistenceResourceId);
		return localPersistenceResourceId;
	}


	//CacheStatsCollector only generate LRU cache alerts for idToKey cache. We assume that key to id should keep
	//incrementing wit more metrics.
	class CacheStatsCollector implements Runnable {
		CacheStats idToKeyStats = null; //used to keep the stats got after every run.
		CacheStats keyToIdStats = null; //used to keep the stats got after every run.
		CacheStats idToKeyStatsToRecord = null; //used to keep the stats to record. 
		final long startUpTimeInMs = System.currentTimeMillis();
		//time after which the size and miss ratio checks start; only set when expireAfterRead is configured.
		Long sizeCheckAfterInMs = null;

		//set the threshold and send event.
		int lruSizeWarnThreshold = 1000000;
		/**
		 * Percent of misses, per collector interval, above which the miss alert fires.
		 */
		int cacheMissThreshold = 10;

		/**
		 * Keeps a raised size alert from being sent again until a cancel resets it.
		 */
		boolean warnEventSent = false;
		boolean cacheMissEventSent = false;
		/**
		 * False only during the first run, which sends a cancel for any condition that is below
		 * its threshold, clearing alerts left open from before.
		 */
		boolean runOnce = false;

		private void sendCacheSizeEvent(boolean cancel) {
			Integer resourceId = getLocalPersistenceResourceId();
			if (resourceId != null) {
				MessageEvent me = new MessageEvent();
				String m = "Actively used metric key size too big.";
				me.setNotificationMessage(m);
				me.setEventClass(5);
				me.setEventSubclass(13);
				me.setResId(resourceId);
				me.setStartDate(System.currentTimeMillis());
				if (cancel) {
					me.setCancelDate(System.currentTimeMillis());
				}
				me.setType(1);
				me.setUpdateDate(me.getStartDate());
				me.setState(1);
				me.setCriticality(2);
				me.setWatchWaitCycle(1);
				me.setManagedExternally(true);
				logger.warn("send a metric key size event, cancel:" + cancel);
				PersistenceService.theAnalyticsClient.addEvent(me);
			}
		}

		private void sendCacheMissEvent(boolean cancel) {
			Integer resourceId = getLocalPersistenceResourceId();
			if (resourceId != null) {
				MessageEvent me = new MessageEvent();
				String m = "Metric Key LRU Cache miss ratio is high.";
				me.setNotificationMessage(m);
				me.setEventClass(5);
				me.setEventSubclass(13);
				me.setResId(resourceId);
				me.setStartDate(System.currentTimeMillis());
				if (cancel) {
					me.setCancelDate(System.currentTimeMillis());
				}
				me.setType(1);
				me.setUpdateDate(me.getStartDate());
				me.setState(1);
				me.setCriticality(2);
				me.setWatchWaitCycle(1);
				me.setManagedExternally(true);
				logger.warn("send a cache miss ration high event, cancel:" + cancel);
				PersistenceService.theAnalyticsClient.addEvent(me);
			}
		}

		/**
		 * Records both caches' stats as deltas since the previous run, then raises or cancels the
		 * size and miss-rate alerts for the id-to-key cache.
		 */
		@Override
		public void run() {
			if (logger.isDebugEnabled()) {
				logger.debug("CacheStatsCollector runs.");
			}
			// Stats counters are cumulative; the previous snapshot is kept so each record covers
			// one interval.
			CacheStats idToKeyStatsCurrent = metricIdToKeyCacheLimited.stats();
			long idToKeyTotal = metricIdToKeyCacheLimited.size();
			CacheStats keyToIdStatsCurrent = metricKeyToIdCacheLimited.stats();
			long keyToIdTotal = metricKeyToIdCacheLimited.size();

			// CacheStats.minus subtracts every counter, so the miss rate below covers only this
			// interval; the first run records the totals since startup.
			if (idToKeyStats!=null) {
				idToKeyStatsToRecord = idToKeyStatsCurrent.minus(idToKeyStats);
			} else {
				idToKeyStatsToRecord = idToKeyStatsCurrent;
			}

			// The key-to-id stats are recorded but never used for alerts.
			CacheStats keyToIdStatsToRecord = keyToIdStatsCurrent;
			if (keyToIdStats!=null) {
				keyToIdStatsToRecord = keyToIdStatsCurrent.minus(keyToIdStats);
			}

			// Saved as the baseline for the next run's deltas.
			idToKeyStats = idToKeyStatsCurrent;
			keyToIdStats = keyToIdStatsCurrent;
			//now log into cassandra.
			logCacheStats(UUID.randomUUID(), "MetricIdToKeyCache", idToKeyStatsToRecord, idToKeyTotal);
			logCacheStats(UUID.randomUUID(), "MetricKeyToIdCache", keyToIdStatsToRecord, keyToIdTotal);

			//start checking 4 hours after the read expiry has passed since startup.
			if (sizeCheckAfterInMs == null && (expireAfterReadInHours!=null && expireAfterReadInHours.intValue()>0)) {
				// Example: with a 24-hour read expiry the checks start at startup plus
				// (24+4)*60*60*1000 = 100,800,000 ms; with no read expiry they never start.
				sizeCheckAfterInMs = startUpTimeInMs + (expireAfterReadInHours.intValue()+4)*60*60*1000;
			}
			//calculate missRate (in percent) based on the diff.
			int missRate = (int) (idToKeyStatsToRecord.missRate()*100);
			// A delta miss rate of 0.153 truncates to 15, which exceeds 10 and raises the miss
			// alert once the check window has opened.
			if (sizeCheckAfterInMs != null && (System.currentTimeMillis() > sizeCheckAfterInMs)) {
				if (warnEventSent==false) {
					if (idToKeyTotal > lruSizeWarnThreshold) {
						sendCacheSizeEvent(false);
						warnEventSent = true;
					}
				}

				if (cacheMissEventSent == false) {
					if (missRate > cacheMissThreshold) {
						sendCacheMissEvent(false);
						cacheMissEventSent = true;
					}
				}
			}

			//send a cancel event for idToKey cache.
			if ((this.warnEventSent || !this.runOnce) && idToKeyTotal < lruSizeWarnThreshold) {
				// Cancels need a strictly lower value and alerts a strictly higher one, so exactly
				// 1,000,000 entries neither raises nor cancels.
				sendCacheSizeEvent(true);
				warnEventSent = false;
			}

			//send a cancel event for cache miss ratio.
			if ((this.cacheMissEventSent || !this.runOnce) && missRate < cacheMissThreshold) {
				// A miss rate of exactly 10 likewise neither raises nor cancels.
				sendCacheMissEvent(true);
				cacheMissEventSent = false;
			}
			this.runOnce = true;
		}
	};

	public CassandraClient getClient() {
		return client;
	}

	public void setClient(CassandraClient client) {
		this.client = client;
	}

	public Integer getMaxMetricKeySize() {
		return maxMetricKeySize;
	}

	public void setMaxMetricKeySize(Integer maxMetricKeySize) {
		this.maxMetricKeySize = maxMetricKeySize;
	}

	public int getMaxInstanceMetricIdSize() {
		return maxInstanceMetricIdSize;
	}

	public void setMaxInstanceMetricIdSize(int maxInstanceMetricIdSize) {
		this.maxInstanceMetricIdSize = maxInstanceMetricIdSize;
	}

	public Integer getExpireAfterReadInHours() {
		return expireAfterReadInHours;
	}

	public void setExpireAfterReadInHours(Integer expireAfterReadInHours) {
		this.expireAfterReadInHours = expireAfterReadInHours;
	}

	public Integer getExpireAfterWriteInHours() {
		return expireAfterWriteInHours;
	}

	public void setExpireAfterWriteInHours(Integer expireAfterWriteInHours) {
		this.expireAfterWriteInHours = expireAfterWriteInHours;
	}

	public Integer getCacheProfileInMinutes() {
		return cacheProfileInMinutes;
	}

	public void setCacheProfileInMinutes(Integer cacheProfileInMinutes) {
		this.cacheProfileInMinutes = cacheProfileInMinutes;
	}

	public void setIdGenerator(ClusterUIDGeneratorKVImpl idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setRemoteExecutor(RemoteExecutor remoteExecutor) {
		this.remoteExecutor = remoteExecutor;
	}

	/**
	 * Must be set before init and before any cache activity, since both the schedule and the
	 * threshold submissions use it.
	 */
	public void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	public void setCacheCleanupExecutor(ScheduledExecutorService cacheCleanupExecutor) {
		this.cacheCleanupExecutor = cacheCleanupExecutor;
	}

	public void setLruCacheChangeThreshold(Integer lruCacheChangeThreshold) {
		this.lruCacheChangeThreshold = lruCacheChangeThreshold;
	}

	public void setAttributeCacheUpdateInMinutes(
			Integer attributeCacheUpdateInMinutes) {
		this.attributeCacheUpdateInMinutes = attributeCacheUpdateInMinutes;
	}

	/**
	 * Executors, configuration and the Geode cache still come from the setters, which must all run
	 * before init.
	 */
	public MetricKeyDataServiceCassandraImpl(CassandraClient client
			, ClusterUIDGeneratorKVImpl idGenerator
			, RemoteExecutor remoteExecutor) {
		this.client = client;
		this.idGenerator = idGenerator;
		this.remoteExecutor = remoteExecutor;
	}

	/**
	 * Leaves every dependency to the setters.
	 */
	public MetricKeyDataServiceCassandraImpl() {
	}


	/**
	 * Guava's size, which may include entries that have expired but not yet been cleaned up.
	 */
	public long getLRUCacheTotalCount() {
		return metricIdToKeyCacheLimited.size();
	}

	/**
	 * The id-to-key delta from the collector's last run; null before its first run or when
	 * profiling is off.
	 */
	public CacheStats getLRUCacheStats() {
		return cacheStatsCollector.idToKeyStatsToRecord;
	}

	public int getAttributeCacheFullSyncFailure() {
		return handleLRUUpdate.fullSyncFailureCount;
	}

	LoadingCache<Integer, MetricKey> getMetricIdToKeyCacheLimited() {
		return metricIdToKeyCacheLimited;
	}

	HandleLRUCacheChange getHandleLRUUpdate() {
		return handleLRUUpdate;
	}

	Cache<MetricKey, Integer> getMetricKeyToIdCacheLimited() {
		return metricKeyToIdCacheLimited;
	}

	/**
	 * Prints how a sample key splits into attribute and instanced flag, then shows that a set
	 * backed by ConcurrentHashMap can be changed while it is being iterated without
	 * ConcurrentModificationException.
	 */
	public static void main(String[] argv) {
		final String keyStr = "Instance Attributes|collected_resources";
		MetricKey key = MetricKey.parseMetricKey(keyStr);
		System.out.println("attr:" + key.getAttribute() + ", isInstanced:" + key.isInstanced());
		System.out.println("attr lower:" + key.getAttribute().toLowerCase());
		Set<String> nameSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		
		nameSet.add("ONE");
		nameSet.add("TWO");
		nameSet.add("THREE");
		
		int i=0;
		for (String name: nameSet) {
			System.out.println(name);
			i++;
			if (i==2) {
				// An element added during iteration may or may not show up in the rest of the same
				// loop; the second loop shows all four.
				nameSet.add("FOUR");
			}
		}
		
		System.out.println("another");
		for (String name : nameSet) {
			System.out.println(name);
		}
	}
}
