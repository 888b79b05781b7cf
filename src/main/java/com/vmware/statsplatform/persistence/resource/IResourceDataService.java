package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.integrien.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.ICIQTimeStampsStorage;
import com.vmware.statsplatform.persistence.cache.CachedRelationResourceId;
import com.vmware.statsplatform.persistence.impl.ResourceSearchResult;
import com.vmware.statsplatform.persistence.metadata.DtPlugin;
import com.vmware.statsplatform.persistence.utility.resource.search.ResourceSearchQueryParam;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.MaintenanceScheduleSearchParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;
import com.vmware.vcops.platform.common.CredentialKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resource Data Interface for Resource Data Services
 */
public interface IResourceDataService extends ICIQTimeStampsStorage {
	/**
	 * Reads the next internal resource id from the database; setNextResourceIdForMigration is its
	 * setter counterpart.
	 */
	public int getNextResourceIdFromDB();
	public List<Integer> insertResourcesForMigration(List<ResourceData> resources);
	/**
	 * After migrating resources with their existing ids, set this above the highest one, or newly
	 * created resources could be given an id that is already taken.
	 */
	public void setNextResourceIdForMigration(int id);
	public void insertCollectorsForMigration(List<CollectorInfo> list);
	public void insertCollectorGroupsForMigration(List<CollectorGroup> list);
	public List<Credential> getAllCredentialsForMigration();
	public void insertCredentialsForMigration(List<Credential> list);
    public List<MaintenanceSchedule> getAllMaintenanceSchedulesForMigration();
    public void insertMaintenanceScheduleForMigration(List<MaintenanceSchedule> list);
	public List<CollectorInfo> fetchAllCollectorsForMigration();
    /**
     * Adapter through which resource changes are reflected into historical resources; see
     * IResourceToHistoricalResourceAdapter.
     */
    public void setHisAdapter(IResourceToHistoricalResourceAdapter hisAdapter);

    /**
     * Keys are internal resource ids; values are the maintenance schedule UUID stored on each
     * resource, as set by updateResourceMaintenanceUUID.
     */
    public Map<Integer, UUID> fetchScheduledMaintainedResource();
    public IResourceToHistoricalResourceAdapter getHisAdapter();

	public List<ResourceData> fetchAll();
    /**
     * remove all resources
     */
    public void removeAllResources();
	public List<ResourceData> fetchResources(String adapterKind, String resourceKind, String resourceIdentifier);

	/**
	 * Resources are looked up by three kinds of id: XDBDocumentID here, internal Integer ids in
	 * getByInternalId(s), and UUIDs in getByUuids. Use the lookup that matches the id in hand.
	 */
	public List<ResourceData> fetchByIDs(Collection<XDBDocumentID> resourceIds);
	public ResourceData fetchById(XDBDocumentID resourceId);

    /**
     *
     * @param id (Integer) the int id of the Resource
     * @return  the resource data with out any nested object retrieved.
     */
    public ResourceData getByInternalId(Integer id);

    public Collection<ResourceData> getByUuids(Collection<UUID> resourceUuids);

    /**
     * Keyed by internal resource id with a Long per resource; fetchScheduledMaintainedResource is
     * the schedule-based counterpart.
     */
    public Map<Integer, Long> fetchManuallyMaintainedResource();


    public List<ResourceData> getByInternalIds(Collection<Integer> ids);

	/**
	 * given a list of XDBDocumentID, query the resource list using the doc id of each resource
	 */
	public List<ResourceData> getByIdList(List<XDBDocumentID> ids);

	public List<ResourceData> getByFlag(ResourceFlagEnum flag);

	public void updateResourceFlags(Collection<UUID> uuids, ResourceFlagEnum flag);

	/**
	 * Both maintenance updates address resources by internal int id, not by UUID or document id.
	 */
	public void updateResourceMaintenanceUUID(List<Integer> resourceIDs, UUID msUUID);
	public void updateResourceMaintenanceExpirationDate(List<Integer> resourceIDs,Long expirationDate);
	/**
	 * returns the subset of the given resources that can be deleted
	 */
	public List<UUID> getAllResourcesForDeletion(List<UUID> resourceIDs, long startTime);
	public List<XDBDocumentID> getByCredentialUuids(Collection<UUID> credentialUuids);

	public void deleteByInternalIds(Collection<Integer> ids);

	public XDBDocumentID insert(ResourceData resourceData);
	public boolean insertOrUpdate(ResourceData resourceData);
	public void update(ResourceData resourceData);

	/**
	 * Result of insertOrUpdateResources, split into new and updated resources keyed by document
	 * id. Both maps start empty rather than null, so callers can iterate them directly; capacity 0
	 * keeps empty results small.
	 */
	public static class ResourceInsertUpdateResult {
		public Map<XDBDocumentID, ResourceData> newResources = new HashMap<XDBDocumentID, ResourceData>(0); // maps resource id to resource data for new resources.
		public Map<XDBDocumentID, ResourceData> updateResources = new HashMap<XDBDocumentID, ResourceData>(0); // maps resource id to resource data for updated resources.
	}

    public ResourceInsertUpdateResult insertOrUpdateResources(Collection<ResourceData> resourceDataCollection);

	public void updateResourceStates(Map<Integer, Map<Integer,ResourceStateEnum>> resourceResourceStateMap) ;

	public void addMetricKeyIdsToResource(String resourceKey, Collection<Integer> metricIdList);

    public Map<UUID, Set<Integer>> getResourceMetrics(Set<UUID> resourceIds);

    public Map<Integer, Set<Integer>> getResourceMetricsByIntIds(Set<Integer> resourceIds);

    /**
     * Selects which fields getResourceAdvancedFields reads, so callers pass only the ones they
     * need.
     */
    public static enum AdvancedFieldEnumInternal{
    	DT_ENABLED,
    	MONITORING_INTERVAL,
    	EARLY_WARNING_ENABLED,
    	LATITUDE,
    	LONGITUDE,
    	FLAG,
    	LAST_MAINTENANCE_TIME,
    	MAINT_EXPIRATION_TIME,
    	DESCRIPTION,
    	TRUSTED_CERTIFICATE_IDS,
    	MAINTENANCE_UUID
    }

	public List<ResourceData> getResourceAdvancedFields(List<UUID> uuids, Set<AdvancedFieldEnumInternal> fieldEnums);

    public List<ResourceData> getOtherTierResources(XDBDocumentID resourceId);

    public ResourceData getBSResourceByTier(XDBDocumentID resourceId);


	/**
	 * Add, remove and set relations each come in four forms: with or without executionTime, and
	 * plain or Synchronously. Each map key is the resource whose relations change, and its list
	 * holds the related resource ids.
	 */
	public void addRelations(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void addRelations(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);
	public void addRelationsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void addRelationsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);
	public void removeRelations(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void removeRelations(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);
	public void removeRelationsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void removeRelationsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);
	public void setRelationResourceIds(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void setRelationResourceIds(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);
	public void setRelationResourceIdsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping);
	public void setRelationResourceIdsSynchronously(final Map<XDBDocumentID, List<RelationResourceId>> resourceIdRelationsMapping, final Date executionTime);


    /**
     *
     * @param internalIds   int ids of the parent resources
     * @param kind          The kind of the child resource being searched for.
     * @param flag          Additional parameter for filtering by the flag field.
     * @return  Map from each parent resource to a list of its child resources.
     */
    public Map<ResourceData, List<ResourceData>> queryChildRelationships(Collection<Integer> internalIds, String kind, ResourceFlagEnum flag);

    /**
     *
     * @param internalIds   int ids of the child resources
     * @param kind          The kind of the parent resource being searched for
     * @param flag          Additional parameter for filtering by the flag field.
     * @return  Map from each child resources to a list of its parent resources.
     */
    public Map<ResourceData, List<ResourceData>> queryParentRelationships(Collection<Integer> internalIds, String kind, ResourceFlagEnum flag);

	/**
	 *  Given an adapter ID and some resource filtering parameters, returns the adapter-resource
	 *  mapping for the selected resources managed by the adapter.
	 *
	 * @param adapter_oid
	 * @param states this parameter specifies which resource states will be included in the query result
	 * @param flag this parameter specifies which value of the flag will be included in the query
	 */
	public Map<Integer, Set<Integer>> fetchAdapterResourceMap(int adapter_oid, Collection<ResourceStateEnum> states, ResourceFlagEnum flag, Long timeframe, Boolean recheckUimOnly);


	/**
	 *  Given adapter IDs and some resource filtering parameters, returns the adapter-resource
	 *  mapping for the selected resources managed by the adapters.
	 *
	 * @param adapterIdList
	 * @param parentIdList the parent ids of the resources
	 * @param states
	 * @param flag this parameter specifies which value of the flag will be included in the query
	 * @return a map with resource oid as key and list of adapter instance oid as value
	 */
	public Map<Integer, Set<Integer>> queryResourceForAdapters(Collection<Integer> adapterIdList,
			Collection<Integer> parentIdList, Collection<ResourceStateEnum> states,
			ResourceFlagEnum flag);

	  /**
	    *
	    * @param resourceIdList is a list of resource id
	    * @param states is resource states
	    * @param flag is resource flag
	    * @return a map with resource oid as key and list of adapter instance oid as value
	    */
	public Map<Integer, Set<Integer>> queryAdaptersForResources(Collection<Integer> resourceIdList,
			Collection<ResourceStateEnum> states,
			ResourceFlagEnum flag);

	/**
	 * Unlike queryChildRelationships above, this takes and returns XDBDocumentIDs, not internal
	 * ids and ResourceData.
	 */
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationshipsFromDB(Collection<XDBDocumentID> resourceIds, String kind);
	/**
	 * Takes CachedRelationResourceId values, not the RelationResourceId lists used by
	 * removeRelations.
	 */
	public void removeRelationsInDBOnly(Map<XDBDocumentID, List<CachedRelationResourceId>> relationMap);


    public XDBDocumentID createCollectorGroup(CollectorGroup adapter);

    /**
     * Each filter is a separate collection. defaultCollectorGroup is a boxed Boolean, so it may be
     * passed as null.
     */
    public List<CollectorGroup> getCollectorGroups(Collection<UUID> collectorGroupUUIds,
            Collection<String> collectorGroupNames, Collection<Integer> collectorGroupIds,
            Collection<UUID> associatedCollectorUUids, Boolean defaultCollectorGroup);

    public CollectorGroup getCollectorGroupByUUID(UUID uuid);

    /**
     * return the defaultCollectorGroup
     */
    public CollectorGroup getDefaultCollectorGroup();

    public CollectorGroup getCollectorGroupByAdapterInstance(UUID aiUUID);

    public Map<CollectorInfo, Collection<XDBDocumentID>> getCollectorAdapterInstanceMapping();

    /**
     * update the collector group
     * @param data
     */
    public void updateCollectorGroup(CollectorGroup data);

    public void deleteCollectorGroups(Collection<UUID> collectorGroupUUIDs);
    public void deleteAllCollectorGroups();

    public XDBDocumentID createCollector(CollectorInfo adapter);

    /**
     * Marks the collector rather than deleting it; deleteCollector further down takes the id as an
     * int.
     */
    public void markCollectorAsRemoved(Integer collectorId);

	public void renameCollector(Integer collectorId, String name);

	public void setAdaptersOfCollector(Integer collectorId,
			final List<XDBDocumentID> adapterInstances);

	public CollectorInfo getCollectorInfo(Integer collectorId);
	public CollectorInfo getCollectorInfo(String collectorName);

	public List<CollectorInfo> getCollectorInfosByInstanceIds(Set<String> instanceIds);
	public List<CollectorInfo> getCollectorInfosByNames(Collection<String> collectorNames);
	public List<CollectorInfo> getCollectorInfosByIds(Collection<Integer> collectorIds);

	/**
	 * includeRemovedAdapters is a boxed Boolean here and in the lookups below, so it may be null.
	 */
	public CollectorInfo getCollectorinfoByAI(XDBDocumentID adapterInstID, Boolean includeRemovedAdapters);
	public CollectorInfo getCollectorinfoByAIUUID(UUID adapterInstanceUUID, Boolean includeRemovedAdapters);
	public List<CollectorInfo> getLocalCollectors();
	public CollectorInfo getByAdapterResourceId(Integer adapterId, Boolean includeRemovedAdapters);

	/**
	 * return all the collector info
	 */
	public List<CollectorInfo> fetchAllCollectors();
	public void deleteAllCollectors();

	/**
	 * Maps each given collector id to its adapter count.
	 */
	public Map<Integer, Integer> getCollectorAdapterCount(Collection<Integer>collectorIDs);

	public XDBDocumentID createOrUpdateCredential(
	        Credential credential);

	public Credential getCredential(CredentialKey key);
	public Credential getCredential(XDBDocumentID xdbdocId);
	public List<Credential> getCredentials(Map<String, Collection<String>> filters, Collection<UUID> uuids);
	public List<Credential> getCredentials(Collection<String> kinds, Collection<String> adapterKinds, Collection<UUID> uuids);
	/**
	 * removeRelation chooses whether relations to these credentials are removed along with them.
	 */
	public void deleteCredentials(Collection<XDBDocumentID> xdbdocIds, boolean removeRelation);
	/**
	 * remove the fields of the specified credentials
	 * @param adapterKind
	 * @param kind
	 * @param fields
	 */
	public void deleteCredentialFields(String adapterKind, String kind, Collection<String> fields);
	public void deleteAllCredentials();

	public void invalidateResourcesForCredentials(Collection<String> credentialDocIds);

	public void unplugCredKindsFromKindResources(String adapterKind, String kind, Collection<String> credentialKind);

	public void invalidateResources(Collection<ResourceData> resources);

	public void invalidateResourceByIds(Collection<String> resourceIds);
	/**
	 * function to get the relation resource ids of a given resource
	 * @param resourceId
	 */
	public Set<RelationResourceId> getRelationResourceIds(XDBDocumentID resourceId);

	/**
	 * resets the given resource identifier of the resources of the given adapter kind and resource kind
	 *
	 * @param adapterKind
	 * @param resourceKind
	 * @param identifierNamePostfix
	 * @param isIdentifier
	 */
	public void resetResourceIdentifier(String adapterKind, String resourceKind, String identifierNamePostfix, boolean isIdentifier);
	public void invalidateResourcesForIdentifier(String adapterKind, String resourceKind, String identifierNamePostfix);
	/**
	 * removes the given resource identifier from the resources of the given adapter kind and resource kind
	 */
	public void removeIdentifier(String adapterKind, String resourceKind, String identifierNamePostfix);

	/**
	 * Maps each given string to an Integer id; getStringForInteger goes the other way.
	 */
	public Map<String, Integer> getIntegersForStrings(Set<String> strings);

	public String getStringForInteger(Integer id);


	public Map<Integer, String> getStringIds(Integer id);

    /**
     * Returns the plugin's Integer id whether it was just created or already present.
     */
    public Integer createDtPluginIfNotExist(DtPlugin plugin);

    public List<DtPlugin> fetchDTPlugins();

    public XDBDocumentID createMaintenanceSchedule(MaintenanceSchedule schedule);

    public void updateMaintenanceSchedule(MaintenanceSchedule schedule);

    /**
     * given a collection of maintenance uuid, return the names of the schedules.
     * @param uuids
     */
    public Map<UUID, String> getMSUuidNames(Collection<UUID> uuids);

    public Map<String, UUID> getMSNameUuids(Collection<String> scheduleNames);

    /**
     * Schedules can be removed by document id, or by a set of UUIDs in the overload below.
     */
    public void removeMaintenanceSchedule(XDBDocumentID xdbId);

    public void removeMaintenanceSchedule(Set<UUID> uuids);

    public List<MaintenanceSchedule> getMaintenanceSchedules(MaintenanceScheduleSearchParam searchParam);

    public void detachSMPackages(Collection<UUID> uuids);

	/**
	 * This overload adds a PlatformTracer; the one below takes none.
	 */
	public ResourceSearchResult searchResources(ResourceSearchQueryParam param, PlatformTracer tracer);
	public ResourceSearchResult searchResources(ResourceSearchQueryParam param);

    public Map<UUID, String> getCredentialUuidNames(Collection<UUID> uuids);

    public Map<CredentialKey, UUID> getCredentialKeyUuids(Collection<CredentialKey> keys);

    // ACL
    public void setObjectAuthorizationServer(ObjectAuthorization objectAuth);
    public ObjectAuthorization getObjectAuthorizationServer();
    /**
     * Removes certId from each listed resource; compare TRUSTED_CERTIFICATE_IDS in
     * AdvancedFieldEnumInternal.
     */
    public void deleteResourceCertificateId(Collection<UUID> resourceId, String certId);

    /**
     * update full spec for a custom group
     * {@link #addIncludingExcludingResources(UUID, Collection, boolean)}
     *
     * @param uuid
     * @param groupSettings
     * @param resourceName
     * @param Description
     */
    public void updateCustomGroupResource(UUID uuid, GroupSettings groupSettings, String resourceName, String Description);

    /**
     * for custom groups only simple add in group
     * {@link #updateCustomGroupResource(UUID, GroupSettings, String, String)}
     *
     * @param customGroupUuid
     * @param resourceUuids resources to be added
     * @param excluding whether those resources should be added as INCLUDING/EXCLUDING field of
     *            GroupMembership
     */
    public void addIncludingExcludingResources(UUID customGroupUuid, Collection<UUID> resourceUuids, boolean excluding);

    /**
     * for custom groups: update in group with the WhiteList/BlackList provided.
     * @param customGroupUuid
     * @param resourceUuids resources to be added
     * @param excluding whether those resources should be added as INCLUDING/EXCLUDING field of
     *            GroupMembership
     */
	public void replaceIncludingExcludingResources(UUID customGroupUuid, Collection<UUID> resourceUuids, boolean excluding);

	/**
	 * get specified fields for custom groups
	 * @param resourceIds
	 */
	public Map<UUID, CustomGroupInfo> fetchCustomGroupInfos(Set<UUID> resourceIds);

    /**
     * Immutable holder of custom group fields, returned by fetchCustomGroupInfos under the same
     * UUID.
     */
    static public class CustomGroupInfo{
    	public final UUID uuid;
		public final ResourceKey resourceKey;
    	public final String description;
    	public final GroupSettings groupSettings;
    	public CustomGroupInfo(UUID uuid,
    			ResourceKey resourceKey, String description,
    			GroupSettings groupSettings) {
			super();
			// These checks run only with assertions enabled (-ea); otherwise a null uuid or
			// resourceKey is accepted. description and groupSettings may be null either way.
			assert uuid != null;
			assert resourceKey != null;

			this.uuid = uuid;
			this.resourceKey = resourceKey;
			this.description = description;
			this.groupSettings = groupSettings;
		}
    }

    /**
     * Each query returns the set of strings for resources matching the given value.
     */
    public Set<String> queryResourcesByAttributePackage(String attributePackage);
    public Set<String> queryResourcesBySMPackage(String smPackage);
    public Set<String> queryResourcesByCredentialKey(String credentialKey);
    public Set<String> queryResourcesByInformation(String information);
    public Set<String> queryResourcesByInformation(String information, StringValueCondition.StringConditionOperator operator, boolean caseSensitive);

    public void deleteCollector(int collectorId);

    public void purgeResourceFromInventoryDB(String adapterKind, List<String> resourceKinds, boolean isNoTagResource);

    /**
     * Returns an ArrayList of strings rather than a List.
     */
    public ArrayList<String> markResourceForDeletion(String kind, boolean noTagResource);

    public void removeDuplicateResourceDocuments(Set<String> duplicateResourceDocs);

    public void removeAIFromResourceDocuments(Map<Integer, List<String>> adapterInstanceIdsSetMap);

    public XDBDocumentID createAdapterInstanceCredential(AdapterInstanceCredential adapterInstanceCredential);

    public void deleteAdapterInstanceCredentials(Collection<String> adapterInstanceUuids);

    public AdapterInstanceCredential fetchAdapterInstanceCredential(String adapterInstanceUuid);

    public List<AdapterInstanceCredential> fetchAdapterInstanceCredentialForMigration();

    public void setRebalancingInfo(int id, RebalancingState rebalancingState, boolean clear);

    public void setCollectorAsRebalanced(int collectorId);

    public Set<Integer> getAllUsedMetricIdSetFromDB();
}
