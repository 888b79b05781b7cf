package com.vmware.statsplatform.activity.api;

/**
 * How a completed activity ended.
 */
public enum ActivityCompletionState {
    /** All phases ran to the end. */
    SUCCESS,
    /** A phase failed and the rollback phases completed. */
    ACTIVITY_FAILED_ROLLBACK_OK,
    /** A phase failed and a rollback phase failed too. */
    ACTIVITY_FAILED_ROLLBACK_FAILED,
    /** Execution could not be continued (for example an unknown phase). */
    ACTIVITY_TERMINATED_ABNORMALLY
}
