// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.List;

/**
 * Alarm query: the filter group, the sort criteria and the page (from and count, -1 when not set).
 */
public class AlarmQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterGroup<AlarmField<?>> filterGroup;

    private List<SortCriteria<AlarmField<?>>> sortCriterias;

    private int from = -1;

    private int count = -1;

    private boolean fetchCount = true;

    public AlarmQuerySpec() {
    }

    public FilterGroup<AlarmField<?>> getFilterGroup() {
        return filterGroup;
    }

    public List<SortCriteria<AlarmField<?>>> getSortCriterias() {
        return sortCriterias;
    }

    /** Index of the first item wanted, -1 when not set. */
    public int getFrom() {
        return from;
    }

    /** Number of items wanted, -1 when not set. */
    public int getCount() {
        return count;
    }

    /** Whether the total number of matches is wanted too (default true). */
    public boolean getFetchCount() {
        return fetchCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[filter=" + filterGroup + ", sort=" + sortCriterias + ", from=" + from
                + ", count=" + count + "]";
    }
}
