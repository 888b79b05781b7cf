package com.vmware.statsplatform.activity.api;

import java.util.concurrent.TimeoutException;

/**
 * Handle on a submitted activity, through which its results are awaited.
 */
public interface ActivityExecutionFuture {

    String getExecutionId();

    String getActivityName();

    ActivityEntity getEntity();

    boolean isComplete();

    /** Waits until the activity completes. */
    ActivityExecutionResults getResults() throws ActivityNotFoundException, TimeoutException,
            InterruptedException;

    /** Waits up to timeout ms for the activity to complete. */
    ActivityExecutionResults getResults(long timeout) throws ActivityNotFoundException,
            TimeoutException, InterruptedException;

    /** Returns the results without waiting, or null while the activity runs. */
    ActivityExecutionResults checkResults() throws ActivityNotFoundException, TimeoutException,
            InterruptedException;
}
