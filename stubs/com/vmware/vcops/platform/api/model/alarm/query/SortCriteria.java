// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

/**
 * Sort by one field, ascending or descending.
 */
public class SortCriteria<F extends QueryField<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected F sortBy;

    protected boolean ascending;

    public SortCriteria(F sortBy, boolean ascending) {
        this.sortBy = sortBy;
        this.ascending = ascending;
    }

    public F getSortBy() {
        return sortBy;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String toString() {
        return sortBy + (ascending ? " ASC" : " DESC");
    }
}
