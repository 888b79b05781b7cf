/*
 * Declares what a running phase can read about its activity (ids, entity, times, phase history,
 * arguments, stored data) and what it can do through it: save data and results, and start child
 * activities and wait on them.
 */
package com.vmware.statsplatform.activity.api;

import com.vmware.statsplatform.activity.persistence.v2.ExecutionState;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * What a running phase sees of its activity.
 */
public interface ActivityExecutionContext {

    String getId();

    String getParentId();

    String getActivityName();

    String getActivityClass();

    ActivityEntity getEntity();

    long getStartTime();

    int getCurrentPhaseId();

    ExecutionState getExecutionState();

    int getPhaseOrderId();

    List<ActivityPhaseExecutionInfo> getPhaseExecutionList();

    ActivityExecutionArguments getArguments();

    ActivityUserData getData();

    /**
     * Reads one named value; saveData(name, value) writes one value and saveData(ActivityUserData)
     * hands over a whole set.
     */
    Serializable getData(String name);

    void saveData(String name, Serializable value);

    void saveData(ActivityUserData data);

    void saveResults(Serializable results);

    /**
     * Only this overload declares ActivityNotFoundException, because it looks the activity up by
     * name instead of taking its definition.
     */
    ActivityExecutionFuture executeChildActivity(String activityName, ActivityEntity entity,
            ActivityExecutionArguments arguments) throws ActivityNotFoundException;

    ActivityExecutionFuture executeChildActivity(ActivityDefinition activity, ActivityEntity entity,
            ActivityExecutionArguments args);

    List<ActivityExecutionFuture> getAllChildActivities();

    List<ActivityExecutionFuture> getChildActivities();

    List<ActivityExecutionFuture> getChildActivities(int phaseId);

    boolean waitForChildActivities();

    Collection<String> getCurrentPhaseChildrenIds();

    long getCompletionTime();

    ActivityCompletionState getCompletionState();
}
