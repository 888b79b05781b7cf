// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

/**
 * Metadata value attached to an item.
 */
public abstract class MetadataValue {

    public static MetadataValue withString(String value) {
        return new StringMetadataValue(value);
    }

    /**
     * The value as stored in the database.
     */
    public abstract String asText();
}
