// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/**
 * Counts of a symptom set over its population: objects looked at and objects with the symptoms.
 */
public class Statistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private int totalCount;

    private int triggeredCount;

    public Statistics() {
    }

    public Statistics(int totalCount, int triggeredCount) {
        this.totalCount = totalCount;
        this.triggeredCount = triggeredCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTriggeredCount() {
        return triggeredCount;
    }

    public void setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Statistics)) {
            return false;
        }
        Statistics other = (Statistics) obj;
        return totalCount == other.totalCount && triggeredCount == other.triggeredCount;
    }

    @Override
    public int hashCode() {
        return 31 * totalCount + triggeredCount;
    }

    @Override
    public String toString() {
        return "Statistics[" + triggeredCount + "/" + totalCount + "]";
    }
}
