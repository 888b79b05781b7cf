/*
 * Holds the outcome of a finished activity: its id, name, entity, completion state, start and
 * completion times, execution and rollback exceptions, and one result value of any serializable
 * type.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import com.google.gson.annotations.JsonAdapter;
import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityEntity;

import java.io.Serializable;
import java.util.UUID;

public class ActivityResults implements Serializable {
	private UUID id;
    private String activityName;
    private ActivityEntity entity;
    private ActivityCompletionState completionState;
    private long startTime;
    private long completionTime;
    private Exception executionException;
    private Exception rollbackException;
    /**
     * The field's declared type is the open Serializable interface, which Gson cannot rebuild by
     * reflection alone, so this annotation routes it through SerializationUtil.SerializableAdapter
     * for both writing and reading.
     */
    @JsonAdapter(SerializationUtil.SerializableAdapter.class)
    private Serializable activityResults;

    /**
     * A fixed id keeps stored results readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

	public UUID getId() {
		return id;
	}
	public void setId(UUID id) {
		this.id = id;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	public ActivityEntity getEntity() {
		return entity;
	}
	public void setEntity(ActivityEntity entity) {
		this.entity = entity;
	}
	public ActivityCompletionState getCompletionState() {
		return completionState;
	}
	public void setCompletionState(ActivityCompletionState completionState) {
		this.completionState = completionState;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getCompletionTime() {
		return completionTime;
	}
	public void setCompletionTime(long completionTime) {
		this.completionTime = completionTime;
	}
	public Exception getExecutionException() {
		return executionException;
	}
	public void setExecutionException(Exception executionException) {
		this.executionException = executionException;
	}
	public Exception getRollbackException() {
		return rollbackException;
	}
	public void setRollbackException(Exception rollbackException) {
		this.rollbackException = rollbackException;
	}
	public Serializable getActivityResults() {
		return activityResults;
	}
	public void setActivityResults(Serializable activityResults) {
		this.activityResults = activityResults;
	}

	@Override
	public String toString() {
		// startTime and rollbackException are left out; activityResults and entity print through
		// their own toString.
		return "id:" + id + "|name: " + activityName + "|entity: " + entity + "|state: " + completionState +
				"|compTime: " + completionTime + "|results:" + activityResults + "|error: " + executionException;
	}
}
