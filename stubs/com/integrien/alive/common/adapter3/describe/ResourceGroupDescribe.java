// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** An attribute group: child groups and attributes, optionally instanced. */
public class ResourceGroupDescribe {

    private String key;
    private Integer nameKey;
    private Boolean instanced;
    private String validation;
    private Boolean instanceResourceId;
    private Integer instanceNameKey;
    private String instanceType;
    private List<ResourceGroupDescribe> childGroups;
    private List<ResourceAttributeDescribe> childAttributes;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Boolean isInstanced() { return instanced; }
    public String getValidation() { return validation; }
    public Boolean isInstanceResourceId() { return instanceResourceId; }
    public Integer getInstanceNameKey() { return instanceNameKey; }
    public String getInstanceType() { return instanceType; }
    public List<ResourceGroupDescribe> getChildGroups() { return childGroups; }
    public List<ResourceAttributeDescribe> getChildAttributes() { return childAttributes; }
    public void setChildAttributes(List<ResourceAttributeDescribe> childAttributes) { this.childAttributes = childAttributes; }
}
