/*
 * Runs a background thread that regularly deletes historical versions older than a retention
 * period through IHistoricalDataService. After an optional first delay it loops: one cleanup pass,
 * then a wait of retentionFrequencySecs, until a stop is signalled through BaseThread. The period
 * comes from setRetentionPeriodSecs when that value is non-zero, otherwise from the global
 * days-to-retain setting read on every pass. stopAndWait signals the stop and waits for the
 * thread, with or without a time limit.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.BaseThread;
import com.vmware.statsplatform.persistence.his.IHisRetentionCleaner;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HisRetentionCleaner extends BaseThread implements IHisRetentionCleaner {
    static Logger        logger                   = LoggerFactory.getLogger(HisRetentionCleaner.class);

    private static final long CHECK_STOP_EVENT_SECS   = 5L;

    private IHistoricalDataService hisDataService;
    /**
     * Zero means the period is read from global settings on each run.
     */
    private int retentionPeriodSecs;
    private int retentionFrequencySecs;
    private int retentionFirstRunSkipSecs;
        
    /**
     * Constructor.
     */
    public HisRetentionCleaner(
            final IHistoricalDataService hisDataService,
            final int retentionFrequencyMins,
            final int retentionFirstRunSkipMins) {
        super("HisRetentionCleaner");

        this.hisDataService = hisDataService;
        // Minutes are converted to seconds and narrowed to int; e.g. 60 minutes becomes 3600.
        retentionFrequencySecs = (int)TimeUnit.MINUTES.toSeconds(retentionFrequencyMins);
        retentionFirstRunSkipSecs = (int)TimeUnit.MINUTES.toSeconds(retentionFirstRunSkipMins);
    }    
    
    @Override
    public void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting thread - name: " + getName());
        }

        // Starts new thread to execute the run() method
        super.start();
    }

    @Override
    public void stopAndWait(final long timeoutMs) {
        if (logger.isDebugEnabled()) {
            logger.debug("Waiting for thread to stop - name: " + getName() + ", timeoutMs: " + timeoutMs);
        }

        // Zero uses the untimed signalStopAndWait; any other value uses the timed one, and a false
        // result is only logged, with the method still returning normally.
        if (timeoutMs == 0) {
            super.signalStopAndWait();
        }
        else {
            final boolean isSignaled = super.signalStopAndWait(timeoutMs);
            if (!isSignaled) {
                logger.warn("Thread did not stop before timeout elapsed - name: " +
                        getName() + ", timeoutMs: " + timeoutMs);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Thread stopped - name: " + getName());
        }
    }

    @Override
    public void setHisDataService(
            final IHistoricalDataService hisDataService) {
        this.hisDataService = hisDataService;
    }

    @Override
    public void setRetentionPeriodSecs(
            final int retentionPeriodSecs) {
        this.retentionPeriodSecs = retentionPeriodSecs;
    }

    @Override
    public void setRetentionFrequencySecs(
            final int retentionFrequencySecs) {
        this.retentionFrequencySecs = retentionFrequencySecs;
    }

    @Override
    public void setRetentionFirstRunSkipSecs(
            final int retentionFirstRunSkipSecs) {
        this.retentionFirstRunSkipSecs = retentionFirstRunSkipSecs;
    }

    public void run() {
        if (retentionFirstRunSkipSecs > 0) {
            logger.info("Waiting for " + retentionFirstRunSkipSecs + " seconds before first run");
            // If a stop has been signalled by the time this wait ends, the loop condition exits
            // before any cleanup runs.
            waitForStopEvent(TimeUnit.SECONDS.toMillis(retentionFirstRunSkipSecs));
        }

        while (!checkStopEvent()) {
            try {
                logger.info("Running " + super.getName());
                doRun();
            }
            catch (final Exception ex) {
                logger.warn("Caught Exception", ex);
            }

            logger.info("Waiting for " + retentionFrequencySecs + " seconds for next run");
            waitForStopEvent(TimeUnit.SECONDS.toMillis(retentionFrequencySecs));
        }
    }

    /**
     * Runs the his data retention cleaner logic.
     */
    private void doRun() {
        final int retentionPeriodInSeconds = getRetentionPeriodInSecs();
        // endDate is now minus the period; e.g. with 7 days (604800 s), run at noon on a Monday,
        // the cutoff is noon on the previous Monday.
        final Date endDate = subtractDate(new Date(), retentionPeriodInSeconds);
        if (logger.isDebugEnabled()) {
            logger.debug("Running retention check" +
                    " - frequency: " + retentionFrequencySecs + " seconds" +
                    ", period: " + retentionPeriodInSeconds + " seconds" +
                    ", endDate: " + endDate);
        }
        hisDataService.deleteHistoricalVersions(endDate);
    }

    /**
     * @return the retention period in secs. Check for manual config, if not provided
     * then fetch it from the kv store
     */
    private int getRetentionPeriodInSecs() {
        // A non-zero configured value wins; otherwise the days setting is read again on each run,
        // so a change there applies from the next pass; e.g. 30 days gives 2592000 seconds.
        if(retentionPeriodSecs != 0) {
            return retentionPeriodSecs;
        }
        logger.info("Fetching the latest days to retain setting from KV Store");
        int daysToRetain = GlobalSettingsHelper.getHisRetentionDays();
        return (int)TimeUnit.DAYS.toSeconds(daysToRetain);
    }

    /**
     * Subtracts seconds from date.
     */
    private static Date subtractDate(final Date date, final int secs) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A negative amount moves the time back, carrying across minutes, hours and days.
        calendar.add(Calendar.SECOND, -secs);
        return calendar.getTime();
    }

}
