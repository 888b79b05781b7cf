// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.util.Objects;

/**
 * A string symptom threshold.
 */
public class SymptomStringThreshold extends SymptomThreshold {

    private static final long serialVersionUID = 1L;

    private String value;

    public SymptomStringThreshold() {
    }

    public SymptomStringThreshold(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymptomStringThreshold && Objects.equals(value, ((SymptomStringThreshold) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
