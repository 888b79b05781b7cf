/*
 * Serializable bean holding an alert group's id, name, alert count and a maximum criticality
 * level. These are filled by the four-argument constructor or by the setters; the class computes
 * none of these values itself.
 */
package com.vmware.statsplatform.persistence.alert;

import com.integrien.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;

public class AlertGroupData implements Serializable {

	private String groupId;
	private String groupName;
	/**
	 * Boxed, so a count that is never set stays null; the no-argument constructor leaves all four
	 * fields null.
	 */
	private Integer alertCount;
	private EventConstants.AlertCriticalityEnum maxAlertLevel;

	public AlertGroupData() {}
	
	public AlertGroupData(String groupId, String groupName, Integer alertCount,
			EventConstants.AlertCriticalityEnum maxAlertLevel) {
		super();
		this.groupId = groupId;
		this.groupName = groupName;
		this.alertCount = alertCount;
		this.maxAlertLevel = maxAlertLevel;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Integer getAlertCount() {
		return this.alertCount;
	}

	public void setAlertCount(Integer alertCount) {
		this.alertCount = alertCount;
	}

	public EventConstants.AlertCriticalityEnum getMaxAlertLevel() {
		return this.maxAlertLevel;
	}

	public void setMaxAlertLevel(EventConstants.AlertCriticalityEnum maxAlertLevel) {
		this.maxAlertLevel = maxAlertLevel;
	}

}
