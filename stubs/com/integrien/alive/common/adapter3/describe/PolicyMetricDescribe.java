// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A metric entry of a policy package. */
public class PolicyMetricDescribe extends PolicyPackageEntryDescribe {

    private Boolean kpiEnabled;
    private Boolean dtEnabled;

    public Boolean getKpiEnabled() { return kpiEnabled; }
    public Boolean getDtEnabled() { return dtEnabled; }
}
