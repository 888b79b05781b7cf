/*
 * Converts a ResourceData object into a flat row form and back. The constructor copies scalar
 * values into the inherited column fields and serializes nested parts to JSON strings: the
 * resource key, relations, adapters, business tier info, group settings and certificate ids.
 * toResourceData reverses this by parsing each non-empty string and rebuilding document ids and
 * enums. Plain gson handles most JSON columns, but group settings go through gsonForRuleSettings
 * in both directions, so a change on one side must be matched on the other.
 * getMetricIdSqlArrayString renders the metric id set as an SQL array literal whose empty form
 * differs between Postgres and other databases.
 */
package com.vmware.statsplatform.persistence.resource;

import com.google.gson.reflect.TypeToken;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.MetricPropertyRule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.Rule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.NumericCondition;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.RuleCondition;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Adds relation, metric-id and maintenance-schedule columns to the fields inherited from
 * ResourceDataCommonSqlImpl; equals and hashCode extend the base versions with relationships and
 * metric_ids.
 */
public class ResourceDataSqlImpl extends ResourceDataCommonSqlImpl {

    /**
     * JSON array of RelationResourceId entries; toResourceData skips it when null or empty.
     */
    private String relationships;
    /**
     * Metric key ids kept as a set rather than JSON; the constructor assigns the source's set
     * directly, so both objects hold the same set, and getMetricIdSqlArrayString turns it into SQL
     * text.
     */
    private Set<Integer> metric_ids;
    /**
     * Copied through unchanged in both directions and not used by equals or hashCode.
     */
    private String maintenanceScheduleUUID;

    public ResourceDataSqlImpl() {
        super();
    }

    public String getRelationships() {
        return relationships;
    }

    public void setRelationships(final String relationships) {
        this.relationships = relationships;
    }

    public Set<Integer> getMetric_ids() {
        return metric_ids;
    }

    public void setMetric_ids(final Set<Integer> metric_ids) {
        this.metric_ids = metric_ids;
    }

    public String getMaintenanceScheduleUUID() {
        return maintenanceScheduleUUID;
    }

    public void setMaintenanceScheduleUUID(String maintenanceScheduleUUID) {
        this.maintenanceScheduleUUID = maintenanceScheduleUUID;
    }

    /**
     * Copies each value from in; optional nested parts that are null (or empty, for adapters and
     * certificate ids) leave the matching column unset, so toResourceData later skips them.
     */
    public ResourceDataSqlImpl(final ResourceData in) {

        // XDBDocumentID
        XDBDocumentID id = in.getId();
        if (id != null) {
            if (id.getUUID() != null) {
                // The UUID string must be in standard form, since UUID.fromString throws
                // IllegalArgumentException otherwise; the internal id is copied even when the UUID
                // is absent.
                resource_id = UUID.fromString(id.getUUID());
            }
            internal_id = id.getInternalId();
        }
        creation_time = in.getCreationTime();


        // The whole key is stored as JSON, and adapter kind, resource kind and name are also
        // copied into separate columns; toResourceData reads back only the JSON.
        ResourceKey key = in.getResourceKey();
        if (key != null) {
            resource_key = gson.toJson(key);
            adapter_kind = key.getAdapterKind();
            resource_kind = key.getResourceKind();
            resource_name = key.getResourceName();
        }
        // Serialized even when the list is null: Gson writes null as the text "null", which is
        // non-empty and parses back to a null list.
        relationships = gson.toJson(in.getRelationResourceIds());
        metric_ids = in.getMetricKeyIds();
        dt_enabled = in.isDtEnabled();
        latitude = in.getLatitude();
        longitude = in.getLongitude();
        monitoring_interval = in.getMonitoringInterval();
        if (in.getType() != null) {
            resource_kind_type = in.getType().name();
        }
        if (in.getSubType() != null) {
            resource_kind_sub_type = in.getSubType().name();
        }

        early_warning_alert_enabled = in.isEarlyWarningAlertEnabled();
        resource_flag  = in.getFlag().name();
        // Only the adapter values are stored, as a JSON list; the map keys are dropped and rebuilt
        // from each adapter's own id on the way back.
        Map<XDBDocumentID, AdapterInfo> adapters = in.getAdaptersFromDB();
        if (adapters != null && ! (adapters.isEmpty())) {
            List<AdapterInfo> adapterList = new ArrayList<AdapterInfo>(adapters.values());
            this.adapters = gson.toJson(adapterList);
        }

        BusinessServiceTierInfo bsInfo = in.getBusinessServiceTierInfo();
        if (bsInfo != null) {
            business_tier_info = gson.toJson(bsInfo);
        }

        GroupSettings gSettings = in.getGroupSettings();
        if (gSettings != null) {
            // Group settings use gsonForRuleSettings instead of gson, and toResourceData reads
            // them with the same instance; the two calls must stay paired for the rule groups to
            // round-trip.
            group_settings = gsonForRuleSettings.toJson(gSettings);
        }

        // The local id variable is reused for the credential id, and only its UUID is kept, so on
        // read the type is rebuilt as CREDENTIAL and the internal id is not restored.
        id = in.getCredentialId();
        if (id != null) {
            credential_id = UUID.fromString(id.getUUID());
        }
        information = in.getInformation();

        last_maintenance_date = in.getLastMaintenanceDate();

        maintenance_expire_date = in.getMaintenanceExpirationDate();
        ciq_last_compute_time = in.getLastCapacityComputationTime();
        ciq_bg_last_compute_time = in.getLastBackgroundCapacityComputationTime();
        ciq_pre_last_compute_time = in.getLastCapacityPreComputationTrueTime();
        migration_source = in.getMigrationSource();
        // An empty certificate list is treated like null and leaves certificate_ids unset.
        if (in.getTrustedCertificateIds() != null && !in.getTrustedCertificateIds().isEmpty()) {
            certificate_ids = gson.toJson(in.getTrustedCertificateIds());
        }

        maintenanceScheduleUUID = in.getMaintenanceScheduleUUID();
    }

    /**
     * Rebuilds a ResourceData from the column fields; each JSON column is parsed only when
     * non-null and non-empty, so unset columns leave the matching property untouched.
     */
    public ResourceData toResourceData(){
        ResourceData out = new ResourceData();

        if (resource_id != null) {
            // The document id is recreated with type RESOURCE, and the internal id is restored
            // only when resource_id is set.
            XDBDocumentID id = new XDBDocumentID();
            id.setUUID(resource_id.toString());
            id.setInternalId(internal_id);
            id.setType(ObjectType.RESOURCE);
            out.setId(id);
        }

        if (creation_time != null) {
            out.setCreationTime(creation_time);
        }

        if (resource_key != null) {
            ResourceKey key = gson.fromJson(resource_key, ResourceKey.class);
            out.setResourceKey(key);
        }

        if (relationships != null && !relationships.isEmpty()) {
            // The TypeToken carries the generic element type to Gson; without it the list elements
            // would not be parsed as RelationResourceId.
            Type collectionType = new TypeToken<List<RelationResourceId>>(){}.getType();
            List<RelationResourceId> relations =
                gson.fromJson(relationships, collectionType);
            out.setRelationResourceIds(relations);
        }

        out.setMetricKeyIds(metric_ids);
        out.setDtEnabled(dt_enabled);
        out.setLatitude(latitude);
        out.setLongitude(longitude);
        out.setMonitoringInterval(monitoring_interval);
        if (resource_flag != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming an enum constant breaks reading rows stored under the old name.
            CommonConstants.ResourceFlagEnum flag = CommonConstants.ResourceFlagEnum.valueOf(resource_flag);
            out.setFlag(flag);
        }

        if (resource_kind_type != null && !resource_kind_type.isEmpty()) {
            out.setType(CommonConstants.ResourceKindType.valueOf(resource_kind_type));
        }

        if (resource_kind_sub_type != null && !resource_kind_sub_type.isEmpty()) {
            out.setSubType(CommonConstants.ResourceKindSubtype.valueOf(resource_kind_sub_type));
        }

        out.setEarlyWarningAlertEnabled(early_warning_alert_enabled);

        if (adapters != null && !adapters.isEmpty()) {
            Type adapterType = new TypeToken<List<AdapterInfo>>(){}.getType();
            List<AdapterInfo> adaptersList = gson.fromJson(adapters, adapterType);

            Map<XDBDocumentID, AdapterInfo> adaptersMap = new HashMap<XDBDocumentID, AdapterInfo>();
            // Each adapter is keyed by its own adapter id; if two entries share an id, the later
            // one in the list replaces the earlier.
            for (AdapterInfo adapter : adaptersList) {
                adaptersMap.put(adapter.getAdapterId(), adapter);
            }
            out.setAdaptersInDB(adaptersMap);
        }
        if (business_tier_info != null && !business_tier_info.isEmpty()) {
            BusinessServiceTierInfo info = gson.fromJson(business_tier_info, BusinessServiceTierInfo.class);
            out.setBusinessServiceTierInfo(info);
        }

        if (group_settings != null && !group_settings.isEmpty()) {
            GroupSettings grp = gsonForRuleSettings.fromJson(group_settings, GroupSettings.class);
            out.setGroupSettings(grp);
        }

        if (credential_id != null) {
            XDBDocumentID id = new XDBDocumentID();
            id.setType(ObjectType.CREDENTIAL);
            id.setUUID(credential_id.toString());
            out.setCredentialId(id);
        }
        out.setInformation(information);

        out.setLastMaintenanceDate(last_maintenance_date);
        out.setMaintenanceExpirationDate(maintenance_expire_date);
        out.setLastCapacityComputationTime(ciq_last_compute_time);
        out.setLastBackgroundCapacityComputationTime(ciq_bg_last_compute_time);
        out.setLastCapacityPreComputationTrueTime(ciq_pre_last_compute_time);
        out.setMigrationSource(migration_source);
        if(certificate_ids != null && !certificate_ids.isEmpty()) {
            Type collectionType = new TypeToken<List<String>>(){}.getType();
            List<String> cerIdList = gson.fromJson(certificate_ids, collectionType);
            out.setTrustedCertificateIds(cerIdList);
        }

        out.setMaintenanceScheduleUUID(maintenanceScheduleUUID);

        return out;
    }

    /**
     * Get the Postgres-specific metric IDs in an ANSI SQL array-ish format.
     * SQLITE and Postgres have different syntax for metric calculated IDs table
     * @param isPostgres true if Postgres
     * @return string representing the metric IDs in the table
     */
    public static String getMetricIdSqlArrayString(Collection<Integer> metric_ids, boolean isPostgres) {
        // Example: [5, null, 9] gives "ARRAY[5,9]" for either database, while null or empty input
        // gives "ARRAY[]::int[]" on Postgres and "ARRAY[]" elsewhere.
        String retVal;

        if(metric_ids != null && !metric_ids.isEmpty()) {
            Iterator<Integer> iter = metric_ids.iterator();
            // Null elements are removed from the caller's collection itself, not from a copy, so
            // the passed collection is changed by this call.
            while(iter.hasNext()){
                if(iter.next() == null){
                    iter.remove();
                }
            }
            // If every element was null, Postgres gets the lowercase array[]::int[] form, while
            // other databases fall through to the builder and get "ARRAY[]".
            if (metric_ids.isEmpty() && isPostgres) {
                retVal =  "array[]::int[]";
            } else {
                // Ids are joined with commas in the collection's iteration order, which for a
                // HashSet is not sorted; non-empty output carries no ::int[] cast on either
                // database.
                StringBuilder builder = new StringBuilder("ARRAY[");
                boolean bFirst = true;
                for (Integer id : metric_ids) {
                    if (id != null) {
                        if (! bFirst) {
                            builder.append(",");
                        }
                        builder.append(id);
                        bFirst = false;
                    }
                }
                builder.append("]");
                retVal = builder.toString();
            }
        } else  {
            retVal = "ARRAY[]";
            if (isPostgres) {
                retVal += "::int[]";
            }
        }

        return retVal;
    }

    /**
     * Get the Postgres-specific metric IDs in an ANSI SQL array-ish format.
     * SQLITE and Postgres have different syntax for metric calculated IDs table
     * @param isPostgres true if Postgres
     * @return string representing the metric IDs in the table
     */
    public String getMetricIdSqlArrayString(boolean isPostgres) {
        // Renders this object's metric_ids, so nulls are stripped from that field's set as a side
        // effect.
        return getMetricIdSqlArrayString(metric_ids, isPostgres);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // super.equals runs before the class check, so the base class decides first; relationships
        // are then compared as JSON text, so the same relations in a different order are unequal.
        if (!super.equals(o)) {
            return false;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceDataSqlImpl that = (ResourceDataSqlImpl) o;

        if (relationships != null ? !relationships.equals(that.relationships) : that.relationships != null) {
            return false;
        }
        if (metric_ids != null ? !metric_ids.equals(that.metric_ids) : that.metric_ids != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the base hash with the same two fields equals compares, so equal objects keep
        // equal hashes.
        int result = super.hashCode();
        result = prime * result + ((relationships == null) ? 0 : relationships.hashCode());
        result = prime * result + ((metric_ids != null) ? metric_ids.hashCode() : 0);

        return result;
    }

    /**
     * Round-trip check that builds a ResourceData with two relations, two adapters and two rule
     * groups, converts it to this class and back, and prints whether the included resources, the
     * rule-group count and the second rule group come back equal.
     */
    public static void main(String[] argv) {
        ResourceData in = new ResourceData();
        XDBDocumentID id = new XDBDocumentID();
        id.setInternalId(1);
        id.setUUID(UUID.randomUUID().toString());
        id.setType(ObjectType.RESOURCE);
        in.setId(id);
        RelationResourceId relation1 = new RelationResourceId();
        XDBDocumentID id1 = new XDBDocumentID();
        id1.setInternalId(2);
        id1.setUUID(UUID.randomUUID().toString());
        id1.setType(ObjectType.RESOURCE);
        relation1.setResourceId(id1);
        relation1.setRelation("CHILD");
        relation1.setAdapterInstanceId(10);


        // id2 starts as a copy of id1 and differs from it in its internal id, so the two adapters
        // get separate keys.
        XDBDocumentID id2 = new XDBDocumentID(id1);
        id2.setInternalId(3);
        RelationResourceId relation2 = new RelationResourceId();
        relation2.setResourceId(id2);
        relation2.setRelation("CHILD");
        relation2.setAdapterInstanceId(10);
        in.setRelationResourceIds(Arrays.asList(relation1, relation2));

        Map<XDBDocumentID, AdapterInfo> adapterMap = new HashMap<XDBDocumentID, AdapterInfo>();

        AdapterInfo one = new AdapterInfo();
        one.setLastModified(System.currentTimeMillis());
        one.setAdapterId(id1);
        one.setStateInDB(CommonConstants.ResourceStateEnum.RESOURCE_STATE_NOTEXISTING);

        AdapterInfo two = new AdapterInfo();
        two.setLastModified(100L);
        two.setAdapterId(id2);
        two.setStateInDB(CommonConstants.ResourceStateEnum.RESOURCE_STATE_STOPPED);
        adapterMap.put(id1, one);
        adapterMap.put(id2, two);
        in.setAdaptersInDB(adapterMap);

        GroupSettings settings = new GroupSettings();
        RuleCondition condition = new NumericCondition(12.3, NumericCondition.Operator.EQUALS);
        Rule rule = new MetricPropertyRule(MetricKey.parseMetricKey("cpu:usage"), condition);
        Rule rule2 = new MetricPropertyRule(MetricKey.parseMetricKey("host:cpu"), condition);

        RuleGroup ruleGroup = new RuleGroup(new ResourceKindKey("VMWARE", "VM"), Arrays.asList(rule));
        RuleGroup ruleGroup2 = new RuleGroup(new ResourceKindKey("VMWARE", "HOST"), Arrays.asList(rule, rule2));
        settings.setRuleGroups(Arrays.asList(ruleGroup, ruleGroup2));
        settings.setIncludingResources(new HashSet<UUID>(Arrays.asList(UUID.randomUUID(), UUID.randomUUID())));
        in.setGroupSettings(settings);


        // Exercises both directions: the constructor serializes and toResourceData parses.
        ResourceDataSqlImpl sqlImpl = new ResourceDataSqlImpl(in);
        ResourceData out = sqlImpl.toResourceData();
        GroupSettings settingsOut = out.getGroupSettings();

        System.out.println(settingsOut.getIncludingResources().equals(settings.getIncludingResources()));
        System.out.println(settingsOut.getRuleGroups().size() == settings.getRuleGroups().size());
        System.out.println(settingsOut.getRuleGroups().get(1).equals(settings.getRuleGroups().get(1)));
    }
}
