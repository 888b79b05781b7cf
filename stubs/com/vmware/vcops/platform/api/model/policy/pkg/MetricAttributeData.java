// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

import java.util.Objects;

/**
 * Policy package entry of a metric: collected, KPI and dynamic threshold states.
 */
public class MetricAttributeData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    private ObjectState kpiState;

    private ObjectState dtState;

    public MetricAttributeData() {
    }

    public MetricAttributeData(String id, ObjectState state, ObjectState kpiState, ObjectState dtState) {
        super(id, state);
        this.kpiState = kpiState;
        this.dtState = dtState;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        MetricAttributeData other = (MetricAttributeData) obj;
        return kpiState == other.kpiState && dtState == other.dtState;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hash(kpiState, dtState);
    }
}
