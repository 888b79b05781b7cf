// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A path of resource kinds, the resource kinds it targets and how far a wildcard propagates.
 */
public class ResourcePath implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<NodeAttribute> resourcePathAttributeList;
    private Set<NodeAttribute> targetResourceAttributeSet;
    private int maxPropogationLevelAfterWildCard;

    public void setResourcePathAttributeList(List<NodeAttribute> resourcePathAttributeList) {
        this.resourcePathAttributeList = resourcePathAttributeList;
    }

    public void setTargetResourceAttributeSet(Set<NodeAttribute> targetResourceAttributeSet) {
        this.targetResourceAttributeSet = targetResourceAttributeSet;
    }

    public void setMaxPropogationLevelAfterWildCard(int maxPropogationLevelAfterWildCard) {
        this.maxPropogationLevelAfterWildCard = maxPropogationLevelAfterWildCard;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourcePath)) {
            return false;
        }
        ResourcePath p = (ResourcePath) o;
        return maxPropogationLevelAfterWildCard == p.maxPropogationLevelAfterWildCard
                && Objects.equals(resourcePathAttributeList, p.resourcePathAttributeList)
                && Objects.equals(targetResourceAttributeSet, p.targetResourceAttributeSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourcePathAttributeList, targetResourceAttributeSet, maxPropogationLevelAfterWildCard);
    }

    @Override
    public String toString() {
        return String.valueOf(resourcePathAttributeList);
    }
}
