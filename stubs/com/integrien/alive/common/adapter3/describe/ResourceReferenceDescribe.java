// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A reference from a resource or struct kind to a resource. */
public class ResourceReferenceDescribe {

    private String key;
    private Integer nameKey;
    private Boolean isCollection;
    private Boolean isDeprecated;
    private Boolean isRequired;
    private Boolean isVolatile;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Boolean getIsCollection() { return isCollection; }
    public void setIsCollection(Boolean isCollection) { this.isCollection = isCollection; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public void setIsDeprecated(Boolean isDeprecated) { this.isDeprecated = isDeprecated; }
    public Boolean getIsRequired() { return isRequired; }
    public void setIsRequired(Boolean isRequired) { this.isRequired = isRequired; }
    public Boolean getIsVolatile() { return isVolatile; }
    public void setIsVolatile(Boolean isVolatile) { this.isVolatile = isVolatile; }
}
