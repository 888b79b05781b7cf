package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistence operations for activities, their arguments, user data and queue index entries.
 * Implementations report failure through null or false return values, as each method describes.
 * Listeners registered here are told about each activity submitted to a queue.
 */
public interface ActivityDataService {
	/**
	 * Bean id of this service. It must match the name the implementation is registered under.
	 */
	public static final String BEAN_ID = "activityDataService";
	
	/**
	 * Inserts a new activity together with its arguments.
	 * 
	 * @param activity the activity to submit
	 * @param arguments the arguments to insert to the activity arguments table
	 * @return the activity id for the inserted record or null if insert was unsuccessful 
	 */
	public UUID insert(Activity activity, Map<String, Serializable> arguments);

	/**
	 * Updates the stored record for the activity.
	 * 
	 * @param activity the activity to update
	 * @return true on success
	 */
	public boolean update(Activity activity);
	
	/**
	 * Deletes activity.
	 * 
	 * @param activityId the activity id
	 * @return true if successful
	 */
	public boolean delete(UUID activityId);
	
	/**
	 * Deletes activity.
	 * 
	 * @param activityId the activity id
	 * @param existsInQueueTable true if the activity has been submitted to a queue
	 * @return true if successful
	 */
	public boolean delete(UUID activityId, boolean existsInQueueTable);
	
	/**
	 * Returns activity object from the table
	 * 
	 * @param activityId the activity id
	 * @return activity
	 */
	public Activity get(UUID activityId);
	
	/**
	 * Deletes the activity index entry only if the priority and start_time do not match.
	 * 
	 * @param activityId the activity id
	 * @param queueId the queue id
	 * @param priority the priority to compare against
	 * @param startTime the startTime to compare against
	 * @return true if successful
	 */	
	public boolean deleteInvalidActivityIndex(UUID activityId, QueueId queueId, int priority, long startTime);
	

	/**
	 * Returns up to specified limit of activity keys in the given queue.
	 *
	 * @param queueId id of the queue
	 * @param limit limits number of returning activities
	 *
	 * @return list of activity keys
	 */
	public List<ActivityKey> queryByQueue(QueueId queueId, int limit);


	/**
	 * Gets activity arguments
	 * 
	 * @param activityId activity's id 
	 * @return the activity arguments
	 */
	public Map<String, Serializable> getArguments(UUID activityId);
	
	
	/**
	 * Updates user data of the activity.
	 * 
	 * @param activityId activity's id
	 * @param userData the user data to update the user data map of the activity
	 * @return true on success
	 */
	public boolean setUserData(UUID activityId, Map<String, Serializable> userData);
	
	/**
	 * Gets user data from the activity record.
	 * 
	 * @param activityId activity's id
	 * @return user data map
	 */
	public Map<String, Serializable> getUserData(UUID activityId);
	
	/**
	 * Adds listener to be notified about submitted activities.
	 */
	public void registerListener( ActivityDataServiceListener listener );
	
	/**
	 * Clears all data from the activity tables.
	 */
	public void clear();

}
