// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;
import java.util.Objects;

/**
 * A state of a symptom: the severity it has when its condition holds.
 */
public class SymptomState implements Serializable {

    private static final long serialVersionUID = 1L;

    private EventConstants.AlertCriticalityEnum severity;

    private Condition condition;

    public SymptomState() {
    }

    public SymptomState(EventConstants.AlertCriticalityEnum severity, Condition condition) {
        this.severity = severity;
        this.condition = condition;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public Condition getCondition() {
        return condition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SymptomState)) {
            return false;
        }
        SymptomState other = (SymptomState) obj;
        return severity == other.severity && Objects.equals(condition, other.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, condition);
    }

    @Override
    public String toString() {
        return "SymptomState[" + severity + ", " + condition + "]";
    }
}
