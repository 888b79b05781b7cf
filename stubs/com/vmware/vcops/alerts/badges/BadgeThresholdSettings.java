// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.alerts.badges;

/**
 * Threshold settings of the badges.
 */
public class BadgeThresholdSettings {

    /**
     * The state a badge score falls into.
     */
    public enum BadgeState {
        GREEN("green", -1121),
        YELLOW("yellow", -1122),
        ORANGE("orange", -1123),
        RED("red", -1124),
        UNKNOWN("unknown", -1125);

        private final String name;
        private final int nameKey;

        BadgeState(String name, int nameKey) {
            this.name = name;
            this.nameKey = nameKey;
        }

        public String getName() {
            return name;
        }

        /**
         * Key of the state's display name (generated names use negative keys).
         */
        public Integer getNameKey() {
            return nameKey;
        }
    }
}
