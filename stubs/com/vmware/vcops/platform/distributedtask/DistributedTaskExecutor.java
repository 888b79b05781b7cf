// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.distributedtask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs and schedules distributed tasks on this node. A timer runs after its delay and then every
 * period; any other task runs once, as soon as this node is ready for it.
 */
public class DistributedTaskExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DistributedTaskExecutor.class);

    /** How long to wait before asking again whether this node is ready for a task. */
    private static final long READY_RETRY_MILLIS = 5000L;

    private final ScheduledExecutorService scheduler;
    private final Map<String, DistributedTask> tasks = new ConcurrentHashMap<String, DistributedTask>();
    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    public DistributedTaskExecutor() {
        this.scheduler = Executors.newScheduledThreadPool(2);
    }

    /** The task of that name last given to execute, or null. */
    public DistributedTask getTask(String name) {
        return tasks.get(name);
    }

    public synchronized void execute(final DistributedTask task) throws DistributedTaskException {
        if (task == null || task.getName() == null) {
            throw new DistributedTaskException("a task needs a name");
        }
        DistributedTask existing = tasks.get(task.getName());
        if (existing != null) {
            DistributedTask.DistributedTaskState.Status status = existing.getState().getStatus();
            if (status != DistributedTask.DistributedTaskState.Status.FAILED
                    && status != DistributedTask.DistributedTaskState.Status.COMPLETED) {
                throw new AlreadyRunningException("task " + task.getName() + " is already running");
            }
            if (existing instanceof DistributedTimer
                    && status != DistributedTask.DistributedTaskState.Status.FAILED) {
                throw new AlreadyRunningException("timer " + task.getName() + " is already scheduled");
            }
        }
        ScheduledFuture<?> previous = futures.remove(task.getName());
        if (previous != null) {
            previous.cancel(false);
        }
        tasks.put(task.getName(), task);
        ScheduledFuture<?> future;
        if (task instanceof DistributedTimer) {
            final DistributedTimer timer = (DistributedTimer) task;
            future = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    runTask(timer);
                }
            }, timer.getDelay(), timer.getPeriod(), TimeUnit.MILLISECONDS);
        } else {
            future = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!task.isSliceReadyForThisTask()) {
                        scheduler.schedule(this, READY_RETRY_MILLIS, TimeUnit.MILLISECONDS);
                        return;
                    }
                    runTask(task);
                }
            }, 0L, TimeUnit.MILLISECONDS);
        }
        futures.put(task.getName(), future);
    }

    private void runTask(DistributedTask task) {
        try {
            task.runOnce();
        } catch (RuntimeException e) {
            // A failed timer run is logged; the timer stays scheduled for its next period.
            logger.error("distributed task " + task.getName() + " failed", e);
        }
    }
}
