/*
 * Gathers alarm and alert database metrics into each slice passed to addMetricData: the database
 * size, the alarm and alert table sizes, the row counts, and duration statistics of its own
 * monitoring queries. The size queries run inline on the calling thread. The row counts run as
 * scheduled tasks on a shared executor and hand their results over through atomic fields that each
 * collection reads and resets. Each of its own timed queries feeds addTransactionDuration.
 * addMetricData must run before the tasks can work, since it both looks up the DAO they use and
 * schedules them.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.sql.Types;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Watches the alarm/alert tables duration, counts and transactions
 *
 */
public class AlarmSqlStatsCollector implements ISqlStatistics, IPersistenceStatisticsCollector
{
    private static Logger logger = LoggerFactory.getLogger(AlarmSqlStatsCollector.class);

    /**
     * Bean name looked up from the Spring context on every addMetricData call; the tasks and size
     * queries use whatever DAO that lookup last stored.
     */
    private static final String daoBeanId = "alarmSqlDao";
    /**
     * Prefix for every metric key reported here, joined with a pipe, so "AlarmSQL" plus "|Size"
     * gives "AlarmSQL|Size".
     */
    private static final String metricKeyGroupString = "AlarmSQL";
    /**
     * Database name passed to pg_database_size.
     */
    private static final String DATABASE_NAME = "vcopsdb";
    private static final String ALARM_TABLENAME = "alarm";
    private static final String ALERT_TABLENAME = "alert";

    // How often to generate the alert counts (in minutes)
    private int alertCountPeriod = 1440;
    /**
     * Period in minutes of the alarm row count task; the default 1440 means once a day. It is read
     * only when the tasks are scheduled, so changing it later leaves the running schedule as it
     * was.
     */
    private int alarmCountPeriod = 1440;

    private int activeAlarmCountPeriod = 30;

    /**
     * -1 means no fresh count: a task stores a count and collectTableMetricData swaps it back to
     * -1, so each count is reported in at most one slice.
     */
    private AtomicLong alertTableRowCount = new AtomicLong(-1);
    private AtomicLong alarmTableRowCount = new AtomicLong(-1);
    private AtomicLong activeSymptomCount = new AtomicLong(-1);
    /**
     * Stays true until both schedule calls return, so a scheduling attempt that throws is tried
     * again on the next addMetricData call.
     */
    private boolean firstCollect = true;


    private static final String GET_ALARM_COUNT = "SELECT count(*) from alarm";
    /**
     * Counts alarm rows that have a symptom definition and no cancel time, with a cancel time of 0
     * also treated as not cancelled.
     */
    private static final String GET_ACTIVE_ALARM_COUNT =
        "SELECT count(*) from alarm " +
        " WHERE symptom_def_id is not null " +
        "   AND (   cancel_time_utc is null " +
        "        OR cancel_time_utc = 0)";

    private static final String GET_ALERT_COUNT = "SELECT count(*) from alert";

    // PostgreSql function calls
    private static final String TABLE_SIZE_FUNC = "pg_total_relation_size";
    private static final String DATABASE_SIZE_FUNC = "pg_database_size";

    /**
     * Thread-safe summary, since the scheduled tasks add durations from executor threads while
     * collection reads it.
     */
    private SynchronizedSummaryStatistics alarmStatsHolder = new SynchronizedSummaryStatistics();

    private JdbcDaoSupport alarmDao;

    @Override
    public void addMetricData(SliceMetricData metricData)
    {
        logger.info("addMetricData called");

        // The DAO is fetched first because the size queries below and the scheduled row count
        // tasks all read this field.
        alarmDao = SpringService.getInstance().getBean(daoBeanId, JdbcDaoSupport.class);

        // Order matters for the duration metrics: the database size query is timed before
        // collectTransactionMetricData takes the summary, so it lands in this slice. The two table
        // size queries run after it and are reported in the next slice.
        collectDatabaseMetricData(metricData);
        collectTransactionMetricData(metricData);
        collectTableMetricData(metricData);

        if(firstCollect){
            try {
                ScheduledThreadPoolExecutor executor = SpringService
                    .getInstance().getBean("taskScheduler", ScheduledThreadPoolExecutor.class);

                Runnable countAlarmRows = new AlarmRowCount();
                Runnable countAlertRows = new AlertRowCount();

                // First run after one minute, then every alertCountPeriod minutes; with the
                // default 1440 that is once a day.
                executor.scheduleAtFixedRate(countAlertRows, 1, alertCountPeriod, TimeUnit.MINUTES);
                executor.scheduleAtFixedRate(countAlarmRows, 1, alarmCountPeriod, TimeUnit.MINUTES);
                firstCollect = false;
            }
            catch (Exception warnOnly) {
                logger.warn("Unable to schedule table count tasks in executor", warnOnly);
            }
        }
    }

    @Override
    public void addTransactionDuration(long duration, String actionName)
    {
        // Only the duration is kept, and every duration, whatever its action name, goes into the
        // one summary that collectTransactionMetricData reads.
        alarmStatsHolder.addValue(duration);
    }

    private void collectDatabaseMetricData(SliceMetricData metricData)
    {
        try {
            // A failure here is logged and the Size metric is left out, without stopping the other
            // collections.
            metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|Size"), getDatabaseSizeBytes());
        } catch (Exception e) {
            logger.error("Failed to collect some metrics", e);
        }
    }

    private void collectTransactionMetricData(SliceMetricData metricData)
    {
        // With no durations recorded, mean, min and max are NaN, and the cast turns them into 0,
        // next to a count of 0.
        // Reading and clearing in one step makes each slice cover only the durations since the
        // previous call.
        StatisticalSummary stats = IPersistenceStatisticsCollector.takeSummary(alarmStatsHolder);
        // Casting the double mean truncates, so durations of 3 and 4 ms give a mean of 3.5 that is
        // reported as 3.
        long average = (long) stats.getMean();
        long min = (long) stats.getMin();
        long max = (long) stats.getMax();
        long totalTransaction = stats.getN();

        metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|AvgQueryDuration"), average);
        metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|MinQueryDuration"), min);
        metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|MaxQueryDuration"), max);
        metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|TotalTransactionCount"), totalTransaction);
    }

    private void collectTableMetricData(SliceMetricData metricData)
    {
        try {
            // getAndSet consumes the count, so a value stored once a day by a task is reported
            // only in the next slice, and later slices skip the metric. If either size query below
            // throws, the counts already taken are dropped and nothing from this method reaches
            // the slice.
            long totalAlerts = alertTableRowCount.getAndSet(-1);
            long totalAlarms = alarmTableRowCount.getAndSet(-1);
            long alarmTableSize = getTableSizeBytes(ALARM_TABLENAME);
            long alertTableSize = getTableSizeBytes(ALERT_TABLENAME);

            // A negative value means no task result since the last collection, so the metric is
            // left out rather than reported as -1.
            if (totalAlarms >= 0) {
                metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|TotalAlarms"), totalAlarms);
            }
            if (totalAlerts >= 0) {
                metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|TotalAlerts"), totalAlerts);
            }
            metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|AlarmTableSize"), alarmTableSize);
            metricData.add(MetricKeyReferences.getMetricKey(metricKeyGroupString + "|AlertTableSize"), alertTableSize);

        } catch (Exception e) {
            logger.error("Failed to collect some metrics", e);
        }
    }

    /**
     * Query db for number of bytes used by a table
     * NOTE: Uses Postgres specific SQL function call (not SQL 92/99)
     * @param tableName name of the table to measure
     */
    public long getTableSizeBytes(String tableName)
    {
        // Without column metadata access the call cannot read the function's signature from the
        // database, so the out parameter and the single input are declared here.
        // pg_total_relation_size counts the table together with its indexes and TOAST data.
        SimpleJdbcCall call = new SimpleJdbcCall(alarmDao.getJdbcTemplate())
                            .withFunctionName(TABLE_SIZE_FUNC)
                            .withoutProcedureColumnMetaDataAccess()
                            .declareParameters(new SqlOutParameter("result", Types.BIGINT))
                            .declareParameters(new SqlParameter("name", Types.VARCHAR));

        // The result is unboxed into a long, so a null from the function would throw.
        SqlParameterSource in = new MapSqlParameterSource().addValue("result", 0L).addValue("name", tableName);

        long begin = System.currentTimeMillis();
        long result = call.executeFunction(Long.class, in);
        long duration = System.currentTimeMillis() - begin;

        // The time of this monitoring query joins the same transaction summary as every other
        // duration.
        addTransactionDuration(duration, "MonitorTableSize:" + tableName);
        return result;
    }

    /**
     * Query db for number of bytes used by the database
     * NOTE: Uses Postgres specific SQL function call (not SQL 92/99)
     */
    private long getDatabaseSizeBytes() {
        // Same call shape as getTableSizeBytes, but pg_database_size measures the whole database
        // named by DATABASE_NAME.
        SimpleJdbcCall call = new SimpleJdbcCall(alarmDao.getJdbcTemplate())
                            .withFunctionName(DATABASE_SIZE_FUNC)
                            .withoutProcedureColumnMetaDataAccess()
                            .declareParameters(new SqlOutParameter("result", Types.BIGINT))
                            .declareParameters(new SqlParameter("name", Types.VARCHAR));

        SqlParameterSource in = new MapSqlParameterSource().addValue("result", 0L).addValue("name", DATABASE_NAME);

        long begin = System.currentTimeMillis();
        long result = call.executeFunction(Long.class, in);
        long duration = System.currentTimeMillis() - begin;

        addTransactionDuration(duration, "MonitorDatabaseSize");
        return result;
    }

    /**
     * Task for collecting table row counts in a thread independent of metrics collection
     */
    private class AlarmRowCount implements Runnable
    {
        @Override
        public void run()
        {
            try {
                if(logger.isDebugEnabled())
                    logger.debug("AlarmRowCount begin");

                long begin = System.currentTimeMillis();
                // count(*) is read as an Integer and unboxed into an int, then widened when stored
                // in the AtomicLong.
                int count = alarmDao.getJdbcTemplate().queryForObject(GET_ALARM_COUNT, null, Integer.class);
                long duration = System.currentTimeMillis() - begin;
                addTransactionDuration(duration, "MonitorAlarmCount");

                // Publishes the count for the next collectTableMetricData call, replacing any
                // value that call has not yet taken.
                alarmTableRowCount.set(count);

                if(logger.isInfoEnabled()) {
                    logger.info("AlarmRowCount took " + duration + " msec");
                }

            }
            catch (Exception logOnly) {
                // Only the message is logged and the stored count is left as it was.
                logger.warn("Error querying for alarm table count: {}", logOnly.getMessage());
            }
        }
    }



    /**
     * Task for counting active symptom rows in the alarm table independent of metrics collection
     */
    private class ActiveSymptomRowCount implements Runnable
    {
        @Override
        public void run()
        {
            try {
                if(logger.isDebugEnabled())
                    logger.debug("ActiveSymptomRowCount begin");

                long begin = System.currentTimeMillis();
                // Counts only alarm rows matching the active-symptom condition, not every row.
                int count = alarmDao.getJdbcTemplate().queryForObject(GET_ACTIVE_ALARM_COUNT, null, Integer.class);
                long duration = System.currentTimeMillis() - begin;
                addTransactionDuration(duration, "MonitorActiveSymptomCount");

                activeSymptomCount.set(count);

                if(logger.isInfoEnabled()) {
                    logger.info("ActiveSymptomRowCount took " + duration + " msec");
                }
            }
            catch (Exception logOnly) {
                logger.warn("Error querying for alarm active symptom count: {}", logOnly.getMessage());
            }
        }
    }

    /**
     * Task for getting the number of rows in the alert table
     */
    private class AlertRowCount implements Runnable
    {
        @Override
        public void run()
        {
            try{
                if(logger.isDebugEnabled())
                    logger.debug("AlertRowCount begin");

                long begin = System.currentTimeMillis();
                int count = alarmDao.getJdbcTemplate().queryForObject(GET_ALERT_COUNT, null, Integer.class);
                long duration = System.currentTimeMillis() - begin;
                addTransactionDuration(duration, "AlertRowCount");

                // Read and reset by collectTableMetricData and reported there as TotalAlerts.
                alertTableRowCount.set(count);

                if(logger.isInfoEnabled()) {
                    logger.info("AlertRowCount took " + duration + " msec");
                }

            }
            catch (Exception logOnly) {
                logger.warn("Error querying for alert table row count: {}", logOnly.getMessage());
            }
        }
    }

    public int getAlarmCountPeriod()
    {
        return alarmCountPeriod;
    }

    public void setAlarmCountPeriod(int alarmCountPeriod)
    {
        // Takes effect only if set before the first successful addMetricData call schedules the
        // tasks.
        this.alarmCountPeriod = alarmCountPeriod;
    }

    public int getActiveAlarmCountPeriod()
    {
        return activeAlarmCountPeriod;
    }

    public void setActiveAlarmCountPeriod(int activeAlarmCountPeriod)
    {
        this.activeAlarmCountPeriod = activeAlarmCountPeriod;
    }
}
