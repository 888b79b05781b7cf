// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.adapter3.MetricKey;

/** A metric computed from an expression. */
public class ComputedMetricDescribe {

    private MetricKey key;
    private String expression;

    public MetricKey getKey() { return key; }
    public String getExpression() { return expression; }
}
