// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import com.vmware.vcops.kvstore.model.data.MetadataValue;

/**
 * Condition on one metadata key of an item.
 */
public class Condition {
    private ComparisonOperator comparisonOperator = ComparisonOperator.EQ;
    private String metadataKey;
    private MetadataValue metadataValue;

    public String getMetadataKey() {
        return metadataKey;
    }

    /**
     * Tests a stored metadata value (null when the item has none under this key).
     */
    public boolean matches(String storedValue) {
        String wanted = metadataValue == null ? null : metadataValue.asText();
        boolean equal = storedValue == null ? wanted == null : storedValue.equals(wanted);
        return comparisonOperator == ComparisonOperator.NE ? !equal : equal;
    }

    public static class Builder {
        private final Condition condition = new Condition();

        public Builder setComparisonOperator(ComparisonOperator comparisonOperator) {
            condition.comparisonOperator = comparisonOperator;
            return this;
        }

        public Builder setMetadataKey(String metadataKey) {
            condition.metadataKey = metadataKey;
            return this;
        }

        public Builder setMetadataValue(MetadataValue metadataValue) {
            condition.metadataValue = metadataValue;
            return this;
        }

        public Condition build() {
            return condition;
        }
    }
}
