// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.util.TraversalSpecUseType;
import java.util.Set;

/** A traversal spec: a named set of resource paths from a root resource kind. */
public class TraversalSpecKindDescribe {

    private String name;
    private Integer nameKey;
    private String description;
    private String filterTypeStr;
    private String rootAdapterKind;
    private String rootResourceKind;
    private String iconName;
    private Set<TraversalSpecUseType> useTypes;
    private Set<ResourcePathDescribe> resourcePathDescribeSet;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getFilterTypeStr() { return filterTypeStr; }
    public void setFilterTypeStr(String filterTypeStr) { this.filterTypeStr = filterTypeStr; }
    public String getRootAdapterKind() { return rootAdapterKind; }
    public void setRootAdapterKind(String rootAdapterKind) { this.rootAdapterKind = rootAdapterKind; }
    public String getRootResourceKind() { return rootResourceKind; }
    public void setRootResourceKind(String rootResourceKind) { this.rootResourceKind = rootResourceKind; }
    public String getIconName() { return iconName; }
    public void setIconName(String iconName) { this.iconName = iconName; }
    public Set<TraversalSpecUseType> getUseTypes() { return useTypes; }
    public void setUseTypes(Set<TraversalSpecUseType> useTypes) { this.useTypes = useTypes; }
    public Set<ResourcePathDescribe> getResourcePathDescribeSet() { return resourcePathDescribeSet; }
    public void setResourcePathDescribeSet(Set<ResourcePathDescribe> resourcePathDescribeSet) { this.resourcePathDescribeSet = resourcePathDescribeSet; }
}
