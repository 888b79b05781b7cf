// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A map of complex values, keyed by the collection key. */
public class ComplexMethodInfoMapDescribe {

    private String datatype;
    private List<MetadataDescribe> metadataCollection;
    private Boolean isDupAllowed;
    private String collectionKey;

    public String getDatatype() { return datatype; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public Boolean getIsDupAllowed() { return isDupAllowed; }
    public String getCollectionKey() { return collectionKey; }
}
