// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.profile;

import java.io.Serializable;
import java.util.Objects;

/**
 * The value a custom profile gives a metric.
 */
public class ProfileMetricValueData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricKey;

    private Double value;

    public ProfileMetricValueData() {
    }

    public ProfileMetricValueData(String metricKey, Double value) {
        this.metricKey = metricKey;
        this.value = value;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProfileMetricValueData)) {
            return false;
        }
        ProfileMetricValueData other = (ProfileMetricValueData) obj;
        return Objects.equals(metricKey, other.metricKey) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metricKey, value);
    }
}
