// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Constants and enumerations shared by the data services. */
public final class CommonConstants {

    private CommonConstants() {
    }

    /** Attribute key id that names no attribute. */
    public static final int invalidAttrKeyId = -1;

    /** State of a resource as seen by one adapter instance. Stored by ordinal in the cache. */
    public enum ResourceStateEnum {
        RESOURCE_STATE_NOTEXISTING,
        RESOURCE_STATE_STOPPED,
        RESOURCE_STATE_STARTING,
        RESOURCE_STATE_STARTED,
        RESOURCE_STATE_STOPPING,
        RESOURCE_STATE_UPDATING,
        RESOURCE_STATE_FAILED,
        RESOURCE_STATE_MAINTAINED,
        RESOURCE_STATE_MAINTAINED_MANUAL,
        RESOURCE_STATE_REMOVING;

        private static final Set<ResourceStateEnum> STARTED_STATES = Collections.unmodifiableSet(
                EnumSet.of(RESOURCE_STATE_STARTING, RESOURCE_STATE_STARTED, RESOURCE_STATE_UPDATING));

        /** The states in which a resource is collecting. */
        public static Set<ResourceStateEnum> getStartedStates() {
            return STARTED_STATES;
        }

        /** A known state other than not-existing or removing. */
        public static boolean isActiveState(ResourceStateEnum state) {
            return state != null && state != RESOURCE_STATE_NOTEXISTING && state != RESOURCE_STATE_REMOVING;
        }
    }

    /** Persisted flag of a resource row (stored by name). */
    public enum ResourceFlagEnum {
        RESOURCE_STATE_NORMAL,
        RESOURCE_STATE_DELETE,
        RESOURCE_STATE_INVALID;
    }

    /** Kind of a resource kind; {@link #type} fits in four bits and is never 0. */
    public enum ResourceKindType {
        GENERAL(1),
        ADAPTER_INSTANCE(2),
        GROUP(3),
        TIER(4),
        BUSINESS_SERVICE(5),
        TAG(6);

        public final int type;

        ResourceKindType(int type) {
            this.type = type;
        }

        /** The kind with the given number, or null when none has it. */
        public static ResourceKindType fromInt(int type) {
            for (ResourceKindType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Subtype of a resource kind; {@link #subtype} fits in four bits and is never 0. */
    public enum ResourceKindSubtype {
        GENERAL(1),
        GROUP_ADAPTER_MANAGED(2),
        GROUP_RULES_MANAGED(3);

        public final int subtype;

        ResourceKindSubtype(int subtype) {
            this.subtype = subtype;
        }

        /** The subtype with the given number, or null when none has it. */
        public static ResourceKindSubtype fromInt(int subtype) {
            for (ResourceKindSubtype t : values()) {
                if (t.subtype == subtype) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum AdapterKindType {
        GENERAL,
        OPENAPI;

        /** Matches the name ignoring case; null or unknown gives GENERAL. */
        public static AdapterKindType fromType(String type) {
            if (type != null) {
                for (AdapterKindType t : values()) {
                    if (t.name().equalsIgnoreCase(type.trim())) {
                        return t;
                    }
                }
            }
            return GENERAL;
        }
    }

    public enum DataType {
        INTEGER,
        FLOAT,
        STRING;

        /** Matches the name ignoring case; null or unknown gives the fallback. */
        public static DataType fromName(String name, DataType fallback) {
            if (name != null) {
                for (DataType t : values()) {
                    if (t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return fallback;
        }
    }

    /** Control state of an alert; {@link #getState()} is the stored number. */
    public enum AlertStateEnum {
        ALERT_STATE_OPEN(0),
        ALERT_STATE_ASSIGNED(1),
        ALERT_STATE_SUSPENDED(2),
        ALERT_STATE_SUPPRESSED(3);

        private final int state;

        AlertStateEnum(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        /** The state with the given number, or null when none has it. */
        public static AlertStateEnum getAlertStateEnumByState(int state) {
            for (AlertStateEnum e : values()) {
                if (e.state == state) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Type of an alert; {@link #getType()} is the stored number. */
    public enum AlertTypeEnum {
        ALERT_TYPE_APPLICATION(1),
        ALERT_TYPE_INFRASTRUCTURE(2),
        ALERT_TYPE_ADMINISTRATIVE(3);

        private final int type;

        AlertTypeEnum(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /** The type with the given number, or null for null or an unknown number. */
        public static AlertTypeEnum getAlertTypeEnumByType(Integer type) {
            if (type != null) {
                for (AlertTypeEnum e : values()) {
                    if (e.type == type.intValue()) {
                        return e;
                    }
                }
            }
            return null;
        }
    }

    public enum EventTypes {
        VALUE,
        COMPARISONVALUE,
        COMPOSITEVALUE,
        FAULT,
        MESSAGE,
        LICENSE;
    }

    /** Whether a resource identifier takes part in the resource's identity. */
    public enum IdentifierType {
        IDENTIFYING(1),
        INFORMATIONAL(2);

        private final int type;

        IdentifierType(int type) {
            this.type = type;
        }

        /** The identifier type with the given number; unknown numbers give IDENTIFYING. */
        public static IdentifierType fromType(int type) {
            for (IdentifierType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return IDENTIFYING;
        }
    }

    /** Attributes of the "Instance Attributes" group of adapter instances. */
    public enum AdapterAttributeEnum {
        COLLECTED_RESOURCES("collected_resources", -102),
        COLLECTED_METRICS("collected_metrics", -103),
        ELAPSED_COLLECT_TIME("elapsed_collect_time", -104),
        PARTIAL_DATA_SEND_TOTAL_DURATION("partial_data_send_total_duration", -105);

        private final String key;
        private final int nameId;

        AdapterAttributeEnum(String key, int nameId) {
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

    /** Attributes of the "System Attributes" group of every resource kind. */
    public enum SystemAttributeEnum {
        HEALTH("health", -11),
        ALERT_COUNT("alert_count", -12),
        AVAILABILITY("availability", -13);

        private final String key;
        private final int nameId;

        SystemAttributeEnum(String key, int nameId) {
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

    public enum TierType {
        GENERAL,
        WEB,
        APPLICATION,
        DATABASE;
    }

    public enum BusinessServiceType {
        GENERAL;
    }

    public enum ResourceStatusEnum {
        DATA_RECEIVING,
        NO_DATA_RECEIVING,
        ERROR,
        UNKNOWN;
    }
}
