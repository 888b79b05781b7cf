/*
 * Holds activity definitions keyed by activity name in a concurrent map, so registration, lookup
 * and listing can run from several threads. Registration keeps the first definition for a name.
 * Lookup throws rather than returning null.
 */
package com.vmware.statsplatform.activity.impl.v2;

import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

class ActivityRegistry {
    private ConcurrentHashMap<String, ActivityDefinition> registry = new ConcurrentHashMap<String, ActivityDefinition>();
    private final static Logger logger = Logger.getLogger(ActivityRegistry.class);

    void register(ActivityDefinition activity) throws DuplicateActivityException {
	if (activity == null)
	    throw new IllegalArgumentException("Null activity");

	String activityName = activity.getActivityName();
	// putIfAbsent is atomic, so when two threads register the same name only one succeeds; the
	// other gets DuplicateActivityException and the stored definition is unchanged. A null name
	// makes ConcurrentHashMap throw NullPointerException.
	ActivityDefinition existing = registry.putIfAbsent(activityName, activity);
	if (existing != null)
	    throw new DuplicateActivityException(activityName);

	logger.info("Registered Activity: " + activityName + ", Activity Class: " + activity.getActivityClass());
    }

    ActivityDefinition find(String activityName) throws ActivityNotFoundException {
	ActivityDefinition activity = registry.get(activityName);
	if (activity == null)
	    throw new ActivityNotFoundException(activityName);

	return activity;
    }
    
    /**
     * Returns a snapshot copy, so callers cannot remove entries through the map's live key view
     * and later registrations do not change the returned collection.
     */
    Collection<String> getAllActivityNames() {
        Collection<String> activityNames = registry.keySet();
        if(activityNames == null || activityNames.isEmpty())
            return Collections.emptyList();

        return new ArrayList<String>(activityNames);
    }

    /**
     * Removes every definition; the service calls this only from its test reset.
     */
    void clear() {
        registry.clear();
    }
}
