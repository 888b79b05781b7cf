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
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public Boolean getIsCaseSensitive() { return isCaseSensitive; }
    public void setIsCaseSensitive(Boolean isCaseSensitive) { this.isCaseSensitive = isCaseSensitive; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public void setIsDeprecated(Boolean isDeprecated) { this.isDeprecated = isDeprecated; }
    public Boolean getIsLink() { return isLink; }
    public void setIsLink(Boolean isLink) { this.isLink = isLink; }
    public Boolean getIsLinkable() { return isLinkable; }
    public void setIsLinkable(Boolean isLinkable) { this.isLinkable = isLinkable; }
    public Boolean getIsRequired() { return isRequired; }
    public void setIsRequired(Boolean isRequired) { this.isRequired = isRequired; }
    public Boolean getIsVolatile() { return isVolatile; }
    public void setIsVolatile(Boolean isVolatile) { this.isVolatile = isVolatile; }
}
