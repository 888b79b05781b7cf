// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.events;

/** Constants of events and alerts. */
public final class EventConstants {

    private EventConstants() {
    }

    /** Criticality of an alert or alarm; {@link #getLevel()} is the stored number, higher is worse. */
    public enum AlertCriticalityEnum {
        /** Taken from the symptoms (alert definitions only); lowest so it never outranks a real level. */
        ALERT_CRITICALITY_LEVEL_AUTO(0),
        ALERT_CRITICALITY_LEVEL_INFO(1),
        ALERT_CRITICALITY_LEVEL_WARNING(2),
        ALERT_CRITICALITY_LEVEL_IMMEDIATE(3),
        ALERT_CRITICALITY_LEVEL_CRITICAL(4);

        private final int level;

        AlertCriticalityEnum(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /** The last part of the constant name (e.g. "CRITICAL"), as describe files give a severity. */
        public String getName() {
            return name().substring("ALERT_CRITICALITY_LEVEL_".length());
        }

        /** The criticality with the given level, or null when none has it. */
        public static AlertCriticalityEnum getAlertCriticalityByLevel(int level) {
            for (AlertCriticalityEnum e : values()) {
                if (e.level == level) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Matches the constant name or its last part (e.g. "CRITICAL"), ignoring case; null when
         * nothing matches.
         */
        public static AlertCriticalityEnum getAlertCriticalityByName(String name) {
            if (name == null) {
                return null;
            }
            String n = name.trim();
            for (AlertCriticalityEnum e : values()) {
                if (e.name().equalsIgnoreCase(n)
                        || e.name().substring("ALERT_CRITICALITY_LEVEL_".length()).equalsIgnoreCase(n)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Status of an alert; {@link #getStatus()} is the stored number. */
    public enum AlertStatusEnum {
        ALERT_STATUS_ACTIVE(0),
        ALERT_STATUS_CANCELED(1);

        private final int status;

        AlertStatusEnum(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
