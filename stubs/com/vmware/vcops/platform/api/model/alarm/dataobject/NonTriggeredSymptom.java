// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;
import java.util.Objects;

/**
 * A symptom of a symptom set that is not triggered: symptom definition, metric key and resource.
 */
public class NonTriggeredSymptom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String symptomDefId;

    private String metricKey;

    private int resourceId;

    public NonTriggeredSymptom() {
    }

    public NonTriggeredSymptom(String symptomDefId, String metricKey, int resourceId) {
        this.symptomDefId = symptomDefId;
        this.metricKey = metricKey;
        this.resourceId = resourceId;
    }

    public String getSymptomDefId() {
        return symptomDefId;
    }

    public void setSymptomDefId(String symptomDefId) {
        this.symptomDefId = symptomDefId;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NonTriggeredSymptom)) {
            return false;
        }
        NonTriggeredSymptom other = (NonTriggeredSymptom) obj;
        return resourceId == other.resourceId && Objects.equals(symptomDefId, other.symptomDefId)
                && Objects.equals(metricKey, other.metricKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symptomDefId, metricKey, resourceId);
    }

    @Override
    public String toString() {
        return "NonTriggeredSymptom[" + symptomDefId + ", " + metricKey + ", " + resourceId + "]";
    }
}
