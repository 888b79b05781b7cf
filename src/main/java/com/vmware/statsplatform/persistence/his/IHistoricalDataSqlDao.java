/*
 * Declares the SQL-level operations behind the historical data service, keyed by resource UUID,
 * integer metric entity id or XDBDocumentID, with times passed as long values instead of Date.
 * Reads come in three time shapes: a single pingTime, a timeBegin/timeEnd range, or a now value.
 * Writes are upserts of HistResourceDataSqlImpl or HisSerializedResource, alongside deletes,
 * purges before a purge time and relationship merges. Two methods serve index rebuild scheduling.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.impl.HistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This interface describes the SQL-level access to historical resource state.
 *
 * @see HistoricalDataSqlDao
 */
public interface IHistoricalDataSqlDao {

    /**
     * Lifetime and existence lookups take only the UUID, while the metadata lookup also pins a
     * pingTime.
     */
    HisLifetimeDb getHistoricalResourceLifetime(UUID resourceKey);

    HistResourceDataSqlImpl getHistoricalResourceMetadata(UUID resourceKey, long pingTime);

    boolean getHistoricalResourceExists(UUID resourceKey);

    /**
     * Returns a HistResourceDataSqlImpl rather than void, so the written state comes back to the
     * caller.
     */
    HistResourceDataSqlImpl upsertHistoricalResource(HistResourceDataSqlImpl inResource);

    List<HisChangeLogDb> getChangeLogAtTime(UUID resourceKey, long pingTime);

    /**
     * Takes a server UUID besides the resource UUID and only an end time, unlike the range variant
     * below.
     */
    List<HisChangeLogDb> getChangeLogByKey(UUID serverKey, UUID resourceKey, long timeEnd);

    List<HisChangeLogDb> getChangeLogTimeRange(UUID resourceKey, long timeBegin,
            long timeEnd);

    Collection<XDBDocumentID> getAllHistoricalResourceIds();

    List<HistResourceDataSqlImpl> getHistoricalResources(UUID resourceKey, long timeBegin, long timeEnd);

    /**
     * The three relationship readers differ only in time scope: all rows, rows at one pingTime, or
     * rows within a begin/end range.
     */
    List<HistoricalDataSqlDao.RelationshipRow> getHistoricalRelationshipsAll(UUID resourceKey);

    List<HistoricalDataSqlDao.RelationshipRow> getHistoricalRelationshipsAtTime(UUID resourceKey, long pingTime);

    List<HistoricalDataSqlDao.RelationshipRow> getHistoricalRelationships(UUID resourceKey, long timeBegin, long timeEnd);

    ResourceKey getHistoricalResourceKeyAtTime(UUID resourceKey, long pingTime);

    /**
     * Batched form of the single-key lookup above, returning a map keyed by resource UUID.
     */
    Map<UUID, ResourceKey> getHistoricalResourceKeysAtTime(Set<UUID> resourceIds, long pingTime);

    List<HistoricalDataSqlDao.RelationshipRow> getHistoricalRelationshipsContainingRelationships(UUID resourceKey,
            String adapterKindKey, String resourceKindKey);

    List<HistoricalDataSqlDao.IdentifiedPropertyRow<UUID>> getHistoricalResourceProperties(UUID resourceKey,
            Set<String> propertyNames, Set<String> instanceIds, long timeBegin, long timeEnd);

    /**
     * Takes a set of resource UUIDs and separate element ids;
     * IHistoricalDataServiceQueryServiceSupport exposes the same rows with a per-name
     * PropertyQueryType map instead of three sets.
     */
    List<HistoricalDataSqlDao.ResourcePropertyRow> getHistoricalResourcePropertiesQS(
            Set<UUID> resourceKeys, Set<String> propertyNames,
            Set<String> instanceIds, Set<String> elementIds,
            long timeBegin, long timeEnd);

    List<XDBDocumentID> getHistoricalResourceIdUsingFilter(
            Set<UUID> uuids, String filter, long now);

    /**
     * The UUID and Integer variants return rows parameterized by the id type used in the query.
     */
    List<HistoricalDataSqlDao.HistResourceExistsRow<UUID>> getHistoricalResourcesExistByUuid(
            Collection<UUID> uuids, long now);

    List<HistoricalDataSqlDao.HistResourceExistsRow<Integer>> getHistoricalResourcesExistByIntId(
            Collection<Integer> resourceIds, long now);

    List<HistoricalDataSqlDao.IdentifiedPropertyRow<UUID>> getHistoricalResourcePropertiesAtTimeForUuids(
            List<UUID> resourceIds, long pingTime);

    List<HistoricalDataSqlDao.IdentifiedPropertyRow<Integer>> getHistoricalResourcePropertiesAtTimeForInternalIds(
            List<Integer> resourceIds, long pingTime);

    int setResourceDeletedTime(UUID uuid, long deletedTime);

    List<UUID> getAllLocalHistoricalResourceUuids();

    /**
     * Both purge methods take a purge time, a collection of resource UUIDs and a maxResults limit,
     * and return a long.
     */
    long deleteResourcePropertiesBeforePurgeTime(long purgeTime,
            Collection<UUID> resourceUuids, int maxResults);

    long deleteResourceRelationshipsBeforePurgeTime(long purgeTime,
            Collection<UUID> resourceUuids, int maxResults);

    /**
     * Takes the full relationship id list together with the added and removed subsets, so the
     * difference must be known before calling.
     */
    HistResourceDataSqlImpl upsertHistoricalResourceRelationship(
            HistResourceDataSqlImpl localResource,
            List<RelationResourceId> relResourceIds,
            List<RelationResourceId> relResourceIdsAdded,
            List<RelationResourceId> relResourceIdsRemoved);

    List<RelationResourceId> getHistoricalRelationResourceIds(UUID uuid,
            long time, long nextTime);

    List<XDBDocumentID> getHistoricalResourceIdsRelatedToResource(UUID uuid);

    /**
     * Maps integer metric entity ids to resource UUIDs, linking the two id forms used by the
     * overloads below.
     */
    Map<Integer, UUID> getResourceUuids(Collection<Integer> metricEntityIds);

    /**
     * Overloaded on int metric entity id and related resource UUID; deleteChildRelationship and
     * getHistoricalResourceId follow the same pairing.
     */
    List<XDBDocumentID> getParentResourceIdsContainingRelatedResource(int metricEntityId);

    List<XDBDocumentID> getParentResourceIdsContainingRelatedResource(UUID relatedResourceUuid);

    int deleteChildRelationship(UUID parentUuid, int metricEntityId);

    int deleteChildRelationship(UUID parentUuid, UUID childUuid);

    /**
     * Hash reads take a hashKey besides the UUID; the by-date variant returns rows instead of a
     * single string.
     */
    String getHistoricalResourceHash(UUID resourceKey, String hashKey);

    List<HistoricalDataSqlDao.HistoricalResourceHashByDateRow> getHistoricalResourceHashByDate(UUID resourceKey, String hashKey);

    XDBDocumentID getHistoricalResourceId(UUID resourceKey, long timestamp);

    XDBDocumentID getHistoricalResourceId(int metricEntityId, long timestamp);

    SerializedResourceRow getSerializedResourceRow(UUID uuid);

    /**
     * Property and relationship readers select rows by sets of long ids for one resource UUID.
     */
    List<SerializedResourcePropertyRow> getSerializedResourcePropertyRows(UUID uuid, Set<Long> propertyIds);

    List<SerializedResourceRelationshipRow> getSerializedResourceRelationshipRows(UUID uuid, Set<Long> relationshipIds);

    void upsertHistoricalResourceSerialized(HisSerializedResource object);

    /**
     * deleteRelationships, deleteProperties and deleteResource each take one UUID; the first two
     * return int and deleteResource returns long.
     */
    int deleteRelationships(UUID resourceKey);

    int deleteProperties(UUID resourceKey);

    long deleteResource(UUID deleteUuid);

    /**
     * Point-in-time reads of the resource, its properties and its relation ids share the same
     * (UUID, time) argument pair.
     */
    HistResourceDataSqlImpl getHistoricalResourceAtTime(UUID resourceKey, long time);

    List<ResourceProperty> getHistoricalResourcePropertiesAtTime(UUID resourceKey, long time);

    List<RelationResourceId> getHistoricalRelationResourceIdsAtTime(UUID resourceKey, long time);

    @Deprecated
    List<XdbVersionDescription<XDBDocumentID>> getHistoricalResourceVersionDescriptions(
            UUID resourceKey, long timeBegin, long timeEnd);


    /**
     * Process a merge of relationships between a parent and a child resource.
     * @param parentUuid resource parent uuid
     * @param childUuid resource child uuid
     * @param action relationship action
     * @return number of relationships modified
     */
    Integer processResourceRelationshipMerge(UUID parentUuid, UUID childUuid, Integer action);

    /**
     * Reads index rebuild rows for a given server time; updateIndexRebuildSchedule writes back
     * last and next rebuild times with a status string.
     */
    List<HistoricalDataSqlDao.IndexRebuildRow> getIndexesScheduledForRebuild(long serverTimeLong);

    /**
     * The current time is passed in as an argument alongside the schedule times.
     */
    Integer updateIndexRebuildSchedule(String indexName, String taskName, long lastRebuildTime, long nextRebuildTime, long currentTime, String currStatus);
}
