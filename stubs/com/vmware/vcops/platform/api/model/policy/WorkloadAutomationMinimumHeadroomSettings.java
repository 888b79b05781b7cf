// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: headroom in percent that providers keep (0 by default).
 */
public class WorkloadAutomationMinimumHeadroomSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private Double minimumHeadroomPercentThreshold = 0.0;

    public WorkloadAutomationMinimumHeadroomSettings() {
    }

    public WorkloadAutomationMinimumHeadroomSettings(Double minimumHeadroomPercentThreshold) {
        this.minimumHeadroomPercentThreshold = minimumHeadroomPercentThreshold;
    }
}
