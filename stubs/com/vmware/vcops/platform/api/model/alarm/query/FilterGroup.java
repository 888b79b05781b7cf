// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by one operator; its toString ("AND", "OR") is the SQL keyword.
 */
public class FilterGroup<F extends QueryField<?>> implements IFilter {

    private static final long serialVersionUID = 1L;

    public enum CompoundOperator {
        AND, OR
    }

    private CompoundOperator operator;

    private List<IFilter> filters;

    public FilterGroup() {
        this(CompoundOperator.AND, null);
    }

    public FilterGroup(CompoundOperator operator, List<IFilter> filters) {
        this.operator = operator == null ? CompoundOperator.AND : operator;
        this.filters = filters == null ? new ArrayList<IFilter>() : new ArrayList<IFilter>(filters);
    }

    public CompoundOperator getOperator() {
        return operator;
    }

    public List<IFilter> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        return "(" + operator + " " + filters + ")";
    }
}
