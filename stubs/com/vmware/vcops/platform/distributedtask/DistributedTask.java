// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.distributedtask;

import java.io.Serializable;

/**
 * A named task that a {@link DistributedTaskExecutor} runs; subclasses write run().
 */
public abstract class DistributedTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Where a task stands. */
    public static class DistributedTaskState implements Serializable {

        private static final long serialVersionUID = 1L;

        /** Status of a task. */
        public enum Status {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED
        }

        private volatile Status status = Status.PENDING;

        public Status getStatus() {
            return status;
        }

        void setStatus(Status status) {
            this.status = status;
        }
    }

    private final String name;
    private final DistributedTaskState state = new DistributedTaskState();

    protected DistributedTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DistributedTaskState getState() {
        return state;
    }

    /** True once this node can run the task; until then the executor waits. */
    public boolean isSliceReadyForThisTask() {
        return true;
    }

    protected abstract void run();

    /** Runs the task once, keeping its status. */
    void runOnce() {
        state.setStatus(DistributedTaskState.Status.RUNNING);
        try {
            run();
            state.setStatus(DistributedTaskState.Status.COMPLETED);
        } catch (RuntimeException e) {
            state.setStatus(DistributedTaskState.Status.FAILED);
            throw e;
        }
    }
}
