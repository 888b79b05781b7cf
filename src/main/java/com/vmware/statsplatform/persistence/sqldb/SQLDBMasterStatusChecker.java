/*
 * Periodically probes the main JDBC data source and records consecutive connection failures in the
 * master status held by the shared SQLHAInfoCache. Each run resets the failure counter on success
 * or increments it on failure, then stores it in the cached SQLDBStatus, creating one marked as
 * monitored if none exists. A run does nothing while Spring is unavailable or central SQL is
 * disabled.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLDBMasterStatusChecker implements Runnable {
	static Logger logger = LoggerFactory.getLogger(SQLDBMasterStatusChecker.class);
	/**
	 * Runs numbered 1 to 99 log at info level; later runs log only connection failures.
	 */
	static final int logCount = 100;
	/**
	 * Consecutive failures for this checker instance; a new instance starts again from zero.
	 */
	private AtomicInteger failureAttempts = new AtomicInteger(0);
	private final SQLHAInfoCache infoCache;
	int currentLogCount = 0;
	public SQLDBMasterStatusChecker(SQLHAInfoCache cache) {
		this.infoCache = cache;
	}
	
	@Override
	public void run() {
		if(SpringService.getInstance() == null){
			logger.info("spring service not ready, skip checking");
			return;
		}
		// Counted only after Spring is ready, so skipped early runs do not use up the log budget.
		currentLogCount++;
		if(!PersistenceService.isCentralDBSqlEnabled()){
			if(currentLogCount < logCount)
				logger.info("central sql is not enabled, skip checking");
			return;
		}
		
		ComboPooledDataSource dbSource = SpringService.getInstance()
				.getBean("mainJdbcDataSource", ComboPooledDataSource.class);
	
		if(currentLogCount < logCount)
			logger.info("checking connection:" + dbSource.getJdbcUrl());
		boolean isSuccess = Utils.checkConnection(dbSource);
		if(currentLogCount < logCount)
			logger.info("db check result, isSuccess = " + isSuccess);
		if (isSuccess)
			failureAttempts.set(0);
		else {
			failureAttempts.incrementAndGet();
			logger.warn("SQLDBMasterFailureDetector can not connect, failureAttempts:" + failureAttempts.intValue());
		}

		SQLDBStatus status = infoCache.getMasterSQLDBStatus();
		if(status == null) {
			status = new SQLDBStatus();
			status.isMonitored = true;
			status.lastUpdated = System.currentTimeMillis();
		}
		
		// The cached status takes the current consecutive count, so one success brings it back to
		// zero.
		status.updateFailureCount(failureAttempts.get());
		infoCache.setMasterSQLDBStatus(status);
		if(currentLogCount < logCount) {
			long updateTime = status.getLastUpdated();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(updateTime);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			logger.debug("master xdb status. Failure count:" + status.getFailureCount()
					+ ", lastUpdated:" + (format.format(cal.getTime())));
		}
	}
}
