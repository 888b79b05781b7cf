// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Objects;

/** A resource kind key in a policy package; the adapter kind may be left out. Equal when both keys are equal. */
public class ResourceKindKeyDescribe {

    private String adapterKind;
    private String resourceKind;

    public ResourceKindKeyDescribe() {
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceKindKeyDescribe)) {
            return false;
        }
        ResourceKindKeyDescribe other = (ResourceKindKeyDescribe) o;
        return Objects.equals(adapterKind, other.adapterKind) && Objects.equals(resourceKind, other.resourceKind);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind);
    }

    public String getAdapterKind() { return adapterKind; }
    public String getResourceKind() { return resourceKind; }
}
