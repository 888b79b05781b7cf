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
    public Integer getNameKey() { return nameKey; }
    public Boolean getIsCollection() { return isCollection; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public Boolean getIsRequired() { return isRequired; }
    public Boolean getIsVolatile() { return isVolatile; }
}
