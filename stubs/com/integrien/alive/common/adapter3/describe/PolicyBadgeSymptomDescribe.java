// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;

/** A badge symptom entry of a policy package: the id is the badge metric key. */
public class PolicyBadgeSymptomDescribe extends PolicyPackageEntryDescribe {

    private AlertCriticalityEnum severity;
    private String threshold;

    @Override
    public String toString() {
        return "PolicyBadgeSymptomDescribe[id=" + getId() + ", severity=" + severity + ", enabled=" + isEnabled()
                + ", threshold=" + threshold + "]";
    }

    public AlertCriticalityEnum getSeverity() { return severity; }
    public String getThreshold() { return threshold; }
}
