// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Settings of a capacity definition. */
public class CapacityDefinitionConfigDescribe {

    private String hAPolicyMetricKey;

    public String getHAPolicyMetricKey() { return hAPolicyMetricKey; }
}
