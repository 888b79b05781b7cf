/*
 * Four rebalancing states: none, resurrected, stopped and crashed.
 */
package com.vmware.statsplatform.persistence.resource;

public enum RebalancingState {
    NONE,
    RESURRECTED,
    STOPPED,
    CRASHED
}
