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
    public Integer getNameKey() { return nameKey; }
    public String getDescription() { return description; }
    public String getFilterTypeStr() { return filterTypeStr; }
    public String getRootAdapterKind() { return rootAdapterKind; }
    public String getRootResourceKind() { return rootResourceKind; }
    public String getIconName() { return iconName; }
    public Set<TraversalSpecUseType> getUseTypes() { return useTypes; }
    public Set<ResourcePathDescribe> getResourcePathDescribeSet() { return resourcePathDescribeSet; }
}
