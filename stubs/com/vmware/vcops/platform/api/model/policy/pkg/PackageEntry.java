// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import java.io.Serializable;
import java.util.Objects;

/**
 * An entry of a policy package: an id and its state (null when not set).
 */
public class PackageEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private ObjectState state;

    public PackageEntry() {
    }

    public PackageEntry(String id, ObjectState state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PackageEntry other = (PackageEntry) obj;
        return Objects.equals(id, other.id) && Objects.equals(state, other.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, state);
    }
}
