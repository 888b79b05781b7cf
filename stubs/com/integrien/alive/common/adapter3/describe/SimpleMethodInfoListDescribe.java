// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A list of simple values. */
public class SimpleMethodInfoListDescribe {

    private String datatype;
    private List<EnumDescribe> enumCollection;
    private List<MetadataDescribe> metadataCollection;

    public String getDatatype() { return datatype; }
    public List<EnumDescribe> getEnumCollection() { return enumCollection; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
}
