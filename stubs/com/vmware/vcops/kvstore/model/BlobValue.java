// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

public class BlobValue extends Value {
    private final byte[] value;

    public BlobValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public ValueType getValueType() {
        return ValueType.BLOB;
    }
}
