/*
 * Gives a handle on one activity run identified by its id, carrying the activity name and entity
 * plus the results once known. Result lookups are delegated to the shared ExecutionFutureManager
 * bean and cached in the results field, so no further lookups are made after the first non-null
 * answer. The manager is fetched from Spring once per class and shared by all instances.
 */
package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityExecutionResults;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.impl.v2.queues.ExecutionResults;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.persistence.SpringService;

import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Activity execution result tracker. Used internally to track activity
 * completion state.
 * 
 */
public class ExecutionFuture implements ActivityExecutionFuture {

    private String executionId;
    private String activityName;
    private ActivityEntity entity;
    private ExecutionResults results;
    /**
     * Static, so every future shares one manager, which getFutureManager fills on first use.
     */
    private static ExecutionFutureManager futureManager = null;

    /**
     * Builds a future for an existing run from its id string; a malformed id makes UUID.fromString
     * throw, and the manager returns null if it has not been initialized.
     */
    public static ExecutionFuture construct(String executionId)
            throws ActivityNotFoundException {
        if (executionId == null || executionId.isEmpty()) {
            throw new IllegalArgumentException("Null/empty activity execution id");
        }
        return getFutureManager().getExecutionFuture(UUID.fromString(executionId));
    }
    
    public ExecutionFuture(Activity activity) {
        this.executionId = activity.getId().toString();
        this.activityName = activity.getActivityName();
        this.entity = activity.getEntity();
        this.results = null;
    }

    ExecutionFuture(UUID activityId, String activityName, ActivityEntity entity) {
        if (activityId == null) {
            throw new IllegalArgumentException("Null activity id");
        }
        this.executionId = activityId.toString();
        this.activityName = activityName;
        this.entity = entity;
        this.results = null;
    }

    ExecutionFuture(ExecutionContext context) {
        this.executionId = context.getId();
        this.activityName = context.getActivityName();
        this.entity = context.getEntity();
        this.results = null;
    }

    /**
     * A future built from results is complete from the start.
     */
    ExecutionFuture(ExecutionResults results) {
        this.results = results;
        this.executionId = results.getExecutionId();
        this.entity = results.getEntity();
        this.activityName = results.getActivityName();
    }

    @Override
    public String getExecutionId() {
        return executionId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public ActivityEntity getEntity() {
        return entity;
    }

    /**
     * Reflects only cached results and never queries the manager, so it stays false until a
     * getResults or checkResults call has returned a non-null value.
     */
    @Override
    public boolean isComplete() {
        return results != null;
    }

    @Override
    public ActivityExecutionResults getResults() throws ActivityNotFoundException,
            TimeoutException, InterruptedException {
        // Blocks through the manager's no-limit wait, polling until results appear or its one-hour
        // cap is hit, then caches the answer.
        if (this.results != null) {
            return results;
        }
        this.results = getFutureManager().getResults(this);
        return results;
    }

    @Override
    public ActivityExecutionResults getResults(long timeout)
            throws ActivityNotFoundException, TimeoutException, InterruptedException {
        // Waits at most the given number of milliseconds, within the manager's one-hour cap.
        if (this.results != null) {
            return results;
        }
        this.results = getFutureManager().getResults(this, timeout);
        return results;
    }

    @Override
    public ActivityExecutionResults checkResults()
            throws ActivityNotFoundException, TimeoutException, InterruptedException {
        if (this.results != null) {
            return results;
        }
        // Passing -1 asks the manager for a single check without waiting, so this returns null
        // while the run is still going, and the null result is not treated as cached.
        this.results = getFutureManager().getResults(this, -1);
        return results;
    }
    
    /**
     * Looks up the activityFutureManager bean with a double check under the class lock.
     */
    private static ExecutionFutureManager getFutureManager() {
        if (futureManager != null) {
            return futureManager;
        }
        synchronized (ExecutionFuture.class) {
            if (futureManager != null) {
                return futureManager;
            }
            futureManager = SpringService.getInstance().getBean(
                    "activityFutureManager", ExecutionFutureManager.class);
            return futureManager;
        }
    }    
    
    public String toString() {
        return "ExecutionFuture: " + this.activityName + " : " + this.entity
                + " : " + this.executionId
                + (this.results == null ? ""
                        : " : " + results.getCompletionState().toString());
    }
}
