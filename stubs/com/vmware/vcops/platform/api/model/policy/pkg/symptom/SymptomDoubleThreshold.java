// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.util.Objects;

/**
 * A numeric symptom threshold.
 */
public class SymptomDoubleThreshold extends SymptomThreshold {

    private static final long serialVersionUID = 1L;

    private Double value;

    public SymptomDoubleThreshold() {
    }

    public SymptomDoubleThreshold(Double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymptomDoubleThreshold && Objects.equals(value, ((SymptomDoubleThreshold) obj).value);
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
