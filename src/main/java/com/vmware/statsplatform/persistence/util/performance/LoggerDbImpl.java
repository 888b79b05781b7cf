/*
 * logData is called from many threads. It appends to a lock-free queue, counts entries in
 * queueLen, and once the count reaches batchSize it moves the pending entries into one array on
 * dbWorkQ. run flushes whatever is pending, whatever its size. init must come after setExecutor,
 * because it schedules the DBWriter: the writer blocks for the first batch, then drains the rest
 * with poll and inserts each through the data service. Disabling discards both queues.
 */
package com.vmware.statsplatform.persistence.util.performance;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers records in memory and turns them into batches. A scheduled writer stores all pending
 * batches per run through the data service.
 */
public class LoggerDbImpl implements IStatsLogger, Runnable {
    private static Logger logger = LoggerFactory.getLogger(LoggerDbImpl.class);
    private ScheduledExecutorService executor;
    private ConcurrentLinkedQueue<PerformanceData> concurrentQ = new ConcurrentLinkedQueue<PerformanceData>();
    private LinkedBlockingQueue<PerformanceData[]> dbWorkQ =  new LinkedBlockingQueue<PerformanceData[]>();
    private IPerformanceDataService dataService;

    private AtomicInteger queueLen = new AtomicInteger(0);
    private int batchSize = 50;
    private int wakeUpPeriodInSec = 10;

    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setDataService(IPerformanceDataService dataService) {
        this.dataService = dataService;
    }

    public void setWakeUpPeriodInSec(int wakeUpPeriodInSec) {
        this.wakeUpPeriodInSec = wakeUpPeriodInSec;
    }

    /**
     * Synchronized so two moves cannot take the same entries; the count is checked again because
     * another thread may already have drained the queue. With batchSize 50, two threads that both
     * saw 50 still produce only one batch.
     */
    private synchronized void addToDBJobQ(boolean checkQLen) {
        if (checkQLen && queueLen.get() < batchSize) {
            return;
        }
        // move the currently queued entries into one DB job
        int len = queueLen.get();
        if (len == 0) {
            return;
        }

        // logData adds to the queue before raising the counter, so the queue holds at least len
        // entries and the array fills; entries that arrive later wait for the next batch.
        PerformanceData[] job = new PerformanceData[len];
        Iterator<PerformanceData> iter = concurrentQ.iterator();
        int idx = 0;
        while ((idx < len) && iter.hasNext()) {
            job[idx] = iter.next();
            idx++;
            iter.remove();
        }
        // Subtracting only what was moved keeps any increments that logData made during the copy.
        queueLen.addAndGet(0 - len);
        dbWorkQ.add(job);
    }

    /**
     * Flushes a partial batch: 3 pending entries with batchSize 50 become one job of 3.
     */
    public void run() {
        addToDBJobQ(false);
    }

    public void logData(PerformanceData data) {
        concurrentQ.add(data);
        // The value returned by the increment, not a second read, decides whether to attempt a
        // batch.
        int  qLenSnapShot = queueLen.addAndGet(1);
        if (qLenSnapShot >= batchSize) {
            addToDBJobQ(true);
        }
    }

    @Override
    public synchronized void handleDisableLogging() {
        // Synchronized with addToDBJobQ so resetting the counter cannot interleave with a batch
        // move.
        dbWorkQ.clear();
        concurrentQ.clear();
        queueLen.set(0);
    }

    public void removeAll() {
        dataService.clearAll();
    }

    @PostConstruct
    public void init() {
        logger.info("initialize DBWriter thread.");
        DBWriter dbWriter = new DBWriter();
        // The first run comes after 5 seconds and each later run wakeUpPeriodInSec after the
        // previous one ends; because take blocks, a run can last until a batch arrives.
        executor.scheduleWithFixedDelay(dbWriter, 5, wakeUpPeriodInSec, TimeUnit.SECONDS);
    }

    private class DBWriter implements Runnable {
        public void run() {
            // Exceptions are caught here because, under scheduleWithFixedDelay, an escaping
            // exception would suppress every later run of the writer.
            try
            {
                logger.info("DBWriter runs.");
                // take waits for at least one job; after that, poll returns null once the queue is
                // empty, which ends the loop.
                PerformanceData[] dataArray = dbWorkQ.take();
                while (dataArray != null) {
                    logger.info("insert PerformanceData size:" + dataArray.length);
                    dataService.insert(dataArray);
                    dataArray = dbWorkQ.poll();
                }
            } catch (InterruptedException ex) {
                logger.error("caught exception:", ex);
            } catch (RuntimeException ex) {
                logger.error("caught exception:", ex);
            }
        }
    }
}
