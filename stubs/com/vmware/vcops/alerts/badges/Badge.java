// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.alerts.badges;

/**
 * The badges scoring a resource. Each badge has a metric under the "badge" group, e.g.
 * "badge|workload".
 */
public enum Badge {
    WORKLOAD("workload"),
    ANOMALY("anomaly"),
    FAULT("fault"),
    TIME_REMAINING("time_remaining"),
    TIME_REMAINING_WHATIF("time_remaining_whatif"),
    CAPACITY_REMAINING("capacity_remaining"),
    STRESS("stress"),
    WASTE("waste"),
    DENSITY("density"),
    COMPLIANCE("compliance");

    private static final String GROUP = "badge";

    private final String name;

    Badge(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The badge of a badge metric key ("badge|workload", case ignored), or null for any other
     * key.
     */
    public static Badge fromMetricKey(String metricKey) {
        if (metricKey == null) {
            return null;
        }
        String[] parts = metricKey.trim().split("\\|");
        if (parts.length != 2 || !GROUP.equalsIgnoreCase(parts[0])) {
            return null;
        }
        for (Badge badge : values()) {
            if (badge.name.equalsIgnoreCase(parts[1])) {
                return badge;
            }
        }
        return null;
    }
}
