// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common;

import com.integrien.alive.common.adapter3.MetricKey;

/** Platform-wide constants. */
public final class PlatformConstants {

    private PlatformConstants() {
    }

    /** Adapter kinds whose resources belong to the platform itself. */
    private static final String[] INTERNAL_ADAPTER_KINDS = {"PlatformInternal", "PlatformMonitoring"};

    public static final String TOTAL_COUNT_POPULATION_METRIC = "total_count";
    public static final int TOTAL_COUNT_POPULATION_METRIC_NEMA_KEY = -1101;
    public static final String GROUP_POPULATION_AVG_METRIC = "population_average";
    public static final int GROUP_POPULATION_AVG_METRIC_NAMEKEY = -1102;

    /** True for the resources of the platform's own adapter kinds (ignoring case). */
    public static boolean isInternalResource(String adapterKind) {
        if (adapterKind != null) {
            for (String internal : INTERNAL_ADAPTER_KINDS) {
                if (internal.equalsIgnoreCase(adapterKind)) {
                    return true;
                }
            }
        }
        return false;
    }

    public enum ConjuctiveOperator {
        AND,
        OR;
    }

    public enum UpdateOperationType {
        ADD,
        SET,
        REMOVE;
    }

    public enum PowerStateEnum {
        POWERED_ON,
        POWERED_OFF,
        SUSPENDED,
        UNKNOWN;

        /** Matches the name ignoring case and spaces as underscores; null when nothing matches. */
        public static PowerStateEnum fromString(String state) {
            if (state != null) {
                String s = state.trim().replace(' ', '_');
                for (PowerStateEnum e : values()) {
                    if (e.name().equalsIgnoreCase(s)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }

    /** Properties of the "System Properties" group of every resource kind. */
    public enum SystemPropertyEnum {
        RESOURCE_KIND("resource_kind", -1401),
        ADAPTER_KIND("adapter_kind", -1402),
        CREATION_TIME("creation_time", -1403);

        private final String key;
        private final int nameId;

        SystemPropertyEnum(String key, int nameId) {
            this.key = key;
            this.nameId = nameId;
        }

        public String getKey() {
            return key;
        }

        public int getNameId() {
            return nameId;
        }
    }

    /** Population groups of custom groups, one per badge metric. */
    public enum PopulationEntry {
        HEALTH("health", -1111),
        RISK("risk", -1112),
        EFFICIENCY("efficiency", -1113),
        WORKLOAD("workload", -1114);

        public final int nameKey;
        /** The badge metric node whose name keys the population group. */
        public final MetricKey.Node badgeMetric;

        PopulationEntry(String badgeMetricName, int nameKey) {
            this.nameKey = nameKey;
            this.badgeMetric = new MetricKey.Node(badgeMetricName, null);
        }
    }
}
