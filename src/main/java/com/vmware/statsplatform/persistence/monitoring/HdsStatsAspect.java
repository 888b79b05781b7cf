/*
 * Around-advice that times the public methods of two persistence classes by wall-clock
 * milliseconds. Calls on HistoricalDataServiceSqlImpl go to the operation collector, calls on
 * HistoricalDataSqlDao to the SQL statistics collector, each keyed by the intercepted method's
 * simple name. When the matching collector is null the call simply proceeds untimed.
 */
package com.vmware.statsplatform.persistence.monitoring;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * This aspect is responsible for capturing the statistics of all HDS DB operations.
 */
@Aspect
public class HdsStatsAspect {

	/**
	 * Either collector may be null; each advice checks its own before timing.
	 */
	private final IHdsStatsCollector hdsStatsCollector;
	private final ISqlStatistics hdsSqlStatsCollector;

    public HdsStatsAspect(IHdsStatsCollector hdsStatsCollector, ISqlStatistics hdsSqlStatsCollector) {
    	this.hdsStatsCollector= hdsStatsCollector;
    	this.hdsSqlStatsCollector= hdsSqlStatsCollector;
	}

	@Around("execution(public * com.vmware.statsplatform.persistence.impl.HistoricalDataServiceSqlImpl.*(..))")
    public Object allHdsDbImplMethodCutPoint(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        if (hdsStatsCollector != null) {
            long startTime = System.currentTimeMillis();
            // If the call throws, the exception propagates and nothing is recorded, so only
            // successful calls are timed.
            result = pjp.proceed();
            long endTime = System.currentTimeMillis();
            // Only the method name is used, so overloads sharing a name are counted together.
            hdsStatsCollector.addOperationStat(pjp.getSignature().getName(), endTime - startTime);
        } else {
            result = pjp.proceed();
        }
        return result;
    }


	@Around("execution(public * com.vmware.statsplatform.persistence.impl.HistoricalDataSqlDao.*(..)) ")
    public Object allHdsDbDaoImplMethodCutPoint(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        if (hdsSqlStatsCollector != null) {
            long startTime = System.currentTimeMillis();
            result = pjp.proceed();
            long endTime = System.currentTimeMillis();
            pjp.getSignature().getName();
            // For example, a DAO call starting at 2000 and returning at 2035 records 35 under its
            // method name.
            hdsSqlStatsCollector.addTransactionDuration(endTime - startTime, pjp.getSignature().getName());
        } else {
            result = pjp.proceed();
        }
        return result;
    }
}
