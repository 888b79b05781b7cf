/*
 * Adds raw blob reads and metadata-carrying blob writes, addressed by namespace and key, to global
 * persistence.
 */
package com.vmware.statsplatform.persistence.global;

import java.util.Map;

public interface IGlobalUpgradePersistence extends IGlobalPersistence {
    byte[] getBlobForUpgrade(String namespace, String key);

    void storeBlobForUpgrade(String namespace, String key, byte[] content, Map<String, String> metadata);
}
