// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** How workload automation selects a secondary provider. */
public class WorkloadAutomationSecondaryProviderSettingsDescribe {

    private boolean notUseLocalSecondaryProvider;
    private boolean notUseSecondaryProviderNameCriteria;
    private String nameCriteria;

    public boolean isNotUseLocalSecondaryProvider() { return notUseLocalSecondaryProvider; }
    public boolean isNotUseSecondaryProviderNameCriteria() { return notUseSecondaryProviderNameCriteria; }
    public String getNameCriteria() { return nameCriteria; }
}
