// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** How far workload automation consolidates. */
public class WorkloadAutomationConsolidationSettingsDescribe {

    private DefaultProviderSelectionSettingsDescribe consolidationSetting;

    public enum DefaultProviderSelectionSettingsDescribe {
        FULL_CONSOLIDATE, CONSOLDATE_WITH_BUFFER, DO_NOT_CONSOLIDATE
    }

    public DefaultProviderSelectionSettingsDescribe getConsolidationSetting() { return consolidationSetting; }
}
