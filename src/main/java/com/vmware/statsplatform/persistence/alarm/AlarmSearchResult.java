/*
 * Serializable holder for one alarm query result: the alarms, a total count and an optional shard
 * name. The two-argument constructor leaves shardName null, and the list is stored as given, so it
 * is shared with the caller.
 */
package com.vmware.statsplatform.persistence.alarm;

import java.io.Serializable;
import java.util.List;

public class AlarmSearchResult implements Serializable {
    private static final long serialVersionUID = 8153766415179396112L;
    public final String shardName;
    public final List<AlarmData> alarms;
    public final Integer allAlarmsCount;
    
    public AlarmSearchResult(List<AlarmData> alarms, Integer allAlarmsCount) {
    	this(null, alarms, allAlarmsCount);
    }
    
    public AlarmSearchResult(String shardName, List<AlarmData> alarms, Integer allAlarmsCount) {
    	this.shardName = shardName;
    	this.alarms = alarms;
    	this.allAlarmsCount = allAlarmsCount;
    }
}
