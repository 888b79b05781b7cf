// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Shares one MetricKey instance per distinct key, for keys given as objects or as strings.
 */
public final class MetricKeyReferences {

    private static final ConcurrentMap<MetricKey, MetricKey> KEYS = new ConcurrentHashMap<MetricKey, MetricKey>();
    private static final ConcurrentMap<String, MetricKey> BY_STRING = new ConcurrentHashMap<String, MetricKey>();

    private MetricKeyReferences() {
    }

    /** The shared instance equal to the given key (null stays null). */
    public static MetricKey getMetricKey(MetricKey key) {
        if (key == null) {
            return null;
        }
        MetricKey prev = KEYS.putIfAbsent(key, key);
        return (prev != null) ? prev : key;
    }

    /** The shared instance of the key parsed from the given string (null stays null). */
    public static MetricKey getMetricKey(String key) {
        if (key == null) {
            return null;
        }
        MetricKey found = BY_STRING.get(key);
        if (found == null) {
            found = getMetricKey(MetricKey.parseMetricKey(key));
            MetricKey prev = BY_STRING.putIfAbsent(key, found);
            if (prev != null) {
                found = prev;
            }
        }
        return found;
    }
}
