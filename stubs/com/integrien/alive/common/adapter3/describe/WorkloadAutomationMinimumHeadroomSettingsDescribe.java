// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The headroom workload automation keeps free. */
public class WorkloadAutomationMinimumHeadroomSettingsDescribe {

    private Double minimumHeadroomPercentThreshold;

    public Double getMinimumHeadroomPercentThreshold() { return minimumHeadroomPercentThreshold; }
}
