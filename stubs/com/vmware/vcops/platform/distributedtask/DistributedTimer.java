// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.distributedtask;

/**
 * A task that runs first after a delay and then again every period (milliseconds); subclasses
 * write doRun().
 */
public abstract class DistributedTimer extends DistributedTask {

    private static final long serialVersionUID = 1L;

    private final long delay;
    private final long period;

    protected DistributedTimer(String name, long delay, long period) {
        super(name);
        this.delay = delay;
        this.period = period;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    protected abstract void doRun();

    @Override
    protected void run() {
        doRun();
    }
}
