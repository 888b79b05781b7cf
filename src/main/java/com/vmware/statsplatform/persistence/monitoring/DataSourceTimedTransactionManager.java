/*
 * Extends Spring's JDBC transaction manager to time each transaction from begin to cleanup and
 * report it to an optional stats collector. Start times sit in a concurrent map keyed by the
 * transaction object, because begin and cleanup are separate callbacks and several transactions
 * can be open on different threads at once.
 */
package com.vmware.statsplatform.persistence.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;

public class DataSourceTimedTransactionManager extends DataSourceTransactionManager {


    private Map<Object, Long> timeMap = new ConcurrentHashMap<Object, Long>(64);
    private ResourceSqlStatsCollector stats;

    public ResourceSqlStatsCollector getStats() {
        return stats;
    }

    public void setStats(ResourceSqlStatsCollector stats) {
        this.stats = stats;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        super.doBegin(transaction, definition);
        // Timed only once a transaction has really begun: only those reach doCleanupAfterCompletion.
        timeMap.put(transaction, System.currentTimeMillis());
        if (stats != null)
            stats.beginTransaction();
    }


    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        // Removing rather than reading keeps finished transactions from piling up in the map.
        Long startTime = timeMap.remove(transaction);
            if (startTime != null) {
                // Duration in milliseconds: begun at 1000 and cleaned up at 1250 reports 250.
                if (stats != null)
                    stats.endTransaction(System.currentTimeMillis() - startTime, null);
            }
        // Spring's own cleanup runs only after the duration is reported.
        super.doCleanupAfterCompletion(transaction);
    }
}
