/*
 * Declares the service contract for historical resource data: reading change logs, resource
 * snapshots (latest, at a given Date, or across a Date range), lifetimes, relationships and
 * properties, and writing through insert, update, delete and relationship operations that return
 * HisInsertResult or HisUpdateResult. Reads are mostly keyed by a resource key string, with batch
 * property reads keyed by UUID or integer id. Writes and deletes address stored records through
 * XDBDocumentID. RelationshipAction is the mode argument of handleRelationshipAction.
 */
package com.vmware.statsplatform.persistence.his;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IHistoricalDataService {

    /**
     * Only values accepted by handleRelationshipAction; IHistoricalDataServiceXdb declares its own
     * enum with the same name and constants, which is a distinct type.
     */
    enum RelationshipAction {
        ADD, DELETE, SET;
    }

    //single change log
    HisChangeLogDb retrieveHisChangelog(XDBDocumentID id);

    //list of change logs based on time range
    List<HisChangeLogDb> retrieveHisChangelogs(String resourceKey,
            Date from, Date to);

    //list of all resource ids in history
    Collection<XDBDocumentID> retrieveAllResourceDocumentIDs();

    //resource object at a time in history
    HisResourceData retrieveHistoricalResourceAtTime(String resourceKey, Date date);

    //latest resource at history
    HisResourceData retrieveHistoricalResource(String resourceKey);

    //resource list between time frames
    Collection<HisResourceData> retrieveHistoricalResources(String resourceKey, Date from, Date to);

    HisLifetimeDb retrieveHistoricalResourceLifetime(String resourceKey);

    //relationship at latest time
    HisRelationshipDb retrieveHistoricalResourceRelationships(String resourceKey);

    /**
     * Narrows by adapter kind and resource kind keys as well as the resource key, and returns a
     * list rather than a single relationship record.
     */
    List<HisRelationshipDb> retrieveHistoricalResourcesContainingRelationship(String resourceKey,
            String adapterKindKey, String resourceKindKey);

    /**
     * Takes property names and instance ids as collections plus a Date window, and returns one
     * aggregate HisPropertiesResult rather than a list.
     */
    HisPropertiesResult retrieveHistoricalResourceProperties(
            String resourceKey, Collection<String> propertyNames, Collection<String> instanceIds,
            Date from, Date to);

    HisInsertResult insertResource(HisResourceData inResource);

    HisUpdateResult updateResource(HisResourceData inResource);

    HisUpdateResult updateResourceForMigration(HisResourceData inResource);

    HisUpdateResult insertOrUpdateResource(HisResourceData inResource);

    void deleteResource(XDBDocumentID id);

    void deleteResourceWithTimestamp(XDBDocumentID id, Date deleteDate);

    void deleteHistoricalVersions(Date endDate);

    /**
     * Metric ids arrive as a Set, so duplicates cannot be passed; the result pairs two document
     * ids.
     */
    Pair<XDBDocumentID, XDBDocumentID> addResourceMetricIds(
            HisResourceData resource, Set<Integer> mids, Date goodTimestamp);

    public HisUpdateResult insertOrUpdatePropertyActionResource(
            HisResourceData inputResource, ResourceKey key);

    HisUpdateResult handleRelationshipAction(HisResourceData inputResource,
            RelationshipAction action);

    /**
     * Same property lookup as the integer-keyed variant below, differing only in the id type used
     * as map key.
     */
    Map<UUID, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByUUIDs(Collection<UUID> ids);

    Map<Integer, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByIntIDs(Collection<Integer> ids);

    HisResourceData retrieveHistoricalResourceMetadata(String resourceKey);

    /**
     * Addressed by an int metric entity id rather than a resource key, and returns a list of
     * update results rather than one.
     */
    List<HisUpdateResult> removeChildFromParents(int metricEntityId);

    void updateHisRelationship (XDBDocumentID id, HisRelationshipDb relationship);

    List<XDBDocumentID> updateHisRelationshipIds(XDBDocumentID parentId, XDBDocumentID childId);

    /**
     * Re-declared with the same signature by IHistoricalDataServiceXdb.
     */
    @Deprecated
    Collection<XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceVersionDescriptions(
            String resourceKey, Date purgeTime, Date endDate);

    @Deprecated
    Map<UUID, XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceDescriptions(Collection<UUID> uuids);

}
