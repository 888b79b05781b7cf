/*
 * Routes historical-resource reads and writes either to in-process data services, when the shard
 * that owns a resource is this member, or through the Gemfire sharding executor. Remote calls go
 * to the owning shard, to every shard the executor ties to the resource, to a named shard, or to
 * all shards. Resource ids are turned into internal integer ids through the resource cache, and -1
 * marks an unknown resource. Most methods wrap the outcome in a Result with a tracer, log and
 * absorb ordinary exceptions, and unwrap the value at the end. Writes that get no successful shard
 * reply throw ShardsFailureException, and unrecoverable shard errors are rethrown.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Sets;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.exception.ShardsFailureException;
import com.vmware.statsplatform.persistence.exception.UnrecoverableException;
import com.vmware.statsplatform.persistence.exception.XDBVersionOrderException;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisInsertResult;
import com.vmware.statsplatform.persistence.his.HisLifetimeDb;
import com.vmware.statsplatform.persistence.his.HisPersistenceConverter;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.his.HisResourcePropertyResult;
import com.vmware.statsplatform.persistence.his.HisResourceSyncState;
import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.HisUpdateResult;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.his.IHisShardServer;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.statsplatform.persistence.his.IHisShardSupportServer;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.SimpleShardingExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HisShardClient sends requests to HisShardServers.
 */
public class HisShardClient implements IHisShardClient {
    private static final Logger logger = LoggerFactory.getLogger(HisShardClient.class);

    /**
     * Shared function executor, taken once per instance from its static accessor. Every remote
     * call, the locality test isLocalResource and the id lookup in getInternalResourceId go
     * through it.
     */
    private ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();
    /**
     * Services used when the work can be done in this process: dataService serves historical reads
     * for resources owned locally, and supportDataService serves the copy, sync and removal steps
     * when no shard name is given.
     */
    private IHistoricalDataService dataService = null;
    private IHisShardSupportDataService supportDataService = null;
    /**
     * Cache that maps resource UUID strings and internal integer ids to XDBDocumentID. Both
     * findDocumentId and the UUID execution-plan adapter read it, and setResourceCache can replace
     * it after construction.
     */
    private IResourceDataCachingService resourceCache;

    /**
     * Stores the three collaborators as given, with no null checks; the sharding executor comes
     * from its own static accessor instead.
     */
    public HisShardClient(IHistoricalDataService hisDataService, IHisShardSupportDataService hisShardingDataService,
            IResourceDataCachingService resourceCache) {
        this.dataService = hisDataService;
        this.supportDataService = hisShardingDataService;
        this.resourceCache = resourceCache;
    }

    /**
     * Looks up one changelog entry. The shard that is asked is chosen by the owning resource, not
     * by the changelog document.
     */
    @Override
    public HisChangeLogDb retrieveHisChangelog(XDBDocumentID id) {
        final String funcName = "retrieveHisChangelog";
        Result<HisChangeLogDb> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, id);

        try {
            // The changelog UUID is converted to the UUID of its resource so the resource cache
            // can resolve it; a changelog whose resource is not cached ends as a null result
            // below.
            String documentId = HisChangeLogDb.getResourceIdFromChangelogId(id.getUUID());

            // findDocumentId returns null for an uncached UUID and getInternalResourceId turns
            // that null into -1, so an unknown resource never reaches the executor and yields a
            // successful null result.
            int internalId = getInternalResourceId(findDocumentId(documentId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHisChangelog(id));
                result.setTracer(tracer);
            } else {
                // Otherwise the function of the same name runs on IHisShardServer on the owning
                // shard, and its Result, carrying its own success or failure, becomes the reply.
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, id);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + id + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        // The tracer is ended on every path that reaches here before the value is unwrapped, so a
        // failure reaches the caller only as whatever getValue yields on a failed Result.
        tracer.end();
        return result.getValue();
    }

    /**
     * Same single-owner routing as retrieveHisChangelog, keyed by the resource UUID string, with
     * the date range forwarded unchanged to the local service or the remote function.
     */
    @Override
    public List<HisChangeLogDb> retrieveHisChangelogs(String id, Date startDate, Date endDate) {
        final String funcName = "retrieveHisChangelogs";
        Result<List<HisChangeLogDb>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {} startdate {} endDate {}", funcName, id, startDate, endDate);

        try {
            int internalId = getInternalResourceId(findDocumentId(id));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHisChangelogs(id, startDate, endDate));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, id,
                        startDate, endDate);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + id + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Collects document ids from every shard into one list. Unlike the per-resource reads there is
     * no local shortcut, because every shard has to be asked.
     */
    @Override
    public Collection<XDBDocumentID> retrieveAllResourceDocumentIDs() {
        final String funcName = "retrieveAllResourceDocumentIDs";
        Result<Collection<XDBDocumentID>> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}()", funcName);

        try {
            // The unchecked cast relies on each shard's function returning a Result whose value is
            // a collection of XDBDocumentID.
            List<Result<Collection<XDBDocumentID>>> response = (List<Result<Collection<XDBDocumentID>>>) executeOnAllShards(
                    IHisShardServer.class, funcName, Result.class);
            if (response != null) {
                List<XDBDocumentID> resultList = new ArrayList<>();
                for (Result<Collection<XDBDocumentID>> entry : response) {
                    // One failed shard fails the whole call: ids already merged are dropped and
                    // the loop stops, so a caller never gets a partial list that looks complete.
                    if (!entry.isSucceeded()) {
                        String errorMessage = "retrieveAllResourceDocumentIDs failed on one or more shards";
                        logger.error(errorMessage);
                        result = Result.failure(tracer, errorMessage);
                        break;
                    }
                    Collection<XDBDocumentID> docIds = entry.getValue();
                    // A shard that returns a null collection adds nothing rather than failing the
                    // call, and duplicates across shards are kept as they are.
                    if (docIds != null)
                        resultList.addAll(docIds);
                }
                // A result that is still null means no shard failed, so the merged list becomes
                // the success value; for example, shard replies [a,b] and [c] give [a,b,c].
                if (result == null) {
                    result = Result.success(resultList);
                }
            } else {
                String errorMessage = "retrieveAllResourceDocumentIDs failed to execute on any shard";
                logger.error(errorMessage);
                result = Result.failure(tracer, errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Returns the resource version in effect at atTime, routed by owner like the other
     * single-resource reads, with null for an uncached id.
     */
    @Override
    public HisResourceData retrieveHistoricalResourceAtTime(String resourceId, Date atTime) {
        final String funcName = "retrieveHistoricalResourceAtTime";
        Result<HisResourceData> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {} atTime {}", funcName, resourceId, atTime);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceAtTime(resourceId, atTime));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId,
                        atTime);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Fetches the historical record of a resource from its owning shard, or from the local data
     * service when that shard is this member.
     */
    @Override
    public HisResourceData retrieveHistoricalResource(String resourceId) {
        final String funcName = "retrieveHistoricalResource";
        Result<HisResourceData> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResource(resourceId));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Fetches the versions of a resource between begTime and endTime from its owning shard; the
     * range is passed through here without checks.
     */
    @Override
    public Collection<HisResourceData> retrieveHistoricalResources(String resourceId, Date begTime, Date endTime) {
        final String funcName = "retrieveHistoricalResources";
        Result<Collection<HisResourceData>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {} startdate {} endDate {}", funcName, resourceId, begTime, endTime);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResources(resourceId, begTime, endTime));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId,
                        begTime, endTime);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Fetches the lifetime record of one resource, with the same routing and null-for-unknown rule
     * as the other single-resource reads.
     */
    @Override
    public HisLifetimeDb retrieveHistoricalResourceLifetime(String resourceId) {
        final String funcName = "retrieveHistoricalResourceLifetime";
        Result<HisLifetimeDb> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceLifetime(resourceId));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }
    
    /**
     * Fetches the relationships held by one resource, routed to the shard that owns it, or returns
     * null if the resource id is not cached.
     */
    @Override
    public HisRelationshipDb retrieveHistoricalResourceRelationships(String resourceId) {
        final String funcName = "retrieveHistoricalResourceRelationships";
        Result<HisRelationshipDb> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceRelationships(resourceId));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Finds relationships that point at relatedResourceId. The search is not by owner, so no
     * internal id is resolved and every shard is queried.
     */
    @Override
    public List<HisRelationshipDb> retrieveHistoricalResourcesContainingRelationship(String relatedResourceId,
            String adapterKind, String resourceKind) {
        final String funcName = "retrieveHistoricalResourcesContainingRelationship";
        Result<List<HisRelationshipDb>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): relatedId {} adapterKind {} resourceKind {}", funcName, relatedResourceId, adapterKind,
                resourceKind);

        try {
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllShards(IHisShardServer.class, funcName,
                    Result.class, relatedResourceId, adapterKind, resourceKind);
            if (response != null) {
                List<HisRelationshipDb> shardResults = new ArrayList<>();
                Set<String> resourceIds = new HashSet<>();
                for (PlatformResult entry : response) {
                    // A shard that failed completely aborts the search with that shard's error
                    // message. The tracer is ended here because the return skips the shared end
                    // below.
                    if (entry.isFailedCompletely()) {
                        result = PlatformResult.createErrorResult(Result.class, entry.getErrorMessage(), tracer);
                        tracer.end();
                        return result.getValue();
                    }
                    List<HisRelationshipDb> data = ((Result<List<HisRelationshipDb>>) entry).getValue();
                    if (data != null) {
                        for (HisRelationshipDb relationshipDb : data) {
                            // Relationship documents are de-duplicated by the UUID of their id,
                            // keeping the first copy in reply order: if two shards both return
                            // UUID u, only the first shard's object is kept.
                            if (!resourceIds.contains(relationshipDb.getId().getUUID())) {
                                resourceIds.add(relationshipDb.getId().getUUID());
                                shardResults.add(relationshipDb);
                            }
                        }
                    }
                }
                result = Result.success(shardResults);
            } else {
                // No reply list counts as no matches and gives an empty list, unlike
                // retrieveAllResourceDocumentIDs, which fails in that case.
                result = Result.success(Collections.<HisRelationshipDb> emptyList());
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Fetches selected metric and attribute keys of one resource over a time span, routed to its
     * owner; the key collections and dates are forwarded unchanged.
     */
    @Override
    public HisPropertiesResult retrieveHistoricalResourceProperties(String resourceId,
            Collection<String> metricKeys, Collection<String> attributeKeys, Date begTime, Date endTime) {
        final String funcName = "retrieveHistoricalResourceProperties";
        Result<HisPropertiesResult> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceProperties(resourceId, metricKeys,
                        attributeKeys, begTime, endTime));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId,
                        metricKeys, attributeKeys, begTime, endTime);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Writes a resource to every shard the executor ties to its internal id and returns the first
     * successful non-null update result.
     */
    @Override
    public HisUpdateResult insertOrUpdateResource(HisResourceData resource) {
        final String funcName = "insertOrUpdateResource";
        Result<HisUpdateResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            // The id comes straight from the resource rather than through findDocumentId as in the
            // reads; a null id still becomes -1.
            int internalId = getInternalResourceId(resource.getId());
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource);
            if (response != null) {
                for (PlatformResult entry : response) {
                    // Each reply is checked for unrecoverable errors before its success is judged,
                    // so such an error from a shard earlier in the list aborts the write with an
                    // exception. Replies after the first accepted one are not inspected.
                    checkForUnrecoverableExceptions(entry);
                    // A reply counts only if it succeeded and carries a value. A successful reply
                    // with a null value is skipped, so a later shard's reply may be used instead.
                    if (entry.isSucceeded() && ((Result<HisUpdateResult>) entry).getValue() != null) {
                        result = (Result<HisUpdateResult>) entry;
                        break;
                    }
                }
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        // Result is still null when there was no reply list or no reply succeeded with a value;
        // ShardsFailureException then signals that no shard took the write.
        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Inserts a resource on the shards for its internal id and accepts the first successful
     * non-null result. Shard errors are not checked for unrecoverable causes here, so such replies
     * are simply passed over.
     */
    @Override
    public HisInsertResult insertResource(HisResourceData resource) {
        final String funcName = "insertResource";
        Result<HisInsertResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            int internalId = getInternalResourceId(resource.getId());
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource);
            if (response != null) {
                for (PlatformResult entry : response) {
                    if (entry.isSucceeded() && ((Result<HisInsertResult>) entry).getValue() != null) {
                        result = (Result<HisInsertResult>) entry;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Updates a resource on the shards for its internal id, with the same unrecoverable-error
     * escalation and first-success rule as insertOrUpdateResource.
     */
    @Override
    public HisUpdateResult updateResource(HisResourceData resource) {
        final String funcName = "updateResource";
        Result<HisUpdateResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            int internalId = getInternalResourceId(resource.getId());
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource);
            if (response != null) {
                for (PlatformResult entry : response) {
                    checkForUnrecoverableExceptions(entry);
                    if (entry.isSucceeded() && ((Result<HisUpdateResult>) entry).getValue() != null) {
                        result = (Result<HisUpdateResult>) entry;
                        break;
                    }
                }
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Migration variant of updateResource. Like insertResource, it does not escalate unrecoverable
     * shard errors: failed replies are skipped, and only a total lack of success throws.
     */
    @Override
    public HisUpdateResult updateResourceForMigration(HisResourceData resource) {
        final String funcName = "updateResourceForMigration";
        Result<HisUpdateResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            int internalId = getInternalResourceId(resource.getId());
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource);
            if (response != null) {
                for (PlatformResult entry : response) {
                    if (entry.isSucceeded() && ((Result<HisUpdateResult>) entry).getValue() != null) {
                        result = (Result<HisUpdateResult>) entry;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Deletes a resource on the shards for its internal id. Any successful reply is enough,
     * because there is no value to return.
     */
    @Override
    public void deleteResource(XDBDocumentID resourceId) {
        final String funcName = "deleteResource";
        PlatformResult result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(resourceId);
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resourceId);
            if (response != null) {
                for (PlatformResult entry : response) {
                    if (entry.isSucceeded()) {
                        result = entry;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            // An exception becomes an error PlatformResult that carries the throwable; it is then
            // checked for complete failure below.
            result = PlatformResult.createErrorResult(PlatformResult.class, errorMessage, e, tracer);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resourceId
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        // Complete failure, such as the error result built by the catch block, is raised as
        // IllegalStateException with the recorded message.
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
    }

    /**
     * Same flow as deleteResource, but deletedDate is passed as an extra argument to the shard
     * function.
     */
    @Override
    public void deleteResourceWithTimestamp(XDBDocumentID resourceId, Date deletedDate) {
        final String funcName = "deleteResourceWithTimestamp";
        PlatformResult result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(resourceId);
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resourceId, deletedDate);
            if (response != null) {
                for (PlatformResult entry : response) {
                    if (entry.isSucceeded()) {
                        result = entry;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = PlatformResult.createErrorResult(PlatformResult.class, errorMessage, e, tracer);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resourceId
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
    }

    /**
     * Purges versions older than cutoffDate on every shard as a best-effort task: failures are
     * only logged, and nothing is returned or thrown.
     */
    @Override
    public void deleteHistoricalVersions(Date cutoffDate) {
        final String funcName = "deleteHistoricalVersions";
        PlatformTracer tracer = newTracer(funcName);
        String funcMsg = "funcName: " + funcName + ", cutoffDate: "
                + (cutoffDate == null ? "null" : cutoffDate.toString());
        logger.debug("Running - " + funcMsg);
        try {

            List<PlatformResult> response = (List<PlatformResult>) executeOnAllShards(IHisShardServer.class, funcName,
                    Result.class, cutoffDate);
            // A null reply list is neither logged as an error nor treated as a failure; only the
            // closing debug line follows.
            if (response != null) {
                logger.debug("Received responses - " + response.size());
                // One successful shard is enough to avoid the error log, and failures on the other
                // shards are not reported one by one.
                boolean didSomethingSucceed = false;
                for (PlatformResult entry : response) {
                    if (entry.isSucceeded()) {
                        didSomethingSucceed = true;
                        break;
                    }
                }
                if (!didSomethingSucceed) {
                    logger.error("The call did not succeed on any shards - " + funcMsg);
                }
            }

        } catch (Exception e) {
            String errorMessage = "Failed - " + funcMsg + ", message: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
        }

        tracer.end();
        logger.debug("Finished - " + funcMsg);
    }

	/**
	 * Applies a property action from an adapter on every shard for the resource and returns the
	 * first successful non-null update result.
	 */
	@Override
    public HisUpdateResult insertOrUpdatePropertyActionResource(HisResourceData resource, ResourceKey adapter) {
        final String funcName = "insertOrUpdatePropertyActionResource";
        Result<HisUpdateResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            int internalId = getInternalResourceId(resource.getId());
            List<Result<HisUpdateResult>> response = (List<Result<HisUpdateResult>>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource, adapter);
            if (response != null) {
                for (Result<HisUpdateResult> entry : response) {
                    checkForUnrecoverableExceptions(entry);
                    if (entry.isSucceeded() && entry.getValue() != null) {
                        // The value is wrapped in a new success Result, so the shard's tracer and
                        // error entries are not carried over to this call.
                        result = Result.success(entry.getValue());
                        break;
                    }
                }
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Applies a relationship action to the resource on its shards, with the same first-success,
     * unrecoverable-error and ShardsFailureException rules as the property action.
     */
    @Override
    public HisUpdateResult handleRelationshipAction(HisResourceData resource,
            IHistoricalDataService.RelationshipAction action) {
        final String funcName = "handleRelationshipAction";
        Result<HisUpdateResult> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            int internalId = getInternalResourceId(resource.getId());
            List<Result<HisUpdateResult>> response = (List<Result<HisUpdateResult>>) executeOnAllResourceShards(IHisShardServer.class,
                    funcName, Result.class, internalId, resource, action);
            if (response != null) {
                for (Result<HisUpdateResult> entry : response) {
                    checkForUnrecoverableExceptions(entry);
                    if (entry.isSucceeded() && entry.getValue() != null) {
                        result = Result.success(entry.getValue());
                        break;
                    }
                }
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Adds metric ids to a resource on its shards and returns the pair of document ids from the
     * first successful reply.
     */
    @Override
    public Pair<XDBDocumentID, XDBDocumentID> addResourceMetricIds(HisResourceData resource,
            Set<Integer> metricIds, Date updateTime) {
        final String funcName = "addResourceMetricIds";
        Result<Pair<XDBDocumentID, XDBDocumentID>> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resource.getId());

        try {
            // Unlike the other writes, the id is resolved through the cache by UUID, and an
            // uncached resource returns null without contacting any shard.
            int internalId = getInternalResourceId(findDocumentId(resource.getId().getUUID()));
            if (internalId == -1) {
                result = Result.success(null);
                // Result is set here, before the shard path, so it is non-null and the
                // ShardsFailureException check below does not fire for an unknown resource.
                result.setTracer(tracer);
            } else {
                List<PlatformResult> responses = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                        funcName, Result.class, internalId, resource, metricIds, updateTime);
                if (responses != null) {
                    for (PlatformResult response : responses) {
                        checkForUnrecoverableExceptions(response);
                        // Any successful reply is taken even when its value is null, so a null
                        // return can mean either an unknown resource or a shard that answered with
                        // no pair.
                        if (response.isSucceeded()) {
                            result = (Result<Pair<XDBDocumentID, XDBDocumentID>>) response;
                            break;
                        }
                    }
                }
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed for " + resource.getId().getUUID() + ": "
                    + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resource.getId().getUUID() + ": "
                    + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        if (result == null) {
            String errorMessage = funcName + " failed for " + resource.getId().getUUID()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Converts shard property results into ResourceProperty collections keyed by the same UUIDs; a
     * UUID that no shard returned is absent from the map.
     */
    public Map<UUID, Collection<ResourceProperty>> retrieveResourceProperties(Collection<UUID> resourceIds) {
        Map<UUID, Collection<ResourceProperty>> resultMap = new HashMap<>();

        Map<UUID, Collection<HisResourcePropertyResult>> propertyMap = retrieveResourcePropertiesByUUIDs(resourceIds);
        for (Map.Entry<UUID, Collection<HisResourcePropertyResult>> resourcePropertyResults : propertyMap.entrySet()) {
            resultMap.put(resourcePropertyResults.getKey(),
                    HisPersistenceConverter.convert(resourcePropertyResults.getValue()));
        }

        return resultMap;
    }

    /**
     * Single-id form: asks the shards for just this internal id and hands the converter whatever
     * is stored under it, which is null when no shard returned that id.
     */
    public Collection<ResourceProperty> retrieveResourceProperties(int resourceId) {
        Map<Integer, Collection<HisResourcePropertyResult>> propertyResultMap
                = retrieveResourcePropertiesByIntIDs(Collections.singleton(resourceId));

        return HisPersistenceConverter.convert(propertyResultMap.get(resourceId));
    }

    /**
     * Fetches property results for many resources, with each shard asked only for the resources
     * the plan assigns to it, and merges the per-shard maps.
     */
    @Override
    public Map<UUID, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceIds) {
        final String funcName = "retrieveResourcePropertiesByUUIDs";
        Result<Map<UUID, Collection<HisResourcePropertyResult>>> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): resourceIds {}", funcName, resourceIds);

        // A null or empty request returns an immutable empty map before any shard is contacted.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.<UUID, Collection<HisResourcePropertyResult>>emptyMap();
        }

        try {
            // The plan maps each UUID through the cache to its internal id and groups the UUIDs by
            // shard; see buildResourceUuidShardingExecutionPlan.
            ShardingExecutionPlan executionPlan = buildResourceUuidShardingExecutionPlan(resourceIds);
            // The whole collection is wrapped as the single call argument, while the plan decides
            // which shards are invoked.
            List<Result> response =
                    sharding.executeForPlatformResultForResourcesOnServer(IHisShardServer.class, funcName,
                                                                          Result.class,
                                                                          executionPlan,
                                                                          new Object[] {resourceIds});
            if (response != null) {
                Map<UUID, Collection<HisResourcePropertyResult>> resultMap = new HashMap<>();
                for (Result entry : response) {
                    // As in retrieveAllResourceDocumentIDs, one failed shard discards the merged
                    // data and fails the call.
                    if (!entry.isSucceeded()) {
                        String errorMessage = funcName + " failed on one or more shards";
                        logger.error(errorMessage);
                        result = Result.failure(tracer, errorMessage);
                        break;
                    }
                    Map<UUID, Collection<HisResourcePropertyResult>> propertyMap = (Map<UUID, Collection<HisResourcePropertyResult>>)entry.getValue();
                    if (propertyMap != null) {
                        // If two shards return the same UUID, the later reply's entry replaces the
                        // earlier one.
                        resultMap.putAll(propertyMap);
                    }
                }
                if (result == null) {
                    result = Result.success(resultMap);
                    // The missing-id report is built only when info logging is on and the counts
                    // differ; for example, 5 requested and 3 returned logs missing 2 of 5 with the
                    // two absent UUIDs. Duplicates in the request can trigger this line with an
                    // empty id set, because the difference uses a de-duplicated copy.
                    if (logger.isInfoEnabled() && resourceIds.size() != resultMap.keySet().size()) {
                        Set<UUID> missingIds = Sets.difference(new HashSet<>(resourceIds), resultMap.keySet());
                        logger.info("{} : missing {} of {} resources, ids={}", funcName,
                                    (resourceIds.size() - resultMap.keySet().size()), resourceIds.size(),
                                    missingIds);
                    }
                }
            } else {
                String errorMessage = funcName + " failed to execute on any shard";
                logger.error(errorMessage);
                result = Result.failure(tracer, errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Integer-id counterpart of retrieveResourcePropertiesByUUIDs, with the same empty-input,
     * merge, failure and missing-id rules.
     */
    @Override
    public Map<Integer, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByIntIDs(Collection<Integer> resourceIds) {
        final String funcName = "retrieveResourcePropertiesByIntIDs";
        Result<Map<Integer, Collection<HisResourcePropertyResult>>> result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): resourceIds {}", funcName, resourceIds);

        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.<Integer, Collection<HisResourcePropertyResult>>emptyMap();
        }

        try {
            // The ids are already internal ids, so the plan is given no adapter, whereas the UUID
            // variant supplies one that maps each UUID through the cache.
            ShardingExecutionPlan executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
            List<Result> response =
                    sharding.executeForPlatformResultForResourcesOnServer(IHisShardServer.class, funcName,
                                                                          Result.class,
                                                                          executionPlan,
                                                                          new Object[] {resourceIds});
            if (response != null) {
                Map<Integer, Collection<HisResourcePropertyResult>> resultMap = new HashMap<>();
                for (Result entry : response) {
                    if (!entry.isSucceeded()) {
                        String errorMessage = funcName + " failed on one or more shards";
                        logger.error(errorMessage);
                        result = Result.failure(tracer, errorMessage);
                        break;
                    }
                    Map<Integer, Collection<HisResourcePropertyResult>> propertyMap = (Map<Integer, Collection<HisResourcePropertyResult>>)entry.getValue();
                    if (propertyMap != null) {
                        resultMap.putAll(propertyMap);
                    }
                }
                if (result == null) {
                    result = Result.success(resultMap);
                    if (logger.isInfoEnabled() && resourceIds.size() != resultMap.keySet().size()) {
                        Set<Integer> missingIds = Sets.difference(new HashSet<>(resourceIds), resultMap.keySet());
                        logger.info("{} : missing {} of {} resources, ids={}", funcName,
                                    (resourceIds.size() - resultMap.keySet().size()), resourceIds.size(),
                                    missingIds);
                    }
                }
            } else {
                String errorMessage = funcName + " failed to execute on any shard";
                logger.error(errorMessage);
                result = Result.failure(tracer, errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Fetches resource metadata from the owning shard or the local service, with null for an
     * uncached resource id.
     */
    @Override
    public HisResourceData retrieveHistoricalResourceMetadata(String resourceId) {
        final String funcName = "retrieveHistoricalResourceMetadata";
        Result<HisResourceData> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, resourceId);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceMetadata(resourceId));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Removes the given child from its parents on all shards and returns one update result per
     * updated parent document.
     */
    @Override
    public List<HisUpdateResult> removeChildFromParents(int childInternalId) {
        final String funcName = "removeChildFromParents";
        Result<List<HisUpdateResult>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): childResourceId {}", funcName, childInternalId);

        try {
            List<PlatformResult> response =
                (List<PlatformResult>) executeOnAllShards(IHisShardServer.class, funcName,
                    Result.class, childInternalId);
            if (response != null) {
                List<HisUpdateResult> shardResults = new ArrayList<>();
                Set<String> resourceIds = new HashSet<>();
                for (PlatformResult entry : response) {
                    // Unrecoverable errors are escalated before the complete-failure test, so they
                    // throw rather than produce an error result. The early return ends the tracer
                    // itself.
                    checkForUnrecoverableExceptions(entry);
                    if (entry.isFailedCompletely()) {
                        result = PlatformResult.createErrorResult(Result.class, entry.getErrorMessage(), tracer);
                        tracer.end();
                        return result.getValue();
                    }
                    List<HisUpdateResult> data = ((Result<List<HisUpdateResult>>) entry).getValue();
                    if (data != null) {
                        for (HisUpdateResult hisUpdateResult : data) {
                            // Results are de-duplicated by the UUID of the updated document,
                            // keeping the first reply's copy when more than one shard updated the
                            // same parent.
                            if (!resourceIds.contains(hisUpdateResult.getUpdatedDocumentID().getUUID())) {
                                resourceIds.add(hisUpdateResult.getUpdatedDocumentID().getUUID());
                                shardResults.add(hisUpdateResult);
                            }
                        }
                    }
                }
                result = Result.success(shardResults);
            } else {
                // A null reply list means nothing was updated and yields an empty list, not a
                // failure.
                result = Result.success(Collections.<HisUpdateResult> emptyList());
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Reports, for each internal id, which shards hold the resource and its create time there, as
     * a map from shard name to epoch milliseconds.
     */
    @Override
    public Map<Integer, Map<String, Long>> getShardingInfoForResources(Set<Integer> resourceIds) {
        final String funcName = "getShardingInfoForResources";
        Result<Map<Integer, Map<String, Long>>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): resourceIds {}", funcName, resourceIds);

        try {
            Map<UUID, Integer> resourceIdMap = new HashMap<>(resourceIds.size());
            // Ids the cache cannot resolve are dropped. The UUID-to-id map lets shard replies
            // keyed by UUID be turned back into internal ids.
            for (Integer resourceId : resourceIds) {
                XDBDocumentID docId = findDocumentId(resourceId);
                if (docId != null) {
                    // Cache ids are UUID strings, parsed into UUID keys so they match the keys in
                    // the shard replies.
                    resourceIdMap.put(UUID.fromString(docId.getUUID()), resourceId);
                }
            }
            // When no id resolves, an empty map is returned at once without any shard call.
            if (resourceIdMap.isEmpty()) {
                return Collections.emptyMap();
            }
            // Calls the shard function retrieveHistoricalResourceDescriptions on all shards. A
            // HashSet copy of the UUIDs is sent rather than the HashMap key-set view, which is not
            // itself Serializable.
            List<Result> response =
                (List<Result>) executeOnAllShards(IHisShardServer.class, "retrieveHistoricalResourceDescriptions",
                    Result.class, new HashSet<>(resourceIdMap.keySet()));
            if (response != null) {
                logger.debug("Received responses - " + response.size());
                boolean didSomethingSucceed = false;
                Map<Integer, Map<String, Long>> resultMap = new HashMap<>(resourceIds.size());
                for (Result responseEntry : response) {
                    if (responseEntry.isSucceeded()) {
                        didSomethingSucceed = true;
                        // Each successful shard answers with a pair of its shard name and a map
                        // from UUID to version description; null or empty answers are skipped.
                        Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>> shardResult =
                            (Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>>) responseEntry.getValue();
                        if (shardResult == null || shardResult.getsecond() == null || shardResult.getsecond().isEmpty()) {
                            continue;
                        }
                        String shardName = shardResult.getfirst();
                        for (Map.Entry<UUID, XdbVersionDescription<XDBDocumentID>> resourceEntry : shardResult.getsecond()
                            .entrySet()) {
                            Integer resourceId = resourceIdMap.get(resourceEntry.getKey());
                            if (resourceId != null) {
                                Map<String, Long> shardEntry = resultMap.get(resourceId);
                                if (shardEntry == null) {
                                    shardEntry = new HashMap<>();
                                    resultMap.put(resourceId, shardEntry);
                                }
                                // The create time of the shard's description becomes the entry.
                                // For example, resource 42 found on shard s1 with create time 1000
                                // and on s2 with 2000 yields {42: {s1: 1000, s2: 2000}}.
                                shardEntry.put(shardName, resourceEntry.getValue().getCreateTime().getTime());
                            } else {
                                // A UUID returned by the shard that is not in the request mapping
                                // cannot be turned back into an internal id, so it is logged
                                // instead of added.
                                logger.error("Unexpected: UUID " + resourceEntry.getKey() + " missing from id mapping");
                            }
                        }
                    }
                }
                // Failed shards are passed over. Even if every shard failed, the partial or empty
                // map is still returned as a success after an error log.
                if (!didSomethingSucceed) {
                    logger.error("retrieveHistoricalResourceDescriptions did not succeed on any shards");
                }
                result = Result.success(resultMap);
            } else {
                result = Result.success(Collections.<Integer, Map<String, Long>> emptyMap());
            }
        } catch (UnrecoverableException e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Writes one resource's relationship record to the shards for its internal id; an unknown
     * resource is treated as a successful no-op.
     */
    @Override
    public void updateHisRelationship(XDBDocumentID resourceId, HisRelationshipDb relationship) {
        final String funcName = "updateHisRelationship";
        PlatformResult result = null;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): {}, {}", funcName, resourceId, relationship);

        try {
            int internalId = getInternalResourceId(resourceId);
            if (internalId == -1) {
                // Unknown resource: a success with a null value is recorded so the null check
                // below passes and the method returns quietly.
                result = Result.success(null);
                result.setTracer(tracer);
            } else {
                List<PlatformResult> response = (List<PlatformResult>) executeOnAllResourceShards(
                        IHisShardServer.class, funcName, Result.class, internalId, resourceId, relationship);
                if (response != null) {
                    for (PlatformResult entry : response) {
                        if (entry.isSucceeded()) {
                            result = entry;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error message names the relationship's id rather than resourceId.
            String errorMessage = funcName + " failed for " + relationship.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        // No successful reply, or no reply list, throws ShardsFailureException. Shard errors here
        // are not escalated as unrecoverable.
        if (result == null) {
            String errorMessage = funcName + " failed for " + relationship.getId()
                    + ": Unable to execute on any shard";
            logger.warn(errorMessage);
            throw new ShardsFailureException();
        }

        tracer.end();
        logger.debug("{}(): -> {}", funcName, result);
    }

    /**
     * Replaces references to oldId with newId on every shard and returns the document ids every
     * shard reported, concatenated without de-duplication.
     */
    @Override
    public List<XDBDocumentID> updateHisRelationshipIds(XDBDocumentID oldId, XDBDocumentID newId) {
        final String funcName = "updateHisRelationshipIds";
        Result<List<XDBDocumentID>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): old {}, new {}", funcName, oldId, newId);

        try {
            List<PlatformResult> response = (List<PlatformResult>) executeOnAllShards(IHisShardServer.class, funcName,
                    Result.class, oldId, newId);
            // No reply list counts as nothing renamed and gives an empty list.
            if (response == null) {
                result = Result.success(Collections.<XDBDocumentID> emptyList());
            } else {
                // checkForCompleteFailure returns null when no shard failed completely; otherwise
                // it returns the first failure as an error result, which becomes the answer.
                result = checkForCompleteFailure(response, tracer);
                if (result == null) {
                    List<XDBDocumentID> shardResults = new ArrayList<>();
                    for (PlatformResult entry : response) {
                        List<XDBDocumentID> data = ((Result<List<XDBDocumentID>>) entry).getValue();
                        if (data != null) {
                            shardResults.addAll(data);
                        }
                    }
                    result = Result.success(shardResults);
                }
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed: " + e.toString();
            logger.error(errorMessage);
            logger.info(e.toString(), e);
            // An UnrecoverableException raised by checkForCompleteFailure inside the try lands in
            // this handler and is rethrown after logging; any other exception becomes a failed
            // Result.
            if (e instanceof UnrecoverableException)
                throw e;
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Cache lookup only. Returns null when the UUID string is not cached, which
     * getInternalResourceId turns into -1.
     */
    @Override
    public XDBDocumentID findDocumentId(String resourceUuid) {
        return resourceCache.getIdByUUID(resourceUuid);
    }

    /**
     * Cache lookup by internal id. Returns null when the id is unknown, which the sync and
     * serialize helpers treat as a missing resource.
     */
    @Override
    public XDBDocumentID findDocumentId(int internalId) {
        return resourceCache.getIdByIntegerId(internalId);
    }

    /**
     * Updates the destination shard's copy of a resource from the source shard in three ordered
     * steps. It reads the destination's sync state, serializes the resource on the source relative
     * to that state, and applies the result on the destination.
     */
    @Override
    public void synchronizeResource(int resourceId, String sourceShardName, String destShardName) {
        // Equal names, including both null, end the call with a warning. The reference test
        // catches the both-null case, and equals is tried from whichever side is non-null.
        if (sourceShardName == destShardName || (sourceShardName != null && sourceShardName.equals(destShardName))
                || (destShardName != null && destShardName.equals(sourceShardName))) {
            logger.warn("synchronize {}: source and destination shard are the same: {}", resourceId, destShardName);
            return;
        }
        // A null shard name on either side means the step runs through the local support data
        // service rather than on a named shard.
        HisResourceSyncState destState = retrieveSyncState(resourceId, destShardName);
        if (destState == null) {
            logger.warn("synchronize {}: not found on destination shard {}", resourceId, destShardName);
            return;
        }
        HisSerializedResource serData = serializeResourceForSync(resourceId, destState, sourceShardName);
        if (serData == null) {
            logger.warn("synchronize {}: not found on source shard {}", resourceId, sourceShardName);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("synchronize {} ({} -> {}): is sync needed? {}", resourceId, sourceShardName, destShardName,
                    !serData.isEmpty());
        // An empty serialization means nothing is sent to the destination; otherwise the data is
        // deserialized onto the destination shard.
        if (!serData.isEmpty()) {
            deserializeResource(serData, destShardName);
        }
    }

    /**
     * Copies a resource in full: it is serialized from its owning shard or locally, then
     * deserialized onto the given shard, or locally when shard is null. An unknown id copies
     * nothing.
     */
    @Override
    public void copyResource(Integer resourceId, String shard) {
        logger.debug("copyResource(): id {} shard {}", resourceId, shard);
        HisSerializedResource serializedData = serializeResource(resourceId);
        if (serializedData != null) {
            deserializeResource(serializedData, shard);
        }
    }

    /**
     * Deletes a resource's data on one named shard, or through the local support service when
     * shardName is null, and throws IllegalStateException on complete failure.
     */
    @Override
    public void removeResourceData(int internalId, String shardName) {
        final String funcName = "removeResourceData";
        PlatformResult result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, internalId);

        try {
            if (shardName == null) {
                getSupportDataService().removeResourceData(internalId);
                // The local call returns nothing, so a fresh PlatformResult with this tracer
                // attached stands for success.
                result = new PlatformResult();
                result.setTracer(tracer);
            } else {
                result = executeOnNamedShard(IHisShardSupportServer.class, funcName, Result.class, shardName,
                        internalId);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for id " + internalId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = PlatformResult.createErrorResult(PlatformResult.class, errorMessage, e, tracer);
        }

        tracer.end();
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
    }

    /**
     * This client always throws here; the shard-side function of this name is reached through
     * getShardingInfoForResources instead.
     */
    @Override
    public Map<UUID, XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceDescriptions(Collection<UUID> resourceIds) {
        throw new RuntimeException("retrieveHistoricalResourceDescriptions NOT IMPLEMENTED");
    }

    /**
     * Applies serialized resource data on a named shard, or locally when shardName is null. Any
     * complete failure is raised as IllegalStateException, which stops the surrounding sync or
     * copy.
     */
    private void deserializeResource(HisSerializedResource serializedData, String shardName) {
        final String funcName = "deserializeResource";
        PlatformResult result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, serializedData.getId());

        try {
            if (shardName == null) {
                getSupportDataService().deserializeResource(serializedData);
                // The local call returns nothing, so a success with a null value is used.
                result = Result.success(null);
                result.setTracer(tracer);
            } else {
                result = executeOnNamedShard(IHisShardSupportServer.class, funcName, Result.class, shardName,
                        serializedData);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + serializedData.getId() + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = PlatformResult.createErrorResult(PlatformResult.class, errorMessage, e, tracer);
        }

        tracer.end();
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
    }

    /**
     * Lists version descriptions of one resource over a time span, routed to its owner like the
     * other single-resource reads.
     */
    @Override
    public Collection<XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceVersionDescriptions(String resourceId,
            Date begTime, Date endTime) {
        final String funcName = "retrieveHistoricalResourceVersionDescriptions";
        Result<Collection<XdbVersionDescription<XDBDocumentID>>> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {} startdate {} endDate {}", funcName, resourceId, begTime, endTime);

        try {
            int internalId = getInternalResourceId(findDocumentId(resourceId));
            if (internalId == -1) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                result = Result.success(getDataService().retrieveHistoricalResourceVersionDescriptions(resourceId,
                        begTime, endTime));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardServer.class, funcName, Result.class, internalId, resourceId,
                        begTime, endTime);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for " + resourceId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        return result.getValue();
    }

    /**
     * Reads a resource's sync state from a named shard or locally. Null means either an uncached
     * id or a shard with no copy, and synchronizeResource stops in either case.
     */
    private HisResourceSyncState retrieveSyncState(int internalId, String shardName) {
        final String funcName = "retrieveSyncState";
        Result<HisResourceSyncState> result;
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, internalId);

        try {
            XDBDocumentID docId = findDocumentId(internalId);
            // An uncached id returns null early, ending the tracer itself because the shared end
            // below is skipped.
            if (docId == null) {
                logger.warn("Resource " + internalId + " not found during retrieveSyncState.");
                tracer.end();
                return null;
            }

            if (shardName == null) {
                result = Result.success(getSupportDataService().retrieveSyncState(docId.getUUID()));
                result.setTracer(tracer);
            } else {
                result = executeOnNamedShard(IHisShardSupportServer.class, funcName, Result.class, shardName,
                        docId.getUUID());
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for id " + internalId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        // Failures are turned into IllegalStateException rather than a null return, so a failed
        // read is not mistaken for a missing copy.
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
        // A missing destination copy is logged here and again by synchronizeResource.
        if (result.getValue() == null) {
            logger.warn("synchronize {}: not found on destination shard {}", internalId, shardName);
        }

        return result.getValue();
    }

    /**
     * Asks the source shard, or the local support service when the name is null, to serialize the
     * resource relative to the destination's sync state; synchronizeResource treats an empty
     * result as already in sync.
     */
    private HisSerializedResource serializeResourceForSync(int internalId, HisResourceSyncState destSyncState,
            String shardName) {
        final String funcName = "serializeResourceForSync";
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, internalId);

        Result<HisSerializedResource> result;
        try {
            XDBDocumentID docId = findDocumentId(internalId);
            if (docId == null) {
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (shardName == null) {
                result = Result.success(getSupportDataService().serializeResourceForSync(docId.getUUID(),
                        destSyncState));
                result.setTracer(tracer);
            } else {
                result = executeOnNamedShard(IHisShardSupportServer.class, funcName, Result.class, shardName,
                        docId.getUUID(), destSyncState);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for id " + internalId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
        return result.getValue();
    }

    /**
     * Serializes the whole resource from wherever it is owned, chosen by isLocalResource rather
     * than by name, passing null where the sync variant passes the destination state.
     */
    private HisSerializedResource serializeResource(int internalId) {
        final String funcName = "serializeResource";
        PlatformTracer tracer = newTracer(funcName);
        logger.debug("{}(): id {}", funcName, internalId);

        Result<HisSerializedResource> result;
        try {
            XDBDocumentID docId = findDocumentId(internalId);
            if (docId == null) {
                // An uncached id serializes to null, which copyResource treats as nothing to copy.
                result = Result.success(null);
                result.setTracer(tracer);
            } else if (sharding.isLocalResource(internalId)) {
                // Local owner: the support data service serializes directly, with null as the
                // second argument, as in the remote call below.
                result = Result.success(getSupportDataService().serializeResource(docId.getUUID(), null));
                result.setTracer(tracer);
            } else {
                result = executeOnResourceShard(IHisShardSupportServer.class, funcName, Result.class, internalId,
                        docId.getUUID(), null);
            }
        } catch (Exception e) {
            String errorMessage = funcName + " failed for id " + internalId + ": " + e.getMessage();
            logger.error(errorMessage);
            logger.info(e.getMessage(), e);
            result = Result.failure(tracer, errorMessage);
        }

        tracer.end();
        if (result.isFailedCompletely()) {
            throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
        }
        return result.getValue();
    }

    /**
     * Tracer names are prefixed with IHisShardServer even for support-server calls, for example
     * IHisShardServer.retrieveSyncState.
     */
    protected PlatformTracer newTracer(String methodName) {
        return new PlatformTracer(IHisShardServer.class.getSimpleName() + "." + methodName);
    }

    /**
     * Maps a document id to the executor's internal id, matching either the resource or the
     * historical-resource object type. A null id gives -1, the value callers test for an unknown
     * resource.
     */
    protected int getInternalResourceId(XDBDocumentID xdbDocId) {
        return xdbDocId != null ?
                sharding.getInternalResourceId(xdbDocId,
                    new ObjectType[] {ObjectType.RESOURCE, ObjectType.HISTORICAL_RESOURCE}) :
                -1;
    }

    /**
     * Protected wrapper that runs the function on the shard owning internalId and returns that
     * shard's single result; a subclass can override it to change routing.
     */
    protected <T extends PlatformResult> T executeOnResourceShard(Class<?> interf, String functionName,
            Class<T> resultType, int internalId, Object... args) {
        return sharding.executeForPlatformResultForResource(interf, functionName, resultType, internalId, args);
    }

    /**
     * Runs the function on the shard named shardName; the sync, copy and removal helpers use it.
     */
    protected <T extends PlatformResult> T executeOnNamedShard(Class<?> interf, String functionName,
            Class<T> resultType, String shardName, Object... args) {
        return sharding.executeForPlatformResultOnNamedServer(interf, functionName, resultType, shardName, args);
    }

    /**
     * Runs the function on all shards the executor ties to internalId and returns their replies as
     * an untyped list that callers cast.
     */
    protected <T extends PlatformResult> List<?> executeOnAllResourceShards(Class<?> interf, String functionName,
            Class<T> resultType, int internalId, Object... args) {
        return sharding.executeForPlatformResultOnAllResourceServers(interf, functionName, resultType,
                internalId, args);
    }

    /**
     * Runs the function on every shard; callers treat a null return as execution on no shard.
     */
    protected <T extends PlatformResult> List<?> executeOnAllShards(Class<?> interf, String functionName,
            Class<T> resultType, Object... args) {
        return sharding.executeForPlatformResultOnAll(interf, functionName, resultType, args);
    }

    /**
     * Builds a plan that groups UUIDs by shard: the adapter resolves each UUID through the cache
     * and appends it to its shard's list.
     */
    protected ShardingExecutionPlan buildResourceUuidShardingExecutionPlan(Collection<UUID> resourceUuids) {
        return new SimpleShardingExecutionPlan(resourceUuids, new ShardingExecutionPlan.DataAdapter<UUID>() {
            @Override
            public Integer toInternalId(UUID data) {
                // An uncached UUID maps to -1, the same unknown marker used elsewhere in this
                // class.
                XDBDocumentID docId = resourceCache.getIdByUUID(data.toString());
                return docId != null ? docId.getInternalId() : -1;
            }

            @Override
            public void addResourceToExecutionPlan(String shardName, UUID resource,
                    Map<String, Collection<UUID>> plan) {
                // The first UUID for a shard creates its list and later ones are appended, so u1
                // and u2 on shard A and u3 on shard B give {A: [u1, u2], B: [u3]}.
                Collection<UUID> payload = !plan.containsKey(shardName) ? new ArrayList<UUID>()
                        : plan.get(shardName);
                payload.add(resource);
                plan.put(shardName, payload);
            }
        });
    }

    /**
     * Protected accessors let subclasses reach or replace the collaborators; the support data
     * service has a getter but no setter.
     */
    protected IHistoricalDataService getDataService() {
        return dataService;
    }

    protected void setDataService(IHistoricalDataService dataService) {
        this.dataService = dataService;
    }

    protected IHisShardSupportDataService getSupportDataService() {
        return supportDataService;
    }

    protected void setResourceCache(IResourceDataCachingService resourceCache) {
        this.resourceCache = resourceCache;
    }

    protected IResourceDataCachingService getResourceCache() {
        return resourceCache;
    }

    /**
     * Public accessor for the shared executor this client routes through.
     */
    public ShardingGemfireFunctionExecutor getShardingGemfireFunctionExecutor() {
        return sharding;
    }

    /**
     * Returns null when no reply failed completely, or an error Result built from the first reply
     * that did; replies after it are not examined.
     */
    protected <T> Result<T> checkForCompleteFailure(List<PlatformResult> response, PlatformTracer tracer) {
        Result<T> result = null;
        if (response != null) {
            for (PlatformResult entry : response) {
                // The unrecoverable check runs first on each reply, so an escalating error throws
                // even from a reply that would also count as a complete failure.
                checkForUnrecoverableExceptions(entry);
                if (entry.isFailedCompletely()) {
                    result = (Result<T>) PlatformResult.createErrorResult(Result.class, entry.getErrorMessage(),
                            tracer);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scans the errors of one reply in order and throws on the first fatal one: an
     * UnrecoverableException is rethrown as is, and an XDBVersionOrderException is wrapped in a
     * new UnrecoverableException with its message. Other errors, or a null error list, are
     * ignored.
     */
    protected void checkForUnrecoverableExceptions(PlatformResult result) {
        if (result.getErrors() != null) {
            for (PlatformError error : result.getErrors()) {
                if (error.throwable instanceof UnrecoverableException) {
                    throw (UnrecoverableException) error.throwable;
                } else if (error.throwable instanceof XDBVersionOrderException) {
                    throw new UnrecoverableException(error.throwable.getMessage(), error.throwable);
                }
            }
        }
    }
}
