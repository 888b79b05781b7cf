// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** In which order workload automation selects consumers. */
public class WorkloadAutomationConsumerSelectionSettingsDescribe {

    private ConsumerSelectionSettingsDescribe consumerSelectionSettings;

    public enum ConsumerSelectionSettingsDescribe {
        LARGEST_FIRST, SMALLEST_FIRST
    }

    public ConsumerSelectionSettingsDescribe getConsumerSelectionSettings() { return consumerSelectionSettings; }
}
