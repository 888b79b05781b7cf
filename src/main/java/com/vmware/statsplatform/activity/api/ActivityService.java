/*
 * Registers activity definitions by name, looks them up and submits one for execution on an
 * entity.
 */
package com.vmware.statsplatform.activity.api;

/**
 * Registers activity definitions and submits activities for execution.
 */
public interface ActivityService {

    /**
     * Declares DuplicateActivityException for a name already registered.
     */
    void registerActivity(ActivityDefinition activity) throws DuplicateActivityException;

    ActivityDefinition findActivity(String activityName) throws ActivityNotFoundException;

    ActivityExecutionFuture execute(ActivityDefinition activityDefinition, ActivityEntity entity,
            ActivityExecutionArguments args);
}
