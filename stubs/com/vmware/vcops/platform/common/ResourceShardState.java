// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A shard that holds a resource's data, with the state of that copy.
 */
public class ResourceShardState implements Serializable {

    private static final long serialVersionUID = 1L;

    /** State of a resource's copy on a shard. */
    public enum State {
        NONE,
        SYNCING,
        SYNC_FAILED,
        REMOVING
    }

    private String shardName;
    private State state;

    public ResourceShardState() {
    }

    public ResourceShardState(String shardName, State state) {
        this.shardName = shardName;
        this.state = state;
    }

    public String getShardName() {
        return shardName;
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceShardState)) {
            return false;
        }
        ResourceShardState s = (ResourceShardState) o;
        return Objects.equals(shardName, s.shardName) && state == s.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shardName, state);
    }

    @Override
    public String toString() {
        return shardName + "(" + state + ")";
    }
}
