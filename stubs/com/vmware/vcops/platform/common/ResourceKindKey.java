// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a resource kind by its adapter kind and resource kind keys.
 */
public class ResourceKindKey implements Serializable {

    private static final long serialVersionUID = 1L;

    public String adapterKind;
    public String resourceKind;

    public ResourceKindKey() {
    }

    public ResourceKindKey(String adapterKind, String resourceKind) {
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceKindKey)) {
            return false;
        }
        ResourceKindKey k = (ResourceKindKey) o;
        return Objects.equals(adapterKind, k.adapterKind) && Objects.equals(resourceKind, k.resourceKind);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind);
    }

    @Override
    public String toString() {
        return adapterKind + ":" + resourceKind;
    }
}
