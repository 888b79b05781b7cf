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
    public String getDescription() { return description; }
    public String getParentAdapterKind() { return parentAdapterKind; }
    public String getParentTraversalSpecName() { return parentTraversalSpecName; }
    public boolean isParentAnExtension() { return parentAnExtension; }
    public List<ResourcePathDescribe> getResourcePaths() { return resourcePaths; }
    public Map<String, Set<ResourcePathDescribe>> getExtensionResourcePathsMap() { return extensionResourcePathsMap; }
}
