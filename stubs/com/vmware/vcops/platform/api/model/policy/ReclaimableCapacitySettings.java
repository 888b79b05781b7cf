// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Reclaimable capacity settings: idle, powered off, underused, unused and waste settings; parts not given are null.
 */
public class ReclaimableCapacitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private IdleSettings idleSettings;

    private PoweredOffSettings poweredOffSettings;

    private UnderusedSettings underusedSettings;

    private UnUsedSettings unUsedSettings;

    private WasteSettings wasteSettings;

    public ReclaimableCapacitySettings() {
    }

    public ReclaimableCapacitySettings(IdleSettings idleSettings, PoweredOffSettings poweredOffSettings, UnderusedSettings underusedSettings, UnUsedSettings unUsedSettings, WasteSettings wasteSettings) {
        this.idleSettings = idleSettings;
        this.poweredOffSettings = poweredOffSettings;
        this.underusedSettings = underusedSettings;
        this.unUsedSettings = unUsedSettings;
        this.wasteSettings = wasteSettings;
    }
}
