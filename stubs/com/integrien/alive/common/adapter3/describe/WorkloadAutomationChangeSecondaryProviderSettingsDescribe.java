// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Whether workload automation may change the secondary provider. */
public class WorkloadAutomationChangeSecondaryProviderSettingsDescribe {

    private boolean changeSecondaryProvider;

    public boolean isChangeSecondaryProvider() { return changeSecondaryProvider; }
}
