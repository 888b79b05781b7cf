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
    public Integer getNameKey() { return nameKey; }
    public Boolean getIsRequired() { return isRequired; }
    public Boolean getIsCollection() { return isCollection; }
    public Boolean getIsDeprecated() { return isDeprecated; }
}
