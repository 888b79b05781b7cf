// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;
import java.util.Objects;

/**
 * A threshold that can be switched on and off.
 */
public class EnabledThresholdPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    private double threshold;

    public EnabledThresholdPair() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        EnabledThresholdPair other = (EnabledThresholdPair) obj;
        return enabled == other.enabled && threshold == other.threshold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, threshold);
    }
}
