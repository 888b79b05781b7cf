/*
 * Immutable, serializable lock record stored as the value for one queue in the shared region.
 * Locked records carry a node id, version and optional activity id; unlocked ones carry only the
 * queue id, with null node, version -1 and null activity. equals and hashCode cover every field,
 * which lets region compare-and-replace detect any change between a read and a write.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.QueueId;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represent lock for queue. 
 */
class QueueLock implements Serializable {
	
	private final QueueId queueId;
	private final boolean locked;
	private final String nodeId;
	private final long lockVersion;
	/**
	 * May be null even in a locked record; the matching check treats null as equal only to null.
	 */
	private final UUID activityId;
	
	private static final long serialVersionUID = 1L;
	
	private QueueLock(QueueId queueId, boolean locked, String nodeId, long lockVersion, UUID activityId) {
		this.queueId = queueId;
		this.locked = locked;
		this.nodeId = nodeId;
		this.lockVersion = lockVersion;
		this.activityId = activityId;
	}
	
	/**
	 * Node id is required, so every locked record has a non-null node id for the isLocked checks
	 * below.
	 */
	static QueueLock createLockedLock(QueueId queueId, String nodeId, long version, UUID activityId) {
		if (queueId == null || nodeId == null)
			throw new IllegalArgumentException("null values not allowed");
		return new QueueLock(queueId, true, nodeId, version, activityId);
	}
	
	static QueueLock createUnlockedLock(QueueId queueId) {
		if (queueId == null)
			throw new IllegalArgumentException("null queue id not allowed");		
		// Every unlocked record for a queue has identical fields, so any two of them are equal,
		// and a replace expecting one matches the other.
		return new QueueLock(queueId, false, null, -1, null);
	}	
	
	boolean isLocked() {
		return locked;
	}	
	
	/**
	 * The locked flag is tested first, so the null node id of an unlocked record is never
	 * dereferenced.
	 */
	boolean isLocked(String nodeId) {
		return (locked && this.nodeId.equals(nodeId));
	}
	
	/**
	 * The node id passed in is compared exactly; the activity ids must both be null or be equal.
	 */
	boolean isLocked(String nodeId, UUID activityId) {
		return locked && this.nodeId.equals(nodeId)
				&& (this.activityId == null ? activityId == null : this.activityId.equals(activityId));
	}
	
	QueueId getQueueId() {
		return queueId;
	}
	
	String getNodeId() {
		return nodeId;
	}
	
	long getLockVersion() {
		return lockVersion;
	}
	
	UUID getActivityId() {
		return activityId;
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(queueId)
			.append(nodeId)
			.append(lockVersion)
			.append(locked)
			.append(activityId)
			.toHashCode();
	}
	
	/**
	 * Compares all five fields; this is the test region replace uses to decide whether the
	 * expected record is still current.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof QueueLock))
			return false;
		QueueLock other = (QueueLock)o;
		return new EqualsBuilder()
			.append(queueId, other.queueId)
			.append(nodeId, other.nodeId)
			.append(lockVersion, other.lockVersion)
			.append(locked, other.locked)
			.append(activityId, other.activityId)
			.isEquals();		
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("queueId", queueId)
			.append("nodeId", nodeId)
			.append("lockVersion", lockVersion)
			.append("locked", locked)
			.append("activityId", activityId)
			.build();				
	}
}
