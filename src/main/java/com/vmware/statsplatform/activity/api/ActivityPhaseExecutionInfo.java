package com.vmware.statsplatform.activity.api;

/**
 * What is known of one run of a phase.
 */
public interface ActivityPhaseExecutionInfo {

    String getPhaseId();

    int getExecutionOrder();

    String getSliceId();

    boolean getCompleted();

    boolean getSuccessful();

    String getNextPhaseId();

    Exception getException();

    long getStartTime();

    long getExecutionTime();

    long getTotalElapsedTime();

    int getRetryCount();
}
