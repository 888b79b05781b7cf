// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import java.util.Set;

/** The power state of a resource kind: the metric that holds it and the values it takes. */
public class PowerStateDescribe {

    private MetricKey alias;
    private Set<PowerStateValueDescribe> powerStateValues;

    public MetricKey getAlias() { return alias; }
    public Set<PowerStateValueDescribe> getPowerStateValues() { return powerStateValues; }
}
