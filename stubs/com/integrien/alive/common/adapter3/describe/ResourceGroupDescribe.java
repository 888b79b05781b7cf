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
    public void setInstanced(Boolean instanced) { this.instanced = instanced; }
    public String getValidation() { return validation; }
    public void setValidation(String validation) { this.validation = validation; }
    public Boolean isInstanceResourceId() { return instanceResourceId; }
    public void setInstanceResourceId(Boolean instanceResourceId) { this.instanceResourceId = instanceResourceId; }
    public Integer getInstanceNameKey() { return instanceNameKey; }
    public void setInstanceNameKey(Integer instanceNameKey) { this.instanceNameKey = instanceNameKey; }
    public String getInstanceType() { return instanceType; }
    public void setInstanceType(String instanceType) { this.instanceType = instanceType; }
    public List<ResourceGroupDescribe> getChildGroups() { return childGroups; }
    public void setChildGroups(List<ResourceGroupDescribe> childGroups) { this.childGroups = childGroups; }
    public List<ResourceAttributeDescribe> getChildAttributes() { return childAttributes; }
    public void setChildAttributes(List<ResourceAttributeDescribe> childAttributes) { this.childAttributes = childAttributes; }
}
