// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A fixed-size pool of named threads that run {@link WorkItem}s from a queue. */
public class ThreadPool extends ThreadPoolExecutor {

    /**
     * @param threadCount number of worker threads
     * @param threadPoolName prefix of the thread names
     * @param queue queue of the waiting work items
     * @param threadPriority priority of the worker threads
     */
    public ThreadPool(int threadCount, final String threadPoolName, BlockingQueue<Runnable> queue,
            final int threadPriority) {
        super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadPoolName + "-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(threadPriority);
                return t;
            }
        });
    }

    /** Queues a work item; it is rejected (RejectedExecutionException) when the queue is full. */
    public void addWork(WorkItem item) {
        execute(item);
    }

    /** Work items waiting or running. */
    public int numberWorkItems() {
        return getQueue().size() + getActiveCount();
    }
}
