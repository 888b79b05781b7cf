// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter group of alert note queries, made with {@link #builder()}.
 */
public class AlertNoteFilterGroup extends FilterGroup<AlertAndNoteField<?>> {

    private static final long serialVersionUID = 1L;

    public AlertNoteFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static AlertNoteFilterGroupBuilder builder() {
        return new AlertNoteFilterGroupBuilder();
    }

    /**
     * Collects filters (AND by default) and builds the group.
     */
    public static class AlertNoteFilterGroupBuilder {

        private CompoundOperator operator = CompoundOperator.AND;

        private final List<IFilter> filters = new ArrayList<IFilter>();

        public AlertNoteFilterGroupBuilder addFilter(IFilter filter) {
            filters.add(filter);
            return this;
        }

        public AlertNoteFilterGroup build() {
            return new AlertNoteFilterGroup(operator, filters);
        }
    }
}
