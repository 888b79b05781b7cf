// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Reclaimable capacity settings: idle, powered off, underused, unused and waste. */
public class ReclaimableCapacitySettingsDescribe {

    private IdleSettingsDescribe idleSettngs;
    private PoweredOffSettingsDescribe poweredOffSettngs;
    private UnderusedSettingsDescribe underusedSettings;
    private UnUsedSettingsDescribe unUsedSettngs;
    private WasteSettingsDescribe wasteSettings;

    public IdleSettingsDescribe getIdleSettngs() { return idleSettngs; }
    public PoweredOffSettingsDescribe getPoweredOffSettngs() { return poweredOffSettngs; }
    public UnderusedSettingsDescribe getUnderusedSettings() { return underusedSettings; }
    public UnUsedSettingsDescribe getUnUsedSettngs() { return unUsedSettngs; }
    public WasteSettingsDescribe getWasteSettings() { return wasteSettings; }
}
