// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A symptom definition entry of a policy package, with an optional threshold. */
public class PolicySymptomDescribe extends PolicyPackageEntryDescribe {

    private String threshold;

    public String getThreshold() { return threshold; }
}
