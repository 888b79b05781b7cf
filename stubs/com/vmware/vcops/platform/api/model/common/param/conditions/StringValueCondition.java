// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param.conditions;

/**
 * Tests a string against a match string, ignoring case: it contains it or equals it.
 */
public class StringValueCondition implements ICondition<String> {

    private static final long serialVersionUID = 1L;

    public enum StringConditionOperator {
        CONTAINS, EQUALS
    }

    private final String matchString;

    private final StringConditionOperator operator;

    public StringValueCondition(String matchString, StringConditionOperator operator) {
        if (matchString == null || operator == null) {
            throw new IllegalArgumentException("match string and operator must be given");
        }
        this.matchString = matchString;
        this.operator = operator;
    }

    public static StringValueCondition createCondition(String matchString, StringConditionOperator operator) {
        return new StringValueCondition(matchString, operator);
    }

    /** False for null. */
    @Override
    public boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        switch (operator) {
            case EQUALS:
                return value.equalsIgnoreCase(matchString);
            case CONTAINS:
            default:
                return value.toLowerCase().contains(matchString.toLowerCase());
        }
    }

    @Override
    public String toString() {
        return operator + " '" + matchString + "'";
    }
}
