// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of shards, for example those that are up.
 */
public class Shards extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /** One shard, by name. */
    public static class Shard implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String name;

        public Shard(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private List<Shard> shards = new ArrayList<Shard>();

    public List<Shard> getShards() {
        return shards;
    }

    public void setShards(List<Shard> shards) {
        this.shards = shards;
    }
}
