// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition on one field: field, operator and values.
 */
public class Filter<F extends QueryField<?>, V> implements IFilter {

    private static final long serialVersionUID = 1L;

    private F field;

    private QueryCompareOperator comparisonOperator;

    private List<V> values;

    public Filter(F field, QueryCompareOperator comparisonOperator, List<V> values) {
        this.field = field;
        this.comparisonOperator = comparisonOperator;
        this.values = values == null ? new ArrayList<V>() : values;
    }

    public Filter(F field, QueryCompareOperator comparisonOperator, V[] values) {
        this(field, comparisonOperator, values == null ? null : new ArrayList<V>(Arrays.asList(values)));
    }

    public F getField() {
        return field;
    }

    public QueryCompareOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public List<V> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return field + " " + comparisonOperator + " " + values;
    }
}
