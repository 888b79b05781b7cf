/*
 * Serializable, unchangeable snapshot of a finished activity's outcome, built from a persisted
 * ActivityResults and exposed through the ActivityExecutionResults interface. The constructor
 * copies each value once and stores the id in its string form. getExecutionInfo always returns
 * null, because the constructor assigns null to that final field.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionResults;
import com.vmware.statsplatform.activity.api.ActivityPhaseExecutionInfo;
import com.vmware.statsplatform.activity.persistence.v2.ActivityResults;

import java.io.Serializable;
import java.util.List;

public class ExecutionResults implements ActivityExecutionResults, Serializable {
	private final String executionId;
	private final String activityName;
	private final ActivityEntity entity;
	private final ActivityCompletionState completionState;
	private final long completionTime;
	private final Exception executionException;
	private final Exception rollbackException;
	private final List<ActivityPhaseExecutionInfo> executionInfo;
	private final Serializable activityResults;
	
	private static final long serialVersionUID = 1L;
	
	public ExecutionResults(final ActivityResults results) {
		// A null argument is rejected here; results.getId() must also be non-null, or the toString
		// call on it throws.
		if (results == null) {
			throw new IllegalArgumentException("Null activity results");
		}
		this.executionId = results.getId().toString();
		this.activityName = results.getActivityName();
		this.entity = results.getEntity();
		this.completionState = results.getCompletionState();
		this.completionTime = results.getCompletionTime();
		this.executionException = results.getExecutionException();
		this.rollbackException = results.getRollbackException();
		this.activityResults = results.getActivityResults();
		this.executionInfo = null;
	}
	
	@Override
	public String getExecutionId() {
		return this.executionId;
	}

	@Override
	public String getActivityName() {
		return this.activityName;
	}

	@Override
	public ActivityEntity getEntity() {
		return this.entity;
	}

	@Override
	public ActivityCompletionState getCompletionState() {
		return this.completionState;
	}

	@Override
	public long getCompletionTime() {
		return this.completionTime;
	}

	@Override
	public Serializable getActivityResults() {
		return this.activityResults;
	}

	@Override
	public Exception getExecutionException() {
		return this.executionException;
	}

	@Override
	public Exception getRollbackException() {
		return this.rollbackException;
	}

	@Override
	public List<ActivityPhaseExecutionInfo> getExecutionInfo() {
		return this.executionInfo;
	}

	/**
	 * Produces a single pipe-separated line, such as "id:<id>|name: <name>|entity: <entity>|state:
	 * <state>|compTime: <millis>|results:<results>|error: <exception>".
	 */
	@Override
	public String toString() {
		return "id:" + this.executionId +
				"|name: " + this.activityName + 
				"|entity: " + this.entity + 
				"|state: " + this.completionState +
				"|compTime: " + this.completionTime+ 
				"|results:" + this.activityResults + 
				"|error: " + this.executionException;
	}
}
