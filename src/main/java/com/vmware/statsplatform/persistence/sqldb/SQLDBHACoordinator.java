/*
 * A periodic task that judges the master SQL database from the status cached in SQLHAInfoCache and
 * publishes UP, MAYBE or DOWN. It marks UP only for a newer report with zero failures. When no
 * such report has arrived for longer than failureThreshold and a direct connection check also
 * fails, it marks DOWN and asks PERSISTENCE_GROUP members to run handleMasterFailed.
 * lastMasterLocalSuccessTime, masterUpdateTime and failOverInitiated carry over between runs, so
 * the same instance must be scheduled each time.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.info.MasterXDBInfo;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLDBHACoordinator implements Runnable {
  private static final long serialVersionUID = 8117478874189606075L;
  static Logger logger = LoggerFactory.getLogger(SQLDBHACoordinator.class);
  public static final int PERIOD = 30;
  public static final int DELAY = 30;

  private final Long failureThreshold;
  /**
   * Because this starts at construction time, the failure window is counted from creation until
   * the first good report.
   */
  private Long lastMasterLocalSuccessTime = System.currentTimeMillis();
  /**
   * Starting at -1 makes any real lastUpdated count as fresh, both on the first run and after a
   * new master resets it.
   */
  private Long masterUpdateTime = -1L;

  /**
   * This caps routine logging: the counter starts at 1 and rises only while below 200, so those
   * messages appear on 199 runs.
   */
  private int logCounter = 1;
  /**
   * This stops a failover request from being repeated while the master stays down. It is cleared
   * by a fresh good report or by detecting a new master.
   */
  private boolean failOverInitiated = false;

  public SQLDBHACoordinator() {
    this.failureThreshold = 90000L;  //1.5min
  }

  public SQLDBHACoordinator(Long failureThreshold) {
    this.failureThreshold = failureThreshold;
  }

  /**
   * Returns true to mean no failover is needed, which also covers central SQL being disabled and a
   * missing data source bean. On success it sets the cached failure count to 0, creating a status
   * if none exists, so the next run sees zero failures.
   */
  private boolean checkDbConnectionAgain() {
    boolean enable = PersistenceService.isCentralDBSqlEnabled();
    if (!enable) {
      logger.info("central sql is not enabled, skip checking");
      return true;
    }

    logger.info("check db status again before fail over");
    ComboPooledDataSource dbSource = SpringService.getInstance().getBean("mainJdbcDataSource", ComboPooledDataSource.class);
    if (dbSource == null) {
      logger.error("cannot get mainJdbcDataSource bean");
      return true;
    } else {
      logger.info("checking connection:" + dbSource.getJdbcUrl());
    }

    boolean isSuccess = Utils.checkConnection(dbSource);
    logger.info("db check result, isSuccess = " + isSuccess);

    if (isSuccess) {
      //reset failure count so that make master failure check is stale.
      SQLHAInfoCache infoCache = PersistenceService.getSQLHAInfoCache();
      SQLDBStatus status = infoCache.getMasterSQLDBStatus();
      if (status == null) {
        status = new SQLDBStatus();
        status.isMonitored = true;
        status.lastUpdated = System.currentTimeMillis();
      }
      status.updateFailureCount(0);
      infoCache.setMasterSQLDBStatus(status);
      logger.info("update SQLDBStatus with success results");
    }
    return isSuccess;
  }

  @Override
  public void run() {
    SQLHAInfoCache infoCache = PersistenceService.getSQLHAInfoCache();

    if (logCounter < 200) {
      logger.info("Cordinator task started .., logCounter:" + logCounter);
      logCounter++;
    }

    SQLDBStatus masterStatus = infoCache.getMasterSQLDBStatus();
    if (masterStatus == null) {
      logger.info("status checker has not run yet, exiting");
      return;
    }

    // An unmonitored status marks a new master. Clearing masterUpdateTime and failOverInitiated
    // lets its first report count as fresh and lets a later outage trigger failover again.
    if (!masterStatus.isMonitored()) {
      logger.info("Resetting timer since new master has been found..");
      masterUpdateTime = -1L;
      masterStatus.setIfMonitored(true);
      infoCache.setMasterSQLDBStatus(masterStatus);
      failOverInitiated = false;
    }

    //Check for SQL DB Failures and perform failover

    if (masterStatus.getFailureCount() == 0
        && ((masterStatus.getLastUpdated() > masterUpdateTime))
       ) {
      // A report counts only if its lastUpdated is newer than the one already seen. For example,
      // with lastUpdated 1000 and masterUpdateTime 1000, even a report with zero failures falls
      // through to the checks below.
      lastMasterLocalSuccessTime = System.currentTimeMillis();
      masterUpdateTime = masterStatus.getLastUpdated();
      infoCache.setHACoordinatorStatus(MasterXDBInfo.Status.UP);

      if (logCounter < 200) {
        logger.info("master db status is good. lastMasterLocalSuccessTime(this slice local time) = " + lastMasterLocalSuccessTime
                    + ", masterUpdateTime(cached master update time) = " + masterUpdateTime);
      }
      failOverInitiated = false;
    } else if ((System.currentTimeMillis() - lastMasterLocalSuccessTime) > this.failureThreshold) {
      // No good report has arrived within failureThreshold. With the default 90000 ms and a last
      // success at t=0, a run at t=95000 ms lands here.
      logger.warn("master db seems down, double check.");
      if (checkDbConnectionAgain()) {
        logger.info("double check returns success, no need to fail over");
        return;
      }

      logger.warn("master db is down, need to start fail over.");
      infoCache.setHACoordinatorStatus(MasterXDBInfo.Status.DOWN);
      SQLDBSliceInfo replicaInfo = infoCache.getReplicaSQLDBSliceInfo();
      if (replicaInfo != null) {
        if (failOverInitiated) {
          logger.info("fail over had been started before.");
        } else {
          //Let the replica handle the Master failure scenario.
          String memberName = replicaInfo.getGemfireName();
          logger.info("ask member:" + memberName + " to become master");
          // The function is addressed by the interface's simple name, giving
          // "ISQLDBHAManager.handleMasterFailed". It is sent to the PERSISTENCE_GROUP group rather
          // than only to the replica member logged above.
          String funcFullName = ISQLDBHAManager.class.getSimpleName() + ".handleMasterFailed";
          GemfireFunctionExecutor.onMembers(funcFullName
                                            , "PERSISTENCE_GROUP"
                                            , UserContextHolder.get()
                                            , new Object[0]);
          logger.info("Finished failover");
          failOverInitiated = true;
        }
      } else {
        logger.info("there is no member that is a replica, nothing to be done.");
      }
    } else {
      // This branch means the report is failing or stale but still within the threshold. Only a
      // failed direct check sets MAYBE, and a successful one leaves the published status
      // unchanged.
      logger.info("master xdb status is suspicious");
      logger.info("master connection failure count:" + masterStatus.getFailureCount() + ", master status last updated:" + masterStatus.getLastUpdated());
      if (!checkDbConnectionAgain()) {
        infoCache.setHACoordinatorStatus(MasterXDBInfo.Status.MAYBE);
      } else {
        logger.info("double check db status returns success.");
      }
    }
  }
}
