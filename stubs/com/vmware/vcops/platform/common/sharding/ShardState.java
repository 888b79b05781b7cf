// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.io.Serializable;

/**
 * The state of a shard (a data-holding member).
 */
public class ShardState implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Where a shard stands. */
    public enum State {
        RUNNING,
        SYNC_FAILED,
        SHUTTING_DOWN,
        UNKNOWN
    }

    private final String shardName;
    private final State state;

    public ShardState(String shardName, State state) {
        this.shardName = shardName;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return shardName + "(" + state + ")";
    }
}
