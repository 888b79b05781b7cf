// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Comparison of an item's metadata value with the value of a {@link Condition}.
 */
public enum ComparisonOperator {
    EQ,
    NE
}
