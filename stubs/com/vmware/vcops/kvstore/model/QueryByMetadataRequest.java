// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the items whose metadata meet the conditions, combined by the operator (AND unless set).
 */
public class QueryByMetadataRequest extends QueryRequest {
    private ConditionalOperator operator = ConditionalOperator.AND;
    private Set<Condition> conditions = new LinkedHashSet<Condition>();

    public ConditionalOperator getOperator() {
        return operator;
    }

    public void setOperator(ConditionalOperator operator) {
        this.operator = operator;
    }

    public Set<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(Set<Condition> conditions) {
        this.conditions = conditions;
    }

    public static class Builder extends QueryRequest.AbstractBuilder<Builder, QueryByMetadataRequest> {
        public Builder() {
            super(new QueryByMetadataRequest());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder addCondition(Condition condition) {
            request.getConditions().add(condition);
            return this;
        }
    }
}
