// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One resource path of a traversal spec. */
public class ResourcePathDescribe {

    private String resourcePathString;
    private String targetResources;
    private int maxPropogationLevelOfWildCard;

    public String getResourcePathString() { return resourcePathString; }
    public String getTargetResources() { return targetResources; }
    public int getMaxPropogationLevelOfWildCard() { return maxPropogationLevelOfWildCard; }
}
