// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resource paths added to a traversal spec of another adapter kind or extension. */
public class TraversalSpecExtensionKindDescribe {

    private String name;
    private String description;
    private String parentAdapterKind;
    private String parentTraversalSpecName;
    private boolean parentAnExtension;
    private List<ResourcePathDescribe> resourcePaths;
    private Map<String, Set<ResourcePathDescribe>> extensionResourcePathsMap;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getParentAdapterKind() { return parentAdapterKind; }
    public void setParentAdapterKind(String parentAdapterKind) { this.parentAdapterKind = parentAdapterKind; }
    public String getParentTraversalSpecName() { return parentTraversalSpecName; }
    public void setParentTraversalSpecName(String parentTraversalSpecName) { this.parentTraversalSpecName = parentTraversalSpecName; }
    public boolean isParentAnExtension() { return parentAnExtension; }
    public void setParentAnExtension(boolean parentAnExtension) { this.parentAnExtension = parentAnExtension; }
    public List<ResourcePathDescribe> getResourcePaths() { return resourcePaths; }
    public void setResourcePaths(List<ResourcePathDescribe> resourcePaths) { this.resourcePaths = resourcePaths; }
    public Map<String, Set<ResourcePathDescribe>> getExtensionResourcePathsMap() { return extensionResourcePathsMap; }
    public void setExtensionResourcePathsMap(Map<String, Set<ResourcePathDescribe>> extensionResourcePathsMap) { this.extensionResourcePathsMap = extensionResourcePathsMap; }
}
