/*
 * Reports how a finished activity ended: completion state and time, its result value, the
 * execution and rollback exceptions, and a record of each phase run.
 */
package com.vmware.statsplatform.activity.api;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a completed activity.
 */
public interface ActivityExecutionResults {

    String getExecutionId();

    String getActivityName();

    ActivityEntity getEntity();

    ActivityCompletionState getCompletionState();

    long getCompletionTime();

    Serializable getActivityResults();

    Exception getExecutionException();

    Exception getRollbackException();

    List<ActivityPhaseExecutionInfo> getExecutionInfo();
}
