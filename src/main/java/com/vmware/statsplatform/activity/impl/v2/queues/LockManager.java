/*
 * Keeps a per-queue lock record in a shared Geode region so that one node and activity at a time
 * holds each queue, and clears locks left behind by restarted, departed or stale nodes. initialize
 * must run first: it takes the node id and regions from the regions manager and publishes this
 * node's lock version. lock and unlock change a record only through atomic putIfAbsent or
 * compare-and-replace, retrying with short random sleeps. Before giving up on a held lock, lock
 * and checkQueueLock pass it to unlockInvalidLock, which compares its node and version with the
 * nodes region and the up-node set.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.QueueId;

import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class LockManager {
	
	private RegionsManager regionsManager;
	/**
	 * Queue id to its current lock record; compare-and-replace on this region relies on
	 * QueueLock.equals.
	 */
	private Region<QueueId, QueueLock> queuesRegion = null;
	/**
	 * Node id to the lock version that node published when it initialized; a lock is only trusted
	 * if its version matches this entry.
	 */
	private Region<String, Long> nodesRegion = null;
	private String nodeId;
	private Random rnd = new Random();
	
	/**
	 * Set once per class load, so a restarted node gets a new version and its old locks no longer
	 * match; for example a lock stamped 1000 is stale once the node restarts and publishes 2000.
	 */
	final static long LOCK_VERSION = System.currentTimeMillis();	
	private final static int MAX_RETRIES = 20;
	private static final Logger logger = Logger.getLogger(LockManager.class);
	
	void initialize(QueueManager queueManager) {
		
		// The regions must be set before any other call; lock and unlock throw while queuesRegion
		// is still null.
		this.regionsManager = queueManager.getRegionsManager();	
		this.nodeId = regionsManager.getNodeId();
		this.queuesRegion = regionsManager.getQueuesRegion();	
		this.nodesRegion = regionsManager.getNodesRegion();		
		
		/// Make this node current
		nodesRegion.put(nodeId, LOCK_VERSION);
	}
	
	/**
	 * Returns true once this node and activity hold the lock, false if the queue is not local or
	 * is validly held (including by this same node), and throws after 20 rounds of lost races.
	 */
	boolean lock(QueueId queueId, UUID activityId) throws LockTimeoutException {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id");
		if (queuesRegion == null)
			throw new RuntimeException("Region is not intialized");
		// Built once and reused on every retry, so each attempt writes the same record.
		QueueLock newLock = QueueLock.createLockedLock(queueId,	nodeId, LOCK_VERSION, activityId);
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			// Checked on every round, so a queue that stops being local during the retries ends
			// the attempt with false.
			if (!regionsManager.isLocalQueue(queueId))
				return false;
			QueueLock curLock = queuesRegion.get(queueId);
			if (curLock == null) {
				// putIfAbsent fails if another node created the record between the get and here;
				// the loop then retries.
				if (queuesRegion.putIfAbsent(queueId, newLock) == null)
					return true;
			} else if (curLock.isLocked()) {
				// lock belongs to this or a different activity
				if (!unlockInvalidLock(queueId, curLock)) {
					// TODO: check whether node says locked by activity
					return false;
				}
			} else {
				// Succeeds only if the record still equals the unlocked one just read, so a
				// concurrent locker wins cleanly.
				if (queuesRegion.replace(queueId, curLock, newLock))
					return true;
			}
			// sleep a few milliseconds, then retry
			try {
				// A random 0 to 14 ms pause spreads out competing nodes; with 20 rounds the total
				// sleep stays under 300 ms.
				Thread.sleep(rnd.nextInt(15));
			} catch (Exception e) {
			}
		}
		throw new LockTimeoutException();
	}	
	
	/**
	 * Returns true if the queue ends up unlocked, including when no record exists or it is already
	 * unlocked.
	 */
	boolean unlock(QueueId queueId, UUID activityId) throws LockTimeoutException {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id");
		if (queuesRegion == null)
			throw new RuntimeException("Region is not intialized");
		QueueLock newLock = QueueLock.createUnlockedLock(queueId);		
		for (int retry = 0; retry < MAX_RETRIES; retry++) {
			QueueLock curLock = queuesRegion.get(queueId);
			if (curLock == null || !curLock.isLocked())
				return true;
			// Only the exact holder may release; a lock held by another node, or by this node for
			// another activity, is left untouched.
			if (!curLock.isLocked(nodeId, activityId)) {
				logger.warn("locked for a different node/activity, q: "
						+ queueId + ", n: " + curLock.getNodeId() + ", a:"
						+ curLock.getActivityId());
				return false;
			}
			// Lost races with a concurrent writer loop back and re-read the record.
			if (queuesRegion.replace(queueId, curLock, newLock))
				return true;
			// sleep a few milliseconds, then retry
			try {
				Thread.sleep(rnd.nextInt(15));
			} catch (Exception e) {
			}
		}
		throw new LockTimeoutException();
	}	
	
	/**
	 * True only when the record is locked by this node and by exactly this activity id, with null
	 * matching null.
	 */
	boolean isLocked(QueueId queueId, UUID activityId) {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id");
		QueueLock lock = queuesRegion.get(queueId);
		if (lock == null)
			return false;
		return lock.isLocked(nodeId, activityId);
	}
	
	boolean isLocked(QueueId queueId) {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id");
		QueueLock lock = queuesRegion.get(queueId);
		if (lock == null)
			return false;
		return lock.isLocked();
	}
	
	/**
	 * Ignores the activity id, so any activity on this node counts.
	 */
	boolean isLockedByLocalNode(QueueId queueId) {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id");
		QueueLock lock = queuesRegion.get(queueId);
		if (lock == null)
			return false;
		return lock.isLocked(nodeId);		
	}

	/**
	 * Compare-and-replace with an unlocked record, so it fails rather than overwrite a lock that
	 * changed since it was read.
	 */
	private boolean forceUnlock(QueueId queueId, QueueLock lock) {
		QueueLock unlockedLock = QueueLock.createUnlockedLock(queueId);
		if (lock == null)
			return (queuesRegion.putIfAbsent(queueId, unlockedLock) == null);
		return queuesRegion.replace(queueId, lock, unlockedLock);
	}	
	
	/**
	 * Runs the same validation as lock on the current record and may force it unlocked; the
	 * outcome is not returned.
	 */
	void checkQueueLock(QueueId queueId) {
		if (queueId == null) return;
		QueueLock lock = queuesRegion.get(queueId);
		if (lock == null) return;
		if (logger.isDebugEnabled())
			logger.debug("checking lock for queue: " + queueId
				+ ", locked? " + lock.isLocked());		
		unlockInvalidLock(queueId, lock);		
	}
	
	/**
	 * Returns true only when the lock was judged invalid and the forced unlock actually succeeded;
	 * a valid lock or a failed replace gives false.
	 */
	private boolean unlockInvalidLock(QueueId queueId, QueueLock lock) {
		assert (queueId != null && lock != null);
		String holderNodeId = lock.getNodeId();
		long holderLockVersion = lock.getLockVersion();
		// lock is valid if not locked
		if (!lock.isLocked()) {
			logger.debug("lock is valid, it's not locked");
			return false;
		}

		// lock is valid if owned by local node and is the current version
		if (holderLockVersion == LOCK_VERSION && nodeId.equals(holderNodeId)) {
			logger.debug("lock is valid, it's held by local node and it's current");
			return false;
		}
		// Checks run in order: wrong queue, own node with old version, holder not in the up-node
		// set, then holder version against the nodes region.
		boolean unlock = false;
		
		// lock is invalid if not for the queue it's supposed to be
		if (!queueId.equals(lock.getQueueId())) {
			logger.debug("lock is invalid, it's for the wrong queue");
			unlock = true;
		}

		// lock is invalid if owned by this node yet wrong version
		else if (nodeId.equals(holderNodeId)) {
			logger.debug("lock is invalid, it has an old version");
			unlock = true;
		}

		// lock is invalid if owned by a different down node
		else if (isNodeDown(holderNodeId)) {
			logger.debug("lock is invalid, it's owned by a different node which is down");
			unlock = true;
		}	
		
		// lock is healthy if it belongs to different up node with the current
		// version
		else {
			// For example, if node B published 3000 but the lock carries 2500, B has restarted
			// since locking and the lock is cleared.
			Long holderCurrentLockVersion = nodesRegion.get(holderNodeId);
			if (holderCurrentLockVersion != null
					&& holderLockVersion == holderCurrentLockVersion) {
				logger.debug("lock is valid, it's owned by a different node which is up and has the current version");
			} else {
				logger.debug("lock is invalid, it's owned by a different node and its version is old");
				unlock = true;
			}
		}
		if (unlock) {
			if (forceUnlock(queueId, lock)) {
				logger.info("Forced unlock queue: " + queueId + ", lock: "
						+ lock);
				return true;
			} else {
				logger.warn("Failed to force unlock queue: " + queueId
						+ ", lock: " + lock);
				return false;
			}
		}
		return false;
	}

	/**
	 * A node counts as down when it is absent from the regions manager's current up-node set.
	 */
	private boolean isNodeDown(String nodeId) {
		Set<String> upNodes = regionsManager.getUpNodes();
		return !upNodes.contains(nodeId);
	}
}
