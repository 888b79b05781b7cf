// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference from a symptom set to a symptom definition, possibly negated.
 */
public class SymptomRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ref;

    private boolean negateCondition;

    public SymptomRef() {
    }

    public SymptomRef(String ref) {
        this(ref, false);
    }

    public SymptomRef(String ref, boolean negateCondition) {
        this.ref = ref;
        this.negateCondition = negateCondition;
    }

    /** The id of the symptom definition. */
    public String getRef() {
        return ref;
    }

    public boolean isNegateCondition() {
        return negateCondition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SymptomRef)) {
            return false;
        }
        SymptomRef other = (SymptomRef) obj;
        return negateCondition == other.negateCondition && Objects.equals(ref, other.ref);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ref, negateCondition);
    }

    @Override
    public String toString() {
        return (negateCondition ? "!" : "") + ref;
    }
}
