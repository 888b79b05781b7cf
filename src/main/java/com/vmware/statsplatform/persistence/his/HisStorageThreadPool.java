package com.vmware.statsplatform.persistence.his;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.PropertyChanges;
import com.integrien.alive.common.util.ThreadPool;
import com.integrien.alive.common.util.WorkItem;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedRelationResourceId;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A special thread pool to store resource properties into HIS database via HIS data service.
 */
public class HisStorageThreadPool extends ThreadPool {
	private static final Logger logger = Logger.getLogger(HisStorageThreadPool.class);
	private static volatile HisStorageThreadPool instance = null;

	public static HisStorageThreadPool getInstance() {
		return instance;
	}

	/** Any number of worker items greater than this value means classic 'producer/consumer' queue is full. */
	private final int maxWorkItemsCount;
	private final String threadPoolName;
	/** Property changes are for resources, found in this service. */
	private final IResourceDataCachingService resourceDataCachingService;
	/** Property changes will be saved by calls of this service. */
	private final IHistoricalDataService hisDataService;
	/** Callback for asynchronous processing. */
	private HisStorageWorkItemCompletionHandler completionHandler;

	public HisStorageThreadPool(int threadCount, int maxWorkItemsCount, String threadPoolName) {
		// The queue capacity equals maxWorkItemsCount, the same limit addData checks before adding
		// work.
		super(threadCount, threadPoolName, new ArrayBlockingQueue<Runnable>(maxWorkItemsCount), 5);
		this.threadPoolName = threadPoolName;
		this.maxWorkItemsCount = maxWorkItemsCount;

		resourceDataCachingService = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
				IResourceDataCachingService.class);
		hisDataService = SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class);

		// The most recently constructed pool replaces any earlier one as the shared instance;
		// getInstance returns null until a pool has been built.
		instance = this;
	}

	public void setWorkItemCompletionHandler(HisStorageWorkItemCompletionHandler completionHandler) {
		this.completionHandler = completionHandler;
	}


	/**
	 * Add data to thread pool queue
	 */
	public void addData(int resourceId, int aiResourceId, PropertyChanges propertyChanges,
			boolean confirmStoredProperties) {
		// Synchronized so that checking the work item count and adding the work item happen atomically.
		synchronized (this) {
			int currentCount = this.numberWorkItems();
			// The count check and addWork share the lock on this pool, so concurrent callers
			// cannot both take the last free slot; once the limit is reached the data is dropped
			// here rather than passed to the pool.
			if (currentCount < this.maxWorkItemsCount) {
				// Normal flow. Pass it to the pool.
				this.addWork(new HisStorageWorkItem(resourceId, aiResourceId, propertyChanges, confirmStoredProperties));
			} else {
				// Work items count reached the max count, the queue is full. Property changes will be dropped.
				Statistics.incrementNumberOfDroppedProperties(propertyChanges.size());

				logger.warn("Property data of resourceId = " + resourceId + ", airId = " + aiResourceId + " with " +
						propertyChanges.size() + " changes won't be saved to HIS database. " + this.threadPoolName +
						" queue is full, number of work items = " + currentCount);
			}
		}
	}


	/**
	 * Stops HIS storage thread pool.
	 */
	public void stop() {
		this.shutdown();

		logger.info("Purge all HIS storage work items.");
		// Items cleared here never run, so they are neither counted in Statistics nor reported to
		// the completion handler.
		this.getQueue().clear(); // queued items are dropped regardless of the current state
	}

	/**
	 * @return number of items in the queue
	 */
	public int getQueueSize() {
		return this.getQueue().size();
	}

	/**
	 * Saves property changes in the storage.
	 */
	public class HisStorageWorkItem extends WorkItem {
		public final int resourceId;
		public final int aiResourceId;
		public final PropertyChanges propertyChanges;
		public final boolean confirmStoredProperties;

		public HisStorageWorkItem(int resourceId, int aiResourceId,
				PropertyChanges propertyChanges, boolean confirmStoredProperties) {
			this.resourceId = resourceId;
			this.aiResourceId = aiResourceId;
			this.propertyChanges = propertyChanges;
			this.confirmStoredProperties = confirmStoredProperties;
		}

		/** 
		 * Saves the property changes, updates the statistics and notifies the completion handler.
		 */
		public void run() {
			boolean succeeded = false;
			try {
				savePropertyChanges(resourceId, aiResourceId, propertyChanges);
				succeeded = true; // only reached when no exception is thrown; all other cases count as failed
			} catch (Exception e) {
				logger.error("Save property data failed for resourceId = " + resourceId
						+ ", airId = " + aiResourceId + ", error: " + e.getMessage());
				logger.info(e.getMessage(), e);
			} finally {
				// do it regardless of exception catch or succeeded value
				Statistics.incrementNumberOfProcessedProperties(propertyChanges != null ? propertyChanges.size() : 0,
						succeeded);

				if (completionHandler != null) {
					completionHandler.onComplete(this, succeeded);
				}
			}
		}


		/**
		 * Actually saves property changes to the storage.
		 */
		public void savePropertyChanges(int resourceId, int aiResourceId, PropertyChanges propertyChanges) {
			// Null or empty changes are rejected with an exception, which run records as a failed
			// save.
			if (propertyChanges == null || propertyChanges.size() <= 0) {
				throw new IllegalArgumentException("propertyChanges is " +
						(propertyChanges == null ? "null" : "empty"));
			}

			assert propertyChanges.size() > 0;

			// An integer id unknown to the caching service makes the save fail.
			XDBDocumentID docId = resourceDataCachingService.getIdByIntegerId(resourceId);
			if (docId != null) {
				HisResourceData hisResource = hisDataService.retrieveHistoricalResource(docId.getUUID());
				// With no historical record yet, one is built from the cached resource data; if
				// that is missing too, the save fails below.
				if (hisResource == null) {
					hisResource = createHisResourceDataFromCachingService(resourceId);
				}
				if (hisResource != null) {
					long updateTime = System.currentTimeMillis();
					long propTime = getPropertyTime(propertyChanges);
					Date startDate = hisResource.getStartDate();
					// The latest property timestamp becomes the start date only if it is positive
					// and later than the stored one; otherwise the current time is used. With a
					// stored start date of 1000, a timestamp of 1500 gives 1500, while 900 or 0
					// gives now.
					if (propTime > 0 && (startDate == null || propTime > startDate.getTime()) ) {
						updateTime = propTime;
					}
					// The given changes replace the resource's property list as a whole.
					hisResource.setResourceProperties(convertProperties(propertyChanges.getPropertyData()));
					hisResource.setStartDate(new Date(updateTime));
					hisDataService.insertOrUpdatePropertyActionResource(hisResource, null);
				} else {
					throw new RuntimeException("Failed to retrieve historical data for resourceId " + resourceId);
				}
			} else {
				throw new RuntimeException("XDBDocumentID is null for resourceId " + resourceId);
			}
		}
	}

	/**
	 * Getting max time stamp in the set of properties linked with resource
	 */
	private long getPropertyTime(PropertyChanges propertyChanges) {
		assert propertyChanges != null && propertyChanges.size() > 0;
		// Stays 0 when no change has a timestamp; null timestamps are skipped.
		long time = 0;
		for (MetricData data : propertyChanges.getPropertyData().values()) {
			if(data.getTimestamp() != null && data.getTimestamp() > time) {
				time = data.getTimestamp();
			}
		}
		return time;
	}

	/**
	 * Convert resource data from caching service to HisResourceData instance.
	 */
	private HisResourceData createHisResourceDataFromCachingService(int resourceId) {
		HisResourceData result = null;
		ResourceCache resourceCache = resourceDataCachingService.getResourceCache();
		CachedResourceData resourceData = resourceCache != null
				? resourceCache.getCachedResData(resourceId, false) : null;
		if (resourceData != null) {
			result = new HisResourceData(resourceData.getDocId());
			result.setResourceKey(resourceData.getResourceKey());
			result.setCreationTime(resourceData.getCreationTime());
			result.setMonitoringInterval(resourceData.getMonitoringInterval());
			result.setType(resourceData.getResourceKindType());
			result.setSubType(resourceData.getResourceKindSubType());
			// the basic set of children
			Collection<CachedRelationResourceId> children = resourceData.getRelationIds();
			if (children != null && children.size() > 0) {
				List<RelationResourceId> newChildren = new ArrayList<RelationResourceId>(children.size());
				for (CachedRelationResourceId child : children) {
					CachedResourceData childData = resourceCache.getCachedResData(child.getResourceId(), false);
					// Children missing from the cache are left out, so the stored relation list
					// can be shorter than the cached one; with no children the relations are not
					// set at all.
					if (childData != null) {
						RelationResourceId newChild = new RelationResourceId(child.getRelation(),
								child.getRelationType(), childData.getDocId(), child.getAdapterId(), child.getCreationTime());
						newChildren.add(newChild);
					}
				}
				result.setRelationResourceIds(newChildren);
			}
		}

		return result;
	}

	/**
	 * Converts UAPI map of properties to HIS resource properties collection.
	 */
	private static List<ResourceProperty> convertProperties(Map<MetricKey, MetricData> properties) {
		List<ResourceProperty> result = new ArrayList<ResourceProperty>();
		for (MetricData md : properties.values()) {
			MetricKey metricKey = md.getMetricKey();
			// Entries without a metric key are skipped; a numeric value takes precedence over the
			// string value when both are present.
			if (metricKey != null) {
				ResourcePropertyType type;
				String value;
				if (md.getValue() != null) {
					type = ResourcePropertyType.NUMBER;
					value = md.getValue().toString();
				} else {
					type = ResourcePropertyType.STRING;
					value = md.getStringValue();
				}
				ResourceProperty resourceProperty = new ResourceProperty(type, metricKey.getMetric(), value);
				result.add(resourceProperty);
			}
		}

		return result;
	}


	/**
	 * Handler after completion of work item.
	 */
	public interface HisStorageWorkItemCompletionHandler {
		public void onComplete(HisStorageWorkItem workItem, boolean succeeded);
	}

	/** 
	 * Statistics since last call of {@link #getAndReset() }.
	 * This is a single-turn ('one-time') counters class: there is always a single instance, buffering all the numbers
	 * from the same period of time. On each call of {@link #getAndReset() }, the current instance is replaced with another,
	 * empty one, whereas the old one is returned to caller.
	 */
	public static class Statistics {
		private static Statistics inst = new Statistics();

		public int numberOfStoredResources = 0;
		public int numberOfStoredProperties = 0;
		public int numberOfFailedResources = 0;
		public int numberOfFailedProperties = 0;
		public int numberOfDroppedResources = 0;
		public int numberOfDroppedProperties = 0;

		/**
		 * Swapping under the class lock means every increment lands in exactly one period, and the
		 * returned instance is no longer updated after the swap.
		 */
		public static synchronized Statistics getAndReset() {
			Statistics result = inst;
			inst = new Statistics();
			return result;
		}

		public static synchronized void incrementNumberOfProcessedProperties(int count, boolean succeeded) {
			if (succeeded) {
				inst.numberOfStoredResources++;
				inst.numberOfStoredProperties += count;
			} else {
				inst.numberOfFailedResources++;
				inst.numberOfFailedProperties += count;
			}
		}

		public static synchronized void incrementNumberOfDroppedProperties(int count) {
			// Each rejected addData call counts as one dropped resource.
			inst.numberOfDroppedResources++;
			inst.numberOfDroppedProperties += count;
		}
	}
}
