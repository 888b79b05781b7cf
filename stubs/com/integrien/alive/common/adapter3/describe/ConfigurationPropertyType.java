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
    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public Boolean getIsCaseSensitive() { return isCaseSensitive; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public Boolean getIsLink() { return isLink; }
    public Boolean getIsLinkable() { return isLinkable; }
    public Boolean getIsRequired() { return isRequired; }
    public Boolean getIsVolatile() { return isVolatile; }
    public List<EnumDescribe> getEnumCollection() { return enumCollection; }
}
