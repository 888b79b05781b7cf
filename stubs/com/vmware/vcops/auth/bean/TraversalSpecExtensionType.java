// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An extension of a traversal spec as kept by the object authorization service. Extensions are
 * known, and equal, by their unique key: source adapter kind, name, parent adapter kind and parent
 * traversal spec name.
 */
public class TraversalSpecExtensionType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String parentAdapterKind;
    private boolean parentAnExtension;
    private String parentTraversalSpecName;
    private List<ResourcePath> resourcePaths;
    private Map<NodeAttribute, Set<ResourcePath>> extensionResourcePaths;
    private String sourceAdapterKind;
    private String solutionId;

    public String getUniqueKey() {
        return sourceAdapterKind + "::" + name + "::" + parentAdapterKind + "::" + parentTraversalSpecName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentAdapterKind(String parentAdapterKind) {
        this.parentAdapterKind = parentAdapterKind;
    }

    public void setParentAnExtension(boolean parentAnExtension) {
        this.parentAnExtension = parentAnExtension;
    }

    public void setParentTraversalSpecName(String parentTraversalSpecName) {
        this.parentTraversalSpecName = parentTraversalSpecName;
    }

    public List<ResourcePath> getResourcePaths() {
        return resourcePaths;
    }

    public void setResourcePaths(List<ResourcePath> resourcePaths) {
        this.resourcePaths = resourcePaths;
    }

    public Map<NodeAttribute, Set<ResourcePath>> getExtensionResourcePaths() {
        return extensionResourcePaths;
    }

    public void setExtensionResourcePaths(Map<NodeAttribute, Set<ResourcePath>> extensionResourcePaths) {
        this.extensionResourcePaths = extensionResourcePaths;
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
        return o instanceof TraversalSpecExtensionType
                && getUniqueKey().equals(((TraversalSpecExtensionType) o).getUniqueKey());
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
