// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.List;

/**
 * Alert note query: the filter group, the sort criteria and the page (from and count, -1 when not set).
 */
public class AlertNoteQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterGroup<AlertAndNoteField<?>> filterGroup;

    private List<SortCriteria<AlertAndNoteField<?>>> sortCriterias;

    private int from = -1;

    private int count = -1;

    public AlertNoteQuerySpec() {
    }

    public AlertNoteQuerySpec(FilterGroup<AlertAndNoteField<?>> filterGroup) {
        this.filterGroup = filterGroup;
    }

    public FilterGroup<AlertAndNoteField<?>> getFilterGroup() {
        return filterGroup;
    }

    public List<SortCriteria<AlertAndNoteField<?>>> getSortCriterias() {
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[filter=" + filterGroup + ", sort=" + sortCriterias + ", from=" + from
                + ", count=" + count + "]";
    }
}
