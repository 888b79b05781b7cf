// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A set of simple values. */
public class SimpleMethodInfoSetDescribe {

    private String datatype;
    private List<EnumDescribe> enumCollection;
    private List<MetadataDescribe> metadataCollection;
    private Boolean isDupAllowed;

    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public List<EnumDescribe> getEnumCollection() { return enumCollection; }
    public void setEnumCollection(List<EnumDescribe> enumCollection) { this.enumCollection = enumCollection; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public void setMetadataCollection(List<MetadataDescribe> metadataCollection) { this.metadataCollection = metadataCollection; }
    public Boolean getIsDupAllowed() { return isDupAllowed; }
    public void setIsDupAllowed(Boolean isDupAllowed) { this.isDupAllowed = isDupAllowed; }
}
