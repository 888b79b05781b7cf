// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

import com.integrien.alive.common.adapter3.MetricKey;

import java.util.Objects;

/**
 * Violation of a symptom comparing a metric with a target metric.
 */
public class ComparisonSymptomViolation extends Violation {
    /**
     * Pairs a metric violation with the compared target metric's key and id; equality and hash use
     * all three fields, while toString omits the id.
     */
    private static final long serialVersionUID = 1L;

    private MetricViolation metricViolation;
    private MetricKey targetMetricKey;
    private Integer targetMetricKeyId;

    public ComparisonSymptomViolation(MetricViolation metricViolation, MetricKey targetMetricKey,
            Integer targetMetricKeyId) {
        this.metricViolation = metricViolation;
        this.targetMetricKey = targetMetricKey;
        this.targetMetricKeyId = targetMetricKeyId;
    }

    public MetricViolation getMetricViolation() {
        return metricViolation;
    }

    public MetricKey getTargetMetricKey() {
        return targetMetricKey;
    }

    public Integer getTargetMetricKeyId() {
        return targetMetricKeyId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComparisonSymptomViolation)) {
            return false;
        }
        ComparisonSymptomViolation v = (ComparisonSymptomViolation) o;
        return Objects.equals(metricViolation, v.metricViolation) && Objects.equals(targetMetricKey, v.targetMetricKey)
                && Objects.equals(targetMetricKeyId, v.targetMetricKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metricViolation, targetMetricKey, targetMetricKeyId);
    }

    @Override
    public String toString() {
        return "ComparisonSymptomViolation[" + metricViolation + " vs " + targetMetricKey + "]";
    }
}
