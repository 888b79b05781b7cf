package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KVDBStatsCollector extends BasicDBStatsCollector {
    private static final Logger logger = LoggerFactory.getLogger(ControllerDBStatsCollector.class);
    private final String attributeGroup = "KVDB";

    @Override
    protected String getMetricKeyGroup() {
        return attributeGroup;
    }

    @Override
    protected boolean includeDocumentCount() {
        // The document count is included only when neither the central SQL database nor the
        // Cassandra key-value store is enabled.
        return (!PersistenceService.isCentralDBSqlEnabled()) && (!PersistenceService.isKvCassandraEnabled());
    }

    @Override
    protected boolean includeDBData() {
        return false;
    }

    @Override
    public void addMetricData(SliceMetricData data) {
        logger.info("collectInternalMetricData called");

        final String metricKeyGroup = this.getMetricKeyGroup();
        // Stats are read and then cleared, so each slice reports only the transactions since the
        // previous call.
        long average = (long) statsHolder.getMean();
        long min = (long) statsHolder.getMin();
        long max = (long) statsHolder.getMax();
        long totalTransaction = statsHolder.getN();

        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "AvgQueryDuration"), average);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "MinQueryDuration"), min);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + "MaxQueryDuration"), max);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "TotalTransactionCount"), totalTransaction);

        // Any transaction recorded before this clear but after the reads above is not reported.
        statsHolder.clear();
    }
}
