package com.vmware.statsplatform.activity.persistence.v2;

/**
 * Callback for activities submitted to a queue through ActivityDataService.
 */
public interface ActivityDataServiceListener {
	
	/**
	 * Called when an activity is submitted to a queue.
	 * 
	 * @param queueId queue id
	 * @param activityKey activity key
	 */
	void activitySubmitted(QueueId queueId, ActivityKey activityKey);
	
}
