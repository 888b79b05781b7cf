/*
 * Reports query timing for the key-value store under the "KVDB" group, using the inherited
 * statsHolder. It overrides addMetricData to drain mean, min, max and count in one locked step.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KVDBStatsCollector extends BasicDBStatsCollector {
    private static final Logger logger = LoggerFactory.getLogger(KVDBStatsCollector.class);
    private final String attributeGroup = "KVDB";

    @Override
    protected String getMetricKeyGroup() {
        return attributeGroup;
    }

    @Override
    protected boolean includeDocumentCount() {
        // Document counts are included only when neither central DB SQL nor Cassandra key-value
        // storage is enabled.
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
        // Stats are read and cleared in one step, so each slice reports only the transactions since
        // the previous call.
        StatisticalSummary summary = IPersistenceStatisticsCollector.takeSummary(statsHolder);
        // The casts truncate, so a mean of 12.9 is reported as 12. With no transactions since the
        // last call, the mean, min and max are NaN and become 0, and the count is 0.
        long average = (long) summary.getMean();
        long min = (long) summary.getMin();
        long max = (long) summary.getMax();
        long totalTransaction = summary.getN();

        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "AvgQueryDuration"), average);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "MinQueryDuration"), min);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" + "MaxQueryDuration"), max);
        data.add(MetricKeyReferences.getMetricKey(metricKeyGroup + "|" +
                "TotalTransactionCount"), totalTransaction);
    }
}
