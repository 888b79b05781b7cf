package com.vmware.statsplatform.activity.api;

import java.io.Serializable;

/**
 * The entity an activity works on. Activities of the same class on the same entity id share one
 * queue and run one at a time.
 */
public class ActivityEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityId;

    public ActivityEntity(String entityId) {
        if (entityId == null) {
            throw new IllegalArgumentException("Null entity id");
        }
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActivityEntity)) {
            return false;
        }
        return entityId.equals(((ActivityEntity) o).entityId);
    }

    @Override
    public int hashCode() {
        return entityId.hashCode();
    }

    @Override
    public String toString() {
        return entityId;
    }
}
