package com.vmware.statsplatform.activity.persistence.v2;

import java.util.Collection;

/**
 * Data Service for managing the activity queues
 * <p>
 * Activities are not written to/read from the queues through this service. This service
 * simply manages the unique identification and availability of queues as a whole.
 * </p>
 */
public interface QueueDataService {
	
	/**
	 * Fixed bean name for this service. Anything that refers to the service by this name must use
	 * the same string, so renaming it breaks those references.
	 */
	public final static String BEAN_ID = "activityQueueDataService";

	/**
	 * Add a queue to the management service
	 * @param queueId queue to add
	 */
	void add(QueueId queueId);
	
	/**
	 * Remove a queue from the management service
	 * @param queueId queue to remove
	 * @return true if the queue was in the management service, false otherwise
	 */
	boolean remove(QueueId queueId);
	
	/**
	 * Get a list of all queues currently being managed by this service
	 * @return all managed queues
	 */
	Collection<QueueId> getAll();
	
	/**
	 * Check whether the given queue is in the management service 
	 * @param queueId queue to check
	 * @return true if the queue is managed, false otherwise
	 */
	boolean exists(QueueId queueId);
	
	/**
	 * Clear the management service, ie. to stop management of all queues
	 */
	void clear();
	
}
