// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

public class StringMetadataValue extends MetadataValue {
    private final String stringValue;

    public StringMetadataValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String asText() {
        return stringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringMetadataValue)) {
            return false;
        }
        String other = ((StringMetadataValue) o).stringValue;
        return stringValue == null ? other == null : stringValue.equals(other);
    }

    @Override
    public int hashCode() {
        return stringValue == null ? 0 : stringValue.hashCode();
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
