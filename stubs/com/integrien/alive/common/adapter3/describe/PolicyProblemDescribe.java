// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** An alert definition entry of a policy package. */
public class PolicyProblemDescribe extends PolicyPackageEntryDescribe {

    private Boolean automationState;

    public Boolean getAutomationState() { return automationState; }
}
