// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter group of alert queries, made with {@link #builder()}.
 */
public class AlertFilterGroup extends FilterGroup<AlertField<?>> {

    private static final long serialVersionUID = 1L;

    public AlertFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static AlertFilterGroupBuilder builder() {
        return new AlertFilterGroupBuilder();
    }

    /**
     * Collects filters (AND by default) and builds the group.
     */
    public static class AlertFilterGroupBuilder {

        private CompoundOperator operator = CompoundOperator.AND;

        private final List<IFilter> filters = new ArrayList<IFilter>();

        public AlertFilterGroupBuilder addFilter(IFilter filter) {
            filters.add(filter);
            return this;
        }

        public AlertFilterGroup build() {
            return new AlertFilterGroup(operator, filters);
        }
    }
}
