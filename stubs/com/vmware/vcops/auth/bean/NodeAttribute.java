// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import com.integrien.alive.common.util.CommonConstants;

import java.io.Serializable;
import java.util.Objects;

/**
 * One node of a resource path: adapter kind and resource kind, with the optional resource kind
 * type, relation to the preceding node and path flags.
 */
public class NodeAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private String adapterKind;
    private String resourceKind;
    private String relationToPrecedingNode;
    private CommonConstants.ResourceKindType resourceKindType;
    private boolean recursive;
    private boolean skip;
    private boolean preferred;

    public NodeAttribute(String adapterKind, String resourceKind) {
        this(adapterKind, resourceKind, null, false, false, false);
    }

    public NodeAttribute(String adapterKind, String resourceKind, String relationToPrecedingNode,
            boolean recursive, boolean skip, boolean preferred) {
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.relationToPrecedingNode = relationToPrecedingNode;
        this.recursive = recursive;
        this.skip = skip;
        this.preferred = preferred;
    }

    public void setRelationToPrecedingNode(String relationToPrecedingNode) {
        this.relationToPrecedingNode = relationToPrecedingNode;
    }

    public void setResourceKindType(CommonConstants.ResourceKindType resourceKindType) {
        this.resourceKindType = resourceKindType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeAttribute)) {
            return false;
        }
        NodeAttribute n = (NodeAttribute) o;
        return recursive == n.recursive && skip == n.skip && preferred == n.preferred
                && Objects.equals(adapterKind, n.adapterKind) && Objects.equals(resourceKind, n.resourceKind)
                && Objects.equals(relationToPrecedingNode, n.relationToPrecedingNode)
                && resourceKindType == n.resourceKindType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind, relationToPrecedingNode, resourceKindType, recursive, skip,
                preferred);
    }

    @Override
    public String toString() {
        return adapterKind + "::" + resourceKind;
    }
}
