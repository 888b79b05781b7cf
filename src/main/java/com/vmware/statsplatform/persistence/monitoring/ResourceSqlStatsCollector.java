/*
 * Turns database activity reported by callers into metrics added to a SliceMetricData, but only
 * when central DB SQL is enabled. Callers report transactions, connection waits and pool-active
 * counts through the begin, end and update methods, which feed shared summary statistics and
 * counters. On each addMetricData call, each summary is read and reset through takeSummary and
 * published with its live counter under keys rooted at "ControllerSQL". The database is then
 * queried for its size and its resource row count. The counters are atomic or volatile and the
 * summaries synchronized, so the event methods and the collection can run on different threads.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.sql.Types;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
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

public class ResourceSqlStatsCollector implements IPersistenceStatisticsCollector {

   private static Logger logger = LoggerFactory.getLogger(ResourceSqlStatsCollector.class);

   /**
    * Spring bean looked up again on every enabled collection to supply the JdbcTemplate for both
    * database queries.
    */
   private static final String daoBeanId = "resourceSqlDao";
   /**
    * Set by addMetricData before the database queries run, so both query methods depend on
    * addMetricData having assigned it first.
    */
   private volatile JdbcDaoSupport resourceDao;

   /**
    * Path parts that getMetricKeyGroup joins with "|", for example
    * "ControllerSQL|ConnectionPool|Wait".
    */
   private static String CENTRAL_DB_GROUP = "ControllerSQL";
   private static String TRANSACTIONS_GROUP = "Transactions";
   private static String CONNECTION_POOL_GROUP = "ConnectionPool";
   private static String ACQUIRE_GROUP = "Wait";
   private static String BUSY_GROUP = "Active";
   private static String SIZE_ATTR = "Size";
   private static String RESOURCE_COUNT_ATTR = "TotalResourceCount";

   // transaction stats
   private SynchronizedSummaryStatistics transactionStats = new SynchronizedSummaryStatistics();
   /**
    * Transactions now open: raised by beginTransaction and lowered by endTransaction, and never
    * reset, so an unmatched call leaves it off by one for good.
    */
   private AtomicInteger transactionCount = new AtomicInteger();

   // connection acquire stats
   private SynchronizedSummaryStatistics acquireStats = new SynchronizedSummaryStatistics();
   private AtomicInteger acquireCount = new AtomicInteger();

   // connection busy stats
   private SynchronizedSummaryStatistics busyStats = new SynchronizedSummaryStatistics();
   /**
    * Last value passed to updatePoolActive, reported as CurrentCount and kept across collections.
    */
   private volatile int busyCount = 0;
   
   private static final String GET_RESOURCE_COUNT = "SELECT count(1) from resource";
   private static final String DATABASE_SIZE_FUNC = "pg_database_size";
   private static final String DATABASE_NAME = "vcopsdb";

   /**
    * Publishes the three in-memory groups first and then runs the two database queries; when SQL
    * is disabled nothing is read or reset, so samples keep building up until an enabled call.
    */
   @Override
   public void addMetricData(SliceMetricData data) {
      if (PersistenceService.isCentralDBSqlEnabled()) {
         resourceDao = SpringService.getInstance().getBean(daoBeanId, JdbcDaoSupport.class);
         
         collectTransactionDurationMetrics(data);
         collectPoolWaitDurationMetrics(data);
         collectPoolBusyConnectionMetrics(data);
         collectDatabaseMetrics(data);
      }
   }
   
   public void beginAcquireConnection() {
      acquireCount.getAndIncrement();
   }

   /**
    * Each call adds one duration sample, in whatever unit the caller measures, and ends one wait
    * counted by beginAcquireConnection.
    */
   public void endAcquireConnection(long duration) {
      acquireCount.getAndDecrement();
      acquireStats.addValue(duration);
   }
  
   /**
    * Each call is one sample, so the average is over calls, not over time: reports of 2 and then 4
    * give an AvgCount of 3.
    */
   public void updatePoolActive(int numActive) {
      busyStats.addValue(numActive);
      busyCount = numActive;
   }

   public void beginTransaction() {
      transactionCount.getAndIncrement();
   }

   /**
    * Only the duration is recorded, and actionName is ignored.
    */
   public void endTransaction(long duration, String actionName) {
      transactionCount.getAndDecrement();
      transactionStats.addValue(duration);
   }

   private void collectPoolBusyConnectionMetrics(SliceMetricData metricData) {
      String metricKeyName = getMetricKeyGroup(CONNECTION_POOL_GROUP, BUSY_GROUP);
      // With no samples since the last clear, the statistics return NaN and the long cast turns it
      // into 0, so an idle window reports 0 for avg, min and max.
      // Read and reset in one step so the next slice reports only samples taken after this
      // collection.
      StatisticalSummary stats = IPersistenceStatisticsCollector.takeSummary(busyStats);
      long avg = (long)stats.getMean();
      long min = (long)stats.getMin();
      long max = (long)stats.getMax();
      long n = stats.getN();
      // Snapshot of the live value, which collection does not reset.
      long cur = busyCount;
      
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "CurrentCount"), cur);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "AvgCount"), avg);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MinCount"), min);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MaxCount"), max);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "Count"), n);
   }  
   
   private void collectPoolWaitDurationMetrics(SliceMetricData metricData) {
      String metricKeyName = getMetricKeyGroup(CONNECTION_POOL_GROUP, ACQUIRE_GROUP);
      // The values stay double here, so an empty window reports NaN for the average, minimum and
      // maximum rather than 0.
      StatisticalSummary stats = IPersistenceStatisticsCollector.takeSummary(acquireStats);
      double avg = stats.getMean();
      double min = stats.getMin();
      double max = stats.getMax();
      long n = stats.getN();
      double sum = stats.getSum();

      // Waits still in progress, which can be nonzero even when the window has no finished
      // samples.
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "CurrentCount"), acquireCount.get());
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "AvgDuration"), avg);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MinDuration"), min);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MaxDuration"), max);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "Count"), n);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "TotalDuration"), sum);
   }

   private void collectTransactionDurationMetrics(SliceMetricData metricData) {
      String metricKeyName = getMetricKeyGroup(TRANSACTIONS_GROUP);
      StatisticalSummary stats = IPersistenceStatisticsCollector.takeSummary(transactionStats);
      double avg = stats.getMean();
      double min = stats.getMin();
      double max = stats.getMax();
      long n = stats.getN();
      double sum = stats.getSum();
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "CurrentCount"), transactionCount.get());
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "AvgDuration"), avg);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MinDuration"), min);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "MaxDuration"), max);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "Count"), n);
      metricData.add(MetricKeyReferences.getMetricKey(metricKeyName + "|" + "TotalDuration"), sum);
   }

   /**
    * Empty or null segments are skipped: ("ConnectionPool", "", "Active") gives
    * "ControllerSQL|ConnectionPool|Active", and no arguments give "ControllerSQL".
    */
   private String getMetricKeyGroup(String... metricGroupNames) {
      if (metricGroupNames == null || metricGroupNames.length == 0) {
         return CENTRAL_DB_GROUP;
      }

      StringBuilder sb = new StringBuilder();
      sb.append(CENTRAL_DB_GROUP);
      for (String metricGroupName : metricGroupNames) {
         if (StringUtils.isNotEmpty(metricGroupName)) {
            sb.append("|");
            sb.append(metricGroupName);
         }
      }
      return sb.toString();
   }
   
   /**
    * Publishes "ControllerSQL|Size" and "ControllerSQL|TotalResourceCount". A failure in the size
    * query propagates to the caller, while the count query reports -1 instead.
    */
   private void collectDatabaseMetrics(SliceMetricData metricData) {

      metricData.add(
            MetricKeyReferences
            .getMetricKey(getMetricKeyGroup() + "|" + SIZE_ATTR),
            getDatabaseSizeBytes());
      metricData.add(
            MetricKeyReferences
            .getMetricKey(getMetricKeyGroup() + "|" + RESOURCE_COUNT_ATTR),
            getResourceTableRowCount());
   }

   @SuppressWarnings("boxing")
   // @formatter:off
   /*
   vcopsdb=# SELECT pg_database_size('vcopsdb');
    pg_database_size 
   ------------------
            21835610
   (1 row)
    */
   // @formatter:on
   private long getDatabaseSizeBytes() {
      // Column metadata lookup is turned off, so the parameters are declared by hand, with the
      // BIGINT out parameter as the function's return value and the database name as its only
      // input.
      SimpleJdbcCall dbSizeFunc = new SimpleJdbcCall(resourceDao.getJdbcTemplate())
         .withFunctionName(DATABASE_SIZE_FUNC)
         .withoutProcedureColumnMetaDataAccess()
         .declareParameters(new SqlOutParameter("result", Types.BIGINT))
         .declareParameters(new SqlParameter("name", Types.VARCHAR));
      SqlParameterSource in = new MapSqlParameterSource()
         .addValue("result", (long) 0)
         .addValue("name", DATABASE_NAME);

      long size = dbSizeFunc.executeFunction(Long.class, in);

      return size;
   }

   /**
    * Returns the row count, or -1 if the query throws. The time taken is logged at info level,
    * with a warning once it reaches 60 * 1000 = 60000 ms.
    */
   private long getResourceTableRowCount() {
      long n,
         time;
      try {
         if (logger.isDebugEnabled()) {
            logger.debug("TotalResourceCount begin");
         }
         long start = System.currentTimeMillis();
         // The count comes back as an Integer and is widened to long.
         Integer ni = resourceDao.getJdbcTemplate().queryForObject(GET_RESOURCE_COUNT, null, Integer.class);
         n = ni.longValue();
         time = System.currentTimeMillis() - start;
         if (logger.isInfoEnabled()) {
            logger.info("TotalResourceCount " + n + ", duration " + time + " msec");
         }

         if (time >= (60*1000)) {
            logger.warn("TotalResourceCount query took more than one minute!");
         }
   
         return n;
      } catch (Exception e) {
         // don't throw this, just log it (and return an error value, which is fine)
         logger.warn("Error querying for resource table count: {}", e.getMessage());
      }
      return -1;
   }
}
