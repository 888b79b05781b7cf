/*
 * Holds the state shared by resource records, written to and read from XML by XStream through the
 * field aliases, and offers a copy path, an identity rule and a deep comparison. initFrom copies
 * most fields through the setters, so relation lists are filtered and re-sorted on the way in,
 * while the metric-id set, adapter map and other objects are shared by reference. equals and
 * hashCode depend only on the resource key, whereas isSameAs compares content field by field with
 * null-tolerant helpers. Adapter states come from the local resource cache bean when it is
 * present, and otherwise from the stored AdapterInfo entries.
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.util.XmlListConverter;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base data model for resources, e.g. ResourceData.
 */

public abstract class ResourceCommonData extends AbstractSerializableData {

    private static final long serialVersionUID = 7547492123765664192L;

    static Logger logger = LoggerFactory.getLogger(ResourceCommonData.class);

    @XStreamAlias("CreationTime")
    private long creationTime;

    @XStreamAlias("ResourceKey")
    private ResourceKey resourceKey;

    @XStreamAlias("AttributePackageId")
    private XDBDocumentID attributePackageId;

    /**
     * Each relation is written as a repeated Relationship element with no wrapping list element;
     * the setter keeps the list sorted with RelationshipIdComparator.
     */
    @XStreamImplicit(itemFieldName = "Relationship")
    private List<RelationResourceId> relationResourceIds;

    @XStreamAlias("MetricKeyId")
    @XStreamConverter(XmlListConverter.class)
    private Set<Integer> metricKeyIds;

    @XStreamAlias("DTEnabled")
    private Boolean dtEnabled;

    @XStreamAlias("Latitude")
    private Double latitude;

    @XStreamAlias("Longitude")
    private Double longitude;

    @XStreamAlias("MonitoringInterval")
    private Integer monitoringInterval;

    @Deprecated
    @XStreamAlias("MaintenanceScheduleId")
    private XDBDocumentID maintenanceScheduleId;

    @XStreamAlias("ResourceKindType")
    private CommonConstants.ResourceKindType type;

    @XStreamAlias("ResourceKindSubtype")
    private CommonConstants.ResourceKindSubtype subType;

    @XStreamAlias("SMPackageId")
    private XDBDocumentID smPackageID;

    @XStreamAlias("EarlyWarningAlertEnabled")
    private Boolean earlyWarningAlertEnabled;

    /**
     * Defaults to RESOURCE_STATE_NORMAL, so a newly constructed resource has a non-null flag for
     * isSameAs, which calls equals on it.
     */
    @XStreamAlias("ResourceFlag")
    private CommonConstants.ResourceFlagEnum flag = CommonConstants.ResourceFlagEnum.RESOURCE_STATE_NORMAL;

    /**
     * Keyed by adapter id and written as implicit entries; when read back, each entry's adapterId
     * field supplies its key. addOrUpdateAdapterInfo creates the map when it is first needed.
     */
    @XStreamImplicit(keyFieldName = "adapterId")
    private Map<XDBDocumentID, AdapterInfo> adapters;

    @XStreamAlias("BusinessServiceInfo")
    private BusinessServiceTierInfo businessServiceTierInfo;

    @XStreamAlias("GroupSettings")
    private GroupSettings groupSettings;

    @XStreamAlias("CredentialId")
    private XDBDocumentID credentialId;

    @XStreamAlias("Information")
    private String information;

    @XStreamAlias("LastMaintenceTime")
    private Long lastMaintenanceDate;

    @XStreamAlias("MaintenanceExpirationTime")
    private Long maintenanceExpirationDate;

    @XStreamAlias("LastCapacityComputationTime")
    private Long lastCapacityComputationTime;

    @XStreamAlias("LastBackgroundCapacityComputationTime")
    private Long lastBackgroundCapacityComputationTime;

    @XStreamAlias("LastCapacityPreComputationTrueTime")
    private Long lastCapacityPreComputationTrueTime;

    @XStreamAlias("MigrationSource")
    private String migrationSource;

    /**
     * Orders relations by relation name, then by related resource UUID, both compared
     * case-insensitively. Example: ("child", "B1") sorts before ("Parent", "a0") because "child" <
     * "parent", and relations named "Parent" and "parent" fall back to their UUIDs. Both resource
     * ids must be non-null, which is why setRelationResourceIds drops entries with a null id
     * before sorting.
     */
    public static class RelationshipIdComparator implements Comparator<RelationResourceId> {

        @Override
        public int compare(RelationResourceId o1, RelationResourceId o2) {
            int rc = o1.getRelation().compareToIgnoreCase(
                    o2.getRelation());
            if (rc == 0)
                rc = o1.getResourceId().getUUID()
                        .compareToIgnoreCase(o2.getResourceId().getUUID());
            return rc;
        }
    }

    /**
     * Constructs an empty ResourceCommonData object.
     */
    public ResourceCommonData() {
        super();
    }

    /**
     * Copy constructor that delegates to initFrom, which also gives the new id this subclass's
     * object type.
     */
    public ResourceCommonData(ResourceCommonData obj) {
        super();
        initFrom(obj);
    }

    protected void initFrom(ResourceCommonData obj) {
        // The id is wrapped in a new XDBDocumentID and then retyped with getObjectType, so a copy
        // carries its own object type rather than the source's.
        setId(new XDBDocumentID(obj.getId()));
        getId().setType(getObjectType());
        // The metric-id set, adapter map, group settings and tier info are assigned by reference,
        // so later changes made through either object, such as addMetricKeyIds, show up in both.
        setMetricKeyIds(obj.getMetricKeyIds());
        // The getter hands over a read-only view; the setter copies it into a new list, and an
        // empty source leaves this object's relations as they were.
        setRelationResourceIds(obj.getRelationResourceIds());
        setResourceKey(obj.getResourceKey());
        setCreationTime(obj.getCreationTime());
        setDtEnabled(obj.isDtEnabled());
        setEarlyWarningAlertEnabled(obj.isEarlyWarningAlertEnabled());
        setFlag(obj.getFlag());
        setMonitoringInterval(obj.getMonitoringInterval());
        setSubType(obj.getSubType());
        setType(obj.getType());
        setAdaptersInDB(obj.getAdaptersFromDB());
        setLatitude(obj.getLatitude());
        setLongitude(obj.getLongitude());
        setBusinessServiceTierInfo(obj.getBusinessServiceTierInfo());
        setGroupSettings(obj.getGroupSettings());
        setCredentialId(obj.getCredentialId());
        setInformation(obj.getInformation());
        setLastMaintenanceDate(obj.getLastMaintenanceDate());
        setMaintenanceExpirationDate(obj.getMaintenanceExpirationDate());
        setLastCapacityComputationTime(obj.getLastCapacityComputationTime());
        setLastBackgroundCapacityComputationTime(obj.getLastBackgroundCapacityComputationTime());
        setLastCapacityPreComputationTrueTime(obj.getLastCapacityPreComputationTrueTime());
        setMigrationSource(obj.getMigrationSource());
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null.
     */
    private static <T> boolean isSame(T one, T two) {
        if (one == null) {
            return two == null;
        }
    	return one.equals(two);
    }

    /**
     * Treats null and the empty string as the same value. Example: (null, "") and ("", null) give
     * true, (null, "x") gives false, and ("a", "A") gives false because the final check is
     * case-sensitive.
     */
    private static boolean isSameString(String one, String two) {
        if (one == null && two == null) {
            return true;
        }else if (one == null) {
            return two.isEmpty();
        }else if(two == null) {
            return one.isEmpty();
        }

        return one.equals(two);
    }

    /**
     * Order-insensitive comparison: null equals empty, sizes must match, and then sorted copies
     * are compared element by element with RelationResourceId.equals. Example: [(b,u2),(a,u1)] and
     * [(a,u1),(b,u2)] sort to the same list and match. The caller's collections are not reordered.
     */
    private static boolean isSameRelations(Collection<RelationResourceId> one, Collection<RelationResourceId> two) {
        if (one == null && two == null) {
            return true;
        }else if (one == null) {
            return two.isEmpty();
        }else if(two == null) {
            return one.isEmpty();
        }
        else if (one.size() != two.size()){
            return false;
        }
        List<RelationResourceId> oneList = new ArrayList<RelationResourceId>(one);
        List<RelationResourceId> twoList = new ArrayList<RelationResourceId>(two);
        Collections.sort(oneList, new RelationshipIdComparator());
        Collections.sort(twoList, new RelationshipIdComparator());
        return oneList.equals(twoList);
    }

    /**
     * Null matches empty; otherwise sizes must match, and each adapter in one must be found in two
     * under its own adapter id and be equal to the value stored there.
     */
    private static boolean isSameAdapters(Map<XDBDocumentID, AdapterInfo> one, Map<XDBDocumentID, AdapterInfo> two) {
        if (one == null && two == null) {
            return true;
        }else if (one == null) {
            return two.isEmpty();
        }else if(two == null) {
            return one.isEmpty();
        }
        else if (one.size() != two.size()){
            return false;
        }
        for (AdapterInfo adapter : one.values()) {
            XDBDocumentID id = adapter.getAdapterId();
            if (!(two.containsKey(id) && two.get(id).equals(adapter))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Null and empty lists are interchangeable; non-empty lists are compared with List.equals, so
     * the order of rule groups matters.
     */
    private static boolean isSameRuleGroup(List<RuleGroup> one, List<RuleGroup> two) {
        if (one == null && two == null) {
            return true;
        }else if (one == null) {
            return two.isEmpty();
        }else if(two == null) {
            return one.isEmpty();
        }
        else if (one.size() != two.size()){
            return false;
        } else {
            // same size, so the rule contents decide
            return one.equals(two);
        }
    }

    /**
     * Unlike the other helpers, a null settings object does not match one with empty content.
     * Including resources, excluding resources and autoResolveMembership must all match before the
     * rule groups are compared.
     */
    private static boolean isSameGroupSettings(GroupSettings one, GroupSettings two) {
        if (one == null && two == null) {
            return true;
        }else if (one == null || two == null) {
            return false;
        }

        // if both not null
        boolean retVal = isSame(one.getIncludingResources(), two.getIncludingResources()) && isSame(one.getExcludingResources(), two.getExcludingResources())
                && (one.autoResolveMembership == two.autoResolveMembership);

        if(!retVal) {
            return false;
        }
        else {
            List<RuleGroup> ruleGroup1 = one.getRuleGroups();
            List<RuleGroup> ruleGroup2 = two.getRuleGroups();
            return isSameRuleGroup(ruleGroup1, ruleGroup2);
        }
    }


    /**
     * Deep content comparison, unlike equals, which looks only at the resource key. This object's
     * id, resource key and flag must be non-null because equals is called on them. Metric ids use
     * Set.equals, so a TreeSet and a HashSet holding the same numbers match; strings, relations,
     * adapters and rule groups treat null like empty through the helpers above.
     */
    public boolean isSameAs(ResourceData o) {
        boolean retVal =  this.id.equals(o.id)
            && this.getResourceKey().equals(o.getResourceKey())
            && (this.getCreationTime() == o.getCreationTime())
            && this.getFlag().equals(o.getFlag())
            && isSame(this.isDtEnabled(), o.isDtEnabled())
            && isSame(this.isEarlyWarningAlertEnabled(), o.isEarlyWarningAlertEnabled())
            && isSame(this.getMonitoringInterval(), o.getMonitoringInterval())
            && isSame(this.getLatitude(), o.getLatitude())
            && isSame(this.getLongitude(), o.getLongitude())
            && isSame(this.getCredentialId(), o.getCredentialId())
            && isSame(this.getMaintenanceExpirationDate(), o.getMaintenanceExpirationDate())
            && isSame(this.getMetricKeyIds(), o.getMetricKeyIds())
            && isSame(this.getBusinessServiceTierInfo(), o.getBusinessServiceTierInfo())
            && isSameGroupSettings(this.getGroupSettings(), o.getGroupSettings())
            && isSameRelations(this.getRelationResourceIds(), o.getRelationResourceIds())
            && isSameAdapters(this.getAdaptersFromDB(), o.getAdaptersFromDB())
            && isSameString(this.getMigrationSource(), o.getMigrationSource())
            && isSameString(this.getInformation(), o.getInformation());
        return retVal;
    }


    @Override
    protected void initFrom(IXDBSerializable data) {
        // The cast throws ClassCastException for data that is not a ResourceCommonData.
        initFrom((ResourceCommonData)data);
    }


    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        // Identity rests on the resource key alone: two instances with the same key are equal even
        // when their ids or other fields differ, and two instances with null keys are equal.
        // hashCode uses the same key, which keeps hashed collections consistent.
        if (!result && o instanceof ResourceCommonData) {
            ResourceCommonData oth = (ResourceCommonData) o;
            result = (resourceKey == null && oth.resourceKey == null) ||
                     (resourceKey != null && resourceKey.equals(oth.resourceKey));
        }
        return result;
    }

    @Override
    public int hashCode() {
        return (resourceKey != null ? resourceKey.hashCode() : 0);
    }

    public static XStream getBasicXStream() {
        // StaxDriver reads and writes the XML through StAX. Only this class's annotations are
        // processed here; subclasses add their own, as ResourceData.getXStream does.
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(ResourceCommonData.class);
        // NO_REFERENCES writes each shared object in full instead of as a reference path, so each
        // document stands on its own but cyclic object graphs cannot be written.
        xstream.setMode(XStream.NO_REFERENCES);
        // XDBDocumentID values go through XDBDocumentIDConverter instead of XStream's default
        // reflection handling.
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    /**
     * @return the resourceKey
     */
    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    /**
     * @param resourceKey
     *            the resourceKey to set
     */
    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    /**
     * Returns the resource's relations, sorted by relation name and then by
     * related resource UUID.
     *
     * @return An unmodifiable sorted list of relations.
     */
    public List<RelationResourceId> getRelationResourceIds() {
        // A null list, such as before any relations have been set, reads as an empty list.
        if (relationResourceIds == null) {
            return Collections.emptyList();
        }
        // The view wraps the current list; a later setter call replaces the field with a new list,
        // so views taken earlier keep the old contents.
        return Collections.unmodifiableList(relationResourceIds);
    }

    /**
     * @param relationResourceIds
     *            See {@link #getRelationResourceIds()} The list is copied and
     *            sorted; a null or empty list leaves the current value unchanged.
     */
    public void setRelationResourceIds(
            List<RelationResourceId> relationResourceIds) {
        if (relationResourceIds == null || relationResourceIds.isEmpty()) {
            return;
        }
        // Copying keeps the caller's list untouched by the filtering and sorting below.
        this.relationResourceIds = new ArrayList<RelationResourceId>(
                relationResourceIds);
        // remove invalid item
        Iterator<RelationResourceId> iter = this.relationResourceIds.iterator();
        while (iter.hasNext()) {
            RelationResourceId id = iter.next();
            // Entries without a resource id are logged and dropped because
            // RelationshipIdComparator dereferences the resource id and would fail on them.
            if (id.getResourceId() == null) {
                logger.error("resource id:" + getId() + ", resource key:"
                        + getResourceKey() + " has a null relation resource:" + id);
                iter.remove();
            }
        }
        // If every entry was dropped, the field becomes an empty list, not null.
        if (!this.relationResourceIds.isEmpty()) {
            Collections.sort(this.relationResourceIds,
                             new RelationshipIdComparator());
        }
    }

    /**
     * @return the metricKeyIds
     */
    public Set<Integer> getMetricKeyIds() {
        return metricKeyIds;
    }

    /**
     * @param metricKeyIds
     *            the metricKeyIds to set
     */
    public void setMetricKeyIds(Set<Integer> metricKeyIds) {
        this.metricKeyIds = metricKeyIds;
    }

    /**
     * Add metric keyIds
     *
     * @param metricKeyIds
     */
    public void addMetricKeyIds(Collection<Integer> metricKeyIds) {
        // A null argument is ignored.
        if (metricKeyIds == null) {
            return;
        }
        if (this.metricKeyIds == null) {
            // The first batch creates a TreeSet, so ids are kept in ascending order and duplicates
            // collapse; for example, adding [7, 3, 7] gives {3, 7}. Later batches add to whatever
            // set is already held, which may be shared with another instance after initFrom or
            // setMetricKeyIds.
            this.metricKeyIds = new TreeSet<Integer>(metricKeyIds);
        } else {
            this.metricKeyIds.addAll(metricKeyIds);
        }
    }

    public Boolean isDtEnabled() {
        return dtEnabled;
    }


    public void setDtEnabled(Boolean dtEnabled) {
        this.dtEnabled = dtEnabled;
    }

    public Integer getMonitoringInterval() {
        return monitoringInterval;
    }

    public void setMonitoringInterval(Integer monitoringInterval) {
        this.monitoringInterval = monitoringInterval;
    }

    public CommonConstants.ResourceKindType getType() {
        return type;
    }

    public void setType(CommonConstants.ResourceKindType type) {
        this.type = type;
    }

    public CommonConstants.ResourceKindSubtype getSubType() {
        return subType;
    }

    public void setSubType(CommonConstants.ResourceKindSubtype subType) {
        this.subType = subType;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public Boolean isEarlyWarningAlertEnabled() {
        return earlyWarningAlertEnabled;
    }

    public void setEarlyWarningAlertEnabled(Boolean earlyWarningAlertEnabled) {
        this.earlyWarningAlertEnabled = earlyWarningAlertEnabled;
    }

    public CommonConstants.ResourceFlagEnum getFlag() {
        return flag;
    }

    public void setFlag(CommonConstants.ResourceFlagEnum flag) {
        this.flag = flag;
    }

    public Set<XDBDocumentID> getAdapterIds() {
        if (adapters != null) {
            // Returns the map's live key set, so it reflects later adapter additions, and removing
            // a key from it removes that adapter.
            return adapters.keySet();
        }
        return Collections.emptySet();
    }

    public Map<XDBDocumentID, AdapterInfo> getAdaptersFromDB() {
        return adapters;
    }

    public void setAdaptersInDB(Map<XDBDocumentID, AdapterInfo> adapters) {
        this.adapters = adapters;
    }
    /**
     * Change the latitude of the resource
     * @param latitude latitude to set
     */
    public void setLatitude(Double latitude){
        this.latitude = latitude;
    }

    /**
     * @return returns the latitude of the resource
     */
    public Double getLatitude(){
        return this.latitude;
    }

    /**
     * Change the longitude of the resource
     * @param longitude longitude to set
     */
    public void setLongitude(Double longitude){
        this.longitude = longitude;
    }

    /**
     * @return  returns the longitude of the resource
     */
    public Double getLongitude(){
        return this.longitude;
    }

    public Set<XDBDocumentID> getAdaptersIdSet(Collection<CommonConstants.ResourceStateEnum> states) {
        Set<XDBDocumentID> retVal = new HashSet<XDBDocumentID>();
        // Returns an empty set when no adapters are stored.
        if (adapters == null) return retVal; // empty set
        Map<XDBDocumentID, CommonConstants.ResourceStateEnum> adapterAndState = getAdapterState();
        for (Map.Entry<XDBDocumentID, CommonConstants.ResourceStateEnum> entry : adapterAndState
                .entrySet()) {
            // A null filter selects every adapter with a known state. Adapters whose state is
            // missing from the cache never appear, because getAdapterState leaves them out.
            if (states == null || states.contains(entry.getValue())) {
                retVal.add(entry.getKey());
            }
        }
        return retVal;
    }


    /**
     * Returns true as soon as one adapter's state is in the given collection, and false when there
     * are no adapters or none match; states must be non-null.
     */
    public boolean hasAdapterState(Collection<CommonConstants.ResourceStateEnum> states) {
        if (adapters != null) {
            Map<XDBDocumentID, CommonConstants.ResourceStateEnum> adapterAndState = getAdapterState();
            for (Map.Entry<XDBDocumentID, CommonConstants.ResourceStateEnum> entry : adapterAndState
                    .entrySet()) {
                if (states.contains(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries are keyed by the adapter's own id, so adding an adapter whose id is already present
     * replaces the earlier entry.
     */
    public void addOrUpdateAdapterInfo(AdapterInfo adapter) {
        if (adapters == null) {
            adapters = new HashMap<XDBDocumentID, AdapterInfo>();
        }
        logger.debug("addOrUpdateAdapterInfo id: {} ", adapter.getAdapterId());
        adapters.put(adapter.getAdapterId(), adapter);
    }


    /**
     * This method returns Map of <AdapterId, ResourceStateEnum>, taken from the
     * resource cache when it is available and otherwise from the stored
     * adapter info.
     *
     * @return Map of <AdapterId, ResourceStateEnum>
     */

    public Map<XDBDocumentID, CommonConstants.ResourceStateEnum> getAdapterState() {
        if (adapters == null || adapters.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<XDBDocumentID, CommonConstants.ResourceStateEnum> retVal = new HashMap<XDBDocumentID, CommonConstants.ResourceStateEnum>(adapters.size());
        // The caching service bean is looked up on every call. When the bean or its resource cache
        // is absent, the state stored with each AdapterInfo is used instead.
        IResourceDataCachingService caching = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
        if (caching == null || caching.getResourceCache() == null) {
            for (XDBDocumentID id : adapters.keySet()) {
                AdapterInfo dbState =  adapters.get(id);
                retVal.put(id, dbState.getStateFromDB());
            }
            return retVal;
        }

        ResourceCache cache = caching.getResourceCache();
        // With a cache, each adapter's state is read by the resource's and the adapter's internal
        // ids. Adapters with no cached state are left out, so the map can be smaller than the
        // adapter map. Example: three adapters with two cached states give a two-entry map and one
        // warning.
        for (XDBDocumentID id : adapters.keySet()) {

            CommonConstants.ResourceStateEnum state = cache.getCachedAICurrentState(
                    this.id.getInternalId(), id.getInternalId());
            if (state != null) {
                retVal.put(id, state);
            }else {
                // make warning to help debug
                logger.warn(" cannot find cached ResourceStateEnum, for resource :"
                        + this.id.getInternalId());
            }
        }
        return retVal;
    }

    /**
     * getAdapterState never returns null, so this returns null only for an adapter that is unknown
     * or has no cached state.
     */
    public CommonConstants.ResourceStateEnum getStateForAdapter(XDBDocumentID ai){
        Map<XDBDocumentID, CommonConstants.ResourceStateEnum> adapterState = getAdapterState();
        if (adapterState != null){
            return adapterState.get(ai);
        }
        return null;
    }

    /**
     * @return resource kind id like"adapterKind|resourcekind"
     */
    public String getResourceKindId() {
        // Joins adapter kind and resource kind with a bar; for example, kinds "A" and "B" give
        // "A|B". Requires a non-null resource key.
        return resourceKey.getAdapterKind() + "|"
                + resourceKey.getResourceKind();
    }

    /**
     * @return the businessServiceTierInfo
     */
    public BusinessServiceTierInfo getBusinessServiceTierInfo() {
        return businessServiceTierInfo;
    }

    /**
     * @param businessServiceTierInfo
     *            the businessServiceTierInfo to set
     */
    public void setBusinessServiceTierInfo(
            BusinessServiceTierInfo businessServiceTierInfo) {
        this.businessServiceTierInfo = businessServiceTierInfo;
    }

    public GroupSettings getGroupSettings() {
        return groupSettings;
    }

    public void setGroupSettings(GroupSettings groupSettings) {
        this.groupSettings = groupSettings;
    }

    public XDBDocumentID getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(XDBDocumentID credentialId) {
        this.credentialId = credentialId;
    }

    /**
     * @return the information
     */
    public String getInformation() {
        return information;
    }

    /**
     * @param information
     *            the information to set
     */
    public void setInformation(String information) {
        this.information = information;
    }

    public Long getLastMaintenanceDate() {
        return lastMaintenanceDate;
    }

    public void setLastMaintenanceDate(Long lastMaintenanceDate) {
        this.lastMaintenanceDate = lastMaintenanceDate;
    }

    public Long getMaintenanceExpirationDate() {
        return maintenanceExpirationDate;
    }

    public void setMaintenanceExpirationDate(Long maintenanceExpirationDate) {
        this.maintenanceExpirationDate = maintenanceExpirationDate;
    }

    public Long getLastCapacityComputationTime() {
        return lastCapacityComputationTime;
    }

    public void setLastCapacityComputationTime(Long lastCapacityComputationTime) {
        this.lastCapacityComputationTime = lastCapacityComputationTime;
    }

    public Long getLastBackgroundCapacityComputationTime() {
        return lastBackgroundCapacityComputationTime;
    }

    public void setLastBackgroundCapacityComputationTime(
        Long lastBackgroundCapacityComputationTime) {
        this.lastBackgroundCapacityComputationTime = lastBackgroundCapacityComputationTime;

    }

    public Long getLastCapacityPreComputationTrueTime() {
        return lastCapacityPreComputationTrueTime;
    }

    public void setLastCapacityPreComputationTrueTime(Long lastCapacityPreComputationTrueTime) {
        this.lastCapacityPreComputationTrueTime = lastCapacityPreComputationTrueTime;
    }

    public String getMigrationSource() {
        return migrationSource;
    }

    public void setMigrationSource(String migrationSource) {
        this.migrationSource = migrationSource;
    }
}
