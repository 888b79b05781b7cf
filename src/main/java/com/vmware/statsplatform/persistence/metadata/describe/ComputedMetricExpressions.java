/*
 * Gathers the expression of each computed metric into a public map keyed by MetricKey. Metrics
 * with a null expression are skipped, and a null ComputedMetrics or a null metrics map leaves the
 * map unchanged. Because load only adds entries, calling it again merges more metrics in, and a
 * repeated key overwrites the earlier expression.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.metadata.ComputedMetric;
import com.vmware.statsplatform.persistence.metadata.ComputedMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds all ComputedMetricExpressions extracted from given ComputedMetrics
 * 
 */
public class ComputedMetricExpressions {

    public final Map<MetricKey, String> metricExpressions = new HashMap<>();

    public ComputedMetricExpressions(ComputedMetrics computedMetrics) {
        load(computedMetrics);
    }

    public void load(ComputedMetrics computedMetrics) {
        if (computedMetrics == null) {
            return;
        }
        Map<MetricKey, ComputedMetric> metrics = computedMetrics.getMetrics();
        if (metrics == null) {
            return;
        }
        for (ComputedMetric cm : metrics.values()) {
            MetricKey mk = cm.getKey();
            // This check runs only with assertions enabled; otherwise a null key is stored as the
            // HashMap's null key.
            assert (mk != null);
            String expression = cm.getExpression();
            if (expression != null) {
                metricExpressions.put(mk, expression);
            }
        }
    }
}
