// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * Alert query whose result is counted in groups.
 */
public class AlertGroupQuerySpec extends AlertQuerySpec {

    private static final long serialVersionUID = 1L;

    public enum GroupBy {
        GROUP_BY_ALERT_DEFINITION, GROUP_BY_RESOURCE_KIND, GROUP_BY_CRITICALITY, GROUP_BY_TIME
    }

    private GroupBy groupBy;

    public AlertGroupQuerySpec() {
    }

    public AlertGroupQuerySpec(FilterGroup<AlertField<?>> filterGroup, GroupBy groupBy) {
        super(filterGroup);
        this.groupBy = groupBy;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }
}
