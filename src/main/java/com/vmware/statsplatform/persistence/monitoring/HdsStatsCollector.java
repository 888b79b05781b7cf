/*
 * Gathers HDS metrics: API and DAO operation durations, activity submission, abort and completion
 * counts, per-table row counts and sizes, and storage pool counters. The recording methods keep
 * their state in concurrent maps, atomic counters and synchronized statistics. addMetricData
 * drains all of this into one slice and resets it, so each slice covers only what arrived since
 * the previous call. The first successful addMetricData also schedules a DbStatsCollector, which
 * queries each table at a fixed period and leaves its results in the HdsTable atomics for the next
 * slice to pick up.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.HisStorageThreadPool;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Collects stats(metrics) for HDS activities
 */
public class HdsStatsCollector
      implements IPersistenceStatisticsCollector, ISqlStatistics, IHdsStatsCollector, IHdsActivityStatsCollector {

   private static final Logger logger = LoggerFactory.getLogger(HdsStatsCollector.class);

   private static final String HDS_STATS_GROUP = "HDS";
   /**
    * Op keys are built as base + ":" + opName + "|" + stat, so an op named store yields
    * "HDS|HdsApiCalls:store|Count".
    */
   private static final String HDS_API_OP_BASE_KEY = HDS_STATS_GROUP + "|HdsApiCalls";
   private static final String HDS_DAO_OP_BASE_KEY = HDS_STATS_GROUP + "|HdsDaoCalls";

   /**
    * Table keys have the same shape, for example "HDS|HdsDaoTables:hd_resource|RowCount".
    */
   private static final String HDS_DB_TABLE_BASE_KEY = HDS_STATS_GROUP + "|HdsDaoTables";

   /**
    * Keyed by operation name and filled lazily by addOpStat. Entries are cleared after each report
    * but never removed, so an op seen once keeps reporting zeros, because an empty summary's NaN
    * mean and max cast to int 0.
    */
   private final ConcurrentHashMap<String, SynchronizedSummaryStatistics> apiOpStats;
   /**
    * Fed by addTransactionDuration, while apiOpStats is fed by addOperationStat.
    */
   private final ConcurrentHashMap<String, SynchronizedSummaryStatistics> daoOpStats;

   //activity stats
   private final SynchronizedSummaryStatistics activityCompletedStats;
   /**
    * Both counters are zeroed with getAndSet(0) as they are reported, so an increment is counted
    * in exactly one slice.
    */
   private final AtomicInteger activitySubmissionCounter;
   private final AtomicInteger activityAbortedCounter;

   /**
    * Cleared only after scheduling succeeds, so a failed attempt is retried on the next
    * addMetricData call.
    */
   private boolean firstCollect = true;

   /**
    * Defaults to 240 minutes. The value is read only when the task is scheduled, so the setter
    * must run before the first addMetricData.
    */
   private int dbTableStatsCollectPeriodMinutes = (int)TimeUnit.HOURS.toMinutes(4);

   public void setDbTableStatsCollectPeriodMinutes(int dbTableStatsCollectPeriodMinutes) {
      this.dbTableStatsCollectPeriodMinutes = dbTableStatsCollectPeriodMinutes;
   }

   /**
    * A value of -1 means no fresh value since the last slice. Enum constants are singletons, so
    * this state is shared by every HdsStatsCollector instance.
    */
   private enum HdsTable {

      RESOURCE("hd_resource"),
      PROPERTY("hd_property"),
      PROPERTY_INSTANCE("hd_property_instance"),
      RESOURCE_PROPERTY_HISTORY("hd_resource_property_history"),
      RESOURCE_RELATIONSHIP_HISTORY("hd_resource_relationship_history");

      final String tableName;
      final AtomicInteger rowCount;
      final AtomicLong tableSize;
      HdsTable(String tableName) {
         this.tableName = tableName;
         this.rowCount = new AtomicInteger(-1);
         this.tableSize = new AtomicLong(-1L);
      }
   }

   /**
    * Passed to DbStatsCollector, so the reporter and the scheduled task walk the same tables.
    */
   private final Set<HdsTable> hdsTables;

   public HdsStatsCollector() {
      this.apiOpStats = new ConcurrentHashMap<>();
      this.daoOpStats = new ConcurrentHashMap<>();
      this.activityCompletedStats = new SynchronizedSummaryStatistics();
      this.activitySubmissionCounter = new AtomicInteger(0);
      this.activityAbortedCounter = new AtomicInteger(0);
      this.hdsTables = new HashSet<>(Arrays.asList(HdsTable.values()));
   }

   @Override
   public void addMetricData(SliceMetricData data) {
      // api calls
      addApiOpMetricData(data);
      //dao calls
      addDaoOpMetricData(data);
      //database
      addDbMetricData(data);
      //activity
      addActivityMetricData(data);
      //hisStoragePool activities
      addHisStoragePoolMetricData(data);

      // Failures such as a missing "taskScheduler" bean or a rejected schedule are only logged,
      // and the slice is still filled.
      if (firstCollect) {
         try {
            final ScheduledThreadPoolExecutor executor =
                  SpringService.getInstance().getBean("taskScheduler", ScheduledThreadPoolExecutor.class);
            final Runnable collectDbStats = new DbStatsCollector(hdsTables);
            // first run after one minute, then every dbTableStatsCollectPeriodMinutes
            executor.scheduleAtFixedRate(collectDbStats, 1, dbTableStatsCollectPeriodMinutes, TimeUnit.MINUTES);
            // Set only after scheduleAtFixedRate returns, so the task is not scheduled twice by
            // this instance once it is running.
            firstCollect = false;
         } catch (Exception warnOnly) {
            logger.warn("Unable to schedule table stats collection task", warnOnly);
         }
      }
   }

   @Override
   public void addTransactionDuration(long duration, String opName) {
      // SQL transaction durations are grouped with the DAO stats, not the API stats.
      addOpStat(opName, duration, daoOpStats);
   }

   /*
    * Activity Stats
    */

   @Override
   public void activityCompleted(final long delay) {
      // The delay is drained as count, average and max in addActivityMetricData.
      this.activityCompletedStats.addValue(delay);
   }

   @Override
   public void activitySubmitted() {
      this.activitySubmissionCounter.incrementAndGet();
   }

   @Override
   public void activityAborted() {
      this.activityAbortedCounter.incrementAndGet();
   }

   @Override
   public void addOperationStat(String opName, long duration) {
      addOpStat(opName, duration, this.apiOpStats);
   }


   /*
    * internal methods
    */

   private static void addOpStat(
         final String opName,
         final long duration,
         final ConcurrentHashMap<String, SynchronizedSummaryStatistics> statsMap) {
      // Taking the entry with get first avoids creating a statistics object for ops already seen.
      // When two threads add a new op at the same time, putIfAbsent lets one instance win, and the
      // losing thread records into that winner, so no value is lost.
      SynchronizedSummaryStatistics stats = statsMap.get(opName);
      if (stats == null) {
         final SynchronizedSummaryStatistics newStats = new SynchronizedSummaryStatistics();
         final SynchronizedSummaryStatistics oldStats = statsMap.putIfAbsent(opName, newStats);
         stats = (oldStats == null) ? newStats : oldStats;
      }
      stats.addValue(duration);
   }


   private void addApiOpMetricData(final SliceMetricData data) {
      addOpMetricData(HDS_API_OP_BASE_KEY, this.apiOpStats, data);
   }

   private void addDaoOpMetricData(final SliceMetricData data) {
      addOpMetricData(HDS_DAO_OP_BASE_KEY, this.daoOpStats, data);
   }


   /**
    * For each op this emits Count, AvgDuration and MaxDuration, truncated to int, then clears. For
    * durations 10 and 35 that gives Count 2, AvgDuration 22 and MaxDuration 35.
    */
   private static void addOpMetricData(
         final String baseKey,
         final ConcurrentHashMap<String, SynchronizedSummaryStatistics> opStats,
         final SliceMetricData data) {
      for (Map.Entry<String, SynchronizedSummaryStatistics> opStat : opStats.entrySet()) {
         // SynchronizedSummaryStatistics synchronizes on itself, so holding its lock across the
         // reads and the clear means a concurrent addValue lands either wholly before, and is
         // reported, or after, and is kept for the next slice.
         synchronized (opStat.getValue()) {
         data.add(
               MetricKeyReferences.getMetricKey(
                     baseKey + ":" + opStat.getKey()
                           + "|" + "Count"),
               (int)opStat.getValue().getN());
         data.add(
               MetricKeyReferences.getMetricKey(
                     baseKey + ":" + opStat.getKey()
                           + "|" + "AvgDuration"),
               (int)opStat.getValue().getMean());
         data.add(
               MetricKeyReferences.getMetricKey(
                     baseKey + ":" + opStat.getKey()
                           + "|" + "MaxDuration"),
               (int)opStat.getValue().getMax());
         opStat.getValue().clear();
         }
      }
   }

   private void addActivityMetricData(final SliceMetricData data) {
      data.add(MetricKeyReferences.getMetricKey(HDS_STATS_GROUP + "|HdsActivitySubmissionCount"), activitySubmissionCounter.getAndSet(0));
      data.add(MetricKeyReferences.getMetricKey(HDS_STATS_GROUP + "|HdsActivityAbortedCount"), activityAbortedCounter.getAndSet(0));
      // The same lock makes the read and the clear atomic with respect to activityCompleted.
      synchronized (activityCompletedStats) {
      data.add(MetricKeyReferences.getMetricKey(HDS_STATS_GROUP + "|HdsActivityCompletionCount"), (int)activityCompletedStats.getN());
      data.add(MetricKeyReferences.getMetricKey(HDS_STATS_GROUP + "|HdsActivityCompletionDelayAvg"), (int)activityCompletedStats.getMean());
      data.add(MetricKeyReferences.getMetricKey(HDS_STATS_GROUP + "|HdsActivityCompletionDelayMax"), (int)activityCompletedStats.getMax());
      activityCompletedStats.clear();
      }
   }

   private void addDbMetricData(SliceMetricData data) {
      for(HdsTable hdsTable : hdsTables) {
         // getAndSet(-1) reports each table result once, in the first slice after the task stores
         // it. Slices in between omit these keys.
         final int rowCount = hdsTable.rowCount.getAndSet(-1);
         final long tableSize = hdsTable.tableSize.getAndSet(-1L);
         if (rowCount >= 0) {
            data.add(MetricKeyReferences.getMetricKey(HDS_DB_TABLE_BASE_KEY + ":" + hdsTable.tableName + "|" + "RowCount"), rowCount);
         }
         if (tableSize >= 0) {
            data.add(MetricKeyReferences.getMetricKey(HDS_DB_TABLE_BASE_KEY + ":" + hdsTable.tableName + "|" + "TableSize"), tableSize);
         }
      }
   }

   /**
    * When no pool instance exists, all storage pool keys are left out of the slice.
    */
   private void addHisStoragePoolMetricData(SliceMetricData data) {
      if (HisStorageThreadPool.getInstance() != null) {
         final HisStorageThreadPool.Statistics statistics = HisStorageThreadPool.Statistics.getAndReset();

         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfStoredResources"}), statistics.numberOfStoredResources);
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfStoredProperties"}), statistics.numberOfStoredProperties);
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfFailedResources"}), statistics.numberOfFailedResources);
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfFailedProperties"}), statistics.numberOfFailedProperties);
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfDroppedResources"}), statistics.numberOfDroppedResources);
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "numberOfDroppedProperties"}), statistics.numberOfDroppedProperties);

         // The queue size is read as a level at this moment, unlike the counters above.
         data.add(new MetricKey(new String[] {HDS_STATS_GROUP, "hisStoragePool", "elementsCount"}), HisStorageThreadPool.getInstance().getQueueSize());
      }
   }

   /*
    * DB stats collection runnable:
    *
    *   A runnable that is scheduled to run periodically to collect db stats. The task itself collects db stats for
    *   specified tables every time is scheduled.
    */

   private class DbStatsCollector implements Runnable {

      /**
       * This is the same set object as the outer field, not a copy.
       */
      private final Set<HdsTable> hdsTables;

      private DbStatsCollector(final Set<HdsTable> hdsTables) {
         this.hdsTables = hdsTables;
      }

      @Override
      public void run() {
         // Catching everything matters here: with scheduleAtFixedRate, an exception escaping run
         // would cancel all later executions.
         try {
            logger.debug("DbStatsCollector begin");
            final long startTime = System.currentTimeMillis();
            // unwrap the (possibly proxied) DAO bean to get to where we can run native queries on it
            IHistoricalDataSqlDao historicalDataSqlDao = SpringService.getInstance().getBean("histDataSqlDao", IHistoricalDataSqlDao.class);
            final JdbcDaoSupport dao;
            // A JDK proxy only implements the interface, so the target bean is unwrapped to reach
            // getJdbcTemplate. A bean that is not a JdbcDaoSupport fails the cast and is logged by
            // the catch below.
            if (AopUtils.isJdkDynamicProxy(historicalDataSqlDao)) {
               dao = (JdbcDaoSupport) ((Advised) historicalDataSqlDao).getTargetSource().getTarget();
            } else { // not a JDK dynamic proxy
               dao = (JdbcDaoSupport) historicalDataSqlDao;
            }

            // One try covers the whole loop, so a failing table stops this run for the remaining
            // tables. Tables already processed keep their new values.
            for (HdsTable hdsTable : hdsTables) {
               logger.debug("Analyzing table {}", hdsTable.tableName);
               final long tStartTime = System.currentTimeMillis();
               // table row count
               final String query = "select count(*) from " + hdsTable.tableName;
               final int rowCount = dao.getJdbcTemplate().queryForObject(query, null, Integer.class);
               // table size - via function
               final SimpleJdbcCall call = new SimpleJdbcCall(dao.getJdbcTemplate()).withFunctionName("pg_total_relation_size").withoutProcedureColumnMetaDataAccess()
                     .declareParameters(new SqlOutParameter("result", Types.BIGINT)).declareParameters(new SqlParameter("name", Types.VARCHAR));
               SqlParameterSource in = new MapSqlParameterSource().addValue("result", 0L).addValue("name", hdsTable.tableName);
               final long tableSize = call.executeFunction(Long.class, in);
               // update...
               hdsTable.rowCount.set(rowCount);
               hdsTable.tableSize.set(tableSize);
               final long tEndTime = System.currentTimeMillis();
               logger.info("Table {} took {} msec to analyze", hdsTable.tableName, tEndTime - tStartTime);
            }
            final long endTime = System.currentTimeMillis();
            logger.info("db stats collection took {} msec", endTime - startTime);
         } catch (Exception warnOnly) {
            logger.warn("Failed to execute", warnOnly);
         }
      }

   }



}
