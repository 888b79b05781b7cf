// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

import com.integrien.alive.common.adapter3.MetricKey;

import java.util.Objects;

/**
 * A violation of one metric, known by its key and, once resolved, its integer id.
 */
public abstract class MetricViolation extends Violation {
    private static final long serialVersionUID = 1L;

    private MetricKey metricKey;
    private Integer metricKeyId;

    public MetricKey getMetricKey() {
        return metricKey;
    }

    public void setMetricKey(MetricKey metricKey) {
        this.metricKey = metricKey;
    }

    public Integer getMetricKeyId() {
        return metricKeyId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MetricViolation v = (MetricViolation) o;
        return Objects.equals(metricKey, v.metricKey) && Objects.equals(metricKeyId, v.metricKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), metricKey, metricKeyId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + metricKey + "]";
    }
}
