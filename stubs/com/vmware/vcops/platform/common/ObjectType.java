// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

/**
 * Kinds of stored documents; the name is what ids store and compare.
 */
public enum ObjectType {
    RESOURCE,
    HISTORICAL_RESOURCE,
    HISTORICAL_RELATIONSHIP,
    HISTORICAL_DBVERSION,
    DBVERSION,
    ALERT,
    ALARM,
    ALERT_NOTE,
    ROOT_CAUSE,
    METRIC_VIOLATION_HISTORY,
    RESOURCE_HEALTH_HISTORY,
    RESOURCE_HEALTH_DATAPOINT,
    COLLECTOR,
    COLLECTOR_GROUP,
    CREDENTIAL,
    ADAPTER_INSTANCE_CREDENTIAL,
    ADAPTERMETRIC,
    RESOURCEPROPERTIES,
    RESOURCESHARD,
    SYMPTOM,
    SYMPTOM_TYPE,
    SYMPTOM_RELATIONSHIP,
    MAINTENANCE_SCHEDULE,
    DESCRIBE,
    SUPER_METRIC,
    SM_PACKAGE,
    STATS_ATTRIBUTE_PACKAGE,
    STRINGIDMAPPING,
    CHANGELOG,
    EMAIL_TEMPLATE,
    EMAIL_TEMPLATE_RULE,
    EMAIL_TEMPLATE_RELATION,
    NOTIFICATION_RULE,
    NOTIFICATION_PLUGIN_RELATION,
    ALERT_PLUGIN_METADATA,
    ALERT_PLUGIN_INSTANCE_CONFIG;

    /** Name of the library (folder) that holds documents of this type, e.g. "historicalresource". */
    public String getLibName() {
        return name().replace("_", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** The query expression of the document of this type's library, e.g. doc('/resource'). */
    public String getDocStr() {
        return "doc('/" + getLibName() + "')";
    }
}
