// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * Comparison of a filter; {@link #representation} (also the toString) is its SQL form.
 */
public enum QueryCompareOperator {
    EQ("="),
    NOT_EQ("<>"),
    GT(">"),
    GT_EQ(">="),
    LT("<"),
    LT_EQ("<="),
    IN("IN", true),
    NOT_IN("NOT IN", true),
    LIKE("LIKE"),
    CONTAINS_TXT("LIKE"),
    NOT_CONTAINS_TXT("NOT LIKE");

    public final String representation;

    private final boolean listOperator;

    QueryCompareOperator(String representation) {
        this(representation, false);
    }

    QueryCompareOperator(String representation, boolean listOperator) {
        this.representation = representation;
        this.listOperator = listOperator;
    }

    /** True for the operators that take a list of values (IN, NOT IN). */
    public boolean isListOperator() {
        return listOperator;
    }

    @Override
    public String toString() {
        return representation;
    }
}
