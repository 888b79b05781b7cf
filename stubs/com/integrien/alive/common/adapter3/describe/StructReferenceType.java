// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The fields shared by struct references, lists, sets and maps. */
public abstract class StructReferenceType {

    private String key;
    private Integer nameKey;
    private String datatype;
    private Boolean isCaseSensitive;
    private Boolean isDeprecated;
    private Boolean isLink;
    private Boolean isLinkable;
    private Boolean isRequired;
    private Boolean isVolatile;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public String getDatatype() { return datatype; }
    public Boolean getIsCaseSensitive() { return isCaseSensitive; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public Boolean getIsLink() { return isLink; }
    public Boolean getIsLinkable() { return isLinkable; }
    public Boolean getIsRequired() { return isRequired; }
    public Boolean getIsVolatile() { return isVolatile; }
}
