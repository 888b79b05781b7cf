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
        // Plain delegation. The transaction start time is recorded in doGetTransaction, not here.
        super.doBegin(transaction, definition);
    }


    @Override
    protected Object doGetTransaction() {
        Object transaction = super.doGetTransaction();
        // A start time is recorded only for a new outer transaction. Joining an existing one, or
        // getting an object that is already tracked, does not restart the clock or count a second
        // begin.
        if (!timeMap.containsKey(transaction) && !isExistingTransaction(transaction)) {
            timeMap.put(transaction, System.currentTimeMillis());
            if (stats != null)
                stats.beginTransaction();
        }
        return transaction;
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        // remove returns null for transactions not tracked here, so only those timed above report.
        // Removing the entry before cleanup also stops the map from growing.
        Long startTime = timeMap.remove(transaction);
            if (startTime != null) {
                if (stats != null)
                    stats.endTransaction(System.currentTimeMillis() - startTime, null);
            }
        super.doCleanupAfterCompletion(transaction);
    }
}
