// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The metrics the platform generates for every resource kind: badges, summary and capacity. */
public final class GeneratedMetricConstants {

    private GeneratedMetricConstants() {
    }

    /** Key of the badge attribute group. */
    public static final String BADGE_GROUP_KEY = "badge";

    /** Unit id of percentages. */
    private static final String PERCENT = "percent";

    /** Object types a capacity metric can apply to. */
    public enum CapacityObjectType {
        CONSUMER,
        PROVIDER,
        CONTAINER;
    }

    /** What the describe code reads of one generated attribute. */
    public interface GeneratedAttributeEnumInterface {
        String getKey();

        int getNameId();

        boolean isAttributeHidden();

        boolean hasUnit();

        String getUnitId();

        String getUnitForContainer();

        boolean usePhysicalUnitNameKey();

        boolean lookupForConsumptionUnitInConsumers();

        boolean lookForConsumptionUnit();

        boolean applicableForResourceContainers();

        boolean isWhatIfApplicable();

        String getWhatIfKey();

        int getWhatIfNameId();

        boolean isWhatIfAttributeHidden();
    }

    /** Key prefix of the what-if variant of an attribute. */
    static final String WHAT_IF_PREFIX = "whatif_";
    /** Offset between the name id of an attribute and that of its what-if variant. */
    static final int WHAT_IF_NAME_ID_OFFSET = -500;

    /** Badge scores (0..100, no unit). */
    public enum BadgeAttributeEnum implements GeneratedAttributeEnumInterface {
        HEALTH("health", -1011, true),
        RISK("risk", -1012, true),
        EFFICIENCY("efficiency", -1013, true),
        WORKLOAD("workload", -1014, false);

        private final String key;
        private final int nameId;
        private final boolean whatIf;

        BadgeAttributeEnum(String key, int nameId, boolean whatIf) {
            this.key = key;
            this.nameId = nameId;
            this.whatIf = whatIf;
        }

        public String getKey() { return key; }
        public int getNameId() { return nameId; }
        public boolean isAttributeHidden() { return false; }
        public boolean hasUnit() { return false; }
        public String getUnitId() { return null; }
        public String getUnitForContainer() { return null; }
        public boolean usePhysicalUnitNameKey() { return false; }
        public boolean lookupForConsumptionUnitInConsumers() { return false; }
        public boolean lookForConsumptionUnit() { return false; }
        public boolean applicableForResourceContainers() { return true; }
        public boolean isWhatIfApplicable() { return whatIf; }
        public String getWhatIfKey() { return WHAT_IF_PREFIX + key; }
        public int getWhatIfNameId() { return nameId + WHAT_IF_NAME_ID_OFFSET; }
        public boolean isWhatIfAttributeHidden() { return true; }
    }

    /** Capacity summary of a resource (only for kinds with a capacity model). */
    public enum SummaryAttributeEnum implements GeneratedAttributeEnumInterface {
        CAPACITY_REMAINING_PERCENT("capacity_remaining_percent", -1021, PERCENT, false),
        TIME_REMAINING("time_remaining", -1022, "day", false),
        CAPACITY_REMAINING("capacity_remaining", -1023, null, true);

        private final String key;
        private final int nameId;
        private final String unitId;
        private final boolean consumptionUnit;

        SummaryAttributeEnum(String key, int nameId, String unitId, boolean consumptionUnit) {
            this.key = key;
            this.nameId = nameId;
            this.unitId = unitId;
            this.consumptionUnit = consumptionUnit;
        }

        public String getKey() { return key; }
        public int getNameId() { return nameId; }
        public boolean isAttributeHidden() { return false; }
        public boolean hasUnit() { return true; }
        public String getUnitId() { return unitId; }
        public String getUnitForContainer() { return null; }
        public boolean usePhysicalUnitNameKey() { return false; }
        public boolean lookupForConsumptionUnitInConsumers() { return false; }
        public boolean lookForConsumptionUnit() { return consumptionUnit; }
        public boolean applicableForResourceContainers() { return true; }
        public boolean isWhatIfApplicable() { return true; }
        public String getWhatIfKey() { return WHAT_IF_PREFIX + key; }
        public int getWhatIfNameId() { return nameId + WHAT_IF_NAME_ID_OFFSET; }
        public boolean isWhatIfAttributeHidden() { return true; }
    }

    /** Capacity metrics of a resource container, each for the object types it applies to. */
    public enum CapacityMetricAttributeEnum implements GeneratedAttributeEnumInterface {
        CAPACITY("capacity", -1031, null, false, true,
                EnumSet.of(CapacityObjectType.PROVIDER, CapacityObjectType.CONTAINER)),
        USABLE_CAPACITY("usable_capacity", -1032, null, false, true,
                EnumSet.of(CapacityObjectType.PROVIDER, CapacityObjectType.CONTAINER)),
        DEMAND("demand", -1033, null, true, false, null),
        UTILIZATION_PERCENT("utilization_percent", -1034, PERCENT, false, false, null),
        CONSUMER_COUNT("consumer_count", -1035, null, false, false,
                EnumSet.of(CapacityObjectType.PROVIDER));

        private final String key;
        private final int nameId;
        private final String unitId;
        private final boolean consumerUnit;
        private final boolean physicalUnit;
        private final Set<CapacityObjectType> applicableObjectTypes;

        CapacityMetricAttributeEnum(String key, int nameId, String unitId, boolean consumerUnit,
                boolean physicalUnit, Set<CapacityObjectType> applicableObjectTypes) {
            this.key = key;
            this.nameId = nameId;
            this.unitId = unitId;
            this.consumerUnit = consumerUnit;
            this.physicalUnit = physicalUnit;
            this.applicableObjectTypes = applicableObjectTypes == null ? null
                    : Collections.unmodifiableSet(applicableObjectTypes);
        }

        /** The object types this metric applies to; null means all of them. */
        public Set<CapacityObjectType> getApplicableObjectTypes() {
            return applicableObjectTypes;
        }

        public String getKey() { return key; }
        public int getNameId() { return nameId; }
        public boolean isAttributeHidden() { return false; }
        public boolean hasUnit() { return true; }
        public String getUnitId() { return unitId; }
        public String getUnitForContainer() { return unitId; }
        public boolean usePhysicalUnitNameKey() { return physicalUnit; }
        public boolean lookupForConsumptionUnitInConsumers() { return consumerUnit; }
        public boolean lookForConsumptionUnit() { return consumerUnit; }
        public boolean applicableForResourceContainers() { return true; }
        public boolean isWhatIfApplicable() { return true; }
        public String getWhatIfKey() { return WHAT_IF_PREFIX + key; }
        public int getWhatIfNameId() { return nameId + WHAT_IF_NAME_ID_OFFSET; }
        public boolean isWhatIfAttributeHidden() { return true; }
    }

    /** The families of generated attributes. */
    public enum GeneratedAttributeType {
        BADGE,
        SUMMARY,
        CAPACITY_METRICS;

        /** The attributes of this family. */
        public GeneratedAttributeEnumInterface[] getAttrs() {
            switch (this) {
                case BADGE:
                    return BadgeAttributeEnum.values();
                case SUMMARY:
                    return SummaryAttributeEnum.values();
                default:
                    return CapacityMetricAttributeEnum.values();
            }
        }
    }
}
