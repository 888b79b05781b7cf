// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A method parameter or result that is a resource. */
public class MethodResourceReferenceDescribe {

    private String key;
    private Integer nameKey;
    private Boolean isRequired;
    private Boolean isCollection;
    private Boolean isDeprecated;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Boolean getIsRequired() { return isRequired; }
    public void setIsRequired(Boolean isRequired) { this.isRequired = isRequired; }
    public Boolean getIsCollection() { return isCollection; }
    public void setIsCollection(Boolean isCollection) { this.isCollection = isCollection; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public void setIsDeprecated(Boolean isDeprecated) { this.isDeprecated = isDeprecated; }
}
