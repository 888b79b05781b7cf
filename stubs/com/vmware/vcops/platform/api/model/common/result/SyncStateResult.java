// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Answer of a shard to another shard's sync state: the data it sends, the ids it asks for, data
 * whose state is in doubt, ids to cancel and the cancel time (0 when none was given).
 */
public class SyncStateResult<T> extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private Collection<T> sendData;

    private Set<UUID> requestIds;

    private Set<T> doubtfulData;

    private Set<UUID> requestCancelIds;

    private long cancelTime;

    public Collection<T> getSendData() {
        return sendData;
    }

    public void setSendData(Collection<T> sendData) {
        this.sendData = sendData;
    }

    public Set<UUID> getRequestIds() {
        return requestIds;
    }

    public void setRequestIds(Set<UUID> requestIds) {
        this.requestIds = requestIds;
    }

    public Set<T> getDoubtfulData() {
        return doubtfulData;
    }

    public void setDoubtfulData(Set<T> doubtfulData) {
        this.doubtfulData = doubtfulData;
    }

    public Set<UUID> getRequestCancelIds() {
        return requestCancelIds;
    }

    public void setRequestCancelIds(Set<UUID> requestCancelIds) {
        this.requestCancelIds = requestCancelIds;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(long cancelTime) {
        this.cancelTime = cancelTime;
    }
}
