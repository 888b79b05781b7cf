package com.vmware.statsplatform.persistence.alert;

/**
* Criticality and start time of an alert, for grouping alerts by time
*/
public class AlertDataForGroupByTime {
	/**
	 * Boxed fields stay null until set, so readers must handle a missing criticality or start
	 * time.
	 */
	private Short criticality;	
	private Long start_time_utc;
	
	public Short getCriticality() {
		return criticality;
	}
	public void setCriticality(Short criticality) {
		this.criticality = criticality;
	}
	public Long getStart_time_utc() {
		return start_time_utc;
	}
	public void setStart_time_utc(Long start_time_utc) {
		this.start_time_utc = start_time_utc;
	}
	
}
