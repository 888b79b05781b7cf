// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Several metric violations that trigger one alarm together.
 */
public class MultipleViolation extends Violation {
    private static final long serialVersionUID = 1L;

    private List<MetricViolation> violations;

    public MultipleViolation(List<MetricViolation> violations) {
        this.violations = violations == null ? new ArrayList<MetricViolation>() : violations;
    }

    public List<MetricViolation> getViolations() {
        return violations;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultipleViolation && Objects.equals(violations, ((MultipleViolation) o).violations);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(violations);
    }

    @Override
    public String toString() {
        return "MultipleViolation" + violations;
    }
}
