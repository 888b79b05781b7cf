// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The over-commit settings of one resource container.
 */
public class OverCommitResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    private OverCommitKind overCommitkind;

    private Double overCommitThreshold;

    public OverCommitResourceContainerSettings() {
    }

    public void setOverCommitkind(OverCommitKind overCommitkind) {
        this.overCommitkind = overCommitkind;
    }

    public void setOverCommitThreshold(Double overCommitThreshold) {
        this.overCommitThreshold = overCommitThreshold;
    }
}
