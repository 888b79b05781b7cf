/*
 * Holds the metadata of a stored blob: its namespace, name, UUID, per-key state map, creation and
 * modification times, and a disabled flag. Its global-data key is derived from the blob name
 * alone.
 */
package com.vmware.statsplatform.persistence.globaldata;

import java.util.Map;

public class BlobMetadata extends AbstractGlobalData {

	private static final long serialVersionUID = 3029108406677918912L;

    /*
     * Is stored in KVstore "BLOB-"
     */
    private static final String BLOB_PREFIX = "BLOB-";

    private String namespace;

    private String blobName;
    /*
     *  metadataState is a map, which stores a key to each metadata state
     *  of the blob.
     */
    private Map<String, BlobMetadataState> metadataState;

    private String blobUUID;

    /**
     * Both timestamps start as the construction time in epoch milliseconds, and the setters can
     * overwrite them.
     */
    private long createdTime = System.currentTimeMillis();

    private long modifiedTime = System.currentTimeMillis();

    /**
     * Defaults to false, so a new blob is enabled until setDisabled(true) is called.
     */
    private boolean isDisabled;

    @Override
    public String getUniqueKey() {
        // The key depends only on blobName: "report" gives "BLOB-report", and an unset name gives
        // "BLOB-null". Blobs with the same name in different namespaces therefore get the same
        // key.
        return BLOB_PREFIX + blobName;
    }

	public String getBlobUUID() {
		return blobUUID;
	}

	public void setBlobUUID(String blobUUID) {
		this.blobUUID = blobUUID;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getBlobName() {
		return blobName;
	}

	public void setBlobName(String blobName) {
		this.blobName = blobName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Map<String, BlobMetadataState> getMetadataState() {
		return metadataState;
	}

	public void setMetadataState(Map<String, BlobMetadataState> metadataState) {
		this.metadataState = metadataState;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	/**
	 * Exposes the same prefix that getUniqueKey prepends, so other code can match keys against it.
	 */
	public static String getBlobPrefix() {
		return BLOB_PREFIX;
	}
}
