/*
 * Replaces the computed metrics of one namespace in an existing resource kind with those of a new
 * resource kind. The constructor attaches an empty ComputedMetrics to either kind that lacks one,
 * so both fields are non-null once it returns and the update needs no null checks on them.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.metadata.ComputedMetric;
import com.vmware.statsplatform.persistence.metadata.ComputedMetrics;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.Map;

public class ComputedMetricsDescriber {

    private ComputedMetrics computedMetricsObjEx;
    private ComputedMetrics computedMetricsObjNew;

    public ComputedMetricsDescriber(ResourceKind existingResourceKind, ResourceKind newResourceKind) {

        computedMetricsObjEx = existingResourceKind.getComputedMetrics();
        if (computedMetricsObjEx == null) {
            computedMetricsObjEx = new ComputedMetrics();
            existingResourceKind.setComputedMetrics(computedMetricsObjEx);
        }
        computedMetricsObjNew = newResourceKind.getComputedMetrics();
        if (computedMetricsObjNew == null) {
            computedMetricsObjNew = new ComputedMetrics();
            newResourceKind.setComputedMetrics(computedMetricsObjNew);
        }
    }

    public void updateComputedMetrics() {
        // The same namespace key is used for the read here and the write below, so the existing
        // kind receives exactly the metrics the new kind holds under that key.
        Map<MetricKey, ComputedMetric> namespaceMetricsNew = computedMetricsObjNew.getNamespaceMetrics("");
        // When the new kind has nothing under the key, null is passed on instead of an empty
        // collection, leaving its meaning to setComputedMetrics.
        this.computedMetricsObjEx.setComputedMetrics("",
                                                     namespaceMetricsNew != null ? namespaceMetricsNew.values()
                                                                                 : null);
    }
}
