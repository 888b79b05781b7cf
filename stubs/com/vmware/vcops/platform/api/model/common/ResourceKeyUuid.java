// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Names a resource by its key, its UUID or both; a null part is not used for matching.
 */
public class ResourceKeyUuid implements Serializable {

    private static final long serialVersionUID = 1L;

    public final ResourceKey resourceKey;

    public final UUID resourceUuid;

    public ResourceKeyUuid(ResourceKey resourceKey) {
        this(resourceKey, null);
    }

    public ResourceKeyUuid(UUID resourceUuid) {
        this(null, resourceUuid);
    }

    public ResourceKeyUuid(ResourceKey resourceKey, UUID resourceUuid) {
        this.resourceKey = resourceKey;
        this.resourceUuid = resourceUuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceKeyUuid)) {
            return false;
        }
        ResourceKeyUuid other = (ResourceKeyUuid) obj;
        return Objects.equals(resourceKey, other.resourceKey) && Objects.equals(resourceUuid, other.resourceUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceKey, resourceUuid);
    }

    @Override
    public String toString() {
        return "ResourceKeyUuid[key=" + resourceKey + ", uuid=" + resourceUuid + "]";
    }
}
