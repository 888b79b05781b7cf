/*
 * Runs activities taken from a shared QueueManager on a fixed-size scheduled thread pool and
 * drives each one through its phases. start() builds the pool and a recurring poll; each
 * ActivityTask asks the queue manager for the next activity under this executor's id, runs its
 * phases in an ExecutionContext while saving the activity after every phase, then reports it as
 * completed or delayed and submits another task at once, so queued work drains without waiting for
 * the next poll. The paused flag is shared by all tasks. queueUpdate and scheduleTask do nothing
 * until start() has created the pool.
 */
package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.impl.v2.ActivityProperties;
import com.vmware.statsplatform.activity.impl.v2.queues.QueueManager;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityResults;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ActivityExecutor {
  private final String name;
  private final UUID id;
  private final int threadCount;
  private final Set<String> activityClasses;
  /**
   * Stays null until start(); scheduleTask checks for null so that it is a no-op before then.
   */
  private ScheduledThreadPoolExecutor executor = null;
  private static final int CHECK_INTERVAL = 5;
  private QueueManager queueManager;
  
  private ActivityDataService activityDataService;
  
  private static final String DEFAULT_ACTIVITY_EXECUTOR = "__DEFAULT_ACTIVITY_EXECUTOR";
  
  /**
   * Upper bound for threadCount; the constructor accepts only 1 to 64.
   */
  private static final int MAX_THREAD_COUNT = 64;
  
  private static final Logger logger = Logger.getLogger(ActivityExecutor.class);
  
  /**
   * Read by every ActivityTask; while it is true, tasks return without touching the queue.
   */
  private AtomicBoolean paused = new AtomicBoolean(false);
  
  /**
   * The default executor has null activity classes, and its thread count comes from properties, so
   * a configured value outside 1..64 makes this throw.
   */
  static ActivityExecutor createDefaultExecutor(QueueManager queueManager) {
    return new ActivityExecutor(DEFAULT_ACTIVITY_EXECUTOR, ActivityProperties.getInstance().getNumberExecutorThreads(), null, queueManager);
  }

  static ActivityExecutor createCustomExecutor(String name, int threadCount, Set<String> activityClasses, QueueManager queueManager) {
    if (activityClasses == null || activityClasses.isEmpty())
      throw new IllegalArgumentException("null/empty activity classes");
    return new ActivityExecutor(name, threadCount, activityClasses, queueManager);
  }

  public void queueUpdate() {
    scheduleTask();
  }

  /**
   * The id is random for each instance, and the queue manager is asked for work by this id, not by
   * name. The data service is fetched from Spring here, so the Spring context must already be up
   * when an executor is built.
   */
  private ActivityExecutor(String name, int threadCount, Set<String> activityClasses, QueueManager queueManager) {
    if (name == null || name.isEmpty())
      throw new IllegalArgumentException("null activity executor name");
    this.name = name;
    if (threadCount <= 0 || threadCount > MAX_THREAD_COUNT)
      throw new IllegalArgumentException("invalid thread count: " + threadCount + ", max = " + MAX_THREAD_COUNT);
    this.id = UUID.randomUUID();
    this.threadCount = threadCount;
    this.activityClasses = activityClasses;
    this.queueManager = queueManager;
    activityDataService = SpringService.getInstance().getBean(
        "activityDataService",
        com.vmware.statsplatform.activity.persistence.v2.ActivityDataService.class
    );
    
  }
  
  public String getName() {
    return name;
  }
  
  public UUID getId(){
    return id;
  }

  /**
   * Returns the set exactly as it was passed in, which is null for the default executor.
   */
  public Set<String> getActivityClasses() {
    return activityClasses;
  }
  
  public void start() {
    this.executor = new ScheduledThreadPoolExecutor(this.threadCount, new ExecutorThreadFactory());
    // first poll after 15 seconds, then every CHECK_INTERVAL seconds
    executor.scheduleAtFixedRate(new ActivityTask(), 15, ActivityExecutor.CHECK_INTERVAL, TimeUnit.SECONDS);
    // With this policy off, shutdown() discards delayed tasks whose delay has not yet passed, so
    // stop() waits only for tasks that are running or already due.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }
  
  public void stop() {
    if (executor != null) {
      int shutdownWaitSeconds = ActivityProperties.getInstance().getShutdownWaitSeconds();
      // A wait of zero skips the grace period and interrupts running activities at once.
      if (shutdownWaitSeconds == 0)
        executor.shutdownNow();
      else {
        // wait for activities to finish.  if they do not complete in some period, then cancel them
        logger.info(this.name + ": Waiting up to " + shutdownWaitSeconds + " seconds for running activities to finish.");
        // shutdown() refuses new tasks, so the resubmission at the end of ActivityTask.run now
        // throws RejectedExecutionException, which run catches.
        executor.shutdown();
        try {
          // awaitTermination returns false on timeout, and still-running tasks are then
          // interrupted.
          if (!executor.awaitTermination(shutdownWaitSeconds, TimeUnit.SECONDS)) {
            logger.error("running tasks did not complete in the time allowed. Calling shutdownNow().");
            executor.shutdownNow();
          }
        }
        catch (InterruptedException ex) {
          logger.error("awaitTermination() was interrupted. Calling shutdownNow().");
          executor.shutdownNow();
        }
      }
    }
  }

  /**
   * Adds a one-off immediate task alongside the periodic poll, so several tasks can run at once,
   * up to threadCount.
   */
  void scheduleTask() {
    if (executor == null)
      return;
    ActivityTask task = new ActivityTask();
    executor.execute(task);
  }
  
  void pauseForTest() {
    paused.set(true);
  }
  
  void resumeForTest() {
    paused.set(false);
    // Submits a task right away so that work restarts without waiting for the next poll.
    scheduleTask();
  }
  
  /**
   * Runs one phase and returns true only when the caller should run another phase straight away:
   * after a success that names a next phase, or after a first failure that starts a rollback. It
   * returns false when the activity is complete, the phase cannot be found, a retry was scheduled,
   * a rollback failed, or handling the failure itself threw.
   */
  private boolean executePhase(ExecutionContext context, boolean enablePhaseLogging) throws Exception {
    if (context.isComplete())
      return false;
    
    
    ActivityPhase phase = null;
    try {
      phase = getPhaseToExecute(context);
      if (logger.isDebugEnabled()) {
        if (context.isRollingBack())
          logger.debug("Rolling back activity:" + context.getId() + ", phase: " + phase.getId() + ", retries: " + context.getPhaseRetryCount());
        else
          logger.debug("Executing activity: " + context.getId() + ", phase: " + phase.getId() + ", retries: " + context.getPhaseRetryCount());
      }
    }
    catch (Exception e) {
      logger.error("Unable to retrieve the next phase to execute, terminating activity", e);
      // A failed phase lookup ends the activity for good instead of retrying it.
      context.terminateExecution(e);
      return false;
    }
    
    try {
      // A failing before-hook is only logged, and the phase still runs.
      context.beforePhaseExecute();
    }
    catch (Exception e) {
      logger.warn("Before phase execute failed", e);
    }
    
    try {
      String nextPhase = phase.execute(context);
      if (logger.isDebugEnabled())
        logger.debug("Phase completed succesfully, activity: " + context.getId() + ", phase: " + phase.getId() + ", retries: " + context.getPhaseRetryCount() + ", next phase: " + nextPhase);
      context.setNextPhase(nextPhase);
      // A null next phase makes this return false, so the caller's loop ends after this phase.
      return nextPhase != null;
    }
    catch (Exception e) {
      try {
        // A retry is tried first; the failure escalates only when scheduleRetry declines it.
        if (context.scheduleRetry(phase, e)) {
          if (logger.isDebugEnabled())
            logger.debug("Phase failed, will retry.  Activity: " + context.getId() + ", phase: " + phase.getId());
          return false;
        }
        else {
          // if we're rolling back already, just log the failure
          if (context.isRollingBack()) {
            context.rollbackFailed(new RuntimeException(context.getId() + ": rollback failed: " + phase.getId() + ", retries: " + context.getPhaseRetryCount(), e));
            return false;
          }
          else {
            // start rolling back
            context.startRollback(new RuntimeException(context.getId() + ": activity failed, rolling back: " + phase.getId() + ", retries: " + context.getPhaseRetryCount(), e));
            // Returning true keeps the caller's loop going, so it now runs the rollback phases
            // selected through the context.
            return true;
          }
        }
      }
      catch (Exception e2) {
        // Both exceptions are logged and the loop stops, leaving the context as it was when
        // handling failed.
        logger.error("Failed to handle phase exception", e2);
        logger.error(" ---> phase exception", e);
        return false;
      }
    }
    finally {
      
      try {
        // Runs on every path after the before-hook, including the retry and rollback returns.
        context.afterPhaseExecute();
      }
      catch (Exception e) {
        logger.warn("After phase execute failed", e);
      }
    }
  }
  
  /**
   * A missing phase name or an unknown phase throws a RuntimeException, which executePhase turns
   * into termination.
   */
  private ActivityPhase getPhaseToExecute(ExecutionContext context) throws ActivityNotFoundException {
    ActivityDefinition activity = context.getActivity();
    String phaseName = context.getPhaseName();
    if (phaseName == null)
      throw new RuntimeException("Next phase is not set");
    ActivityPhase phase = activity.getPhase(phaseName);
    if (phase == null)
      throw new RuntimeException("Phase not found, activity: " + activity.getActivityName() + ", phase: " + phaseName);
    
    return phase;
  }
  
  class ExecutorThreadFactory implements ThreadFactory {
    private static final String THREAD_NAME_PREFIX = "Activity Executor ";
    private int count = 0;
    
    @Override
    public synchronized Thread newThread(Runnable r) {
      // The method is synchronized, so count stays unique when threads are created concurrently,
      // giving names such as "Activity Executor X - 0", "- 1".
      return new Thread(r, THREAD_NAME_PREFIX + name + " - " + (count++));
    }
  }
  
  class ActivityTask implements Runnable {
    
    public void run() {
      // A paused task does not resubmit itself, so only the periodic poll keeps firing until
      // resumeForTest.
      if (paused.get())
        return;
      Activity activity = null;
      ActivityResults results = null;
      try {
        Activity a = queueManager.getNextActivity(id);
        if (a == null) {
          logger.debug("No activity to execute");
          // An empty queue ends the resubmission chain, and the periodic poll takes over again.
          return;
        }
        logger.debug("Activity to execute for " + a.getActivityName() + ":" + a.getEntity());
        // The Activity built here from the queued one is the instance that is updated, saved and
        // handed back to the queue manager.
        activity = new Activity(a);
      }
      catch (Exception e) {
        logger.error("Failed to get an activity to execute", e);
        return;
      }
      
      try {
        results = this.executeActivity(activity);
      }
      catch (Exception e) {
        logger.error("Activity execution failed (retrying), activity: " + activity.getId() + ", phase: " + activity.getPhaseName(), e);
        // results is still null here, so the finally block reports the activity as delayed; the
        // early return skips resubmission.
        return;
      }
      finally {
        try {
          // Non-null results exist only when the context finished, so any stop short of
          // completion, such as not ready or a retry, is reported as delayed.
          if (results != null) {
            queueManager.activityCompleted(id, activity, results);
            logger.debug("Activity completed: " + activity.getId());
          }
          else {
            queueManager.activityDelayed(id, activity);
            logger.debug("Activity delayed: " + activity.getId());
          }

        }
        catch (Exception e) {
          logger.error("Failed to release the activity: " + activity.getId(), e);
        }
      }
      
      try {
        // Resubmitting after each handled activity lets a thread chain through queued work;
        // rejection after shutdown is expected and logged only at info.
        scheduleTask();
      }
      catch (RejectedExecutionException ignore) {
        logger.info("Failed to schedule a task", ignore);        
      }
      catch (Exception e) {
        logger.error("Failed to schedule a task", e);
      }      
    }
    
    /**
     * Loops over phases until the activity is complete, is not ready or executePhase returns
     * false, saving the activity after every phase so that each phase's outcome is stored before
     * the next one starts.
     */
    private ActivityResults executeActivity(Activity activity) throws Exception {
      
      if (logger.isDebugEnabled())
        logger.debug("Executor: " + name + ", activity: " + activity.getId());
      ExecutionContext context = new ExecutionContext(activity);
      boolean continueExecution = true;
      
      // run phases until the activity completes, is not ready, or a phase says to stop
      while (continueExecution) {
        // Checked before every phase, so a retry set for a later time stops the loop through
        // isReady.
        if (context.isComplete()) {
          if (logger.isDebugEnabled())
            logger.debug("Activity completed, activity: " + context.getId());
          break;
        }
        else if (!context.isReady()) {
          if (logger.isDebugEnabled())
            logger.debug("Activity not ready for execution, activity: " + context.getId() + ", name: " + context.getActivityName());
          break;
        }
        
        continueExecution = executePhase(context, false);
        updateActivity(activity, context);
        activityDataService.update(activity);
        if (logger.isDebugEnabled()) {
          logger.debug("activity / phase / state / continue?: " + context.getId() + " / " + context.getPhaseName() + " / " + context.getExecutionState() + " / " + continueExecution);
        }
      }
      if (context.isComplete()) {
        return context.toActivityResults();
      }
      else
        return null;
    }
    
    /**
     * Copies the context's execution state onto the activity that is saved; a new context field is
     * persisted only if it is also copied here.
     */
    private void updateActivity(Activity activity, ExecutionContext context) {
      assert (activity != null && context != null);
      activity.setCompletionState(context.getCompletionState());
      activity.setCompletionTime(context.getCompletionTime());
      activity.setExecutionException(context.getExecutionException());
      activity.setExecutionState(context.getExecutionState());
      activity.setNextExecutionTime(context.getNextExecutionTime());
      activity.setPhaseName(context.getPhaseName());
      activity.setPhaseOrderId(context.getPhaseOrderId());
      activity.setPhaseRetryCount(context.getPhaseRetryCount());
      activity.setRollbackException(context.getRollbackException());
    }
  }
  
  
  

}
