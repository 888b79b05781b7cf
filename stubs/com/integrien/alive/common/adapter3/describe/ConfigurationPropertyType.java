// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** The fields shared by configuration properties, property lists and property sets. */
public abstract class ConfigurationPropertyType {

    private String key;
    private Integer nameKey;
    private String datatype;
    private Boolean isCaseSensitive;
    private Boolean isDeprecated;
    private Boolean isLink;
    private Boolean isLinkable;
    private Boolean isRequired;
    private Boolean isVolatile;
    private List<EnumDescribe> enumCollection;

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
    public List<EnumDescribe> getEnumCollection() { return enumCollection; }
    public void setEnumCollection(List<EnumDescribe> enumCollection) { this.enumCollection = enumCollection; }
}
