/*
 * Keeps the in-memory activity queues filled from the activity data service. Queue ids waiting to
 * load collect in an insertion-ordered set, and one loader thread drains it, querying up to 100
 * activities per queue and passing non-empty results to the queue manager. New activities arrive
 * through a region listener and start a load only when they could change a queue's head. A
 * one-thread scheduler runs every minute to re-queue queues missing from memory, delete activities
 * completed over ten minutes earlier, purge queues that stayed empty, and flush stats. initialize
 * must run before start, because the scheduled work and the listeners use the services it looks
 * up.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataServiceListener;
import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.ActivityStats;
import com.vmware.statsplatform.activity.persistence.v2.QueueDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

class DBLoader {
	private QueueManager queueManager;
	private RegionsManager regionsManager;
	private ActivityDataService activityDS;
	private QueueDataService queueDS;
	/**
	 * Set in initialize; DSListener records the latest submitted activity per queue here and does
	 * nothing while it is still null.
	 */
	private Region<QueueId, ActivityKey> lastActivityRegion = null;
	
	/**
	 * A queue asked for several times before its turn is held only once, and queues load in the
	 * order they were first requested; the set's monitor also guards the queue peek in
	 * processNewActivity.
	 */
	private final LinkedHashSet<QueueId> queuesToLoad = new LinkedHashSet<>();
	private final ExecutorService queueLoaderExecutor = Executors.newSingleThreadExecutor(new QueueLoaderThreadFactory());
	/**
	 * A separate thread, so checking new activities never waits behind database loads; each
	 * single-thread executor runs its own tasks one at a time.
	 */
	private final ExecutorService newActivityHandlerExecutor = Executors.newSingleThreadExecutor(new QueueLoaderThreadFactory());
	private ScheduledExecutorService checkerExecutor = Executors.newScheduledThreadPool(1, new QueueLoaderCheckerThreadFactory());
	/**
	 * Appended in completion order, so timestamps ascend; deleteCompletedActivities relies on this
	 * to stop at the first entry that is too recent.
	 */
	private List<CompletedActivityInfo> completedActivities = new ArrayList<>();
	private Set<UUID> executorsToCheck = new HashSet<>();
	private EmptyQueues emptyQueues = new EmptyQueues();
	private QueueChecker queueChecker = new QueueChecker();
	/**
	 * Read only when a load run starts, so disabling does not stop a run already under way; ids
	 * requested while disabled stay queued until a later runLoader call after enableLoading.
	 */
	private volatile boolean enabled = true;
	
	private final static Logger logger = Logger.getLogger(DBLoader.class);
	
	private final static String SUBMITTED_ACTIVITIES_STAT = "Activities Submittted";
	private final static String COMPLETED_ACTIVITIES_STAT = "Activities Completed";
	private final static String EMPTY_QUEUE_FOUND_STAT = "Empty Queues Found";
	private final static String RELOADED_QUEUES_STAT = "Queues Reloaded";
	private final static String EMPTY_QUEUES_DELETED_STAT = "EmptyQueues.Cleanup.Deleted";
	private final static String EMPTY_QUEUES_RECOVERED_STAT = "EmptyQueues.Cleanup.Recovered";
	private final static String EMPTY_QUEUES_PROCESSED_STAT = "EmptyQueues.Cleanup.Processed";
	
	void initialize(final QueueManager queueManager) {
		this.queueManager = queueManager;
		this.regionsManager = queueManager.getRegionsManager();
		this.lastActivityRegion = this.regionsManager.getLastActivitiesRegion();
		this.activityDS = SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
		this.queueDS = SpringService.getInstance().getBean("activityQueueDataService", QueueDataService.class);
		// Listeners are registered last, so the fields they use are already set when callbacks
		// start arriving.
		this.activityDS.registerListener(new DSListener());
		regionsManager.addNewActivityListener(new ActivityCacheListener());
	}
	
	void start() {
		// First run is immediate, then every 60 seconds. Each step has its own try, so a failure
		// in one does not skip the others. The queue checker and the empty-queue cleanup keep
		// their own timers (10 minutes and one hour), so on most ticks they return at once.
		checkerExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					queueChecker.check();
				} catch (Exception ex) {
					logger.warn("Failed to check for expired delayed queues", ex);
				}
				try {
					deleteCompletedActivities();
				} catch (Exception ex) {
				}
				try {
					// will run only every hour
					emptyQueues.cleanup();
				} catch (Exception ex) {
					logger.warn("Failed to clean up empty queues", ex);
				}
				try {
					
					ActivityStats.getInstance().logAndResetStats();
				} catch (Exception ex) {
				}
			}
		}, 0, 60, TimeUnit.SECONDS);
	}
	
	void stop() {
		try {
			// shutdownNow drops queued tasks and interrupts running ones; ids left in queuesToLoad
			// stay there with nothing to drain them.
			this.queueLoaderExecutor.shutdownNow();
		} catch (Exception ex) {
		}
		try {
			this.newActivityHandlerExecutor.shutdownNow();
		} catch (Exception ex) {
		}
		try {
			this.checkerExecutor.shutdownNow();
		} catch (Exception ex) {
		}
	}
	
	void processNewActivity(final QueueId queueId, final ActivityKey activity) {
		if (queueId == null || activity == null) {
			return;
		}
		try {
			// Cleared on the caller's thread before the task is queued, so a load run that reaches
			// this queue afterwards does not skip it as known empty.
			emptyQueues.remove(queueId);
			
			newActivityHandlerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					regionsManager.addQueue(queueId);
					synchronized(queuesToLoad) {
						ActivityQueue queue = queueManager.getQueue(queueId);
						if (queue != null) {
							ActivityKey top = queue.peek();
							// No reload when the current head already ranks at least as high. For
							// example, with a head of priority 5, a new activity of priority 3 or
							// 5 is ignored, but priority 7 triggers a reload.
							if (top != null && top.getPriority() >= activity.getPriority()) {
								return;
							}
						}
					}
					// Also reached when the queue is not in memory or is empty.
					loadQueue(queueId);
				}
			});
		} catch (Exception ex) {
			logger.warn("Failed to process new activity: " + queueId + ", " + activity.id, ex);
		}
		
	}
	
	void loadQueue(QueueId queueId) {
		if (queueId == null) {
			return;
		}
		// Callable from any thread. If a run is already draining the set, it may pick this id up
		// itself; otherwise the run submitted next will.
		synchronized (queuesToLoad) {
			this.queuesToLoad.add(queueId);
		}
		runLoader();
	}
	
	void addQueue(QueueId queueId) {
		if (queueId == null) {
			return;
		}
		// Registers the queue in the store and in the regions but does not load it.
		this.queueDS.add(queueId);
		regionsManager.addQueue(queueId);
	}
	
	void activitySubmitted(UUID activityId) {
		if (activityId == null) {
			return;
		}
		ActivityStats.getInstance().increment(SUBMITTED_ACTIVITIES_STAT, 1);
	}
	
	void activityCompleted(UUID activityId) {
		if (activityId == null) {
			return;
		}
		synchronized(completedActivities) {
			completedActivities.add(new CompletedActivityInfo(activityId));
		}
		ActivityStats.getInstance().increment(COMPLETED_ACTIVITIES_STAT, 1);
	}
	
	void checkExecutor(UUID executorId) {
		synchronized(executorsToCheck) {
			executorsToCheck.add(executorId);
		}
	}
	
	void enableLoading() {
		this.enabled = true;
	}
	
	void disableLoading() {
		this.enabled = false;
	}
	
	
	private void runLoader() {
		try {
			queueLoaderExecutor.execute(new Runnable() {
				@Override
				public void run() {
					load();
				}
			});
		} catch (Exception ex) {
			logger.warn("Failed to load queues", ex);
		}
	}
	
	/**
	 * Drains the set until it is empty. Only one id is taken per lock hold, so callers adding ids
	 * are not blocked during the database query.
	 */
	private void load() {
		if (!this.enabled) {
			return;
		}
		while (true) {
			QueueId queueId = null;
			try {
				synchronized (queuesToLoad) {
					if (queuesToLoad.isEmpty()) {
						return;
					}
					Iterator<QueueId> iterator = queuesToLoad.iterator();
					if (iterator.hasNext()) {
						queueId = iterator.next();
						iterator.remove();
					}
				}
				// A queue already marked empty is skipped without a query until a new activity
				// clears the mark or the hourly cleanup handles it.
				if (queueId != null && !emptyQueues.contains(queueId)) {
					// Marked before the query, so a new activity that clears the mark meanwhile
					// is not overridden by an empty result.
					emptyQueues.add(queueId);
					List<ActivityKey> activities = activityDS.queryByQueue(queueId, 100);
					if (activities == null || activities.isEmpty()) {
						ActivityStats.getInstance().increment(EMPTY_QUEUE_FOUND_STAT, 1);
					} else {
						emptyQueues.remove(queueId);
						queueManager.updateQueue(queueId, new ActivityQueue(queueId, activities));
						ActivityStats.getInstance().increment(RELOADED_QUEUES_STAT, 1);
					}
				}
			} catch (Exception ex) {
				// Clearing the mark on failure lets a later request retry the queue instead of
				// skipping it as empty. The loop then moves on to the next id.
				emptyQueues.remove(queueId);
				logger.error("Failed to load queue: " + queueId, ex);
			}
		}
	}
	
	private void deleteCompletedActivities() {
		// 1 × 60 × 10 × 1000 = 600,000 ms, that is, 10 minutes.
		final long COMPLETED_ACTIVITIES_DELETION_DELAY = 1 * 60 * 10 * 1000;
		List<UUID> toDelete = null;
		synchronized (completedActivities) {
			if (completedActivities.isEmpty()) {
				return;
			}
			toDelete = new ArrayList<>();
			long now = System.currentTimeMillis();
			Iterator<CompletedActivityInfo> iter = completedActivities.iterator();
			while (iter.hasNext()) {
				CompletedActivityInfo a = iter.next();
				// For example, an activity completed 9 minutes ago stops the scan and stays,
				// together with all later entries; one completed 10 or more minutes ago is removed
				// from the list and deleted.
				if (now - a.timestamp < COMPLETED_ACTIVITIES_DELETION_DELAY) {
					break;
				}
				toDelete.add(a.activityId);
				iter.remove();
			}
		}
		if (toDelete == null || toDelete.isEmpty()) {
			return;
		}
		// Deletes run outside the lock, so activityCompleted is not held up by database calls. A
		// failed delete is logged and not retried, because its entry has already left the list.
		for (UUID id : toDelete) {
			try {
				activityDS.delete(id, true);
			} catch (Exception ex) {
				logger.warn("failed to delete completed activity: " + id, ex);
			}
		}
	}
	
	private class CompletedActivityInfo {
		final UUID activityId;
		final long timestamp;
		
		CompletedActivityInfo(final UUID activityId) {
			if (activityId == null) {
				throw new IllegalArgumentException("null id");
			}
			this.activityId = activityId;
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Called by the activity data service on each submission; it stores the activity as the
	 * queue's latest entry in the last-activity region.
	 */
	private class DSListener implements ActivityDataServiceListener {
		@Override
		public void activitySubmitted(final QueueId queueId, final ActivityKey activity) {
			try {
				if (queueId == null || activity == null || lastActivityRegion == null) {
					return;
				}
				lastActivityRegion.put(queueId, activity);
			} catch (Exception ex) {
				logger.error("Failed to insert into the Queue-Activity region", ex);
			}
		}
	}

	private class ActivityCacheListener implements RegionsManager.NewActivityListener {
		@Override
		public void update(QueueId queueId, ActivityKey activity) {
			processNewActivity(queueId, activity);
		}
	}

	private class QueueLoaderThreadFactory implements ThreadFactory {
		private final static String THREAD_NAME = "ActivityQueueLoader-LoaderThread";
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, THREAD_NAME);
		}
	}

	private class QueueLoaderCheckerThreadFactory implements ThreadFactory {
		private final static String THREAD_NAME = "ActivityQueueLoader-CheckerThread";
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, THREAD_NAME);
		}
	}
	
	private class QueueChecker {
		/**
		 * The first check runs 10 minutes after construction, not on the scheduler's first tick.
		 */
		private long nextCheckQueueTime = System.currentTimeMillis() + CHECK_QUEUE_INTERVAL;
		private final static long CHECK_QUEUE_INTERVAL = 10 * 60 * 1000;
		
		void check() {
			long now = System.currentTimeMillis();
			// check runs only from the scheduled task, whose pool has a single thread, so this
			// field is read and written without a lock.
			if (nextCheckQueueTime > now) {
				return;
			} else {
				nextCheckQueueTime = now + CHECK_QUEUE_INTERVAL;
			}
			Set<QueueId> queueIds = regionsManager.getLocalQueues();
			if (queueIds == null || queueIds.isEmpty()) {
				return;
			}
			// Collects queues listed as local by the regions manager that the queue manager does
			// not hold in memory.
			Set<QueueId> reload = new HashSet<>();
			for (QueueId queueId : queueIds) {
				if (queueManager.queueExists(queueId)) {
					continue;
				}
				reload.add(queueId);
			}
			// Adds the unlocked queues of every executor flagged through checkExecutor since the
			// last check.
			reload.addAll(this.checkExecutorQueues());
			if (!reload.isEmpty()) {
				synchronized(queuesToLoad) {
					queuesToLoad.addAll(reload);
				}
				runLoader();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("reloading queues: " + reload);
			}
		}
		private Set<QueueId> checkExecutorQueues() {
			Set<UUID> executorIds = null;
			// The flagged ids are copied and cleared under the lock, so executors flagged while
			// the queries run wait for the next check.
			synchronized(executorsToCheck) {
				if (executorsToCheck.isEmpty()) {
					return Collections.emptySet();
				}
				executorIds = new HashSet<>(executorsToCheck);
				executorsToCheck.clear();
			}
			Set<QueueId> reload = new HashSet<>();
			for (UUID id : executorIds) {
				Set<QueueId> queueIds = queueManager.getExecutorQueueIds(id);
				if (queueIds == null || queueIds.isEmpty()) {
					continue;
				}
				for (QueueId queueId : queueIds) {
					if (queueManager.checkIsUnlocked(queueId)) {
						reload.add(queueId);
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("checked executors, reloading queues: " + reload);
			}
			return reload;
		}
	}

	private class EmptyQueues {
		/**
		 * Maps each queue to the time it was first found empty.
		 */
		private ConcurrentHashMap<QueueId, Long> queues = new ConcurrentHashMap<>();
		private long nextCleanupTime = System.currentTimeMillis() + CLEANUP_INTERVAL;
		private final static long CLEANUP_INTERVAL = 1 * 60 * 60 * 1000; // one hour
		private final static long EMPTY_QUEUE_TIME_OUT = 90 * 60 * 1000; // 1.5 hour
		
		void add(final QueueId queueId) {
			if (queueId == null) {
				return;
			}
			// putIfAbsent keeps the original time, so repeated empty loads do not push back the
			// timeout.
			queues.putIfAbsent(queueId, System.currentTimeMillis());
		}
		
		void remove(final QueueId queueId) {
			if (queueId == null) {
				return;
			}
			queues.remove(queueId);
		}
		
		boolean contains(final QueueId queueId) {
			if (queueId == null) {
				return false;
			}
			return queues.containsKey(queueId);
		}
		
		/**
		 * Runs at most once an hour. Entries whose queue is back in memory are dropped. Entries
		 * that have been empty for 90 minutes or more are queried again: still empty means the
		 * queue is removed from the store and the regions, otherwise it is reloaded into the
		 * manager.
		 */
		void cleanup() {
			long now = System.currentTimeMillis();
			if (now < nextCleanupTime) {
				return;
			}
			nextCleanupTime = now + CLEANUP_INTERVAL;
			int processed = 0;
			int deleted = 0;
			int recovered = 0;
			for (Map.Entry<QueueId, Long> queue : queues.entrySet()) {
				++processed;
				QueueId queueId = queue.getKey();
				Long ts = queue.getValue();
				if (ts == null || queueId == null || queueManager.queueExists(queueId)) {
					queues.remove(queueId);
					continue;
				}
				// For example, a queue marked at 0:00 is kept by the cleanup at 1:00 (60 < 90
				// minutes) and processed by the one at 2:00.
				if (now - ts < EMPTY_QUEUE_TIME_OUT) {
					continue;
				}
				try {
					List<ActivityKey> activities = activityDS.queryByQueue(queueId, 100);
					if (activities == null || activities.isEmpty()) {
						queueDS.remove(queueId);
						regionsManager.deleteQueue(queueId);
						deleted++;
						logger.info("deleted empty queue: " + queueId);
					} else {
						queueManager.updateQueue(queueId, new ActivityQueue(queueId, activities));
						recovered++;
					}
					// Removed only after success; after an exception the entry stays and is
					// retried at the next hourly cleanup.
					queues.remove(queueId);
				} catch (Exception ex) {
					logger.error("failed to process queue: " + queueId, ex);
				}
			}
			logger.info("finished cleaning up the empty queues: " + deleted);
			ActivityStats.getInstance().increment(EMPTY_QUEUES_DELETED_STAT, deleted);
			ActivityStats.getInstance().increment(EMPTY_QUEUES_RECOVERED_STAT, recovered);
			ActivityStats.getInstance().increment(EMPTY_QUEUES_PROCESSED_STAT, processed);
		}
	}
	
}
