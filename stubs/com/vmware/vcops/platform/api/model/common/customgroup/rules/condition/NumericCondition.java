// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.customgroup.rules.condition;

import java.util.Objects;

/**
 * Compares a number with a value.
 */
public class NumericCondition extends RuleCondition {

    private static final long serialVersionUID = 1L;

    public enum Operator {
        EQUALS
    }

    private double value;

    private Operator operator;

    public NumericCondition(double value, Operator operator) {
        this.value = value;
        this.operator = operator;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NumericCondition)) {
            return false;
        }
        NumericCondition other = (NumericCondition) obj;
        return Double.compare(value, other.value) == 0 && operator == other.operator;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, operator);
    }

    @Override
    public String toString() {
        return operator + " " + value;
    }
}
