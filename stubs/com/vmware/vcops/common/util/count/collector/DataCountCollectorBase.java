// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.util.count.collector;

import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the collectors that run counters over data and report their counts by data type.
 */
public abstract class DataCountCollectorBase {

    /**
     * A new counter for each requested data type that has a counter class (which needs a public
     * no-argument constructor).
     */
    protected static <K, T> Map<K, DataCounter<T>> getCounterObjects(Collection<K> dataTypes,
            Map<K, Class<? extends DataCounter<T>>> counterClasses) {
        Map<K, DataCounter<T>> counters = new LinkedHashMap<K, DataCounter<T>>();
        if (dataTypes == null || counterClasses == null) {
            return counters;
        }
        for (K dataType : dataTypes) {
            Class<? extends DataCounter<T>> counterClass = counterClasses.get(dataType);
            if (counterClass == null) {
                continue;
            }
            try {
                counters.put(dataType, counterClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create counter " + counterClass.getName(), e);
            }
        }
        return counters;
    }

    /**
     * Offers one item to every counter.
     */
    protected static <T> void runCounters(T data, Collection<? extends DataCounter<T>> counters) {
        for (DataCounter<T> counter : counters) {
            counter.count(data);
        }
    }

    /**
     * Writes the count of each counter under its data type.
     */
    protected static <K, T> void fillCollectedCounts(Map<K, ? super Integer> counts,
            Map<K, ? extends DataCounter<T>> counters) {
        for (Map.Entry<K, ? extends DataCounter<T>> e : counters.entrySet()) {
            counts.put(e.getKey(), e.getValue().getCount());
        }
    }

    /**
     * A tracer for a step, attached to the parent tracer when there is one.
     */
    protected static PlatformTracer newTracer(PlatformTracer parent, String name) {
        PlatformTracer tracer = new PlatformTracer(name);
        if (parent != null) {
            parent.add(tracer);
        }
        return tracer;
    }
}
