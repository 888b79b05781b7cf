/*
 * Holds the values that identify one alert: start, update and cancel times, the alert definition
 * id and a hash of the alert message. Equality, hash code and ordering all use these five fields
 * in the same order, which keeps compareTo consistent with equals. Sorting therefore goes by start
 * time first, and the later fields only break ties.
 */
package com.vmware.statsplatform.persistence.sharding;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identifiers of an alert, used to tell alerts apart and to order them.
 */
public class AlertIdentifiers 
implements SyncIdentifiers<AlertIdentifiers> {

	private static final long serialVersionUID = 7489418959491665808L;

	/**
	 * A cancelTime of 0 marks an alert that is still active, as isActive shows.
	 */
	private long startTime, updateTime, cancelTime;
	
	// alert definition id
	private String alertDefId;
	
	// distinguishes alerts with the same start & update time
	private int alertMsgHash;

	public AlertIdentifiers(long startTime, long updateTime, long cancelTime, String alertDefId) {
		super();
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.cancelTime = cancelTime;
		this.alertDefId = alertDefId;
		// Without a message hash the lowest int is stored. Among identifiers that match on the
		// other four fields, this one sorts before any that carry a real hash.
		this.alertMsgHash = Integer.MIN_VALUE;
	}
	
	public AlertIdentifiers(long startTime, long updateTime, long cancelTime, String alertDefId,
			int alertMsgHash) {
		super();
		this.startTime = startTime;
		this.updateTime = updateTime;
		this.cancelTime = cancelTime;
		this.alertDefId = alertDefId;
		this.alertMsgHash = alertMsgHash;
	}



	public String getAlertDefId() {
		return alertDefId;
	}

	public int getAlertMsgHash() {
		return alertMsgHash;
	}

	public boolean isActive(){
		// Active means never cancelled, which is a cancel time of exactly 0.
		return this.cancelTime == 0L ? true : false;
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof AlertIdentifiers)) return false;

		AlertIdentifiers rhs = (AlertIdentifiers) obj;
		// Any object that is not an AlertIdentifiers, null included, fails the instanceof test and
		// is unequal.
		return new EqualsBuilder()
			.append(this.startTime, rhs.startTime)
			.append(this.updateTime, rhs.updateTime)
			.append(this.cancelTime, rhs.cancelTime)
			.append(this.alertDefId, rhs.alertDefId)
			.append(this.alertMsgHash, rhs.alertMsgHash)
			.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder requires both seeds to be odd. The fields are the same ones equals uses,
		// so equal identifiers hash alike.
		return new HashCodeBuilder(-199235549, -1260453925)
			.append(this.startTime)
			.append(this.updateTime)
			.append(this.cancelTime)
			.append(this.alertDefId)
			.append(this.alertMsgHash)
			.toHashCode();
	}

	@Override
	public int compareTo(AlertIdentifiers rhs) {
		// Fields are compared in priority order. For example, with equal start times, update times
		// 5 and 7 give a negative result whatever the later fields hold.
		return new CompareToBuilder()
			.append(this.startTime, rhs.startTime)
			.append(this.updateTime, rhs.updateTime)
			.append(this.cancelTime, rhs.cancelTime)
			.append(this.alertDefId, rhs.alertDefId)
			.append(this.alertMsgHash, rhs.alertMsgHash)
			.toComparison();
	}

	@Override
	public String toString() {
		return "AlertIdentifiers [startTime=" + startTime + ", updateTime=" + updateTime + ", cancelTime=" + cancelTime
				+ ", alertDefId=" + alertDefId + ", alertMsgHash=" + alertMsgHash + "]";
	}

}
