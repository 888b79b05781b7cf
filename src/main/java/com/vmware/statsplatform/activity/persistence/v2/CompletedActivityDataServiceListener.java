package com.vmware.statsplatform.activity.persistence.v2;

import java.util.UUID;

/**
 * the interface for listeners who are interested in any update on CompletedActivityDataService.
 *  
 */
public interface CompletedActivityDataServiceListener {

	/**
	 * a type of notification that an activity is completed
	 * @param activityId id of the completed activity
	 */
	public void activityCompleted(UUID activityId);
	
}
