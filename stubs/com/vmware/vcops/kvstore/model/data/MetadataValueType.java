// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

/**
 * Declared type of a metadata key of a class type.
 */
public enum MetadataValueType {
    TEXT
}
