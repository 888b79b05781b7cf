/*
 * Holds at most one pending activity per queue, in a priority queue for ordering and a map keyed
 * by queue id for lookup. Both structures change together under this object's monitor: add
 * replaces any earlier candidate of the same queue, getNext polls the best one and drops its map
 * entry, and removeQueue drops both. After each add the executor is told through queueUpdate.
 * Candidates are equal by activity id, which is how PriorityQueue.remove finds them.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import com.vmware.statsplatform.activity.impl.v2.executors.ActivityExecutor;
import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Tracks the current candidates (queue heads), at most one per queue, ordered by
 * priority and then by timestamp.
 */
public class CandidatesManager {
  /**
   * The head is the candidate with the highest priority, then the oldest timestamp.
   */
  private PriorityQueue<Candidate> candidates = new PriorityQueue<>(1000, new CandidateComparator());

  //without a different datastructure (a sorted map for example) the remove will be O(n) still
  private Map<QueueId, Candidate> queues = new HashMap<>();
  private ActivityExecutor executor;

  private static final Logger logger = Logger.getLogger(CandidatesManager.class);

  CandidatesManager(ActivityExecutor executor) {
    this.executor = executor;
  }

  //we don't want to poll while updating
  Candidate getNext() {
    synchronized(this) {
      Candidate candidate = candidates.poll();
      if (candidate == null) {
        logger.debug("failed to find a candidate: " + candidates.size());
        return null;
      }

      // Keeps the map in step with the priority queue, so containsQueue turns false once a queue's
      // candidate has been handed out.
      queues.remove(candidate.queueId);
      logger.debug("found a candidate: " + candidate);
      return candidate;
    }
  }


  boolean add(Candidate candidate) {
    if (candidate == null) {
      throw new IllegalArgumentException("Invalid null candidate");
    }

    boolean added;
    synchronized(this) {
      // The earlier candidate of the same queue is dropped first, so the new one replaces it even
      // if it sorts lower.
      Candidate existing = queues.get(candidate.queueId);
      if (existing != null) {
        candidates.remove(existing);
        queues.remove(candidate.queueId);
      }
      added = candidates.offer(candidate);
      if (added) {
        queues.put(candidate.queueId, candidate);
      }
    }

    //do this outside of the lock
    try {
      // Any exception from queueUpdate is swallowed, so add still returns the result of offer.
      executor.queueUpdate();
    } catch (Exception e) {
      //nop
    }
    return added;
  }

  boolean removeQueue(QueueId queueId) {
    if (queueId == null) {
      return false;
    }

    synchronized(this) {
      Candidate existing = queues.get(queueId);
      if (existing == null) {
        return false;
      }

      queues.remove(queueId);
      // Returns whether the priority queue actually held the candidate; the map entry is removed
      // either way.
      return candidates.remove(existing);
    }
  }
  
  boolean containsQueue(QueueId queueId) {
    if (queueId == null) {
      return false;
    }
    
    synchronized(this) {
      return queues.containsKey(queueId);
    }
  }

  static class Candidate {

    public final QueueId queueId;
    public final ActivityKey activityKey;

    Candidate (QueueId queueId, ActivityKey activityKey) {
      if (queueId == null || activityKey == null) {
        throw new IllegalArgumentException("Invalid null arguments");
      }
      this.queueId = queueId;
      this.activityKey = activityKey;
    }

    public UUID getId() {
      return activityKey.getId();
    }

    public int getPriority() {
      return activityKey.getPriority();
    }

    public long getTimestamp() {
      return activityKey.getTimestamp();
    }

    @Override
    public int hashCode() {
      // Hash and equality use only the activity id, so candidates from different queues with the
      // same id count as equal.
      return activityKey.getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (this==o) {
        return true;
      }

      if (!(o instanceof Candidate)) {
        return false;
      }

      Candidate other = (Candidate)o;
      return activityKey.getId().equals(other.getId());
    }

    @Override
    public String toString() {
      return queueId + ":" + activityKey;
    }
  }

  public class CandidateComparator implements Comparator<Candidate> {

    @Override
    public int compare(Candidate c1, Candidate c2) {
      // Nulls sort after every non-null candidate.
      if (c1 == null) {
        if (c2 == null) {
          return 0;
        } else {
          return 1;
        }

      } else if (c2 == null) {
        return -1;
      }

      //inverse priority
      if (c1.getPriority() > c2.getPriority()) {
        return -1;
      } else if (c1.getPriority() < c2.getPriority()) {
        return 1;
      }

      // Equal priorities fall back to the older timestamp, e.g. two priority-5 candidates with
      // timestamps 100 and 200 put the 100 one first, while priority 7 beats 5 whatever the
      // timestamps.
      if (c1.getTimestamp() < c2.getTimestamp()) {
        return -1;
      } else if (c1.getTimestamp() > c2.getTimestamp()) {
        return 1;
      }

      // Last tie-break on id hash codes; distinct ids with equal hashes compare as 0.
      return Integer.compare(c1.getId().hashCode(), c2.getId().hashCode());
    }
  }
}
