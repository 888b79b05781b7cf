/*
 * Tracks activities held back until a given time and wakes their queues once that time passes.
 * Each delayed activity is stored in two places under one read-write lock: a map from its id to
 * its queue and time, and a TreeSet ordered by time, so the earliest entry comes first. A
 * one-thread scheduler calls wakeUpQueues every three seconds; it removes every due entry from
 * both structures and asks the queue manager to reload each affected queue once. initialize sets
 * the queue manager and starts the timer, and stop shuts the timer down.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.QueueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class DelayManager {
	/**
	 * Each entry here has exactly one matching SortableByDelay with the same time in
	 * sortedByDelay; delayActivity and wakeUpQueues change both together under the write lock.
	 */
	private Map<UUID, DelayInfo> activities = new HashMap<>();
    private TreeSet<SortableByDelay> sortedByDelay = new TreeSet<>();
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private QueueManager queueManager;
    private ScheduledExecutorService checkerExecutor = Executors.newScheduledThreadPool(1, new DelayedQueueCheckerThreadFactory());

	/**
	 * The first check runs 3 seconds after initialize, then every 3 seconds.
	 */
	private static final long CHECK_INTERVAL = 3; // seconds
    private static final Logger logger = Logger.getLogger(DelayManager.class);
	
	void initialize(QueueManager queueManager) {
		this.queueManager = queueManager;
        checkerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    wakeUpQueues();
                } catch (Exception ex) {
                    logger.warn("Failed to check for expired delayed queues", ex);
                }
            }
        }, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.SECONDS);
	}
	
	void stop() {
		try {
			this.checkerExecutor.shutdownNow();
		} catch (Exception ex) {
		}
	}
	
	void delayActivity(final UUID activityId, final QueueId queueId, long delayUntil) {
        // A time that is not in the future needs no waiting, so such a request is ignored.
        if (activityId == null || queueId == null || delayUntil <= System.currentTimeMillis()) {
            return;
        }
        rwLock.writeLock().lock();
        try {
            DelayInfo info = activities.get(activityId);
            // When an activity is delayed again, its old sorted entry is found by its old time and
            // removed. Left in place, it would fall due at the old time and wakeUpQueues would
            // remove the new map entry early.
            if (info != null) {
                sortedByDelay.remove(new SortableByDelay(activityId, info.delayUntil));
            }
            activities.put(activityId, new DelayInfo(queueId, delayUntil));
            sortedByDelay.add(new SortableByDelay(activityId, delayUntil));
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    boolean isDelayed(final UUID activityId) {
        rwLock.readLock().lock();
        try {
            return activities.containsKey(activityId);
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    void wakeUpQueues() {
        // A read-locked look at the earliest entry lets most ticks return without taking the write
        // lock.
        rwLock.readLock().lock();
        try {
            if (sortedByDelay.isEmpty()) {
                return;
            }
            SortableByDelay head = sortedByDelay.first();
            if (head.delayUntil > System.currentTimeMillis()) {
                return;
            }
        } finally {
            rwLock.readLock().unlock();
        }
        Set<QueueId> queues = new HashSet<>();
        rwLock.writeLock().lock();
        try {
            // The lock was released between the two phases, so the due check is repeated here with
            // a fresh time.
            long now = System.currentTimeMillis();
            Iterator<SortableByDelay> iterator = sortedByDelay.iterator();
            while (iterator.hasNext()) {
                SortableByDelay a = iterator.next();
                if (a.delayUntil > now) {
                    break;
                }
                iterator.remove();
                DelayInfo di = activities.remove(a.activityId);
                if (di != null && di.queueId != null) {
                    queues.add(di.queueId);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("activity is now ready for execution: " + a.activityId);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }
        // Reloads happen after the lock is released, so calls into the queue manager do not block
        // other callers. The set means three activities of one queue falling due on the same tick
        // cause a single reload.
        for (QueueId q : queues) {
        	queueManager.reloadQueue(q);
        }
    }
    
    DelayInfo getDelayedActivity(final UUID activityId) {
        rwLock.readLock().lock();
        try {
            return activities.get(activityId);
        } finally {
            rwLock.readLock().unlock();
        }
    }
	
    /**
     * Returns the earliest due activity; among equal times, the one with the lowest UUID.
     */
    UUID getHeadDelayedActivity() {
        rwLock.readLock().lock();
        try {
            if (sortedByDelay.isEmpty()) {
                return null;
            }
            SortableByDelay head = sortedByDelay.first();
            if (head == null) {
                return null;
            }
            return head.activityId;
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	Set<UUID> getDelayedActivities() {
        rwLock.readLock().lock();
        try {
            if (activities.isEmpty()) {
                return Collections.emptySet();
            }
            return new HashSet<>(activities.keySet());
        } finally {
            rwLock.readLock().unlock();
        }
    }
	
    /**
     * Orders by delayUntil, then by activity id, so activities with equal times can share the
     * TreeSet.
     */
    class SortableByDelay implements Comparable<SortableByDelay> {
        final UUID activityId;
        final long delayUntil;
        
        SortableByDelay(final UUID id, long delayUntil) {
            assert id != null;
            this.activityId = id;
            this.delayUntil = delayUntil;
        }
        @Override
        public int compareTo(SortableByDelay other) {
            if (other == null) {
                return -1;
            }
            long diff = this.delayUntil - other.delayUntil;
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            // Returns 0 only when both time and id match, which agrees with equals and lets remove
            // find an entry by its (id, time) pair.
            if (activityId.equals(other.activityId)) {
                return 0;
            }
            return activityId.compareTo(other.activityId);
        }
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(activityId)
                .append(delayUntil)
                .toHashCode();
        }
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SortableByDelay)) {
                return false;
            }
            SortableByDelay da = (SortableByDelay)other;
            return new EqualsBuilder()
                .append(this.activityId, da.activityId)
                .append(this.delayUntil, da.delayUntil)
                .isEquals();
        }
    }
    
    class DelayInfo {
        final QueueId queueId;
        final long delayUntil;
        
        DelayInfo(final QueueId queueId, long delayUntil) {
            this.queueId = queueId;
            this.delayUntil = delayUntil;
        }
    }
    
    class DelayedQueueCheckerThreadFactory implements ThreadFactory {
        private final static String THREAD_NAME = "DelayedActivities-CheckerThread";
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, THREAD_NAME);
        }
    }
}
