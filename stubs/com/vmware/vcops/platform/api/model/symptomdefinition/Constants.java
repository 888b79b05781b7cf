// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

/**
 * Constants of symptom and alert definitions.
 */
public final class Constants {

    private Constants() {
    }

    /** Kind of symptom condition; the toString is the type name used in describe files. */
    public enum ConditionTypeEnum {
        CONDITION_HT("htmetric"),
        CONDITION_DT("dtmetric"),
        CONDITION_HT_SUPER("htsuper"),
        CONDITION_DT_SUPER("dtsuper"),
        CONDITION_FAULT("fault"),
        CONDITION_MSG_EVENT("msg_event"),
        CONDITION_METRIC_EVENT("metric_event"),
        CONDITION_SMART("smart"),
        CONDITION_PROPERTY("property");

        private final String type;

        ConditionTypeEnum(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /** How a definition is written when one with its id may exist already. */
    public enum CreationFlag {
        CREATE_ONLY, UPDATE_ONLY, CREATE_OR_UPDATE, CREATE_OR_SKIP, UPDATE_IF_NOT_DIRTY
    }

    public enum DefinitionStatusEnum {
        STATUS_ACTIVE, STATUS_DELETED
    }

    public enum ImpactTypeEnum {
        BADGE
    }

    /** Which related objects a symptom set applies to. */
    public enum RelationTypeEnum {
        SELF, PARENT, CHILD, ANCESTOR, DESCENDENT, TST
    }

    /** What a threshold is compared with; the toString is the type name used in describe files. */
    public enum ThresholdTypeEnum {
        STATIC("static"),
        POLICYSETTING("policysetting");

        private final String type;

        ThresholdTypeEnum(String type) {
            this.type = type;
        }

        /** The threshold type with the given type name or constant name (case ignored), or null. */
        public static ThresholdTypeEnum getByType(String type) {
            if (type != null) {
                for (ThresholdTypeEnum t : values()) {
                    if (t.type.equalsIgnoreCase(type.trim()) || t.name().equalsIgnoreCase(type.trim())) {
                        return t;
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public enum ValueTypeEnum {
        NUMERIC, STRING
    }

    /** How the members of a symptom set population are aggregated. */
    public enum AggregationTypeEnum {
        COUNT, PERCENT, ANY, ALL
    }
}
