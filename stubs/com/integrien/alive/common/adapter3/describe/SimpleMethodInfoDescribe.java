// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A single simple value. */
public class SimpleMethodInfoDescribe {

    private Boolean isKey;
    private String datatype;
    private List<EnumDescribe> enumCollection;
    private List<MetadataDescribe> metadataCollection;

    public Boolean getIsKey() { return isKey; }
    public String getDatatype() { return datatype; }
    public List<EnumDescribe> getEnumCollection() { return enumCollection; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
}
