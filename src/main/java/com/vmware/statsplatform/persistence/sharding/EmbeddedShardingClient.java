/*
 * Spreads storage calls for one data type across shards through the sharding function executor,
 * merges the per-shard results, and moves a resource's data between shards for synchronization,
 * merge and rebalance. Subclasses supply the resource id of an item, its object type, the local
 * data service and the local sync state. Lookups and deletes by document id go to every server,
 * writes go to every shard that holds the item's resource, and named-shard calls drive the sync
 * and copy flows. The `synced` flag is instance state that each `synchronize` call resets and then
 * sets, so overlapping calls on one instance share it.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IBasicDataService;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.IShardingManagerServer;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.NonTransientDataAccessException;

public abstract class EmbeddedShardingClient<T extends AbstractSerializableData> implements IBasicDataService<T> {

	protected static final Logger logger = Logger.getLogger(EmbeddedShardingClient.class);
	/**
	 * Thirty days in milliseconds, 2,592,000,000. The long literal keeps the product from
	 * overflowing int, whose maximum is 2,147,483,647.
	 */
	protected static final long START_TIME_CAP = 30L * 24 * 60 * 60 * 1000;
	/**
	 * Ninety days in milliseconds, 7,776,000,000.
	 */
	protected static final long PURGE_TIME_CAP = 90L * 24 * 60 * 60 * 1000;
	/**
	 * Most remote calls go through this interface. The separate support interface is used only by
	 * executeOnNamedShard, which serves processSyncState and apply.
	 */
	private Class<?> serverInterface;
    private Class<?> supportServerInterface;
	/**
	 * Read once when the object is built. copyAndUpdateResource compares it with a source shard to
	 * decide whether to copy locally or ask that shard to do it.
	 */
	private String shardName = PlatformEnvironment.getShardInstanceName();
	protected ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor
                                                                 .getGemfireFunctionExecutor();
	/**
	 * Result of the latest synchronize call. It becomes true only once received data has been
	 * applied locally.
	 */
	protected boolean synced = false;

	public EmbeddedShardingClient(Class<?> executionInterface, Class<?> supportServerInterface) {
            serverInterface = executionInterface;
            this.supportServerInterface = supportServerInterface;
	}

	protected abstract int getResourceId(T data);
	protected abstract ObjectType getObjectType();
	protected abstract IEmbeddedAbstractDataService<T> getDataService();
	public abstract ShardSyncState getSyncState(Integer resourceId, long startTime, long stopTime);

	/**
	 * Routes the call by resource id and expects a single result back, unlike the list-returning
	 * variants below.
	 */
	protected <R extends PlatformResult> R executeForResource(String functionName, Class<R> resultType, int resourceId, Object... args) {
		return sharding.executeForPlatformResultForResource(serverInterface, functionName, resultType, resourceId, args);
	}
	
	/**
	 * Returns a raw list of per-shard results that callers cast to the element type they expect.
	 */
	protected <R extends PlatformResult> List executeOnAllResourceShards(String functionName, Class<R> resultType, int resourceId, Object... args) {
		return sharding.executeForPlatformResultOnAllResourceServers(serverInterface, functionName, resultType, resourceId, args);
	}
	
	protected <R extends PlatformResult> List executeForResourcesOnServer(String functionName, Class<R> resultType, ShardingExecutionPlan executionPlan, Object... args){
		return sharding.executeForPlatformResultForResourcesOnServer(serverInterface, functionName, resultType, executionPlan, args);
	}
	
	/**
	 * Looks up the shard instance name on every call instead of using the cached shardName field.
	 */
	protected <R extends PlatformResult> R executeOnLocalServer(String functionName, Class<R> resultType, Object... args) {
		return sharding.executeForPlatformResultOnNamedServer(serverInterface, functionName, resultType, PlatformEnvironment.getShardInstanceName(), args);
	}
	
	protected <R extends PlatformResult> List executeOnAll(String functionName, Class<R> resultType, Object... args) {
		return sharding.executeForPlatformResultOnAll(serverInterface, functionName, resultType, args); 
	}

	/**
	 * Uses supportServerInterface, while executeServerInterfaceOnNamedShard sends the same kind of
	 * call to serverInterface.
	 */
	protected <R extends PlatformResult> R executeOnNamedShard(String functionName, Class<R> resultType, String shardName, Object... args) {
            return sharding.executeForPlatformResultOnNamedServer(supportServerInterface, functionName, resultType, shardName, args);
	}

	protected <R extends PlatformResult> R executeServerInterfaceOnNamedShard(String functionName, Class<R> resultType, String shardName, Object... args) {
		return sharding.executeForPlatformResultOnNamedServer(serverInterface, functionName, resultType, shardName, args);
	}
	
	protected List<ResourceShardState> getResourceShards(int resourceId) {
		return sharding.getResourceShards(resourceId);
	}
	
	/**
	 * Returns null when the executor has no shard states for the resource, and callers treat that
	 * the same as an empty list.
	 */
	private List<String> getResourceShardList(int resourceId) {
		List<ResourceShardState> shardStates = getResourceShards(resourceId);
		
		if(shardStates == null) {
			return null;
		}
		
		List<String> shardList = new ArrayList<>(shardStates.size());
		for(ResourceShardState shardState : shardStates) {
			shardList.add(shardState.getShardName());
		}
		return shardList;
	}
	
	/**
	 * Assigns the id before any fan-out, so every shard that receives the same object stores it
	 * under the same id. An id that is already set is kept.
	 */
	protected void injectId(T data) {
		assert data != null;

		if (data.getId() == null) {
			XDBDocumentID id = PersistenceService.createXDBDocumentID(data.getObjectType());
			if (id == null) {
				throw new RuntimeException("Cannot generate id for " + data.getObjectType());
			}
			data.setId(id);
		}
	}
	
	@Override
	public T fetchById(XDBDocumentID id) {
		// The first succeeded result with a non-null value wins, so if several shards hold a copy,
		// the list order decides which one is returned.
		List<?> results = executeOnAll("fetchById", Result.class, id);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		for (Result<T> result : (List<Result<T>>)results) {
			if (result.isSucceeded() && result.getValue() != null) {
				return result.getValue();
			}
		}
		logger.info("no results found for ID:" + id);
		return null;
	}

	@Override
	public T fetchById(int resourceId, XDBDocumentID id) {
		Result<T> result = executeForResource("fetchById", Result.class, resourceId, id);
		if (result == null) {
			throw new RuntimeException("sharded call failed");
		}
		if (result.isSucceeded() && result.getValue() != null) {
			return result.getValue();
		}
		logger.info("no results found for ID:" + id);
		return null;
	}
	
	@Override
	public List<T> fetchByIdSet(Set<XDBDocumentID> ids) {
		List<?> results = executeOnAll("fetchByIdSet", Result.class, ids);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		// The HashSet removes copies returned by more than one shard, using T's equals and
		// hashCode. The order of the merged list is not kept.
		Set<T> merged = new HashSet<>();
		for (Result<List<T>> result : (List<Result<List<T>>>)results) {
			if (result.isSucceeded() && result.getValue() != null) {
				merged.addAll(result.getValue());
			}
		}
		return new ArrayList<T>(merged);
	}

	@Override
	public XDBDocumentID insert(T data) {
		if (data == null) {
			return null;
		}
		// -1 is the subclass's way of saying no resource could be found. The insert is then
		// skipped and null is returned.
		int resourceId = getResourceId(data);
		if (resourceId == -1) {
			logger.error("problems with getting resource ID for : " + data);
			return null;
		}

		injectId(data);
		// The id of the first shard that reports success is returned, even if later shards failed.
		List<?> results = executeOnAllResourceShards("insert", Result.class, resourceId, data);
		for (Result<XDBDocumentID> result : (List<Result<XDBDocumentID>>)results) {
			if (result.isSucceeded() && result.getValue() != null) {
				return result.getValue();
			}
		}
		return null;
	}
	
	@Override
	public XDBDocumentID insertOrUpdate(T data) {
		// Any caller of insertOrUpdate always gets a RuntimeException.
		throw new RuntimeException("insertOrUpdate is not implemented");
	}

	@Override
	public XDBDocumentID insertOnly(T data) {
		if (data == null) {
			return null;
		}
		int resourceId = getResourceId(data);
		if (resourceId == -1) {
			logger.error("problems with getting resource ID for : " + data);
			return null;
		}

		injectId(data);
		
		// Follows the same path as insert but calls the remote insertOnly function.
		List<?> results = executeOnAllResourceShards("insertOnly", Result.class, resourceId, data);
		for (Result<XDBDocumentID> result : (List<Result<XDBDocumentID>>)results) {
			if (result.isSucceeded() && result.getValue() != null) {
				return result.getValue();
			}
		}

		return null;
	}

	@Override
	public void update(T data) {
		if (data == null) {
			logger.error("null data, update skipped");
			return;
		}
		int resourceId = getResourceId(data);
		if (resourceId == -1) {
			logger.error("problems with getting resource ID for : " + data);
			return;
		}


		// The update counts as done if any shard succeeds, and failures on the others are only
		// logged. An empty result list leaves isAnySucceded false and therefore throws.
		List<?> results = executeOnAllResourceShards("update", PlatformResult.class, resourceId, data);
		boolean isAnySucceded = false;
		for (PlatformResult result : (List<PlatformResult>)results) {
			if (result.anyFailure()) {
				logger.error(result.formatErrorMessage("update failed: "));
			} else {
				isAnySucceded = true;
			}
		}

		if (!isAnySucceded) {
			throw new RuntimeException("Update fails on all shards");
		}
	}

	@Override
	public boolean delete(XDBDocumentID id) {
		List<?> results = executeOnAll("delete", Result.class, id);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		// Returns true as soon as any shard reports that it deleted the document. Failed results
		// and false results are skipped.
		for (Result<Boolean> result : (List<Result<Boolean>>)results) {
			if (result.isSucceeded() && result.getValue() != null && result.getValue()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int deleteByIdCollection(Collection<XDBDocumentID> ids) {
		List<?> results = executeOnAll("deleteByIdCollection", Result.class, ids);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		// Adds up the positive counts from shards that succeeded. For example, replies of 3, 0 and
		// 2 give 5.
		int merged = 0;
		for (Result<Integer> result : (List<Result<Integer>>)results) {
			if (result.isSucceeded() && result.getValue() != null && result.getValue() > 0) {
				assert(result.getValue() >= 0);
				merged += result.getValue();
			}
		}
		return merged;
	}

	/**
	 * Sends this shard's sync state to destShardName and applies what comes back. It then handles
	 * cancellations and doubtful data, and sends the requested and returned data to the
	 * destination. The returned value reports only whether data was received locally.
	 */
	public boolean synchronize(int resourceId, String destShardName) {
		logger.info("synchronizing resourceId=" + resourceId + " to " + destShardName);
		// Reset on every call, so a leftover true from an earlier sync never leaks into this
		// result.
		synced = false;
		ShardSyncState localState = null;
		try {
			// Covers the full history, from epoch 0 to now. A null state ends the sync early and
			// returns false.
			localState = getSyncState(resourceId,0L,System.currentTimeMillis());
			if (localState == null) {
				return synced;
			}
		} catch (Exception e) {
			logger.error("Exception in getSyncState resId " + resourceId, e);
			throw e;
		}

		// The reply carries four things: data for this shard, ids the destination wants, ids to
		// cancel, and doubtful data.
		SyncStateResult<T> syncStateResult = executeOnNamedShard("processSyncState", SyncStateResult.class, destShardName, localState);

		// Only a complete failure aborts the sync. A partially failed reply is still processed.
		if (syncStateResult.isFailedCompletely()) {
			logger.error("could not execute processSyncState on destShardName=" + destShardName);
			throw new RuntimeException("synchronization to " + destShardName + " failed.");
		}

		Collection<T> receiveData = syncStateResult.getSendData();
		Set<UUID> sendDataUuids = syncStateResult.getRequestIds();
		try {
			if (receiveData != null && !receiveData.isEmpty()) {
				logger.info("inserting/updating " + receiveData + " locally");
				for (T data : receiveData) {
					try {
						// updateIfNewer keeps whichever copy is newer. A
						// NonTransientDataAccessException on one item is logged and the loop
						// continues, and synced is still set true for that item.
						getDataService().updateIfNewer(data);
					} catch (NonTransientDataAccessException e) {
						logger.error("DataAccessException while local inset/update of :" + data, e);
					}
					synced = true;
				}
			}
		} catch (Exception e) {
			logger.error("Exception in inserting/updating " + receiveData + " locally for resid:" + resourceId, e);
			throw e;
		}

		// The current time is the default. A non-zero cancel time from the destination replaces
		// it.
		long cancelTime = System.currentTimeMillis();
		if (syncStateResult.getCancelTime() != 0) {
			cancelTime = syncStateResult.getCancelTime();
		}

		Collection<UUID> requestCancelUuids = syncStateResult.getRequestCancelIds();
		if (requestCancelUuids != null && !requestCancelUuids.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("process requested cancellations for resourceId:" + resourceId + " requestCancelUuids:"+requestCancelUuids);
			}
			processRequestedCancellations(requestCancelUuids, cancelTime);
		}

		Set<T> doubtfulData = syncStateResult.getDoubtfulData();

		List<T> dataToSendBack = null;
		if (doubtfulData != null && !doubtfulData.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("process doubtful data for resourceId:" + resourceId + " doubtfulData:"+doubtfulData);
			}
			// Uses the subclass hook. The default hook returns an empty list, which adds nothing
			// to send back.
			dataToSendBack = processDoubtfulData(doubtfulData, cancelTime, localState);
		}

		List<T> sendData = null;
		if (sendDataUuids != null && !sendDataUuids.isEmpty()) {
			// Loads the items the destination asked for by UUID, then appends any doubtful data
			// that is to be sent back.
			sendData = getDataService().fetchByUuid(sendDataUuids, getObjectType());
		}
		if (dataToSendBack != null && !dataToSendBack.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("dataToSendBack for resourceId:" + resourceId + " dataToSendBack:"+dataToSendBack);
			}
			if (sendData == null) {
				sendData = new ArrayList<>();
			}
			sendData.addAll(dataToSendBack);
		}

		if (sendData != null && !sendData.isEmpty()) {
			logger.info("applying " + sendData.size() + " data to remote " + destShardName);
			if (logger.isDebugEnabled()) {
				logger.debug("applying data: " + sendData + " to remote " + destShardName);
			}
			// If the remote apply fails, the destination is marked sync-failed through the
			// sharding manager. That result is only logged, and the method still returns synced.
			PlatformResult applyResult = executeOnNamedShard("apply", PlatformResult.class, destShardName, sendData);
			if (applyResult.anyFailure()) {
				//this shard and the destShard have not synched their data and we are not sure what their current state is,
				//so the destination shard is marked as sync failed
				PlatformResult setSyncFailedResult = sharding.executeForPlatformResultOnNamedServer(IShardingManagerServer.class,
				                                                                                    "setSynchFailed", PlatformResult.class, destShardName);
				if(setSyncFailedResult.anyFailure()) {
					logger.error(setSyncFailedResult.formatErrorMessage("shard=" + destShardName
					                                                    + " is out of sync, however cannot set sync failed"));
				}
			}
			return synced;
		}
		logger.info("no data to apply to remote " + destShardName);
		return synced;
	}

	/**
	 * The resource id is passed both for routing and as the remote argument. The first failing
	 * shard makes this throw, and the remaining results are not checked.
	 */
	public void cancelForMerge(int resourceId) {
		String funcName = "cancelForMerge";
		List<?> results = executeOnAllResourceShards("cancelForMerge", PlatformResult.class, resourceId, resourceId);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		for (PlatformResult result : (List<PlatformResult>)results) {
			if (result.anyFailure()) {
				logger.error(result.formatErrorMessage("cancel for merge on resource " + resourceId + " failed"));
				throw new RuntimeException("Failed to cancel on all nodes for resource " + resourceId);
			}
		}
	}

	/**
	 * If the source shard is this process, the chunked local copy runs directly. Otherwise the
	 * function of the same name runs on the source shard, and any failure there throws.
	 */
	private void copyAndUpdateResource(int sourceResourceId, String sourceShard, int targetResourceId, String targetShard) {

		if(sourceShard.equals(shardName)) {
			copyAndUpdateResource(sourceResourceId, targetResourceId, targetShard);
		} else {
			PlatformResult result = executeServerInterfaceOnNamedShard("copyAndUpdateResource", PlatformResult.class, sourceShard, sourceResourceId, targetResourceId, targetShard);
			if (result.anyFailure()) {
				String errorMessage = "failed to copyAndUpdate data from shard " + sourceShard + " to " + targetShard + ". " + result.getErrorMessage();
				logger.error(errorMessage);
				throw new RuntimeException(errorMessage);
			}
		}
	}

	/**
	 * Copies in chunks of 1000 ids. For 2500 ids the chunks are 0–1000, 1000–2000 and 2000–2500. A
	 * failing chunk throws and leaves the earlier chunks already copied.
	 */
	public void copyAndUpdateResource(int sourceResourceId, int targetResourceId, String targetShard) {
		final int CHUNK_SIZE = 1000;
		List<UUID> dataIds = getDataService().getByResourceId(sourceResourceId);
		if(dataIds == null || dataIds.isEmpty()) {
			//no data to copyAndUpdate
			return;
		}

		for(int i = 0; i < dataIds.size(); i+=CHUNK_SIZE) {
			int end = i + CHUNK_SIZE > dataIds.size() ? dataIds.size() : i + CHUNK_SIZE;
			copyAndUpdate(dataIds.subList(i, end), targetResourceId, targetShard);
		}
	}

	/**
	 * The subclass rewrites the fetched items for the target resource before they are sent.
	 * insertIfNotExist leaves items the destination already has untouched.
	 */
	private void copyAndUpdate(List<UUID> dataUuid, int targetResourceId, String destShard) {
		if(dataUuid == null || dataUuid.isEmpty()) {
			return;
		}

		List<T> data = getDataService().fetchByUuid(dataUuid, getObjectType());
		updateDataForMerge(data, targetResourceId);
		PlatformResult result = executeServerInterfaceOnNamedShard("insertIfNotExist", PlatformResult.class, destShard, data);

		if(result.anyFailure()) {
			logger.error("copy data as part of merge resource failed: " + result.getErrorMessage());
			throw new RuntimeException("failed to copyAndUpdate data");
		}
	}

	/**
	 * Splits the target's shards into those that also hold the source, which are updated in place,
	 * and those that don't, which need the data copied in from a source shard.
	 */
	public void copyAndUpdateResource(int sourceResourceId, int targetResourceId) {
		logger.info("beginning copyAndUpdateResource: " + sourceResourceId + " --> " + targetResourceId);

		List<String> sourceShardList = getResourceShardList(sourceResourceId);

		if(sourceShardList == null || sourceShardList.isEmpty()) {
			String errorMessage = "Object does not have a shard mapping: " + sourceResourceId;
			logger.warn(errorMessage);
			throw new RuntimeException(errorMessage);
		}

		List<String> targetShardList = getResourceShardList(targetResourceId);
		if (targetShardList == null || targetShardList.isEmpty()) {
			String errorMessage = "Object does not have a shard mapping: " + targetResourceId;
			logger.warn(errorMessage);
			throw new RuntimeException(errorMessage);
		}

		List<String> sameShards = new ArrayList<>();
		List<String> diffShards = new ArrayList<>();
		for (String targetShard : targetShardList) {
			if (sourceShardList.contains(targetShard)) {
				sameShards.add(targetShard);
			}
			else {
				diffShards.add(targetShard);
			}
		}

		// When one target shard meets several source shards, that shard is copied to even if it
		// also holds the source. For example, source [A,B] and target [A] give sameShards [A] and
		// diffShards [A]. B is then copied to A, and A is also updated in place.
		if (targetShardList.size() == 1 && sourceShardList.size() > 1) {
			diffShards.add(targetShardList.get(0));
		}

		// Copy data to the target shards not shared with the source, and update them
		if (!diffShards.isEmpty()) {
			// Prefers a source shard that is not shared with the target. If every source shard is
			// shared, it falls back to the first one.
			String sourceShard = sourceShardList.get(0);
			for (String ele : sourceShardList) {
				if (!sameShards.contains(ele)) {
					sourceShard = ele;
					break;
				}
			}
			copyAndUpdateResource(sourceResourceId, sourceShard, targetResourceId, diffShards.get(0));

			// Only the first two entries of diffShards are ever copied to. The second copy uses a
			// different unshared source shard when one exists, otherwise the first source shard.
			if (diffShards.size() == 2) {
				String anotherSourceShard = sourceShardList.get(0);
				for (String ele : sourceShardList) {
					if (!sourceShard.equals(ele) && !sameShards.contains(ele)) {
						anotherSourceShard = ele;
						break;
					}
				}
				copyAndUpdateResource(sourceResourceId, anotherSourceShard, targetResourceId, diffShards.get(1));
			}
		}

		if (!sameShards.isEmpty()) {
			// Only a complete failure across the shared shards throws. Partial failures are left
			// to the log in updateByResource.
			PlatformResult result = updateByResource(sourceResourceId, targetResourceId, sameShards);
			if (result.isFailedCompletely()) {
				logger.error("failed to copyAndUpdate data for symbioticShards");
				throw new RuntimeException("Failed to Update on all nodes from: " + sourceResourceId + " to: " + targetResourceId);
			}
		}

		logger.info("finished copyAndUpdateResource: " + sourceResourceId + " --> " + targetResourceId);
	}

	/**
	 * Calls each shard in turn and merges every reply into one result. A failure on one shard is
	 * logged and the loop goes on, so the caller decides what counts as failure.
	 */
	public PlatformResult updateByResource(int sourceResourceId, int targetResourceId, List<String> destShards) {
		PlatformResult result = new PlatformResult();
		for (String destShard : destShards) {
			PlatformResult oneShardResult = executeServerInterfaceOnNamedShard("updateByResource", PlatformResult.class, destShard, sourceResourceId, targetResourceId);
			if (oneShardResult.anyFailure()) {
				logger.error(result.formatErrorMessage("Update on resource " + targetResourceId + " failed ")
				             + oneShardResult.getErrorMessage());
			}
			result.merge(oneShardResult);
		}
		return result;
	}
	
	protected abstract void updateDataForMerge(List<T> data, int targetResourceId);
	
	/**
	 * Sends the resource's data to destShard in chunks of 1000. Only a chunk that fails completely
	 * throws, and partial failures are just logged by apply. A null id list returns at once.
	 */
	public void copyResource(Integer resourceId, String destShard) throws Exception {

		logger.debug("beginning copyResource: "+ resourceId + " " + destShard);

		final int CHUNK_SIZE = 1000;
		List<UUID> dataIds = getDataService().getByResourceId(resourceId);
		if(dataIds == null) {
			return;
		}

		for(int i = 0; i < dataIds.size(); i+=CHUNK_SIZE) {
			int end = i + CHUNK_SIZE > dataIds.size() ? dataIds.size() : i + CHUNK_SIZE;
			PlatformResult applyResult = apply(dataIds.subList(i, end),destShard);
			if (applyResult.isFailedCompletely()) {
				logger.error("failed to apply data");
				throw new Exception("EmbeddedSharingClient failed to copy resource data: " + applyResult.getErrorMessage());
			}
		}
	}


	private PlatformResult apply(List<UUID> dataUuid, String destShard) {
		PlatformResult applyResult = new PlatformResult();
		if (dataUuid == null || dataUuid.isEmpty()) {
			return applyResult;
		}
		// Fetches both primary and redundant copies, so every locally held item in the chunk is
		// sent.
		List<T> data = getDataService().fetchByUuidPrimaryAndRedundant(dataUuid, getObjectType());
		applyResult = executeOnNamedShard("apply", PlatformResult.class, destShard, data);

		if (applyResult.anyFailure()) { logger.error("copy data as part of rebalance failed: " + applyResult.getErrorMessage());
		}
		return applyResult;
	}

	/**
	 * Hook for subclasses. It returns the items synchronize should send back to the destination,
	 * and by default sends none.
	 */
	protected  List<T> processDoubtfulData(Set<T> doubtfulData, long cancelTime, ShardSyncState localState) {
		return Collections.emptyList();
	}

	/**
	 * Hook for subclasses to cancel the given requests as of cancelTime. By default it does
	 * nothing.
	 */
	protected void processRequestedCancellations(Collection<UUID> requestCancelUuids, long cancelTime) {

	}

}
