package com.vmware.statsplatform.activity.persistence.v2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * the interface for completed activity data (result) service
 *  
 */
public interface CompletedActivityDataService {
	/**
	 * Contract as kept by the Cassandra implementation: results expire after 7200 seconds;
	 * listeners are notified asynchronously after insert and delete; the completion-time bound is
	 * inclusive.
	 */
	public static final String BEAN_ID="completedActivityDataService";
		
	/**
	 * inserts the results of a completed activity
	 * @param results ActivityResults instance of a completed activity
	 */
	public void insert(final ActivityResults results);
	
	/**
	 * delete completed activity results with the activity id
	 * @param activityIds collection of activity ids
	 */
	public void delete(final Collection<UUID> activityIds);
	
	/**
	 * get the results of a completed activity
	 * @param activityIds ids of the completed activities
	 * @return the execution results
	 */
	public Map<UUID, ActivityResults> get(Collection<UUID> activityIds);
	
	/**
	 * check whether a completed activity(except for the ones thrown away) exists the id
     * @param activityId activity id
	 * @return true if it exists
	 */
	public boolean exists(final UUID activityId);
	
	/**
	 * queries by completion time.
	 * @param completionTime the upper bound of completion time to query for
	 * @param count the max count to return
	 * @return a list of completing activity ids which completion time <= completionTime and
	 * whose execution results hasn't been thrown away. The sorting is by completion time from
	 * early to late. When the eligible results exceed count, the count results with the earliest
	 * completion time are returned
	 */
	public List<UUID> queryByCompletionTime(final long completionTime, final int count);

	/**
	 * registers the listeners who's interested in completed activities. 
	 * @param listener activity data service listener
	 */
	public void registerListener(final CompletedActivityDataServiceListener listener);

    /**
     * clear the database
     */
    public void clear();
}
