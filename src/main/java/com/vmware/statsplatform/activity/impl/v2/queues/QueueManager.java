/*
 * Coordinates per-queue activity execution across executors. Loaded ActivityQueues sit in the
 * queues map, and each executor gets a CandidatesManager fed with queue heads. getNextActivity
 * takes a candidate, skips queues that are not local or cannot be locked, and returns the activity
 * with its queue still locked. The executor must then call activityCompleted or activityDelayed,
 * which releases the lock; completion also elects the queue's new head as a candidate. Queues that
 * empty out go into needsReload and are handed to DBLoader for reloading. initialize must run
 * before load, and registerDefaultExecutor before any lookup, because the default
 * CandidatesManager is the fallback for unknown executors and classes.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.impl.v2.executors.ActivityExecutor;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.ActivityResults;
import com.vmware.statsplatform.activity.persistence.v2.CompletedActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

public class QueueManager {

   /**
    * Guarded by synchronizing on the map itself; a missing entry and an empty queue are treated
    * alike by queueExists and electNewCandidate.
    */
   private final Map<QueueId, ActivityQueue> queues = new HashMap<>();
   /**
    * This map and the two class maps below are all guarded by locking customExecutors, so
    * registerCustomExecutor updates them together.
    */
   private Map<UUID, CandidatesManager> customExecutors = new HashMap<>();
   /**
    * Activity classes absent from this map fall back to the default CandidatesManager.
    */
   private Map<String, CandidatesManager> activityClassToCandidates = new HashMap<>();
   private Map<String, UUID> activityClassToExecutor = new HashMap<>();

   private UUID defaultExecutorId;
   private CandidatesManager defaultCandidateMgr;

   /**
    * Holds queues whose in-memory copy emptied or whose update could not take the lock;
    * reloadQueueIfNeeded drains an entry into a DBLoader reload, and updateQueue clears it.
    */
   private final Set<QueueId> needsReload = new HashSet<>();

   private ActivityDataService activityDS;
   private CompletedActivityDataService completedDS;

   private LockManager lockManager = new LockManager();
   private DBLoader dbLoader = new DBLoader();
   private RegionsManager regionsManager;
   private DelayManager delayManager = new DelayManager();
   
   /**
    * Lets only one thread at a time build the debug dump in logDebugInfo.
    */
   private AtomicBoolean loggingDebugInfo = new AtomicBoolean(false);
   /**
    * Counts empty polls only while debug logging is on; it is reset when a dump is written.
    */
   private volatile int noCandidatesCount = 0;
   private long lastDebugLog = 0;
   /**
    * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
    */
   private static final long PRINT_DEBUG_INFO_INTERVAL = 1000 * 60 * 5;

   /**
    * Both counters are incremented under synchronized(this) and read-and-zeroed by the
    * get...AndReset methods.
    */
   private volatile int numberOfQueuedActivities = 0;
   private volatile int numberOfFinishedActivities = 0;
   
   private static final Logger logger = Logger.getLogger(QueueManager.class);

   /**
    * Builds and initializes a RegionsManager from the cache, then runs the shared setup.
    */
   public void initialize(Cache cache) {
      assert cache != null;

      RegionsManager rm = new RegionsManager();
      rm.initialize(cache);
      initialize(rm);
   }

   /**
    * Must run before load and before any queue call; each helper receives this instance so it can
    * call the package methods below.
    */
   public void initialize(RegionsManager regionsManager) {
      assert regionsManager != null;

      this.regionsManager = regionsManager;

      activityDS = SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
      completedDS = SpringService.getInstance().getBean("completedActivityDataService", CompletedActivityDataService.class);


      lockManager.initialize(this);
      dbLoader.initialize(this);
      delayManager.initialize(this);
   }

   /**
    * Regions are loaded before the DB loader starts.
    */
   public void load() {
      regionsManager.load();
      dbLoader.start();
   }

   public void stop() {
      dbLoader.stop();
      delayManager.stop();
   }

   public String getNodeId() {
      return regionsManager.getNodeId();
   }

   /**
    * A null or unregistered executor id falls back to the default manager, which stays null until
    * registerDefaultExecutor runs.
    */
   private CandidatesManager getCandidatesManager(UUID executorId) {
      if (executorId == null) {
         return defaultCandidateMgr;
      }

      CandidatesManager candidates = null;
      synchronized (customExecutors) {
         candidates = customExecutors.get(executorId);
      }

      if (candidates == null) {
         return defaultCandidateMgr;
      } else {
         return candidates;
      }
   }

   /**
    * Resolves by the queue's activity class rather than by executor id, so routing follows class
    * registration.
    */
   private CandidatesManager getCandidatesManager(QueueId queueId) {
      if (queueId == null) {
         return defaultCandidateMgr;
      }

      CandidatesManager candidates;

      synchronized (customExecutors) {
         candidates = activityClassToCandidates.get(queueId.activityClass);
      }

      if (candidates == null) {
         return defaultCandidateMgr;
      } else {
         return candidates;
      }
   }

   /**
    * With assertions enabled, only one default registration is allowed.
    */
   public void registerDefaultExecutor(ActivityExecutor executor) {
      assert executor != null && defaultCandidateMgr == null;
      defaultExecutorId = executor.getId();
      defaultCandidateMgr = new CandidatesManager(executor);
   }

   /**
    * Registering a class already mapped overwrites its mapping; the earlier CandidatesManager
    * stays in customExecutors under its own executor id.
    */
   public void registerCustomExecutor(ActivityExecutor executor) {
      assert executor != null;

      synchronized (customExecutors) {
         CandidatesManager candidates = new CandidatesManager(executor);
         customExecutors.put(executor.getId(), candidates);

         for (String activityClass : executor.getActivityClasses()) {
            activityClassToCandidates.put(activityClass, candidates);
            activityClassToExecutor.put(activityClass, executor.getId());
         }

      }
   }

   /**
    * Returns null when the executor's manager has nothing left, after asking DBLoader to check
    * that executor. A returned activity leaves its queue locked until activityCompleted or
    * activityDelayed.
    */
   public Activity getNextActivity(UUID executorId) {
      CandidatesManager candidateMgr = getCandidatesManager(executorId);

      if (candidateMgr == null) {
         logger.error("unknown executor: " + executorId);
         return null;
      }

      while (true) {
         CandidatesManager.Candidate candidate = candidateMgr.getNext();

         if (candidate == null) {
            if ( logger.isDebugEnabled() ) {
               logger.debug("No candidate to execute");
               // The counter advances only when debug is enabled, so the throttled dump in
               // logDebugInfo can fire only then.
               noCandidatesCount++;
               logDebugInfo();
            }
            dbLoader.checkExecutor(executorId);
            return null;
         }

         if (!regionsManager.isLocalQueue(candidate.queueId)) {
            logger.debug("Not a local queue: " + candidate.queueId);
            continue;
         }

         try {
            // The lock is keyed by queue and activity id; a false result or a timeout just passes
            // over this candidate.
            if (!lockManager.lock(candidate.queueId, candidate.activityKey.id)) {
               logger.debug("Unable to lock the queue: " + candidate.queueId);
               continue;
            }
         } catch (LockTimeoutException e) {
            continue;
         }


         try {
            // On success the lock is kept and belongs to the caller.
            Activity activity = activityDS.get(candidate.getId());

            if (activity != null) {
               return activity;
            }

            // A missing row means a stale index entry; after deleting it, control falls through to
            // removing the activity from the in-memory queue.
            logger.debug("Failed to get the activity from the db: " + candidate.getId());
            // now remove the index row as the activity could not be found
            boolean deleteIndex = activityDS.deleteInvalidActivityIndex(
                  candidate.getId(), candidate.queueId, candidate.getPriority(), candidate.getTimestamp());
            if (!deleteIndex) {
               logger.error("Deletion of invalid activity index failed for id: " + candidate.getId()
                               + ", queueId: " + candidate.queueId + ", priority: " + candidate.getPriority()
                               + ", starttime: " + candidate.getTimestamp());
            }
            // not returning activity here so that we get the next activity from the candidate manager instead of failing saying activity
            // does not exist.
         } catch (Exception e) {
            logger.error("Failed to get the next activity", e);
            // On a lookup failure the lock is released and the candidate dropped, leaving the
            // queue untouched.
            lockManager.unlock(candidate.queueId, candidate.activityKey.id); //can this throw any exception?
            continue;
         }

         boolean activityRemoved = false;

         try {
            logger.warn("Activity not found: " + candidate.activityKey);
            // The unlock sits in finally so a failed removal cannot leave the queue locked.
            activityRemoved = removeActivityFromQueue(candidate.queueId, candidate.activityKey.id);
         } finally {
            lockManager.unlock(candidate.queueId, candidate.activityKey.id);
         }

         if (activityRemoved) {
            // Election must follow the unlock, because electNewCandidate returns early while the
            // queue is locked.
            electNewCandidate(candidate.queueId);
            reloadQueueIfNeeded(candidate.queueId);
         }

      }
   }

   /**
    * Acts only for an activity whose queue is locked for it, as getNextActivity leaves it. Steps:
    * store results, delete the activity, drop it from the in-memory queue, release the lock, then
    * elect the next head and reload if flagged.
    */
   public void activityCompleted(UUID executorId, Activity activity, ActivityResults results) {
      if (activity == null) {
         return;
      }

      QueueId queueId = null;
      UUID activityId = null;

      try {

         queueId = QueueId.constructQueueId(activity);
         activityId = activity.getId();

         // Returning here still runs the finally block, but skips election and reload.
         if (!lockManager.isLocked(queueId, activityId)) {
            logger.warn("Queue is not locked for activity: " + queueId + ", " + activityId);
            return;
         }
         synchronized (this) {
            numberOfFinishedActivities++;
         }

         // The results are stored before the activity is deleted, so a reader that misses both
         // never sees a completed activity as unknown.
         try {
            if (results != null) {
               completedDS.insert(results);
            }
            regionsManager.getCompletedRegion().put(activityId, activityId);
         } catch (Exception e) {
            // not stopping in here: the activity is deleted all the same
            logger.error("failed to store completed activity: " + activityId, e);
         }

         try {
            // A failed delete is logged and the in-memory removal still goes ahead.
            activityDS.delete(activityId);
         } catch (Exception e) {
            logger.error("failed to delete activity: " + activityId, e);
         }


         // No exceptions thrown in that block
         removeActivityFromQueue(queueId, activityId);

      } finally {
         if (queueId != null && activityId != null) {
            lockManager.unlock(queueId, activityId);
         }
      }

      // Reached only after the lock is released, since electNewCandidate skips locked queues.
      electNewCandidate(queueId);
      reloadQueueIfNeeded(queueId);

      dbLoader.activityCompleted(activityId);
   }

   /**
    * Leaves the activity in its queue and records its next execution time with DelayManager;
    * electNewCandidate refuses to promote a delayed head, and no election happens here.
    */
   public void activityDelayed(UUID executorId, Activity activity) {
      if (activity == null) {
         return;
      }

      QueueId queueId = null;
      UUID activityId = null;

      try {

         queueId = QueueId.constructQueueId(activity);
         activityId = activity.getId();

         if (!lockManager.isLocked(queueId, activityId)) {
            logger.warn("Queue is not locked for activity: " + queueId);
            return;
         }

         try {
            // A failure is logged, and the lock is released in finally either way.
            delayManager.delayActivity(activityId, queueId, activity.getNextExecutionTime());
         } catch (Exception e) {
            logger.error("failed to delay activity: " + queueId + ", id:" + activity.getId());
         }


      } finally {
         if (queueId != null && activityId != null) {
            lockManager.unlock(queueId, activityId);
         }
      }
   }

   /**
    * Passes a newly submitted activity on to the db loader and counts it as queued.
    */
   public void activitySubmitted(UUID activityId) {
      dbLoader.activitySubmitted(activityId);
      synchronized (this) {
         numberOfQueuedActivities++;
      }
   }

   public void registerCompletedActivityListener(RegionsManager.CompletedActivityListener listener) {
      regionsManager.addCompletedActivityListener(listener);
   }

   // ------------------------ Package Methods ------------------------

   RegionsManager getRegionsManager() {
      return regionsManager;
   }

   LockManager getLockManager() {
      return lockManager;
   }

   DBLoader getDBLoader() {
      return dbLoader;
   }

   DelayManager getDelayManager() {
      return delayManager;
   }

   ActivityQueue getQueue(QueueId queueId) {
      if (queueId == null) {
         return null;
      }

      ActivityQueue queue;

      synchronized (queues) {
         queue = queues.get(queueId);
      }

      return queue;
   }

   /**
    * An empty queue counts as nonexistent.
    */
   boolean queueExists(QueueId queueId) {
      ActivityQueue queue = null;

      synchronized (queues) {
         queue = queues.get(queueId);
      }

      if (queue == null) {
         return false;
      }

      return !queue.isEmpty();
   }

   /**
    * Only forwards to DBLoader; the queues map is not changed here.
    */
   public void addQueue(QueueId queueId) {
      if (queueId == null) {
         return;
      }
      
      dbLoader.addQueue(queueId);

   }

   /**
    * Drops the queue from its class's CandidatesManager and from the map.
    */
   void removeQueue(QueueId queueId) {
      assert queueId != null;

      CandidatesManager candidates = getCandidatesManager(queueId);
      candidates.removeQueue(queueId);

      synchronized (queues) {
         queues.remove(queueId);
      }
   }

   /**
    * Takes the queue lock with a null activity id. If the lock fails, the queue is flagged for
    * reload instead. A null or empty update removes the queue, and an existing queue merges the
    * update. The new head is elected after the unlock.
    */
   void updateQueue(QueueId queueId, ActivityQueue update) {
      if (queueId == null) {
         return;
      }

      if (!lockManager.lock(queueId, null)) {
         markForReload(queueId);
         return;
      }

      try {
         // Clears any pending reload flag, since this update supplies fresh contents.
         reloaded(queueId);

         if (update == null || update.isEmpty()) {
            removeQueue(queueId);
            return;
         }

         synchronized (queues) {
            ActivityQueue queue = queues.get(queueId);

            if (queue == null) {
               queues.put(queueId, update);
            } else {
               queue.update(update);
            }

         }

      } catch (Exception e) {
         logger.error("failed to update queue: " + queueId, e);
      } finally {
         lockManager.unlock(queueId, null);
      }

      electNewCandidate(queueId);
   }

   void reloadQueue(QueueId queueId) {
      dbLoader.loadQueue(queueId);
   }

   /**
    * The default executor gets every queue whose class no custom executor claims; a custom
    * executor gets queues whose class maps to its id. Example: with class A registered to X,
    * default gets B queues and X gets A queues. The keys are copied under lock and filtered
    * outside it.
    */
   Set<QueueId> getExecutorQueueIds(UUID executorId) {
      if (executorId == null) {
         return Collections.emptySet();
      }

      Set<QueueId> allQueueIds = null;

      synchronized (queues) {
         if (queues.isEmpty()) {
            return Collections.emptySet();
         }

         allQueueIds = new HashSet<>(queues.keySet());
      }

      Set<QueueId> results = new HashSet<>();

      if (executorId.equals(defaultExecutorId)) {

         Set<String> customClasses;

         synchronized (customExecutors) {
            if (activityClassToExecutor.isEmpty()) {
               // With no custom classes, every copied queue id belongs to the default executor.
               return allQueueIds;
            }

            customClasses = new HashSet<>(activityClassToExecutor.keySet());
         }

         for (QueueId queueId : allQueueIds) {
            if (!customClasses.contains(queueId.activityClass)) {
               results.add(queueId);
            }
         }
      } else {
         for (QueueId queueId : allQueueIds) {
            UUID id;
            synchronized (customExecutors) {
               id = activityClassToExecutor.get(queueId.activityClass);
            }
            if (executorId.equals(id)) {
               results.add(queueId);
            }
         }
      }

      return results;
   }

   boolean checkIsUnlocked(QueueId queueId) {
      if (queueId == null) {
         return false;
      }

      // Has LockManager check the queue lock before its state is read; returns true when unlocked.
      lockManager.checkQueueLock(queueId);

      return !lockManager.isLocked(queueId);
   }

   // -------------------------- Private Methods --------------------------

   private boolean removeActivityFromQueue(QueueId queueId, UUID activityId) {
      // An emptied queue is flagged for reload so the database can refill it.
      assert queueId != null && activityId != null;

      boolean removed = false;
      synchronized (queues) {
         ActivityQueue queue = queues.get(queueId);
         if (queue != null) {
            removed = queue.remove(activityId);
            if (queue.isEmpty()) {
               this.markForReload(queueId);
            }
         }
      }

      return removed;
   }

   /**
    * Offers the queue's head to its executor's candidates. It skips this when the queue is locked
    * or the head is delayed; an absent or empty queue is removed from candidates instead.
    */
   private void electNewCandidate(QueueId queueId) {
      assert queueId != null;
      if (lockManager.isLocked(queueId)) {
         return;
      }
      CandidatesManager candidatesMgr = getCandidatesManager(queueId);
      if (candidatesMgr == null) {
         logger.warn("No executor for queue: " + queueId);
         return;
      }

      ActivityKey activity;

      synchronized (queues) {
         ActivityQueue queue = queues.get(queueId);
         activity = (queue == null || queue.isEmpty()) ? null : queue.peek();
      }

      if (activity == null) {
         candidatesMgr.removeQueue(queueId);
         return;
      }
      if (delayManager.isDelayed(activity.id)) {
         if( logger.isDebugEnabled() ) {
            logger.debug("activity is delayed, not promoted to candidate: " + activity);
         }
         return;
      }

      candidatesMgr.add(new CandidatesManager.Candidate(queueId, activity));

   }

   private void markForReload(QueueId queueId) {
      assert queueId != null;


      synchronized (needsReload) {
         needsReload.add(queueId);
      }

   }

   private void reloaded(QueueId queueId) {
      assert queueId != null;

      synchronized (needsReload) {
         needsReload.remove(queueId);
      }
   }

   private void reloadQueueIfNeeded(QueueId queueId) {
      assert queueId != null;

      boolean reloadNeeded = false;

      // The flag is cleared under lock before reloading, so each flagging triggers at most one
      // reload.
      synchronized (needsReload) {

         if (needsReload.contains(queueId)) {
            reloadNeeded = true;
            needsReload.remove(queueId);
         }
      }

      if (reloadNeeded) {
         reloadQueue(queueId);
      }

   }
   
   /**
    * Dumps only with debug on, when no other thread is dumping, after at least 10 empty polls, and
    * more than five minutes after the last dump. Because lastDebugLog starts at 0, the first dump
    * needs only the count.
    */
   private void logDebugInfo() {
      if (!logger.isDebugEnabled()) {
         return;
      }
      
      if ( !loggingDebugInfo.compareAndSet(false, true ) ) {
         return;
      }
      
      try {
         if ( noCandidatesCount < 10 || System.currentTimeMillis() - lastDebugLog <= PRINT_DEBUG_INFO_INTERVAL  ) {
            return;
         }
         
         noCandidatesCount = 0;
         
         logger.debug("local queues: " + regionsManager.getLocalQueues());

         logger.debug("delayed activities: " + delayManager.getDelayedActivities());

         StringBuilder s = new StringBuilder("all queues: \n");

         synchronized (queues) {
            if (queues.isEmpty()) {
               s.append("no queues\n");
            } else {
               for (ActivityQueue q : queues.values()) {
                  s.append(q.getId()).append(" : ").append(q.size()).append(" : ").append(q.peek()).append("\n");
               }
            }
         }

         logger.debug(s.toString());
         
         lastDebugLog = System.currentTimeMillis();
      } finally {
         // Cleared in finally, so the early return also frees the flag.
         loggingDebugInfo.set(false);
      }

   }

   /**
    * Reads and zeroes under this lock so increments between the two steps are not lost; the int
    * widens to long.
    */
   public long getCompletedActivityCountAndReset() {
      int result;
      synchronized (this) {
         result = numberOfFinishedActivities;
         numberOfFinishedActivities = 0;
      }
      return result;
   }

   /**
    * Same read-and-zero scheme for submitted activities.
    */
   public long getQueuedActivityCountAndReset() {
      int result;
      synchronized (this) {
         result = numberOfQueuedActivities;
         numberOfQueuedActivities = 0;
      }
      return result;
   }
   
}
