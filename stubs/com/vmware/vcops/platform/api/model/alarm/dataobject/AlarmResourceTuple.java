// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * An alarm id with the internal id of its resource.
 */
public class AlarmResourceTuple implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID alarmId;

    private Integer resourceId;

    public AlarmResourceTuple() {
    }

    public UUID getAlarmId() {
        return alarmId;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlarmResourceTuple)) {
            return false;
        }
        AlarmResourceTuple other = (AlarmResourceTuple) obj;
        return Objects.equals(alarmId, other.alarmId) && Objects.equals(resourceId, other.resourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alarmId, resourceId);
    }

    @Override
    public String toString() {
        return "AlarmResourceTuple[alarmId=" + alarmId + ", resourceId=" + resourceId + "]";
    }
}
