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
    public void setIdleSettngs(IdleSettingsDescribe idleSettngs) { this.idleSettngs = idleSettngs; }
    public PoweredOffSettingsDescribe getPoweredOffSettngs() { return poweredOffSettngs; }
    public void setPoweredOffSettngs(PoweredOffSettingsDescribe poweredOffSettngs) { this.poweredOffSettngs = poweredOffSettngs; }
    public UnderusedSettingsDescribe getUnderusedSettings() { return underusedSettings; }
    public void setUnderusedSettings(UnderusedSettingsDescribe underusedSettings) { this.underusedSettings = underusedSettings; }
    public UnUsedSettingsDescribe getUnUsedSettngs() { return unUsedSettngs; }
    public void setUnUsedSettngs(UnUsedSettingsDescribe unUsedSettngs) { this.unUsedSettngs = unUsedSettngs; }
    public WasteSettingsDescribe getWasteSettings() { return wasteSettings; }
    public void setWasteSettings(WasteSettingsDescribe wasteSettings) { this.wasteSettings = wasteSettings; }
}
