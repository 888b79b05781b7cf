// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/**
 * Alert of the API. The project uses only its impact kinds.
 */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The badge an alert has an impact on, with its name and the level stored in the database.
     */
    public enum AlertImpact {
        HEALTH("health", 1),
        RISK("risk", 2),
        EFFICIENCY("efficiency", 3);

        private final String name;

        private final int level;

        AlertImpact(String name, int level) {
            this.name = name;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        /** The impact of the name (case ignored), or null. */
        public static AlertImpact fromName(String name) {
            if (name != null) {
                for (AlertImpact impact : values()) {
                    if (impact.name.equalsIgnoreCase(name.trim()) || impact.name().equalsIgnoreCase(name.trim())) {
                        return impact;
                    }
                }
            }
            return null;
        }

        /** The impact of the level, or null. */
        public static AlertImpact getAlertImpactByLevel(int level) {
            for (AlertImpact impact : values()) {
                if (impact.level == level) {
                    return impact;
                }
            }
            return null;
        }
    }
}
