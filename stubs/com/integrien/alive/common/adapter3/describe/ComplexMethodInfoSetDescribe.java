// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A set of complex values. */
public class ComplexMethodInfoSetDescribe {

    private String datatype;
    private List<MetadataDescribe> metadataCollection;
    private Boolean isDupAllowed;

    public String getDatatype() { return datatype; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public Boolean getIsDupAllowed() { return isDupAllowed; }
}
