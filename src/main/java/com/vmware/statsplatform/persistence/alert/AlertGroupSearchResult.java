/*
 * Serializable result holding a list of AlertGroupData, a separate group count and an optional
 * shard name.
 */
package com.vmware.statsplatform.persistence.alert;

import java.io.Serializable;
import java.util.List;

public class AlertGroupSearchResult implements Serializable {

    private static final long serialVersionUID = 2823730507801514752L;
    public final String shardName;

    public final List<AlertGroupData> alertGroups;

    public final Integer allAlertGroupsCount;

    public AlertGroupSearchResult(List<AlertGroupData> alertGroups,
            Integer allAlertGroupsCount) {
        // Without a shard name the field is null; the count is stored as given and is not checked
        // against the list's size.
        this(null, alertGroups, allAlertGroupsCount);
    }

    public AlertGroupSearchResult(String shardName,
            List<AlertGroupData> alertGroups, Integer allAlertGroupsCount) {
        this.shardName = shardName;
        this.alertGroups = alertGroups;
        this.allAlertGroupsCount = allAlertGroupsCount;
    }
}
