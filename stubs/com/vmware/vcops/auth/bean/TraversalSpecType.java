// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import com.integrien.alive.common.util.TraversalFilterType;
import com.integrien.alive.common.util.TraversalSpecUseType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A traversal spec as kept by the object authorization service. Specs are known, and equal, by
 * their unique key: source adapter kind, name, root adapter kind and root resource kind.
 */
public class TraversalSpecType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Integer nameKey;
    private String description;
    private TraversalFilterType filterType;
    private String rootAdapterKind;
    private String rootResourceKind;
    private String iconName;
    private Set<TraversalSpecUseType> useTypes;
    private List<ResourcePath> resourcePaths;
    private String sourceAdapterKind;
    private String solutionId;

    public String getUniqueKey() {
        return sourceAdapterKind + "::" + name + "::" + rootAdapterKind + "::" + rootResourceKind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilterType(TraversalFilterType filterType) {
        this.filterType = filterType;
    }

    public void setRootAdapterKind(String rootAdapterKind) {
        this.rootAdapterKind = rootAdapterKind;
    }

    public void setRootResourceKind(String rootResourceKind) {
        this.rootResourceKind = rootResourceKind;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Set<TraversalSpecUseType> getUseTypes() {
        return useTypes;
    }

    public void setUseTypes(Set<TraversalSpecUseType> useTypes) {
        this.useTypes = useTypes;
    }

    public List<ResourcePath> getResourcePaths() {
        return resourcePaths;
    }

    public void setResourcePaths(List<ResourcePath> resourcePaths) {
        this.resourcePaths = resourcePaths;
    }

    public String getSourceAdapterKind() {
        return sourceAdapterKind;
    }

    public void setSourceAdapterKind(String sourceAdapterKind) {
        this.sourceAdapterKind = sourceAdapterKind;
    }

    public String getSolutionId() {
        return solutionId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TraversalSpecType && getUniqueKey().equals(((TraversalSpecType) o).getUniqueKey());
    }

    @Override
    public int hashCode() {
        return getUniqueKey().hashCode();
    }

    @Override
    public String toString() {
        return getUniqueKey();
    }
}
