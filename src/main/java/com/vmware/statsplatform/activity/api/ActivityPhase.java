package com.vmware.statsplatform.activity.api;

/**
 * One step of an activity.
 */
public interface ActivityPhase {

    /** Id of the phase, unique within its activity. */
    String getId();

    /**
     * Runs the phase.
     *
     * @return the id of the next phase to run, or null when the activity is done
     */
    String execute(ActivityExecutionContext context) throws Exception;

    /** Whether the phase is run again after it failed with the given exception. */
    boolean shouldRetry(ActivityExecutionContext context, int retryCount, Exception exception);

    /** Delay in seconds before the retry; 0 or less takes the default delay. */
    long getRetryDelay(ActivityExecutionContext context, int retryCount, Exception exception);
}
