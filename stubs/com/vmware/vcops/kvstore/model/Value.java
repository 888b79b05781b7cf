// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Value of an item: a {@link StringValue} or a {@link BlobValue}.
 */
public abstract class Value {
    public abstract ValueType getValueType();
}
