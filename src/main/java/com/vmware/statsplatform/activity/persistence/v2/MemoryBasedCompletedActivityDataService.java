/*
 * Keeps completed activity results in a map keyed by activity id, and tells registered listeners
 * when an id is inserted or deleted. The map is guarded by synchronizing on the map itself, and
 * every change to it happens under that lock. Listener calls are made only after the lock is
 * released, so a slow or re-entrant listener cannot block other readers or writers. Queries copy
 * what they need out of the map under the lock, then sort or filter the copy afterwards.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Data service for {@link ActivityResults}s
 * <p>
 * This implementation keeps the completed activity results in memory, keyed by activity id
 * </p>
 */
public class MemoryBasedCompletedActivityDataService implements CompletedActivityDataService {

	/**
	 * Not thread-safe by itself; every access in this class synchronizes on this map instance, and
	 * any new access must do the same.
	 */
	private Map<UUID, ActivityResults> completedActivities = new HashMap<UUID, ActivityResults>();
	/**
	 * Copy-on-write lets updateListeners iterate a snapshot, so registering listeners
	 * during a notification never throws ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<CompletedActivityDataServiceListener> listeners =
			new CopyOnWriteArrayList<CompletedActivityDataServiceListener>();

	private final static Logger logger = Logger.getLogger(MemoryBasedCompletedActivityDataService.class);

	public MemoryBasedCompletedActivityDataService() {
		super();
	}

	@Override
	public void insert(ActivityResults activityResults) {
		if (activityResults == null) {
			return;
		}

		// synchronize the insert & notify listeners outside the lock
		synchronized (completedActivities) {
			// An entry with the same id is replaced, and listeners are still notified for it.
			completedActivities.put(activityResults.getId(), activityResults);
		}

		updateListeners(activityResults.getId());
		logger.info("inserted completed activity: " + activityResults.getId());
	}

	@Override
	public void delete(Collection<UUID> activityIds) {
		if (activityIds == null || activityIds.isEmpty()) {
			return;
		}

		// Collects only the ids actually removed, so an id that is absent or repeated in the input
		// is notified at most once, because the second occurrence fails the containsKey check.
		List<UUID> deleted = new ArrayList<UUID>(activityIds.size());
		synchronized (completedActivities) {
			for (UUID activityId : activityIds) {
				if (!completedActivities.containsKey(activityId)) {
					continue;
				}
				if (completedActivities.remove(activityId) != null) {
					deleted.add(activityId);
					logger.info("deleted completed activity: " + activityId);
				}
			}
		}

		if (!deleted.isEmpty()) {
    		for (UUID id : deleted) {
    			// Runs per id after the lock is released; listeners get the same activityCompleted
    			// call as on insert.
    			updateListeners(id);
    		}
		}
    }

    @Override
    public boolean exists(UUID activityId) {
    	if (activityId == null) {
    		return false;
    	}

    	synchronized (completedActivities) {
    		return completedActivities.containsKey(activityId);
    	}
    }

    @Override
    public Map<UUID, ActivityResults> get(Collection<UUID> activityIds) {
    	if (activityIds == null || activityIds.isEmpty()) {
    		return Collections.emptyMap();
    	}

    	Map<UUID, ActivityResults> results = new HashMap<UUID, ActivityResults>(activityIds.size());
    	for (UUID activityId : activityIds) {
    		if (activityId == null) {
    			continue;
    		}

    		ActivityResults activityResults = null;
    		// The lock is taken per id, so a concurrent insert or delete can land between lookups
    		// and the returned map is not one consistent snapshot.
    		synchronized (completedActivities) {
    			activityResults = completedActivities.get(activityId);
    		}

    		if (activityResults != null) {
    			results.put(activityId, activityResults);
    		}
    	}

    	return results;
    }

    @Override
    public List<UUID> queryByCompletionTime(long completionTime, int count) {
    	List<SortableResults> matches = new ArrayList<SortableResults>();
    	synchronized (completedActivities) {
    		for (ActivityResults activity : completedActivities.values()) {
	    		// Keeps activities completed at or before the cutoff; e.g. completion times 5, 10
	    		// and 20 with cutoff 10 match the first two.
	    		if (activity.getCompletionTime() > completionTime) {
	    			continue;
	    		}

	    		matches.add(new SortableResults(activity));
	    	}
    	}

    	if (matches.isEmpty()) {
    		return Collections.emptyList();
    	}

    	// sort match list, subset if necessary
    	Collections.sort(matches);
    	// The sort is ascending by completion time, so trimming keeps the earliest; with the two
    	// matches above and count 1, only the id with time 5 is returned.
    	if (matches.size() > count) {
        	matches = matches.subList(0, count);
    	}

    	List<UUID> results = new ArrayList<UUID>(matches.size());
    	for (SortableResults match : matches) {
    		results.add(match.id);
    	}

    	return results;
    }

	@Override
	public void registerListener(CompletedActivityDataServiceListener listener) {
		if (listener == null) {
			return;
		}

		listeners.add(listener);
	}

	@Override
	public void clear() {
		// Listeners are not notified of entries removed here.
		synchronized (completedActivities) {
			completedActivities.clear();
		}
	}

	/**
	 * Notifies all currently registered listeners that the given activity has completed
	 * @param activityId activity that completed
	 */
	private void updateListeners(UUID activityId) {
    	if (activityId == null) {
    		return;
    	}

    	// Iterates a snapshot of the listener list. Each call runs while holding that listener's
    	// monitor, and any exception is discarded so one failing listener does not stop the rest.
    	for (CompletedActivityDataServiceListener listener : listeners) {
    		try {
    			synchronized (listener) {
	    			listener.activityCompleted(activityId);
    			}
    		}
    		catch (Exception ignored) {
    			// no-op
    		}
    	}
	}

	/**
	 * Copy of an entry's id and completion time, so sorting can run after the map lock is
	 * released; ordering uses completion time then id hash code, while equality uses the id alone.
	 */
	private class SortableResults implements Comparable<SortableResults> {

		final UUID id;
		long completionTime;

		SortableResults(ActivityResults results) {
			this.id = results.getId();
			this.completionTime = results.getCompletionTime();
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof SortableResults)) {
				return false;
			}

			SortableResults other = (SortableResults) o;
			return id.equals(other.id);
		}

		@Override
		public int compareTo(SortableResults other) {
			if (other == null) {
				// nulls to the back
				return -1;
			}

			// earlier completion times to the front
			long diff = this.completionTime - other.completionTime;
			if (diff > 0) {
				return 1;
			}
			if (diff < 0) {
				return -1;
			}

			// tie-break on the id's hash code
			return Integer.compare(this.id.hashCode(), other.id.hashCode());
		}

	}

}
