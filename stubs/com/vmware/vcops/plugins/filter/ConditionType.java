// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.plugins.filter;

/**
 * The kinds of condition a notification rule filters alerts by.
 */
public enum ConditionType {
    TYPE,
    CRITICALITY,
    RESOURCE,
    RESOURCE_KIND,
    ALERT_STATUS,
    ALERT_STATE,
    ALERT_DEFINITION,
    ALERT_IMPACT,
    COLLECTOR,
    APPLICATION,
    TIER,
    ROOT_CAUSE_TIER,
    TAG
}
