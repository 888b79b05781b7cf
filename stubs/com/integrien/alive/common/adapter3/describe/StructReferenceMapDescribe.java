// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A reference to a map of structs, keyed by the collection key. */
public class StructReferenceMapDescribe extends StructReferenceType {

    private Boolean isDupAllowed;
    private String collectionKey;

    public Boolean getIsDupAllowed() { return isDupAllowed; }
    public String getCollectionKey() { return collectionKey; }
}
