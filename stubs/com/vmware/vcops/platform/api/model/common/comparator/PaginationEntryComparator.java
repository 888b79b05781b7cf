// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.comparator;

import java.io.Serializable;

/**
 * Sorting of paged entries.
 */
public class PaginationEntryComparator {

    /** Sort by one field, ascending or descending. */
    public static class SortCriteria<F> implements Serializable {

        private static final long serialVersionUID = 1L;

        private final F sortBy;

        private final boolean ascending;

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
}
