// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import java.io.Serializable;

/** One value of a metric or property: a number or a string, with its time stamp (ms). */
public class MetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MetricKey metricKey;
    private final Long timestamp;
    private final Double value;
    private final String stringValue;

    private MetricData(MetricKey metricKey, Long timestamp, Double value, String stringValue) {
        this.metricKey = metricKey;
        this.timestamp = timestamp;
        this.value = value;
        this.stringValue = stringValue;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /** The numeric value, null for a string value. */
    public Double getValue() {
        return value;
    }

    /** The string value, null for a numeric value. */
    public String getStringValue() {
        return stringValue;
    }
}
