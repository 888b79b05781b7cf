/*
 * Identifies an activity queue by the pair of activity class and entity id, both required
 * non-null, with equality and hash code defined on that pair so it works as a set or map key.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * ID object for {@link Activity} queues
 * <p>
 * A queue is identified by its activity class and entity id.
 * </p>
 */
public class QueueId implements Serializable {

	private static final long serialVersionUID = 1L;

	public static QueueId constructQueueId(Activity activity) {
		// Throws NullPointerException if the activity or its entity is null, and
		// IllegalArgumentException if either extracted value is null.
		return new QueueId(activity.getActivityClass(), activity.getEntity().getEntityId());
	}

	final public String activityClass;
	final public String entityId;

	private final int hashcode;

	public QueueId(String activityClass, String entityId) {
		if (entityId == null || activityClass == null) {
			throw new IllegalArgumentException("Null arguments are not allowed");
		}

		this.activityClass = activityClass;
		this.entityId = entityId;

		// Computed once here because both fields are final; hashCode returns this cached value.
		this.hashcode = new HashCodeBuilder(17, 41).append(activityClass).append(entityId).toHashCode();
	}

	/**
	 * Same text as toString, e.g. class A and entity 7 give entityid:7|activityclass:A.
	 */
	public String getUniqueKey() {
		return "entityid:" + entityId + "|activityclass:" + activityClass;
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof QueueId)) {
			return false;
		}

		QueueId other = (QueueId) o;
		return activityClass.equals(other.activityClass) && entityId.equals(other.entityId);
	}

	@Override
	public String toString() {
		return "entityid:" + entityId + "|activityclass:" + activityClass;
	}

}
