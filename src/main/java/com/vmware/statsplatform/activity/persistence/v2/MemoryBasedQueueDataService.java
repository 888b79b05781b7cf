/*
 * Holds the set of known queue ids in a hash set, synchronizing every read and write on that set;
 * add ignores a null id, and exists and remove report it as absent.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-memory data service for {@link Activity} {@link QueueId}s
 */
public class MemoryBasedQueueDataService implements QueueDataService {

	private Set<QueueId> contents = new HashSet<QueueId>();

	@Override
	public void add(QueueId queueId) {
		if (queueId == null) {
			return;
		}

		synchronized (contents) {
			contents.add(queueId);
		}
	}

	@Override
	public List<QueueId> getAll() {
		synchronized (contents) {
			if (contents.isEmpty()) {
				return Collections.emptyList();
			}

			// Returns a copy, so callers can iterate it without holding the lock and without
			// seeing later changes.
			return new ArrayList<QueueId>(contents);
		}
	}

	@Override
	public boolean exists(QueueId queueId) {
		if (queueId == null) {
			return false;
		}

		synchronized (contents) {
			return contents.contains(queueId);
		}
	}

	@Override
	public boolean remove(QueueId queueId) {
		if (queueId == null) {
			return false;
		}

		synchronized (contents) {
			return contents.remove(queueId);
		}
	}

	@Override
	public void clear() {
		synchronized (contents) {
			contents.clear();
		}
	}

}
