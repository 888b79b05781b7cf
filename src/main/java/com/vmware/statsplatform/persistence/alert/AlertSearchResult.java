/*
 * Serializable result pairing a list of AlertData with a separately kept count and an optional
 * shard name, all final and set once by a constructor.
 */
package com.vmware.statsplatform.persistence.alert;

import java.io.Serializable;
import java.util.List;

public class AlertSearchResult implements Serializable {

    private static final long serialVersionUID = 2823730507801514752L;
    public final String shardName;
    public final List<AlertData> alerts;
    public final Integer allAlertsCount;

    public AlertSearchResult(List<AlertData> alerts, Integer allAlertsCount) {
        // The two-argument form leaves shardName null.
        this(null, alerts, allAlertsCount);
    }

    public AlertSearchResult(String shardName, List<AlertData> alerts,
            Integer allAlertsCount) {
        this.shardName = shardName;
        this.alerts = alerts;
        this.allAlertsCount = allAlertsCount;
    }
}
