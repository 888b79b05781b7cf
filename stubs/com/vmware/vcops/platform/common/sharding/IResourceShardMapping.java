// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

/**
 * The shards that hold one resource's data, as kept in the store.
 */
public interface IResourceShardMapping {
}
