/*
 * Lists the three states a queue can be in: idle, executing, delayed.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

public enum QueueState {
   IDLE,
   EXECUTING,
   DELAYED
}
