package com.vmware.statsplatform.persistence.globaldata;

/**
 * State of a blob on one store instance, kept in {@link BlobMetadata#getMetadataState()}.
 */
public enum BlobMetadataState {
    CREATED,
    UPDATED,
    DELETED
}
