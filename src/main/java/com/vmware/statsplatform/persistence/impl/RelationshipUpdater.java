/*
 * Runs relationship update jobs one at a time on a dedicated thread that takes Runnables from a
 * bounded queue. The static addUpdate looks up the "relationshipUpdater" Spring bean and enqueues
 * on it. init starts the thread, and destroy sets the exit flag and interrupts it. A job that
 * throws a RuntimeException is logged and does not stop the loop.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.SpringService;

import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated worker thread which accepts relationship update jobs and
 * processes them on a separate thread.
 */
public class RelationshipUpdater extends Thread
{    
    private static Logger logger = LoggerFactory.getLogger(RelationshipUpdater.class);

    private ArrayBlockingQueue jobQueue;
    private boolean shouldExit = false;

    private void appendUpdate(Runnable update)
    {
        try {
            // add throws IllegalStateException when the queue is full.
            jobQueue.add(update);
        } catch (IllegalStateException ex) {
            logger.error("queue is full, clear the queue and interrupt the concurrent thread");
            // A full queue drops every pending job so that the new one fits.
            jobQueue.clear();
            jobQueue.add(update);
            interrupt();
        }
    }

    public static void addUpdate(Runnable update)
    {
        RelationshipUpdater theUpdater = SpringService.getInstance().getBean("relationshipUpdater", RelationshipUpdater.class);
        theUpdater.appendUpdate(update);
    }

    public RelationshipUpdater(int maxJobQueue)
    {
        jobQueue = new ArrayBlockingQueue(maxJobQueue);
    }

    @Override
    public void run()
    {
        logger.info("start RelationshipUpdater thread");
        while (!shouldExit) {
            try {
                Runnable job = (Runnable)jobQueue.take();
                job.run();
            } catch (InterruptedException ex) {
                // Interruption alone does not end the loop. The thread keeps running unless
                // shouldExit is set.
                logger.warn("caught an InterruptedException, exiting");
            } catch (RuntimeException ex) {
                logger.error("caught an exception while running an update job:" + ex, ex);
            }
        }
    }

    public void init()
    {
        start();
    }

    public void destroy()
    {
        logger.info("stop RelationshipUpdater thread");
        shouldExit = true;
        // The interrupt wakes a blocked take, so the loop rechecks shouldExit and ends.
        interrupt();
    }
}
