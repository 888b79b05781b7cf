/*
 * Answers shard calls by forwarding each one to a single collaborator and wrapping what comes
 * back. Historical reads, writes, deletes and relationship changes go to the historical data
 * service. Sync state, serialization, data removal and changelog batches go to the support
 * service, and document id lookups go to the resource cache. Calls that return a value are wrapped
 * with Result.success, and void calls return an empty PlatformResult once the forwarded call
 * returns. All fields are final and no method keeps state between calls. register must run before
 * any client call can reach this instance.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisInsertResult;
import com.vmware.statsplatform.persistence.his.HisLifetimeDb;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.his.HisResourcePropertyResult;
import com.vmware.statsplatform.persistence.his.HisResourceSyncState;
import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.HisUpdateResult;
import com.vmware.statsplatform.persistence.his.IHisShardServer;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.statsplatform.persistence.his.IHisShardSupportServer;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataServiceXdb;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shard side of HisShardClient: serves the IHisShardServer and IHisShardSupportServer calls
 * that reach this member through the function handler, on this member's historical data service.
 * Failures of the data service are left to the function handler, which reports them to the caller.
 */
public class HisShardServer implements IHisShardServer, IHisShardSupportServer {
    /**
     * Used only by register.
     */
    private static final Logger logger = LoggerFactory.getLogger(HisShardServer.class);

    /**
     * Backs most calls. The deprecated changelog updates also require it to implement
     * IHistoricalDataServiceXdb; see xdbDataService.
     */
    private final IHistoricalDataService dataService;
    /**
     * Backs sync state, serialization, deserialization, data removal and the changelog batch
     * calls.
     */
    private final IHisShardSupportDataService supportDataService;
    /**
     * May be null. Both retrieveDocumentId methods check for that and answer with a successful
     * null.
     */
    private final IResourceDataCachingService resourceCache;

    /**
     * The constructor does no null checks. A null dataService or supportDataService only shows up
     * as a NullPointerException when a method forwards to it.
     */
    public HisShardServer(IHistoricalDataService dataService, IHisShardSupportDataService supportDataService,
            IResourceDataCachingService resourceCache) {
        this.dataService = dataService;
        this.supportDataService = supportDataService;
        this.resourceCache = resourceCache;
    }

    /**
     * Registers this server with the function handler of this member, so the shard clients reach it.
     */
    public void register() {
        // FunctionService.getFunction returns null when nothing is registered under the id, and
        // instanceof is false for null, so that case takes the warning branch.
        Function<?> handler = FunctionService.getFunction(GemfireFunctionHandler.FUNCTION_ID);
        if (handler instanceof GemfireFunctionHandler) {
            ((GemfireFunctionHandler) handler).registerHandler(this);
        } else {
            // Only logs and returns; startup carries on, but no shard call will reach this server.
            logger.warn("No function handler on this member; the historical shard server is not registered");
        }
    }

    @Override
    public Result<HisChangeLogDb> retrieveHisChangelog(XDBDocumentID id) {
        // Result.success wraps whatever the service returns, null included, so a missing changelog
        // reaches the client as a successful null rather than a failure.
        return Result.success(dataService.retrieveHisChangelog(id));
    }

    @Override
    public Result<List<HisChangeLogDb>> retrieveHisChangelogs(String uuid, Date startTime, Date endTime) {
        return Result.success(dataService.retrieveHisChangelogs(uuid, startTime, endTime));
    }

    @Override
    public Result<Collection<XDBDocumentID>> retrieveAllResourceDocumentIDs() {
        return Result.success(dataService.retrieveAllResourceDocumentIDs());
    }

    @Override
    public Result<HisResourceData> retrieveHistoricalResourceAtTime(String uuid, Date timestamp) {
        return Result.success(dataService.retrieveHistoricalResourceAtTime(uuid, timestamp));
    }

    @Override
    public Result<HisResourceData> retrieveHistoricalResource(String uuid) {
        return Result.success(dataService.retrieveHistoricalResource(uuid));
    }

    @Override
    public Result<Collection<HisResourceData>> retrieveHistoricalResources(String uuid, Date startTime, Date endTime) {
        return Result.success(dataService.retrieveHistoricalResources(uuid, startTime, endTime));
    }

    @Override
    public Result<HisLifetimeDb> retrieveHistoricalResourceLifetime(String resourceUuid) {
        return Result.success(dataService.retrieveHistoricalResourceLifetime(resourceUuid));
    }

    @Override
    public Result<HisRelationshipDb> retrieveHistoricalResourceRelationships(String resourceuuid) {
        return Result.success(dataService.retrieveHistoricalResourceRelationships(resourceuuid));
    }

    @Override
    public Result<List<HisRelationshipDb>> retrieveHistoricalResourcesContainingRelationship(String resourceUuid,
            String adapterKind, String resourceKind) {
        return Result.success(dataService.retrieveHistoricalResourcesContainingRelationship(resourceUuid,
                adapterKind, resourceKind));
    }

    @Override
    public Result<List<HisPropertiesResult>> retrieveHistoricalResourceProperties(String resourceUuid,
            Collection<String> propertyNames, Collection<String> propertyKeys, Date startTime, Date endTime) {
        HisPropertiesResult properties = dataService.retrieveHistoricalResourceProperties(resourceUuid,
                propertyNames, propertyKeys, startTime, endTime);
        // The single result is wrapped in a one-element list to fit the interface's List type. A
        // null from the service stays null rather than becoming an empty list, so callers must
        // handle both.
        return Result.success(properties == null ? null : Collections.singletonList(properties));
    }

    @Override
    public Result<HisResourceData> retrieveHistoricalResourceMetadata(String uuid) {
        return Result.success(dataService.retrieveHistoricalResourceMetadata(uuid));
    }

    @Override
    public Result<HisInsertResult> insertResource(HisResourceData his) {
        return Result.success(dataService.insertResource(his));
    }

    @Override
    public Result<HisUpdateResult> insertOrUpdateResource(HisResourceData his) {
        return Result.success(dataService.insertOrUpdateResource(his));
    }

    @Override
    public Result<HisUpdateResult> updateResource(HisResourceData his) {
        return Result.success(dataService.updateResource(his));
    }

    @Override
    public Result<HisUpdateResult> updateResourceForMigration(HisResourceData his) {
        return Result.success(dataService.updateResourceForMigration(his));
    }

    @Override
    public PlatformResult deleteResource(XDBDocumentID id) {
        // The empty PlatformResult signals success only once deleteResource has returned; an
        // exception thrown above skips it.
        dataService.deleteResource(id);
        return new PlatformResult();
    }

    @Override
    public PlatformResult deleteResourceWithTimestamp(XDBDocumentID id, Date timestamp) {
        dataService.deleteResourceWithTimestamp(id, timestamp);
        return new PlatformResult();
    }

    @Override
    public PlatformResult deleteHistoricalVersions(Date cutoffTime) {
        dataService.deleteHistoricalVersions(cutoffTime);
        return new PlatformResult();
    }

    /**
     * Purges the versions before the cutoff and answers with the number of resources this shard
     * holds.
     */
    @Override
    public Result<Long> purgeHistoricalData(Date cutoffTime) {
        // The purge runs before the count, so the number returned reflects what remains
        // afterwards.
        dataService.deleteHistoricalVersions(cutoffTime);
        Collection<XDBDocumentID> ids = dataService.retrieveAllResourceDocumentIDs();
        // A null id collection counts as 0. For example, three remaining ids give 3L.
        return Result.success(Long.valueOf(ids == null ? 0 : ids.size()));
    }

    @Override
    public Result<HisUpdateResult> insertOrUpdatePropertyActionResource(HisResourceData his, ResourceKey context) {
        return Result.success(dataService.insertOrUpdatePropertyActionResource(his, context));
    }

    /**
     * Not declared by IHisShardServer, but called by HisShardClient.addResourceMetricIds.
     */
    public Result<Pair<XDBDocumentID, XDBDocumentID>> addResourceMetricIds(HisResourceData his,
            Set<Integer> metricIds, Date updateTime) {
        // Declared without @Override because IHisShardServer does not declare it; the client must
        // call this exact signature.
        return Result.success(dataService.addResourceMetricIds(his, metricIds, updateTime));
    }

    @Override
    public Result<Map<UUID, Collection<HisResourcePropertyResult>>> retrieveResourcePropertiesByUUIDs(
            Collection<UUID> uuids) {
        return Result.success(dataService.retrieveResourcePropertiesByUUIDs(uuids));
    }

    @Override
    public Result<Map<Integer, Collection<HisResourcePropertyResult>>> retrieveResourcePropertiesByIntIDs(
            Collection<Integer> resourceIds) {
        return Result.success(dataService.retrieveResourcePropertiesByIntIDs(resourceIds));
    }

    @Override
    public Result<HisUpdateResult> handleRelationshipAction(HisResourceData his,
            IHistoricalDataService.RelationshipAction action) {
        // The action is passed through unchanged; which relationship change it means is decided by
        // the data service.
        return Result.success(dataService.handleRelationshipAction(his, action));
    }

    @Override
    public Result<List<HisUpdateResult>> removeChildFromParents(int childResourceId) {
        // The child is named by its integer id here, not by its uuid.
        return Result.success(dataService.removeChildFromParents(childResourceId));
    }

    @Override
    public PlatformResult updateHisRelationship(XDBDocumentID id, HisRelationshipDb relationship) {
        dataService.updateHisRelationship(id, relationship);
        return new PlatformResult();
    }

    @Override
    public Result<List<XDBDocumentID>> updateHisRelationshipIds(XDBDocumentID parentId, XDBDocumentID childId) {
        return Result.success(dataService.updateHisRelationshipIds(parentId, childId));
    }

    @Override
    @Deprecated
    public Result<XDBDocumentID> updateHisChangeLog(HisChangeLogDb ch) {
        // xdbDataService throws NotImplementedException unless the data service is the xDB
        // implementation, and that exception reaches the caller like any other failure.
        return Result.success(xdbDataService().updateHisChangeLog(ch));
    }

    @Override
    @Deprecated
    public Result<List<XDBDocumentID>> updateHisChangeLogs(String distantUUID, List<HisChangeLogDb> changelogs) {
        return Result.success(xdbDataService().updateHisChangeLogs(distantUUID, changelogs));
    }

    @Override
    @Deprecated
    public Result<Long> writeHisChangelogBatch(List<HisChangeLogDb> changeLogs) {
        // Changelog batches go to the support service, not to the historical data service.
        return Result.success(supportDataService.writeHisChangelogBatch(changeLogs));
    }

    @Override
    @Deprecated
    public Result<List<HisChangeLogDb>> retrieveHisChangelogBatch(String uuid, long startRange, long endRange) {
        return Result.success(supportDataService.retrieveHisChangelogBatch(uuid, startRange, endRange));
    }

    @Override
    @Deprecated
    public Result<Collection<XdbVersionDescription<XDBDocumentID>>> retrieveHistoricalResourceVersionDescriptions(
            String uuid, Date fromTime, Date toTime) {
        return Result.success(dataService.retrieveHistoricalResourceVersionDescriptions(uuid, fromTime, toTime));
    }

    /**
     * Answers with this shard's name and the descriptions of the resources it holds.
     */
    @Override
    @Deprecated
    public Result<Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>>> retrieveHistoricalResourceDescriptions(
            Collection<UUID> uuids) {
        // The shard instance name is paired with the map so the caller can tell which shard
        // answered. The ids are copied into a HashSet because the service takes a Set, which
        // merges duplicate uuids; a null collection throws NullPointerException in the HashSet
        // constructor.
        return Result.success(new Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>>(
                PlatformEnvironment.getShardInstanceName(),
                dataService.retrieveHistoricalResourceDescriptions(new HashSet<UUID>(uuids))));
    }

    @Override
    public Result<HisResourceSyncState> retrieveSyncState(String resourceuuid) {
        return Result.success(supportDataService.retrieveSyncState(resourceuuid));
    }

    @Override
    public Result<HisSerializedResource> serializeResource(String resourceuuid, HisResourceSyncState.Recipe recipe) {
        // Serializes according to the caller's recipe, whereas serializeResourceForSync below
        // works from a full sync state.
        return Result.success(supportDataService.serializeResource(resourceuuid, recipe));
    }

    @Override
    public Result<HisSerializedResource> serializeResourceForSync(String uuid, HisResourceSyncState syncState) {
        return Result.success(supportDataService.serializeResourceForSync(uuid, syncState));
    }

    @Override
    public PlatformResult deserializeResource(HisSerializedResource res) {
        // Void on the service side, so success is reported as an empty PlatformResult once the
        // data has been written.
        supportDataService.deserializeResource(res);
        return new PlatformResult();
    }

    @Override
    public PlatformResult removeResourceData(String resourceuuid) {
        // This overload removes by uuid string; the one below removes by integer id.
        supportDataService.removeResourceData(resourceuuid);
        return new PlatformResult();
    }

    @Override
    public PlatformResult removeResourceData(int resourceIntID) {
        supportDataService.removeResourceData(resourceIntID);
        return new PlatformResult();
    }

    /**
     * The id of the resource as this member's resource cache knows it, or null.
     */
    @Override
    public Result<XDBDocumentID> retrieveDocumentId(String resourceuuid) {
        // The lookup uses this member's cache only, so an id the cache does not hold comes back as
        // a successful null, the same as when there is no cache.
        return Result.success(resourceCache == null ? null : resourceCache.getIdByUUID(resourceuuid));
    }

    @Override
    public Result<XDBDocumentID> retrieveDocumentId(int resourceIntID) {
        return Result.success(resourceCache == null ? null : resourceCache.getIdByIntegerId(resourceIntID));
    }

    /**
     * Narrows dataService for the deprecated xDB-only calls and throws when dataService has any
     * other type, so those calls work only with the xDB implementation.
     */
    private IHistoricalDataServiceXdb xdbDataService() {
        if (dataService instanceof IHistoricalDataServiceXdb) {
            return (IHistoricalDataServiceXdb) dataService;
        }
        throw new NotImplementedException("This method is only available in the xDB impl");
    }
}
