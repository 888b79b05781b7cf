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
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public void setMetadataCollection(List<MetadataDescribe> metadataCollection) { this.metadataCollection = metadataCollection; }
    public Boolean getIsDupAllowed() { return isDupAllowed; }
    public void setIsDupAllowed(Boolean isDupAllowed) { this.isDupAllowed = isDupAllowed; }
    public String getCollectionKey() { return collectionKey; }
    public void setCollectionKey(String collectionKey) { this.collectionKey = collectionKey; }
}
