// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A named thread that can be told to stop; its run() polls or waits for the stop event. */
public abstract class BaseThread extends Thread {

    private final CountDownLatch stopEvent = new CountDownLatch(1);

    protected BaseThread(String name) {
        super(name);
        setDaemon(true);
    }

    /** True once a stop was signalled. */
    protected boolean checkStopEvent() {
        return stopEvent.getCount() == 0;
    }

    /** Waits up to the given time for a stop signal; true when it came. */
    protected boolean waitForStopEvent(long timeoutMs) {
        try {
            return stopEvent.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return checkStopEvent();
        }
    }

    /** Signals the stop and waits until the thread has ended. */
    public void signalStopAndWait() {
        stopEvent.countDown();
        try {
            join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Signals the stop and waits up to the given time; true when the thread has ended. */
    public boolean signalStopAndWait(long timeoutMs) {
        stopEvent.countDown();
        try {
            join(timeoutMs);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return !isAlive();
    }
}
