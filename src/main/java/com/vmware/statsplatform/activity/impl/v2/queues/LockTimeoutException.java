package com.vmware.statsplatform.activity.impl.v2.queues;

/**
 * Thrown when a queue lock could not be taken or released because other nodes kept winning the
 * race for it.
 */
class LockTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    LockTimeoutException() {
        super("Timed out waiting for the queue lock");
    }
}
