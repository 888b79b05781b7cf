// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

/**
 * Policy package entry of an alert definition: enabled state and automation state.
 */
public class ProblemData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    private ObjectState automationState;

    public ProblemData() {
    }

    public ProblemData(String id, ObjectState state, ObjectState automationState) {
        super(id, state);
        this.automationState = automationState;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && automationState == ((ProblemData) obj).automationState;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (automationState == null ? 0 : automationState.hashCode());
    }
}
