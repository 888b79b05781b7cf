/*
 * Creates and serves four distributed cache regions behind activity queues: node entries,
 * per-queue locks, the last activity per queue, and completed activity ids. initialize must run
 * first, because it records the local member name as node id and fills the region fields that
 * load, addQueue, deleteQueue and the local-queue queries read. Creates in the last-activity
 * region, updates there too, and creates in the completed region are passed to registered
 * listeners by two inner cache listeners. Entries in those two regions expire after fixed times.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.QueueDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.ExpirationAction;
import org.apache.geode.cache.ExpirationAttributes;
import org.apache.geode.cache.PartitionAttributes;
import org.apache.geode.cache.PartitionAttributesFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * Provides access to the Queue regions
 * Creates and initializes the regions
 * Loads initial data.
 */
public class RegionsManager {
	/**
	 * Set by initialize and read again by getUpNodes, so calling getUpNodes before initialize
	 * fails with a NullPointerException.
	 */
	private Cache cache;
	/**
	 * Name of this cache's distributed member; getUpNodes adds it itself because
	 * getAllOtherMembers leaves the local member out.
	 */
	private String nodeId; // local node id

	// regions
	private Region<String, Long> nodesRegion = null;
	/**
	 * Its key set is the set of known queues, and the entries whose primary copy sits on this
	 * member decide which queues this node serves.
	 */
	private Region<QueueId, QueueLock> queuesRegion = null;
	/**
	 * Colocated with queuesRegion, so a queue's entry lives on the same member as that queue's
	 * lock; entries expire 300 seconds after their last write.
	 */
	private Region<QueueId, ActivityKey> lastActivitiesRegion = null;
	/**
	 * Replicated to every member so each member's listener sees new ids; each member destroys its
	 * own copy 15 seconds after it is written.
	 */
	private Region<UUID,UUID> completedRegion = null;

	/**
	 * Copy-on-write lists let cache listener threads iterate while other threads add or clear
	 * listeners, with no locking and no ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<NewActivityListener> newActivitylisteners =
			new CopyOnWriteArrayList<NewActivityListener>();
	private CopyOnWriteArrayList<CompletedActivityListener> completedListeners =
			new CopyOnWriteArrayList<CompletedActivityListener>();

	private static final String NODES_REGION = "Activity-Nodes";
	private static final String QUEUES_REGION = "Activity-Queues";
	private static final String LAST_ACTIVITIES_REGION = "Activity-QueueLastActivity";
	private static final String COMPLETED_REGION = "Activity-Completed";

	// expiration times
	private static final int LAST_ACTIVITIY_EXPIRY_TIME = 5 * 60; // seconds
	private static final int COMPLETED_EXPIRY_TIME = 15; // seconds

	private static final Logger logger = Logger.getLogger(RegionsManager.class);

	/**
	 * Create the regions
	 */
	public void initialize(Cache cache) {
		this.cache = cache;

        DistributedSystem system = cache.getDistributedSystem();
        DistributedMember member = system.getDistributedMember();
        nodeId = member.getName();
        // The member name becomes the node id; the assert only runs with assertions enabled,
        // otherwise a null or empty name passes through.
        assert(nodeId != null && !nodeId.isEmpty());

        logger.info("node id: " + nodeId);

	    createRegions(cache);
	}

	/**
	 * Must run after initialize. putAll overwrites, so a lock already held for a listed queue is
	 * replaced by an unlocked one. With 250 ids the loop sends two batches of 100 and the tail
	 * sends the last 50.
	 */
	void load() {
		// load queue ids from the queue data service
		QueueDataService ds = SpringService.getInstance().getBean("activityQueueDataService", QueueDataService.class);
		Collection<QueueId> queueIds = ds.getAll();
		if (queueIds == null || queueIds.isEmpty()) {
			return;
		}

		// load data into the queues region in batches
		int batchSize = 100;
		Map<QueueId, QueueLock> tmp = new HashMap<QueueId, QueueLock>(batchSize);
		for (QueueId queueId : queueIds) {
			tmp.put(queueId, QueueLock.createUnlockedLock(queueId));
			if (tmp.size() >= batchSize) {
				queuesRegion.putAll(tmp);
				tmp = new HashMap<QueueId, QueueLock>(batchSize);
			}
		}
		if (!tmp.isEmpty())
			queuesRegion.putAll(tmp);
	}

	/**
	 * Add new listener for new activity
	 */
	void addNewActivityListener(NewActivityListener listener) {
		// Null is ignored; the list does not check for duplicates, so the same listener added
		// twice is called twice per event.
		if (listener != null)
			newActivitylisteners.add(listener);
	}

	/**
	 * Add new listener for new completed activity
	 */
	void addCompletedActivityListener(CompletedActivityListener listener) {
		if (listener != null)
			completedListeners.add(listener);
	}

	public void clearListeners() {
		newActivitylisteners.clear();
		completedListeners.clear();
	}

    /**
     * Returns true if the primary copy of the queue is held by the local node
     */
    boolean isLocalQueue(QueueId queueId) {
    	// False before initialize, for a null id, or when this member holds only a redundant copy,
    	// since getLocalPrimaryData keeps only buckets whose primary is here.
    	if (queueId == null || queuesRegion == null)
    		return false;

    	Region<QueueId, QueueLock> localEntries =
    	        PartitionRegionHelper.getLocalPrimaryData(queuesRegion);
    	if (localEntries == null)
    		return false;

    	return localEntries.containsKey(queueId);
    }

    /**
     * Returns local queue ids
     */
    Set<QueueId> getLocalQueues() {
    	if (queuesRegion == null)
    		return Collections.emptySet();

    	Region<QueueId, QueueLock> localEntries =
    	        PartitionRegionHelper.getLocalPrimaryData(queuesRegion);
    	if (localEntries == null)
    		return Collections.emptySet();

    	// Copied so the caller gets a snapshot that does not change when buckets move between
    	// members.
    	return new HashSet<QueueId>(localEntries.keySet());
    }

    /**
     * Returns local node id
     */
	String getNodeId() {
		return nodeId;
	}

	Region<String, Long> getNodesRegion() {
		return nodesRegion;
	}

	Region<QueueId, QueueLock> getQueuesRegion() {
		return queuesRegion;
	}

	Region<QueueId, ActivityKey> getLastActivitiesRegion() {
		return lastActivitiesRegion;
	}

	Region<UUID,UUID> getCompletedRegion() {
		return completedRegion;
	}

	// add the queue to the store
	void addQueue(QueueId queueId) {
		// Null ids are ignored; calling before initialize throws NullPointerException because
		// queuesRegion is still null.
		if (queueId == null)
			return;

		// containsKey skips building a lock for known queues; putIfAbsent covers another member
		// adding the same queue in between, so an existing, possibly locked, entry is never
		// replaced.
		if (!queuesRegion.containsKey(queueId)) {
			queuesRegion.putIfAbsent(queueId, QueueLock.createUnlockedLock(queueId));
		}
	}


	// remove the queue from the store
	void deleteQueue(QueueId queueId) {
		if (queueId == null)
			return;
		// Only the lock entry goes; a last-activity entry for the same queue stays until its
		// 300-second time to live runs out.
		queuesRegion.remove(queueId);
	}

    /**
     * Clear all content of regions
     */
    public void clearRegions() {

    	// Keys are copied to a list first so removal does not run over a live key set;
    	// completedRegion is not touched. Removals raise destroy events, which the listeners below
    	// ignore since they handle only create and update.
    	if (queuesRegion != null) {
    		List<QueueId> qs = new ArrayList<QueueId>(queuesRegion.keySet());
    		for (QueueId q : qs) queuesRegion.remove(q);
    	}

    	if (lastActivitiesRegion != null) {
    		List<QueueId> qs = new ArrayList<QueueId>(lastActivitiesRegion.keySet());
    		for (QueueId q : qs) lastActivitiesRegion.remove(q);
    	}

    	if (nodesRegion != null) {
    		List<String> ns = new ArrayList<String>(nodesRegion.keySet());
    		for (String n : ns) nodesRegion.remove(n);
    	}

    }


	/**
	 * Each region is built only while its field is null, so a second call keeps existing regions;
	 * a failure is logged and rethrown, leaving earlier regions in place.
	 */
	private void createRegions(Cache cache) {
		// number of copies of regions to support HA
		int redundancyLevel = GemfireProperties.getLoadedProperties().getShardRedundancyLevel();

        // Nodes
	    if (nodesRegion == null) {
	    	try {
	            PartitionAttributesFactory<String, Long> paf = new PartitionAttributesFactory<String, Long>();
	            // The configured redundancy replaces the shortcut's default copy count; a level of
	            // 1 keeps each bucket on two members.
	            paf.setRedundantCopies(redundancyLevel);
	            PartitionAttributes<String, Long> attrs = paf.create();
	            RegionFactory<String, Long> factory =
	                cache.createRegionFactory(RegionShortcut.PARTITION_REDUNDANT);
	            factory.setPartitionAttributes(attrs);
	        	nodesRegion = factory.create(NODES_REGION);
	    	} catch (Exception e) {
	        	logger.error("Failed to create region " + NODES_REGION, e);
	        	throw e;
	    	}
	    }

        // Queues
	    if (queuesRegion == null) {
	    	// Must be built before the last-activity region, which names this region's full path
	    	// for colocation.
	    	try {
	    		PartitionAttributesFactory<QueueId, QueueLock> paf =
	    		    new PartitionAttributesFactory<QueueId, QueueLock>();
	            paf.setRedundantCopies(redundancyLevel);
	            PartitionAttributes<QueueId, QueueLock> attrs = paf.create();

	    		RegionFactory<QueueId, QueueLock> factory =
	                cache.createRegionFactory(RegionShortcut.PARTITION_REDUNDANT);
	        	factory.setPartitionAttributes(attrs);
	        	queuesRegion = factory.create(QUEUES_REGION);
	    	} catch (Exception e) {
	        	logger.error("Failed to create region " + QUEUES_REGION, e);
	        	throw e;
	    	}
	    }

	    // Last Activities of queues. This is used to trigger new activity notifications
	    if (lastActivitiesRegion == null) {
	    	try {
	    		PartitionAttributesFactory<QueueId, ActivityKey> paf =
	    		    new PartitionAttributesFactory<QueueId, ActivityKey>();
	            paf.setRedundantCopies(redundancyLevel);
	            // make this region colocated with the queues region in that the entries
	            // will stay on the same node as the corresponding queue
	            paf.setColocatedWith(queuesRegion.getFullPath());
	            PartitionAttributes<QueueId, ActivityKey> attrs = paf.create();

	        	RegionFactory<QueueId, ActivityKey> factory2 =
	        	    cache.createRegionFactory(RegionShortcut.PARTITION_REDUNDANT);
	        	factory2.setPartitionAttributes(attrs);

	        	// Enable region statistics. This is required for expiration to work.
	        	factory2.setStatisticsEnabled(true);

	        	// notifies the NewActivityListeners about new or updated entries
	        	factory2.addCacheListener(new LastActivityCacheListener());

	        	// set time to live:
	        	factory2.setEntryTimeToLive(new ExpirationAttributes(LAST_ACTIVITIY_EXPIRY_TIME, ExpirationAction.DESTROY));

	        	// DESTROY on expiry removes the entry from every copy, and no listener is told,
	        	// since only create and update are handled.
	        	lastActivitiesRegion = factory2.create(LAST_ACTIVITIES_REGION);
	    	} catch (Exception e) {
	    		logger.error("Failed to create region " + LAST_ACTIVITIES_REGION, e);
	        	throw e;
	    	}
	    }

	    // completed activity region
	    if (completedRegion == null) {
	    	// REPLICATE puts every entry on every member, so each member's listener fires on a new
	    	// id; LOCAL_DESTROY lets each member expire its own copy.
	    	try {
	    		// use replicated region
	    		RegionFactory<UUID,UUID> factory = cache.createRegionFactory(RegionShortcut.REPLICATE);

	        	// Enable region statistics. This is required for expiration to work.
	        	factory.setStatisticsEnabled(true);

	        	// Add listener for new completed activities
	        	factory.addCacheListener(new CompletedRegionCacheListener());

	        	// set time to live:
	        	factory.setEntryTimeToLive(new ExpirationAttributes(COMPLETED_EXPIRY_TIME,
	        			ExpirationAction.LOCAL_DESTROY));

	        	completedRegion = factory.create(COMPLETED_REGION);
	    	} catch (Exception e) {
	    		logger.error("Failed to create region " + COMPLETED_REGION, e);
	        	throw e;
	    	}
	    }

	}

	/**
	 * Holds this node's own id plus the names of all other current members; a name reported twice
	 * appears once in the set.
	 */
	Set<String> getUpNodes() {
		Set<String> nodes = new HashSet<String>();
		nodes.add(nodeId);  // add self

		DistributedSystem system = cache.getDistributedSystem();
        Set<DistributedMember> members = system.getAllOtherMembers();
        if (members != null) {
        	for (DistributedMember member : members)
        		nodes.add(member.getName());
        }

        return nodes;
	}

	/**
	 * Called from LastActivityCacheListener for each create or update in the last-activity region,
	 * with the queue id and the newly written key.
	 */
	public interface NewActivityListener {
		void update(QueueId queueId, ActivityKey activity);
	}

	public interface CompletedActivityListener {
		void update(UUID activityId);
	}

    /**
     * This class listens for new or updated entries in LAST_ACTIVITIES_REGION
	 * and notifies the registered NewActivityListeners.
	 */
    class LastActivityCacheListener extends CacheListenerAdapter<QueueId, ActivityKey> {
        @Override
        public void afterCreate(EntryEvent<QueueId, ActivityKey> event) {
            handleChange(event);
        }

        @Override
        public void afterUpdate(EntryEvent<QueueId, ActivityKey> event) {
            handleChange(event);
        }

        /**
         * The try covers the whole loop, so an exception from one listener is logged and the
         * listeners after it miss that event.
         */
        private void handleChange(final EntryEvent<QueueId, ActivityKey> event) {
            try {
            	if (event == null)
            		return;

            	final QueueId queueId = event.getKey();
		        final ActivityKey activity = event.getNewValue();

		        // notify all listeners
		        for (NewActivityListener listener : newActivitylisteners)
		        	listener.update(queueId, activity);
            } catch (Exception e) {
                RegionsManager.logger.error("Failed to handle a new entry: " + LAST_ACTIVITIES_REGION, e);
            }
        }

    }


    /**
     * This class listens for new entries in completed Activity Region.
     * It notifies the registered CompletedActivityListeners.
     */
    class CompletedRegionCacheListener extends CacheListenerAdapter<UUID, UUID> {
        /**
         * Only creation notifies: putting the same id again within 15 seconds is an update and
         * triggers no second call, while after expiry it is created anew.
         */
        @Override
        public void afterCreate(EntryEvent<UUID, UUID> event) {
            try {
            	if (event == null)
            		return;

            	final UUID activityId = event.getKey();
            	if (activityId != null) {
			        // notify all listeners
			        for (CompletedActivityListener listener : completedListeners)
			        	listener.update(activityId);
            	}
            } catch (Exception e) {
                RegionsManager.logger.error("Failed to handle a new entry: " + COMPLETED_REGION, e);
            }
        }
    }

}
