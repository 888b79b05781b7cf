// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.computedmetric;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;

/**
 * A reference in a formula to a metric or attribute of this resource, of another resource, or of
 * every resource of a resource kind.
 */
public class CMEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whose value an entry reads and whether it names one metric or an attribute. */
    public enum EntryType {
        et_this_metric,
        et_this_attribute,
        et_resource_metric,
        et_resource_attribute,
        et_resource_kind_metric,
        et_resource_kind_attribute;
    }

    public final EntryType type;
    /** The metric, for the *_metric types. */
    public final MetricKey metricKey;
    /** The attribute key (no instances), for the *_attribute types. */
    public final String attrKey;
    /** The other resource's id, for the et_resource_* types. */
    public final String resourceId;
    /** The adapter and resource kind, for the et_resource_kind_* types. */
    public final String adapterKind;
    public final String resourceKind;

    CMEntry(EntryType type, MetricKey metricKey, String attrKey, String resourceId, String adapterKind,
            String resourceKind) {
        this.type = type;
        this.metricKey = metricKey;
        this.attrKey = attrKey;
        this.resourceId = resourceId;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
    }

    @Override
    public String toString() {
        String key = metricKey != null ? metricKey.toString() : attrKey;
        return type + "[" + (resourceId != null ? resourceId + ":" : "")
                + (adapterKind != null ? adapterKind + "/" + resourceKind + ":" : "") + key + "]";
    }
}
