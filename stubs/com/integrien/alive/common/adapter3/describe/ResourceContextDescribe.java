// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The resources an action applies to. */
public class ResourceContextDescribe {

    private String key;
    private Integer nameKey;
    private String adapterKind;
    private String resourceKind;
    private String filter;
    private String resourceTarget;
    private Boolean isGroupedResource;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getAdapterKind() { return adapterKind; }
    public void setAdapterKind(String adapterKind) { this.adapterKind = adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public void setResourceKind(String resourceKind) { this.resourceKind = resourceKind; }
    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
    public String getResourceTarget() { return resourceTarget; }
    public void setResourceTarget(String resourceTarget) { this.resourceTarget = resourceTarget; }
    public Boolean getIsGroupedResource() { return isGroupedResource; }
    public void setIsGroupedResource(Boolean isGroupedResource) { this.isGroupedResource = isGroupedResource; }
}
