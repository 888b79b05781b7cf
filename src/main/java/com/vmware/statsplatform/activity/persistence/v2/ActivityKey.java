package com.vmware.statsplatform.activity.persistence.v2;

import java.io.Serializable;
import java.util.UUID;

/**
 * Equality and hash use only the id. Ordering uses priority, then timestamp, then the id.
 */
public class ActivityKey implements Comparable<ActivityKey>, Serializable {
	public final UUID id;
	public final int priority;
	public final long timestamp;
	
	private static final long serialVersionUID = 1L;
	
	public ActivityKey(UUID id, int priority, long timestamp) {
		super();
		// A null id is rejected because hashCode and equals dereference it.
		if (id == null)
			throw new IllegalArgumentException("Null id");
        this.id = id;
        this.priority = priority;
        this.timestamp = timestamp;
	}
	
	/**
	 * Utility constructor
	 */
	public ActivityKey(Activity activity) {
		super();
		if (activity == null)
			throw new IllegalArgumentException("Null activity");
        this.id = activity.getId();
        this.priority = activity.getPriority();
        // The activity's start time serves as the ordering timestamp.
        this.timestamp = activity.getStartTime();
	}


	public UUID getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivityKey)) return false;

        ActivityKey k = (ActivityKey) o;

        return id.equals(k.getId());
    }

    /**
     * Compare this instance to another by priority and then timestamp
     */
    @Override
    public int compareTo(ActivityKey other) {

    	// A null other ranks after this key.
    	if (other == null)
    		return -1;

    	// higher priority sorts first
    	int priorityDiff = other.getPriority() - priority;
    	// For priorities 5 and 3, the key with 5 gets 3 - 5 = -2 and sorts first.
    	if (priorityDiff != 0)
    		return priorityDiff;

    	// earlier timestamp sorts first
    	long tsDiff = timestamp - other.getTimestamp();
    	// Only the sign of the time difference is returned.
    	if (tsDiff > 0)
    		return 1;
    	if (tsDiff < 0)
    		return -1;

    	// use id as last resort
    	return id.compareTo(other.getId());
    }

    @Override
    public String toString() {
    	return id + ":" + priority + ":" + timestamp;
    }
}
