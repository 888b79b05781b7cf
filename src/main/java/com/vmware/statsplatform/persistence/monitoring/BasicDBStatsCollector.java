package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.util.DBStackTracer;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for DB stats collectors. Subclasses supply the metric key group, and each addMetricData
 * call reports the counters gathered since the previous call and then resets them.
 */
public abstract class BasicDBStatsCollector implements IXdbStatsCollector {
    private static Logger logger = LoggerFactory.getLogger(BasicDBStatsCollector.class);

    // Holds the stats during each metric interval (i.e. Min and Max cost)
    protected SynchronizedSummaryStatistics statsHolder = new SynchronizedSummaryStatistics();


    // Holds stats on errors
    protected AtomicInteger lockNotGrantedCount = new AtomicInteger(0);

    protected AtomicInteger dbCorruptedCount = new AtomicInteger(0);

    protected AtomicInteger maxSessionsExceededCount = new AtomicInteger(0);


    // Stats holder for borrowing connections
    protected AtomicInteger waitingForSession = new AtomicInteger(0);

    protected SynchronizedSummaryStatistics waitStatsHolder = new SynchronizedSummaryStatistics();


    // Holds size of the db.
    public static class DBSize {
        long dbSize;
        long tempDBSize;
    }

    // Cache refresh related changes
    private static final long cacheRefreshPeriod = 30* 60* 1000;

    // node count by node-kind
    protected Map<String,Integer> leafNodeCountsMap = new ConcurrentHashMap<String,Integer>();


    private AtomicLong lastUpdatedTimeStamp = new AtomicLong();
    private AtomicBoolean counterRunning = new AtomicBoolean(false);

    protected DBStackTracer callStackTracer = null;
    private boolean traceMaxConcurrentSessionCount = false;
    private AtomicInteger maxConcurrentSessionCount = new AtomicInteger(0);

    public DBStackTracer getCallStackTracer() {
		return callStackTracer;
	}

	public void setCallStackTracer(DBStackTracer callStackTracer) {
		this.callStackTracer = callStackTracer;
	}

	public boolean isTraceMaxConcurrentSessionCount() {
		return traceMaxConcurrentSessionCount;
	}

	public void setTraceMaxConcurrentSessionCount(
			boolean traceMaxConcurrentSessionCount) {
		this.traceMaxConcurrentSessionCount = traceMaxConcurrentSessionCount;
	}

	/**
	 * Keeps the highest session count seen since the last collection; an equal or lower count
	 * leaves it unchanged. A null sessionCount throws NullPointerException on unboxing.
	 */
	public void handleNewConcurrentSessionCount(Integer sessionCount) {
    	int current;
    	while((current = maxConcurrentSessionCount.get()) < sessionCount.intValue()
    			&& !maxConcurrentSessionCount.compareAndSet(current, sessionCount.intValue())) {
    		// another thread changed the value; read it again
    	}
    }

	protected abstract String getMetricKeyGroup();

    protected abstract boolean includeDocumentCount();

    protected abstract boolean includeDBData();


    public void addTransactionDuration(long duration) {
        statsHolder.addValue(duration);
    }


    public void addLockNotGrantedException() {
        lockNotGrantedCount.getAndIncrement();
    }


    public void addDbCorruptionException() {
        dbCorruptedCount.getAndIncrement();
    }


    public void addMaxSessionsExceededException() {
        maxSessionsExceededCount.getAndIncrement();
    }


    public void beginBorrowSession() {
        waitingForSession.getAndIncrement();
    }


    /**
     * Pairs with beginBorrowSession: the waiting gauge drops by one and the wait time joins this
     * interval's statistics.
     */
    public void completeBorrowSession(long duration) {
        waitingForSession.getAndDecrement();
        waitStatsHolder.addValue(duration);
    }


    // Sets transaction duration counters
    private void collectInternalMetricDataForTransactions(SliceMetricData dbMetricData) {
        // Get Metric Group
        String metricKeyGroup = getMetricKeyGroup();

        // get data from the the statsHolder object
        StatisticalSummary summary = IPersistenceStatisticsCollector.takeSummary(statsHolder);
        long average = (long)summary.getMean();
        // With no values since the last clear these statistics return NaN, and casting NaN to long
        // gives 0, so an idle interval reports 0 for average, min and max with a count of 0.
        // Casting truncates: durations 10, 20 and 35 give a mean of 21.67, reported as 21.
        long min = (long)summary.getMin();
        long max = (long)summary.getMax();
        long totalTransaction = summary.getN();


        // Now set the data
        String metricName = "AvgQueryDuration";
        // Average Query Duration
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), average);

        // Minimum Query Duration
        metricName = "MinQueryDuration";
        // Each key is the group and the metric name joined by "|", for example
        // "ControllerXDB|MinQueryDuration" for ControllerDBStatsCollector.
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), min);

        // Maximum Query Duration
        metricName = "MaxQueryDuration";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), max);

        // Total Transactions Count
        metricName = "TotalTransactionCount";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), totalTransaction);



        // Collect error data
        // LOCKED Operation Failures
        metricName = "LockOperationErrorCount";

        // Error counts cover only the current interval, because each is reset to 0 as it is read.
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), (long) lockNotGrantedCount.getAndSet(0));


        // DB Corruption Errors
        metricName = "DBCorruptionErrorCount";

        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), (long) dbCorruptedCount.getAndSet(0));

        // Max Session Exceeded Failures
        metricName = "DBMaxSessionsExceededCount";

        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), (long) maxSessionsExceededCount.getAndSet(0));

        
        // The maximum is only reported while tracing is on, but it is reset as it is read on every
        // collection either way.
        long maxConcurrentSessions = maxConcurrentSessionCount.getAndSet(0);
        if(isTraceMaxConcurrentSessionCount()) {
        	// Max Concurrent Session Counts
            metricName = "MaxActiveSessionCount";

            dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), maxConcurrentSessions);       	
        }
        
        

    }


    // Sets DB Pool related metrics
    private void collectInternalMetricDataForSessionPool(SliceMetricData dbMetricData) {
        String metricKeyGroup = getMetricKeyGroup();
        String metricName;

        // Collect data on the numbers of sessions waiting
        // Obtain number waiting for the session
        metricName = "NumberWaitingForSession";

        // The number of threads waiting is read as a current value and is not reset.
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), waitingForSession.longValue());

        // As with transactions, an interval with no borrows reports 0 for min, max and average
        // because NaN casts to 0.
        StatisticalSummary summary = IPersistenceStatisticsCollector.takeSummary(waitStatsHolder);
        long min = (long)summary.getMin();
        long max = (long)summary.getMax();
        long average = (long)summary.getMean();
        long totalGets = summary.getN();


        // Now set the data
        // Average Wait for session period
        metricName = "AvgWaitForSessionDuration";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), average);

        // Minimum Wait for session duration
        metricName = "MinWaitForSessionDuration";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), min);

        // Maximum Wait for session duration
        metricName = "MaxWaitForSessionDuration";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), max);

        // Total get Sessions
        metricName = "TotalGetSessionCount";
        dbMetricData.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + metricName), totalGets);




    }



    // Check if refresh of cache is necessary
    private boolean needToRefreshCounter() {

        // True only when no run is in progress and more than 30 minutes (1,800,000 ms) have passed
        // since lastUpdatedTimeStamp. While the timestamp is still 0, the elapsed time is the
        // whole epoch in milliseconds, so the first check passes.
        Long current = System.currentTimeMillis();

        // do not trigger a new run if one is already going on.  Only refresh if period has elapsed
        return ( !counterRunning.get() && ( (current - lastUpdatedTimeStamp.get()) > cacheRefreshPeriod));
    }


    @Override
    public void addMetricData(SliceMetricData dbMetricData) {
        if(logger.isDebugEnabled()) logger.debug("addMetricData called");

        // Each step reads and then resets its own holders, so the two groups do not depend on each
        // other's order.
        this.collectInternalMetricDataForTransactions(dbMetricData);
        this.collectInternalMetricDataForSessionPool(dbMetricData);

    }




    // Just to test the thread safety of this class.
    public static long main(String[] args) throws Exception {
        // Stress check: 15 tasks on a 20-thread pool each add the same 1500 values to one shared
        // statistics object. If no additions are lost, the final count is 15 × 1500 = 22,500,
        // while each task prints whatever count it sees at that moment.
        final SynchronizedSummaryStatistics statsEngine = new SynchronizedSummaryStatistics();
        long begin = System.currentTimeMillis();
        Random r = new Random();
        final List<Long> randomValues = new ArrayList<Long>(1000);
        for(int i = 0; i < 1500; i++) {
            randomValues.add(r.nextLong());
        }

        Callable<Long> inserts = new Callable<Long>() {
            @Override
            public Long call() {
                long begin = System.currentTimeMillis();
                for(Long val:randomValues) {
                    statsEngine.addValue(val);
                }

                double meanVal = statsEngine.getMean();
                System.out.println("mean:" + meanVal + ", number count:" + statsEngine.getN());
                return System.currentTimeMillis() - begin;
            }
        };

        ArrayList<Future<Long>> results = new ArrayList<Future<Long>>();
        ExecutorService svc = Executors.newFixedThreadPool(20);
        for(int i = 0; i < 15; i++) {
            results.add(svc.submit(inserts));
        }

        for(Future<Long> result:results) {
            Long timing = result.get();
            System.out.println("takes " + timing + " msec");
        }

        // All futures have already been read, so no task is still running when the pool is shut
        // down.
        svc.shutdownNow();
        return System.currentTimeMillis() - begin;
    }
}
