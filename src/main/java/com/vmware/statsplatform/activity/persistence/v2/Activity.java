/*
 * Holds the mutable, serializable state of one activity: identity, class name, target entity,
 * priority, execution and completion state, current phase and its retry count, next execution
 * time, start and completion times, and exceptions from execution or rollback. The copy
 * constructor copies all fifteen fields, and ActivityKey(Activity) builds a queue key from id,
 * priority and startTime.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityEntity;

import java.io.Serializable;
import java.util.UUID;

public class Activity implements Serializable {

	/**
	 * A fixed id keeps serialized activities readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;
	private UUID id;
	private String activityName;
	private String activityClass; // Activity instance's class name
	private ActivityEntity entity;
	/**
	 * ActivityKey(Activity) copies this and startTime into the key: higher priority sorts first,
	 * then earlier startTime; key equality uses only id, so changing either alters order but not
	 * identity.
	 */
	private int priority;
	private ExecutionState executionState; // type
	private ActivityCompletionState completionState; // status
	private String phaseName;
	private int phaseOrderId = 0;
	private long nextExecutionTime = 0;
	private Exception executionException;
	private Exception rollbackException;
	private long startTime = 0;
	private long completionTime = 0;
	private int phaseRetryCount = 0;
	
	public Activity() {
		super();
	}
	
	/**
	 * Copy constructor
	 */
	public Activity(Activity original) {
		super();
		this.id = original.id;
		this.activityName = original.activityName;
		this.activityClass = original.activityClass;
		this.completionState = original.completionState;
		this.completionTime = original.completionTime;
		this.entity = original.entity;
		this.executionException = original.executionException;
		this.executionState = original.executionState;
		this.nextExecutionTime = original.nextExecutionTime;
		this.phaseName = original.phaseName;
		this.phaseOrderId = original.phaseOrderId;
		this.phaseRetryCount = original.phaseRetryCount;
		this.priority = original.priority;
		this.rollbackException = original.rollbackException;
		this.startTime = original.startTime;
	}
	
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
	public String getActivityClass() {
		return activityClass;
	}
	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}
	public ActivityEntity getEntity() {
		return entity;
	}
	public void setEntity(ActivityEntity entity) {
		this.entity = entity;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public ExecutionState getExecutionState() {
		return executionState;
	}
	public void setExecutionState(ExecutionState executionState) {
		this.executionState = executionState;
	}
	public ActivityCompletionState getCompletionState() {
		return completionState;
	}
	public void setCompletionState(ActivityCompletionState completionState) {
		this.completionState = completionState;
	}
	public String getPhaseName() {
		return phaseName;
	}
	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}
	public int getPhaseOrderId() {
		return phaseOrderId;
	}
	public void setPhaseOrderId(int phaseOrderId) {
		this.phaseOrderId = phaseOrderId;
	}
	public long getNextExecutionTime() {
		return nextExecutionTime;
	}
	public void setNextExecutionTime(long nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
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
	public int getPhaseRetryCount() {
		return phaseRetryCount;
	}
	public void setPhaseRetryCount(int phaseRetryCount) {
		this.phaseRetryCount = phaseRetryCount;
	}
	
}
