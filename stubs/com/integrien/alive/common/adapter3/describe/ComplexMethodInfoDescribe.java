// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A single complex (struct) value. */
public class ComplexMethodInfoDescribe {

    private String datatype;
    private List<MetadataDescribe> metadataCollection;

    public String getDatatype() { return datatype; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
}
