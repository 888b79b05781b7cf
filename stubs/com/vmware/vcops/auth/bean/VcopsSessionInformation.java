// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;

/**
 * A session: its user and its created, modified and expiry times (ms).
 */
public class VcopsSessionInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private long createdTime;
    private long modifiedTime;
    private long expiryTime;

    public VcopsSessionInformation() {
    }

    /**
     * Copy of the given session; an empty session for null.
     */
    public VcopsSessionInformation(VcopsSessionInformation other) {
        if (other != null) {
            this.userId = other.userId;
            this.createdTime = other.createdTime;
            this.modifiedTime = other.modifiedTime;
            this.expiryTime = other.expiryTime;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }
}
