// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Powered-off settings. */
public class PoweredOffSettingsDescribe {

    private Double filterThreshold;

    public Double getFilterThreshold() { return filterThreshold; }
}
