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
    public Integer getNameKey() { return nameKey; }
    public String getAdapterKind() { return adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public String getFilter() { return filter; }
    public String getResourceTarget() { return resourceTarget; }
    public Boolean getIsGroupedResource() { return isGroupedResource; }
}
