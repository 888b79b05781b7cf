/*
 * Finds results of activity runs by reading two stores, the active-activity data service and the
 * completed-activity data service, and lets callers wait for a run to finish. Waiters poll the
 * stores in a loop and, between polls, wait on a per-activity monitor kept in waitObjects.
 * activityCompleted wakes them early so they re-read at once. initialize must be called first to
 * fetch both services from Spring; until then the lookup methods return null.
 */
package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.impl.v2.queues.ExecutionResults;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityResults;
import com.vmware.statsplatform.activity.persistence.v2.CompletedActivityDataService;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Activity execution result manager. Looks up completed activity results and
 * notifies waiters when an activity completes.
 * 
 */
public class ExecutionFutureManager {

    public static final String BEAN_ID = "activityFutureManager";

    /**
     * Maps an activity id to the monitor its waiters block on. The map is guarded by its own lock,
     * and an entry is removed when a waiter leaves getResults or when activityCompleted notifies.
     */
    private Map<UUID, Object> waitObjects = new HashMap<UUID, Object>();
    /**
     * The longest single wait between polls, so a missed notification delays a waiter by about two
     * minutes at most.
     */
    private static final long CHECK_RESULTS_FREQUENCY_IN_MS = 120000L; // 2min
    /**
     * An absolute cap on any wait, applied even when no limit or a larger limit is requested.
     */
    private static final long MAX_WAIT_FOR_RESULTS_IN_MS = 60 * 60 * 1000L; // 1hr
    private ActivityDataService activityDS = null;
    private CompletedActivityDataService completedActivityDS = null;
    private boolean initialized = false;

    private static final Logger logger = Logger.getLogger(ExecutionFutureManager.class);

    /**
     * Idempotent: only the first call fetches the beans.
     */
    public void initialize() {
        if (this.initialized)
            return;

        activityDS = SpringService.getInstance().getBean(
                "activityDataService", ActivityDataService.class);
        completedActivityDS = SpringService.getInstance().getBean(
                "completedActivityDataService",
                CompletedActivityDataService.class);
        this.initialized = true;
    }

    /**
     * Returns a completed future when stored results exist, otherwise a pending one built from the
     * active record; an unknown id raises ActivityNotFoundException from the first read.
     */
    ExecutionFuture getExecutionFuture(UUID activityId)
            throws ActivityNotFoundException {
        if (!this.initialized) {
            return null;
        }
        if (activityId == null) {
            return null;
        }
        ExecutionResults results = this.getResultsFromDatabase(activityId);
        if (results != null) {
            return new ExecutionFuture(results);
        }
        Activity activity = activityDS.get(activityId);
        if (activity != null) {
            return new ExecutionFuture(activity.getId(),
                    activity.getActivityName(),
                    activity.getEntity());
        }
        // The active record vanished between the two reads: the activity completed, so its
        // results are stored by now (getResultsFromDatabase throws when neither record exists).
        return new ExecutionFuture(this.getResultsFromDatabase(activityId));
    }
    
    ExecutionResults getResults(ExecutionFuture future)
            throws ActivityNotFoundException, TimeoutException,
            InterruptedException
    {

        // 0 means no caller limit: polling continues in two-minute steps until results appear or
        // the one-hour cap throws TimeoutException.
        return getResults(future, 0);
    }

    /**
     * A waitInMillis below 0 means check once and return null if the run is unfinished; 0 means no
     * caller limit; above 0 bounds the wait. With 300000 ms and no notification, for example, the
     * loop waits 120000, 120000 and 60000 ms, then finds no time left and throws TimeoutException.
     * Each pass re-reads the stores first, so results stored in the meantime are returned at once.
     */
    ExecutionResults getResults(ExecutionFuture future, long waitInMillis)
            throws ActivityNotFoundException, TimeoutException,
            InterruptedException
    {

        if (future == null) {
            throw new IllegalArgumentException("Null future");
        }
        if (!this.initialized) {
            return null;
        }
        String executionId = future.getExecutionId();
        if (executionId == null) {
            throw new IllegalArgumentException("Null activity id");
        }
        UUID activityId = UUID.fromString(executionId);
        long startTime = System.currentTimeMillis();
        long waitUntil = startTime + waitInMillis;
        try {
            while (true) {
                ExecutionResults results = getResultsFromDatabase(activityId);
                if (results != null) {
                    return results;
                }
                if (waitInMillis < 0) {
                    return null;
                }
                long now = System.currentTimeMillis();
                if ((now - startTime) > MAX_WAIT_FOR_RESULTS_IN_MS) {
                    throw new TimeoutException(
                            "Timed out waiting for activity to complete: "
                                    + executionId + ", after (ms): "
                                    + (now - startTime));
                }
                long waitFor = CHECK_RESULTS_FREQUENCY_IN_MS;
                if (waitInMillis > 0) {
                    waitFor = waitUntil - now;
                    if (waitFor > CHECK_RESULTS_FREQUENCY_IN_MS) {
                        waitFor = CHECK_RESULTS_FREQUENCY_IN_MS;
                    }
                }
                if (waitFor <= 0) {
                    throw new TimeoutException(
                            "Timed out waiting for activity to complete: "
                                    + executionId + ", after (ms): "
                                    + (now - startTime));
                }
                this.waitForActivity(activityId, waitFor);
            }
        } finally {
            // Removes this id's monitor on every exit, whether with results, null or an exception,
            // so the map keeps no entries for finished waits.
            synchronized (this.waitObjects) {
                this.waitObjects.remove(activityId);
            }
        }
    }

    /**
     * Called when a run finishes; it wakes threads waiting on that id so they re-read instead of
     * waiting out their current interval. Null ids are ignored.
     */
    public void activityCompleted(UUID activityId) {
        if (activityId == null) {
            return;
        }
        notifyWaiters(activityId);
    }

    private ExecutionResults getResultsFromDatabase(UUID activityId)
            throws ActivityNotFoundException {

        assert (activityId != null);
        // The active record is read first: results are stored before it is deleted, so an
        // activity missing here and from the results has never been known.
        Activity activity = activityDS.get(activityId);
        // A null map and a missing entry both mean no stored results.
        Map<UUID, ActivityResults> results = completedActivityDS.get(
                Collections.singletonList(activityId));
        if (results != null) {
            ActivityResults r = results.get(activityId);
            if (r != null) {
                return new ExecutionResults(r);
            }
        }
        // An absent active record with no results means the id is unknown; an active record
        // without results means the run is still going, and null is returned.
        if(activity == null) {
            throw new ActivityNotFoundException("Activity not found: " + activityId.toString());
        }
        return null;
    }

    private void waitForActivity(UUID activityId, long timeout)
            throws InterruptedException {

        // A timeout of zero or less skips waiting entirely. Interruption propagates to the caller;
        // any other exception from wait is logged at info and ends this wait, so the caller simply
        // polls again.
        if (timeout > 0) {
            Object waitObject = this.getWaitObject(activityId);
            synchronized (waitObject) {
                try {
                    waitObject.wait(timeout);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    if (logger.isInfoEnabled()) {
                        logger.info(e);
                    }
                }
            }
        }
    }

    /**
     * The monitor is removed under the map lock and notified outside it, holding only its own
     * monitor, as Object.notifyAll requires.
     */
    private void notifyWaiters(UUID activityId) {
        Object waitObject = null;
        synchronized (waitObjects) {
            waitObject = waitObjects.remove(activityId);
        }
        if (waitObject == null) {
            return;
        }
        synchronized (waitObject) {
            waitObject.notifyAll();
        }
    }

    /**
     * Gets or creates the monitor under the map lock, so concurrent waiters for one id share a
     * single monitor.
     */
    private Object getWaitObject(UUID activityId) {
        synchronized (waitObjects) {
            Object waitObject = waitObjects.get(activityId);
            if (waitObject != null) {
                return waitObject;
            }
            waitObject = new Object();
            waitObjects.put(activityId, waitObject);
            return waitObject;
        }
    }
}
