/*
 * Holds activities, their arguments, their user data and per-queue ordered indexes in in-memory
 * HashMaps, and each map is guarded by synchronizing on that map. insert assigns a random UUID,
 * stores the activity, adds an ActivityKey to the TreeSet of its QueueId, copies the arguments,
 * and then notifies listeners on the calling thread. delete undoes these steps and drops a queue
 * once it has no keys left. The map locks are taken one after another and never nested, so other
 * threads can see an activity that is only partly inserted or partly deleted between steps.
 * Nothing persists beyond the object's lifetime.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Memory-based implementation of the ActivityDataService interface.
 *  
 */
public class  MemoryBasedActivityDataService implements ActivityDataService {
	private Map<UUID, Activity> activityStore;
	private Map<UUID, Map<String, Serializable>> argumentStore;
	private Map<UUID, Map<String, Serializable>> userDataStore;
	/**
	 * Each queue's keys are held in a TreeSet, so iteration order and uniqueness come from
	 * ActivityKey's natural ordering.
	 */
	private Map<QueueId, TreeSet<ActivityKey>> queues;
	private CopyOnWriteArrayList<ActivityDataServiceListener> listeners;
	private static final Logger logger = Logger.getLogger(MemoryBasedActivityDataService.class);
	
	/**
	 * constructor
	 */
	public MemoryBasedActivityDataService() {
		activityStore = new HashMap<UUID, Activity>();
		argumentStore = new HashMap<UUID, Map<String, Serializable>>();
		queues = new HashMap<QueueId, TreeSet<ActivityKey>>();
		userDataStore = new HashMap<UUID, Map<String, Serializable>>();
		listeners = new CopyOnWriteArrayList<ActivityDataServiceListener>();
	}

	@Override
	public UUID insert(final Activity activity, final Map<String, Serializable> arguments) {
		if (activity == null) {
			throw new IllegalArgumentException("Null activity");
		}
		// Any id already on the activity is overwritten; the activity object itself is stored, not
		// a copy, so later changes made by the caller are visible here.
		UUID id = UUID.randomUUID();
		activity.setId(id);
		synchronized (activityStore) {
			activityStore.put(id, activity);
		}
		// delete rebuilds the QueueId from the stored activity, so it must produce an equal value
		// then, or the key will not be found.
		QueueId queueId = QueueId.constructQueueId(activity);
		assert(queueId != null);
		ActivityKey key = new ActivityKey(id, activity.getPriority(), 
				activity.getStartTime());
		synchronized (queues) {
			TreeSet<ActivityKey> activities = queues.get(queueId);
			if (activities == null) {
				activities = new TreeSet<ActivityKey>();
				queues.put(queueId, activities);
			}
			activities.add(key);
		}
		synchronized (argumentStore) {
			// Null or empty arguments store nothing, so getArguments later returns null; the copy
			// keeps later changes to the caller's map out of the store.
			if (arguments != null && !arguments.isEmpty()) {
				Map<String, Serializable> argsCopy = new HashMap<String, Serializable>(arguments);
				argumentStore.put(id, argsCopy);
			}
		}
		// Listeners run synchronously on the caller's thread, after the activity is already
		// visible to get and queryByQueue.
		updateListeners(queueId,key);
		logger.info("inserted activity: " + id + ", name: " + activity.getActivityName());
		return id;
	}

	@Override
	public boolean delete(final UUID id) {
		if (id == null) {
			return false;
		}
		Activity activity = null;
		synchronized (activityStore) {
			activity = activityStore.get(id);
		}
		// An unknown id returns false without touching any store.
		if (activity == null) {
			return false;
		}
		boolean removed = false;
		synchronized (queues) {
			QueueId queueId = QueueId.constructQueueId(activity);
			TreeSet<ActivityKey> activities = queues.get(queueId);
			if (activities != null) {
				Iterator<ActivityKey> iterator = activities.iterator();
				while (iterator.hasNext()) {
					ActivityKey a = iterator.next();
					if (a == null) {
						iterator.remove();
						continue;
					}
					// Matching is by id alone, which needs a linear scan of the queue because the
					// TreeSet is ordered by the key's own comparison.
					if (id.equals(a.id)) {
						iterator.remove();
						removed = true;
						break;
					}
				}
				// An emptied queue is removed, so queryByQueue then returns an empty list for it.
				if (activities.isEmpty()) {
					queues.remove(queueId);
				}
			}
		}
		synchronized (activityStore) {
			activityStore.remove(id);
		}
		synchronized (argumentStore) {
			argumentStore.remove(id);
		}
		synchronized (userDataStore) {
			userDataStore.remove(id);
		}
		logger.info("removed activity: " + id);
		// Reports only whether a queue key was removed; the activity, arguments and user data are
		// removed either way, so a stored activity without a queue key still returns false.
		return removed;
	}
	
	@Override
	public boolean delete(final UUID id, boolean doRetry) {
	    // doRetry is ignored; this is the same as delete(id).
	    return this.delete(id);
	}

    @Override
    public boolean deleteInvalidActivityIndex(final UUID activityId, final QueueId queueId, int priority, long startTime) {
        // Always false; this store keeps no separate index entries to clean.
        return false;
    }

	@Override
	public List<ActivityKey> queryByQueue(final QueueId queueId, final int count) {
		if (queueId == null) {
			return Collections.emptyList();
		}
		synchronized(queues) {
			TreeSet<ActivityKey> activities = queues.get(queueId);
			if (activities == null) {
				return Collections.emptyList();
			}
			// For example, five keys with count 3 return the first three in set order; a count of
			// 0 on a non-empty queue returns an empty list.
			if (activities.size() <= count) {
				// Returns a copy, so callers never hold a live view of the TreeSet.
				return new ArrayList<ActivityKey>(activities);
			}
			List<ActivityKey> results = new ArrayList<ActivityKey>(count);
			Iterator<ActivityKey> iter = activities.iterator();
			for (int i = 0; i < count; i++) {
				results.add(iter.next());
			}
			return results;
		}
	}

	@Override
	public Activity get(final UUID id) {
		if (id == null) {
			return null;
		}
		Activity activity;
		synchronized (activityStore) {
			// Returns the stored object itself, not a copy.
			activity = activityStore.get(id);
		}
		return activity;
	}
	
	@Override
	public boolean update(final Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("Null activity");
		}
		UUID id = activity.getId();
		if (id == null) {
			throw new IllegalArgumentException("Invalid activity: null id");
		}
		synchronized (activityStore) {
			// Only replaces an existing entry; the queue index is untouched, so a changed priority
			// or start time does not reorder queryByQueue.
			if (!activityStore.containsKey(id)) {
				return false;
			}
			activityStore.put(id, activity);
			logger.info("updated activity: " + id);
			return true;
		}
	}
	
	@Override
	public Map<String, Serializable> getArguments(final UUID id) {
		if (id == null) {
			return null;
		}
		Map<String,Serializable> map;
		synchronized (argumentStore) {
			// Returns the stored map itself, so changes made by a caller alter the store.
			map = argumentStore.get(id);
		}
		return map;
	}

	@Override
	public Map<String, Serializable> getUserData(final UUID id) {
		if (id == null) {
			return null;
		}
		Map<String,Serializable> map;
		synchronized (userDataStore) {
			map = userDataStore.get(id);
		}
		return map;
	}

	@Override
	public boolean setUserData(final UUID id, final Map<String, Serializable> userData) {
		if (id == null) {
			return false;
		}
		synchronized (userDataStore) {
			// Null or empty input removes the user data; for any non-null id the method returns
			// true, even if no activity with that id exists.
			if (userData == null || userData.isEmpty()) {
				userDataStore.remove(id);
			} else {
				Map<String, Serializable> userDataCopy = new HashMap<String, Serializable>(userData);
				userDataStore.put(id, userDataCopy);
			}
		}
		return true;
	}
	
	@Override
	public void registerListener(final ActivityDataServiceListener listener) {
		if (listener == null) {
			return;
		}
		// Duplicates are not filtered, so a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	@Override
	public void clear() {
		// Listeners stay registered and receive no notification of the clear.
		synchronized (activityStore) {
			activityStore.clear();
		}
		synchronized (argumentStore) {
			argumentStore.clear();
		}
		synchronized (userDataStore) {
			userDataStore.clear();
		}
		synchronized (queues) {
			queues.clear();
		}
	}
	
	////////////////////////////////////////////////////////////private methods//////////////////////////////////////////////////////////////////
	/**
	 * updates all listeners about an activity
	 * @param queueId queue id
	 * @param activity activity
	 */
	private void updateListeners(final QueueId queueId, final ActivityKey activity) {
		// A null key skips notification entirely.
		if (activity == null) {
			return;
		}
		for (ActivityDataServiceListener listener:listeners) {
			try {
				// Each listener is called under its own monitor. Exceptions are logged and not
				// rethrown, so the remaining listeners still run.
				synchronized (listener) {
					listener.activitySubmitted(queueId, activity);
				}
			} catch (Exception e) {
				//catch any runtime exception to ensure all listeners get updated. 
				logger.error("listener failed for activity: " + activity.id, e);
			}
		}
	}
}
