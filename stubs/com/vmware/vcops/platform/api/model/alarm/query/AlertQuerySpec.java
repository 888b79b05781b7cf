// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;
import java.util.List;

/**
 * Alert query: the filter group, the sort criteria and the page (from and count, -1 when not set).
 */
public class AlertQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterGroup<AlertField<?>> filterGroup;

    private List<SortCriteria<AlertField<?>>> sortCriterias;

    private int from = -1;

    private int count = -1;

    public AlertQuerySpec() {
    }

    public AlertQuerySpec(FilterGroup<AlertField<?>> filterGroup) {
        this.filterGroup = filterGroup;
    }

    public FilterGroup<AlertField<?>> getFilterGroup() {
        return filterGroup;
    }

    public List<SortCriteria<AlertField<?>>> getSortCriterias() {
        return sortCriterias;
    }

    public void setSortCriterias(List<SortCriteria<AlertField<?>>> sortCriterias) {
        this.sortCriterias = sortCriterias;
    }

    /** Index of the first item wanted, -1 when not set. */
    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    /** Number of items wanted, -1 when not set. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[filter=" + filterGroup + ", sort=" + sortCriterias + ", from=" + from
                + ", count=" + count + "]";
    }
}
