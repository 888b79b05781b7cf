/*
 * Keeps an ordered list of activity keys for one queue id, with index 0 as the head, guarded by a
 * read/write lock. peek, isEmpty, size and toString take the read lock, while removeHead, remove
 * and update take the write lock. remove first tries the id-checked removeHead and only then scans
 * the whole list, and update swaps in another queue's list while keeping this queue's id.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class ActivityQueue {
  private final QueueId queueId;
  private List<ActivityKey> activities;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * A null list becomes an empty one, so later calls never need a null check; a non-null list is
   * stored as the given reference.
   */
  ActivityQueue(QueueId queueId, List<ActivityKey> activities) {
    if (queueId == null) {
      throw new IllegalArgumentException("null id");
    }

    this.queueId = queueId;
    if (activities == null) {
      this.activities = new ArrayList<>(1);
    } else {
      this.activities = activities;
    }
  }

  QueueId getId() {
    return queueId;
  }

  ActivityKey peek() {
    lock.readLock().lock();
    try {
      if (activities.isEmpty()) {
        return null;
      }

      return activities.get(0);
    } finally {
      lock.readLock().unlock();
    }
  }

  ActivityKey removeHead() {
    lock.writeLock().lock();

    try {
      if (activities.isEmpty()) {
        return null;
      }

      return activities.remove(0);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Removes the head only when its id equals activityId; a null id, an empty queue, a null head or
   * a different head all return false and leave the list unchanged.
   */
  boolean removeHead(UUID activityId) {
    if (activityId == null) {
      return false;
    }

    lock.writeLock().lock();
    try {
      if (activities.isEmpty()) {
        return false;
      }

      ActivityKey top = activities.get(0);

      if (top == null) {
        return false;
      }

      if (activityId.equals(top.id)) {
        activities.remove(0);
        return true;
      }

      return false;
    } finally {
      lock.writeLock().unlock();
    }
  }

  boolean remove(UUID activityId) {
    if (activityId == null) {
      return false;
    }
    // The head check takes and releases the write lock itself, so on a miss the loop below locks
    // again and scans from the head.
    if (removeHead(activityId)) {
      return true;
    }

    lock.writeLock().lock();
    try {
      if (activities.isEmpty()) {
        return false;
      }

      Iterator<ActivityKey> iter = activities.iterator();
      while (iter.hasNext()) {
        ActivityKey activity = iter.next();
        // Null entries are skipped rather than compared.
        if (activity == null) {
          continue;
        }

        if (activityId.equals(activity.id)) {
          iter.remove();
          return true;
        }
      }

      return false;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Takes the other queue's list object rather than its entries; a null update does nothing and a
   * null list becomes empty.
   */
  void update(ActivityQueue update) {
    if (update == null) {
      return;
    }

    lock.writeLock().lock();
    try {
      if (update.activities == null) {
        this.activities = new ArrayList<>(1);
      } else {
        this.activities = update.activities;
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  boolean isEmpty() {
    lock.readLock().lock();
    try {
      return activities.isEmpty();
    } finally {
      lock.readLock().unlock();
    }
  }

  int size() {
    lock.readLock().lock();
    try {
      return activities.size();
    } finally {
      lock.readLock().unlock();
    }
  }

  List<ActivityKey> getActivities() {
    return this.activities;
  }

  @Override
  public String toString() {
    lock.readLock().lock();
    try {
      return new StringBuilder(queueId.toString())
          .append(activities)
          .toString();
    } finally {
      lock.readLock().unlock();
    }
  }
}
