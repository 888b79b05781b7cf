// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import java.util.Map;

/** The computed metrics of a resource kind, keyed by metric key. */
public class ComputedMetricsDescribe {

    private Map<MetricKey, ComputedMetricDescribe> computedMetrics;

    public Map<MetricKey, ComputedMetricDescribe> getComputedMetrics() { return computedMetrics; }
}
