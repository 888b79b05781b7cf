// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The workload settings of one resource container.
 */
public class WorkloadResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    public WorkloadResourceContainerSettings() {
    }
}
