/*
 * Carries one resource's sync window and a map from record UUID to SyncIdentifiers, which
 * subclasses fill through the protected state map.
 */
package com.vmware.statsplatform.persistence.sharding;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Resource state
 */
public class ShardSyncState implements Serializable {
    private static final long serialVersionUID = 7000976841352378895L;

    protected Map<String, SyncIdentifiers> state;
    private Integer resourceId;
    private long startWindow;
    private long endWindow;

    public ShardSyncState(Integer resourceId, long startWindow, long endWindow) {
        this.resourceId = resourceId;
        this.startWindow = startWindow;
        this.endWindow = endWindow;
        // Starts empty; isEmpty reports only on this map, so a state with a valid window but no
        // records is empty.
        this.state = new HashMap<String, SyncIdentifiers>();
    }

    public Map<String, SyncIdentifiers> getState() {
        // Returns the live map, not a copy, so changes by callers alter this state.
        return state;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public long getStartWindow() {
        return startWindow;
    }

    public long getEndWindow() {
        return endWindow;
    }

    public boolean isEmpty() {
        return state.isEmpty();
    }

    @Override
    public String toString() {
        // Multi-line output includes every map entry, so large states produce long log lines.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).append("state", state).append("resourceId", resourceId).append("startWindow", startWindow).append(
                   "endWindow", endWindow).toString();
    }

}
