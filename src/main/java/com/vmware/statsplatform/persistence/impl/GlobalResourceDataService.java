/*
 * Resolves resources to their document IDs, owning LDU, resource keys, and parent and child lists.
 * Each lookup tries the local caching service first; when LDU federation is enabled it then runs
 * the matching IResourceDataCachingService function on peer LDUs through the federation and takes
 * the first successful non-null result. If no LDU produced a hit and at least one failed, the
 * lookup throws RuntimeException; otherwise a miss returns null. init must run before any lookup,
 * because it sets every collaborator and registers the local caching service with the function
 * handler. Depth-limited relation traversal and cycle detection over the local child graph are
 * built on these lookups.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.federation.LDUFederation;
import com.vmware.vcops.federation.LDUResult;
import com.vmware.vcops.federation.LDUResults;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GlobalResourceDataService goes to other LDUs to find resources if they don't
 * exist in the local LDU.
 *
 */
public class GlobalResourceDataService implements
		IGlobalResourceDataService {
	/**
	 * Shared static logger; lookups use debug for the normal path and error for failed or empty
	 * federated calls.
	 */
	static Logger logger = LoggerFactory
			.getLogger(GlobalResourceDataService.class);
	private LDUService lduService;
	private LDUFederation federation;
	private GemfireFunctionHandler functionHandler;
	/**
	 * Serves all local lookups; init also registers it with the function handler.
	 */
	private IResourceDataCachingService localCaching;

	/**
	 * Leaves every collaborator null, so any lookup before init throws NullPointerException on
	 * lduService or localCaching.
	 */
	public GlobalResourceDataService() {
	}


	/**
	 * Gets the caching service from the Spring context by the bean name
	 * "resourceDataCachingService" and then registers it, the same way the other init does.
	 */
	public void init(LDUService lduService, LDUFederation federation,
         GemfireFunctionHandler functionHandler) {
		this.lduService = lduService;
		this.federation = federation;
		this.functionHandler = functionHandler;
		this.localCaching = SpringService
            .getInstance()
            .getBean("resourceDataCachingService",
                IResourceDataCachingService.class);
		functionHandler.registerHandler(localCaching);
	}

	/**
	 * Same wiring as the other init, but takes the caching service directly instead of looking it
	 * up in Spring.
	 */
	public void init(LDUService lduService, LDUFederation federation,
           GemfireFunctionHandler functionHandler, IResourceDataCachingService localCaching) {
		this.lduService = lduService;
		this.federation = federation;
		this.functionHandler = functionHandler;
		this.localCaching = localCaching;
		functionHandler.registerHandler(localCaching);
	}

	/**
	 * Copies the key set of the peer connection map, so removing this LDU's id leaves the
	 * service's map unchanged. For example, peers {A, B, C} seen from B give [A, C].
	 */
	List<LDUID> getOtherLDUs() {
		List<LDUID> all = new ArrayList<LDUID>(lduService.getPeerLDUConnectionInfo().keySet());
		all.remove(lduService.getThisLDUId());
		return all;
	}

	@Override
	public LDUID getThisLDUId() {
		return lduService.getThisLDUId();
	}

	/**
	 * Runs one named function on exactly one LDU in "PERSISTENCE_GROUP"; the group and the false
	 * flag match executeOnOtherLDUs.
	 */
	private LDUResults executeOnLDU(LDUID ldu, String functionName, Object... args){
		LDUResults results = federation.executeOnLDUs(constructLDUList(ldu),false, "PERSISTENCE_GROUP", functionName,
				args);
		return results;
	}

	/**
	 * Without federation this returns this LDU's id even if the key exists nowhere, because no
	 * lookup is made.
	 */
	@Override
	public LDUID getLDUId(final ResourceKey key) {
		logger.debug("getLDUId for key: {}", key);
		if(! lduService.isLDUFederationEnabled()){
			return getThisLDUId();
		}
		// A local cache hit gives the owning LDU through the document ID's LDUID string, with no
		// remote call.
		XDBDocumentID id = localCaching.getIdByResourceKey(key);
		if(id != null){
			logger.debug("hit local cache for key: {}", key.toString());
			return new LDUID(id.getLDUID());
		}
		logger.debug("cannot get ResourceKey: {}  from local LDU.", key.toString());
		// Remote functions are addressed as "<interface simple name>.<method>", here
		// "IResourceDataCachingService.getIdByResourceKey".
		String functionName = IResourceDataCachingService.class.getSimpleName()+ ".getIdByResourceKey";
		try {
			LDUResults results = executeOnOtherLDUs(functionName, key);
			int failCnt = 0;
			// The first successful non-null answer wins and the remaining results are not
			// examined. For example, A failed and B found the key: B's LDU is returned, and A's
			// failure is only logged.
			for(LDUResult result:results){
				if(result.isSucceeded()){
					if(result.getSingleResult() != null) {
						id = ((XDBDocumentID) result.getSingleResult());
						logger.debug("get id back from federated call, id =  {}", id.toString());
						return new LDUID(id.getLDUID());
					}else{
						logger.debug("ldu: {} cannot find the resource for key: {}", result.getLDUId().toString(), key.toString());
					}
				}else{
					logger.error("ldu:" + result.getLDUId().toString() + " failed with error:" + result.getErrMsg());
					failCnt ++;
				}
			}
			// Failures matter only when no LDU found the key. For example, A fails and B answers
			// null: this throws instead of returning null.
			if(failCnt > 0){
				throw new RuntimeException("failed to make federated call");
			}
		} catch (Exception ex) {
			logger.error("caught exception:" + ex, ex);
			throw new RuntimeException(ex);
		}
		logger.info("could not find resource for key:" + key.toString());
		// Reached when every queried LDU succeeded without a match, or when there are no other
		// LDUs to query.
		return null;
	}

	@Override
	public LDUID getLDUId(final String uuid){
		return getLDUId(UUID.fromString(uuid));
	}

	/**
	 * Delegates to getIdByUUID, which also checks the local cache first, so a local hit never
	 * makes a federated call.
	 */
	@Override
	public LDUID getLDUId(final UUID uuid) {
		if(! lduService.isLDUFederationEnabled()){
			return getThisLDUId();
		}
		XDBDocumentID id = getIdByUUID(uuid);
		if(id != null){
			return new LDUID(id.getLDUID());
		}else{
			if(logger.isDebugEnabled()) {
				logger.debug("cannot find resource for uuid :" + uuid + " in federation");
			}
		}
		return null;
	}

	@Override
	public XDBDocumentID getIdByUUID(final String uuid) {
		return getIdByUUID(UUID.fromString(uuid));
	}

	/**
	 * Unlike getLDUId, this consults the local cache even when federation is disabled. It returns
	 * null only after the local and any federated lookups miss.
	 */
	@Override
	public XDBDocumentID getIdByUUID(final UUID uuid) {
		if(logger.isDebugEnabled()) {
			logger.debug("getIdByUUID: {}", uuid);
		}
		XDBDocumentID id = localCaching.getIdByUUID(uuid);
		if(id != null){
			if(logger.isDebugEnabled()) {
				logger.debug("hit local cache for uuid: {}, doc ID: ", uuid, id.toString());
			}
			return id;
		}
		if(lduService.isLDUFederationEnabled()){
			if(logger.isDebugEnabled()) {
				logger.debug("make a federation call, uuid: {}", uuid);
			}
			// Asks every other LDU; result handling follows the same first-hit rule as
			// getLDUId(ResourceKey).
			String functionName = IResourceDataCachingService.class.getSimpleName() + ".getIdByUUID";
			try {
				LDUResults results = executeOnOtherLDUs(functionName, uuid);
				int failCnt = 0;
				for(LDUResult result:results){
					if(result.isSucceeded()){
						if(result.getSingleResult() != null) {
							id = ((XDBDocumentID) result.getSingleResult());
							if(logger.isDebugEnabled()) {
								logger.debug("get id back from federated call, id = {}", id.toString());
							}
							return id;
						}else{
							if(logger.isDebugEnabled()) {
								logger.debug("ldu: {} cannot find the resource for uuid: {}", result.getLDUId().toString(), uuid);
							}
						}
					}else{
						logger.error("ldu: " + result.getLDUId().toString() + " failed with error: " + result.getErrMsg());
						failCnt ++;
					}
				}
				if(failCnt > 0){
					throw new RuntimeException("failed to make federated call");
				}
			} catch (Exception ex) {
				logger.error("caught exception: " + ex, ex);
				throw new RuntimeException(ex);
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("cannot find resource for uuid: " + uuid);
		}
		return null;
	}

	/**
	 * Integer ids are only meaningful inside their LDU, so the caller must give the owning lduid.
	 * Without federation, or when lduid is this LDU, the local cache answers directly.
	 */
	@Override
	public XDBDocumentID getIdByIntegerId( final LDUID lduid, final Integer id) {
		logger.debug("get id for ldu: {}, id = {}", lduid.toString(), id);
		if(!lduService.isLDUFederationEnabled() || lduid.equals(lduService.getThisLDUId())){
			logger.debug("lduid: {} is local", lduid);
			return localCaching.getIdByIntegerId(id);
		}else{
			if (lduService.isLDUFederationEnabled()) {
				logger.debug("make a federation call, integer id : {}", id);
				String functionName = IResourceDataCachingService.class.getSimpleName() + ".getIdByIntegerId";
				try {
					// Asks only the named LDU; failures are counted but not logged here.
					LDUResults results = executeOnLDU(lduid, functionName, id);
					int failCnt = 0;
					for(LDUResult result:results){
						if(result.isSucceeded()){
							if (result.getSingleResult() != null) {
								XDBDocumentID docId = ((XDBDocumentID) result.getSingleResult());
								logger.debug("ldu: {} returns id:", result.getLDUId().lduId, docId);
								return docId;
							}
						}else{
							failCnt ++;
						}
					}
					if(failCnt > 0){
						throw new RuntimeException("failed to make federated call");
					}
				} catch (Exception ex) {
					logger.error("caught exception:" + ex, ex);
					throw new RuntimeException(ex);
				}

				// The single LDU succeeded but had no document for this integer id.
				logger.error("cannot find resource with id:"+ id + " in ldu:" +  lduid.lduId);
				return null;
			}
		}

		return null;
	}


	/**
	 * Without peers, no federated call is made and an LDUResults built with 0 is returned, so
	 * callers fall through to their not-found path.
	 */
	private LDUResults executeOnOtherLDUs(String functionName, Object... args) {
		List<LDUID> otherLDUs = getOtherLDUs();
		LDUResults result = null;
		if (otherLDUs != null && !otherLDUs.isEmpty()) {
			result = federation.executeOnLDUs(otherLDUs, false,
					"PERSISTENCE_GROUP", functionName, args);
		} else {
			result = new LDUResults(0);
		}
		return result;
	}

	/**
	 * The owning LDU is read from the document ID itself, so this never broadcasts; at most it
	 * makes one call to that LDU.
	 */
	@Override
	public ResourceKey getResourceKey(final XDBDocumentID id) {
		logger.debug("getResourceKey for id:" + id);
		LDUID lduid = new LDUID(id.getLDUID());
		if(!lduService.isLDUFederationEnabled() || lduid.equals(lduService.getThisLDUId())){
			logger.debug("lduid: {} is local", lduid);
			return localCaching.getResourceKey(id);
		}else{
			if (lduService.isLDUFederationEnabled()) {
				String functionName = IResourceDataCachingService.class
						.getSimpleName() + ".getResourceKey";
				try {
					// Unlike the other lookups, this call targets "CONTROLLER_GROUP" rather than
					// "PERSISTENCE_GROUP".
					LDUResults results = federation.executeOnLDUs(constructLDUList(lduid),
							false, "CONTROLLER_GROUP",
							functionName, id);
					int failCnt = 0;
					for(LDUResult result:results){
						if(result.isSucceeded()){
							if (result.getSingleResult() != null) {
								ResourceKey key = (ResourceKey) result.getSingleResult();
								logger.debug("get result from ldu: {}, key = {}"
                    + result.getLDUId().lduId, key);
								return key;
							}
						}else{
							failCnt ++;
						}
					}
					if(failCnt > 0){
						throw new RuntimeException("failed to make federated call");
					}
				} catch (Exception ex) {
					logger.error("caught exception:" + ex, ex);
					throw new RuntimeException(ex);
				}

				logger.error("failed to get key from ldu:" + lduid.lduId + " for id:" + id);
				return null;
			}
		}
		return null;

	}

	@Override
	public XDBDocumentID getIdByResourceKey(final ResourceKey resourceKey) {
		if (resourceKey == null)
		{
			logger.error("ResourceKey is null");
			return null;
		}

		// Without federation only the local cache answers, and a null key was already rejected
		// above.
		if (!lduService.isLDUFederationEnabled()) {
			return localCaching.getIdByResourceKey(resourceKey);
		}
		logger.debug("getUUId for ResourceKey:" + resourceKey.toString());
		// A federated lookup takes two steps: find the owner, which may broadcast and may throw,
		// and then re-ask that owner for the document ID, even when the owner is this LDU.
		LDUID lduid = getLDUId(resourceKey);
		if (lduid == null) {
			logger.info("Get null LDUID from ResourceKey {}", resourceKey.toString());
			return null;
		} else {
			String functionName = IResourceDataCachingService.class.getSimpleName()
            + ".getIdByResourceKey";
			try {
				// The owner found above is asked again, so a key found in the local cache still
				// costs one federated call.
				LDUResults results = executeOnLDU(lduid, functionName, resourceKey);
				int failCnt = 0;
				for(LDUResult result:results){
					if(result.isSucceeded()){
						if (result.getSingleResult() != null) {
							XDBDocumentID docId = (XDBDocumentID) result.getSingleResult();
							logger.debug("get result from ldu: {}, UUID = {}"
								+ result.getLDUId().lduId, docId.toString());
							return docId;
						}
					}else{
						failCnt ++;
					}
				}
				if(failCnt > 0){
					throw new RuntimeException("failed to make federated call");
				}
			} catch (Exception ex) {
				logger.error("caught exception:" + ex, ex);
				throw new RuntimeException(ex);
			}

			logger.error("failed to get UUID from ldu:" + lduid.lduId
				+ " for resurceKey:"
				+ resourceKey.toString());
			return null;
		}
	}

	@Override
	public List<XDBDocumentID> getChildren(final String uuid) {
		return getChildren(UUID.fromString(uuid));
	}

	/**
	 * The document ID is resolved first, which may be federated, to learn the owning LDU. An
	 * unknown UUID yields null in every mode, before the federation check.
	 */
	@Override
	public List<XDBDocumentID> getChildren(final UUID uuid) {
		logger.debug("getChildren for uuid: {}", uuid);

		XDBDocumentID docId = getIdByUUID(uuid);
		if(docId == null){
			logger.error("cannot get doc id for uuid:" + uuid);
			return null;
		}

		if (!lduService.isLDUFederationEnabled()) {
			return localCaching.getChildrenByUUID(uuid);
		}
		LDUID lduid = new LDUID(docId.getLDUID());
		String functionName = IResourceDataCachingService.class.getSimpleName()
				+ ".getChildrenByUUID";
		try {
			// The owner is asked through the federation even when it is this LDU.
			LDUResults results = executeOnLDU( lduid, functionName, uuid);
			int failCnt = 0;
			for (LDUResult result : results) {
				if (result.isSucceeded()) {
					if (result.getSingleResult() != null) {
						// The remote result is cast unchecked; a non-list result would fail with
						// ClassCastException and be rewrapped as RuntimeException below.
						List<XDBDocumentID> childrenList = (List<XDBDocumentID>) result.getSingleResult();
						logger.debug("get result back from ldu: {}",
								result.getLDUId().lduId);
						return childrenList;
					}
				} else {
					failCnt++;
				}
			}
			if (failCnt > 0) {
				throw new RuntimeException("failed to make federated call");
			}
		} catch (Exception ex) {
			logger.error("caught exception:" + ex, ex);
			throw new RuntimeException(ex);
		}

		// Null covers both an owner that returned null and an owner that returned no result at
		// all.
		logger.error("no children for uuid:" + uuid );
		return null;
	}

	@Override
	public List<XDBDocumentID> getChildren(LDUID ldu, Integer id) {

		// Same local-or-single-remote split as getIdByIntegerId; the LDU must own the integer id.
		if (!lduService.isLDUFederationEnabled()
				|| ldu.equals(lduService.getThisLDUId())) {
			logger.debug("lduid: {} is local", ldu.toString());
			return localCaching.getChildrenByIntegerId(id);
		} else {
			String functionName = IResourceDataCachingService.class
					.getSimpleName() + ".getChildrenByIntegerId";
			try {
				LDUResults results = executeOnLDU(ldu, functionName, id);
				int failCnt = 0;
				for (LDUResult result : results) {
					if (result.isSucceeded()) {
						if (result.getSingleResult() != null) {
							List<XDBDocumentID> childrenList = (List<XDBDocumentID>) result
									.getSingleResult();
							logger.debug(
									"get result back from ldu: {}",
									result.getLDUId().lduId);
							return childrenList;
						}
					} else {
						failCnt++;
					}
				}
				if (failCnt > 0) {
					throw new RuntimeException("failed to make federated call");
				}
			} catch (Exception ex) {
				logger.error("caught exception:" + ex, ex);
				throw new RuntimeException(ex);
			}
			logger.error("cannot get children for id:"+ id + ", ldu:"+ldu.lduId);
			return null;
		}
	}

	@Override
	public List<XDBDocumentID> getParents(final String uuid) {
		return getParents(UUID.fromString(uuid));
	}

	/**
	 * Mirrors getChildren(UUID): resolve the owner, then query the owner's parent list by UUID.
	 */
	@Override
	public List<XDBDocumentID> getParents(final UUID uuid) {
		logger.debug("getParents for uuid: {}", uuid);
		XDBDocumentID docId = getIdByUUID(uuid);
		if(docId == null){
			logger.error("cannot get doc id for uuid:" + uuid);
			return null;
		}
		if (!lduService.isLDUFederationEnabled()) {
			return localCaching.getParentsByUUID(uuid);
		} else {
			LDUID lduid = new LDUID(docId.getLDUID());
			String functionName = IResourceDataCachingService.class
					.getSimpleName() + ".getParentsByUUID";
			try {
				LDUResults results = executeOnLDU(lduid, functionName, uuid);
				int failCnt = 0;
				for (LDUResult result : results) {
					if (result.isSucceeded()) {
						if (result.getSingleResult() != null) {
							List<XDBDocumentID> parentsList = (List<XDBDocumentID>) result
									.getSingleResult();
							logger.debug(
									"get result back from ldu: {}",
									result.getLDUId().lduId);
							return parentsList;
						}
					} else {
						failCnt++;
					}
				}
				if (failCnt > 0) {
					throw new RuntimeException("failed to make federated call");
				}
			} catch (Exception ex) {
				logger.error("caught exception:" + ex, ex);
				throw new RuntimeException(ex);
			}

			logger.error("no parents for uuid:" + uuid);
			return null;
		}
	}

	@Override
	public Set<String> getParentChildResources(Set<LDUID> lduIds,
                                             String relationResUuid,
                                             boolean isSelfIncluding,
                                             boolean searchChildren,
                                             int depth,
                                             Set<Integer> levelsToSkip,
                                             Set<String> interestedRelationUuids) {
		// UUID.fromString throws IllegalArgumentException for a malformed string.
		return getParentChildResources(lduIds, UUID.fromString(relationResUuid), isSelfIncluding, searchChildren, depth, levelsToSkip, interestedRelationUuids);
	}

	/**
	 * Returns a sorted set of UUID strings around one resource, found by walking children or
	 * parents up to depth levels. The self UUID is resolved only through the local cache, so a
	 * resource held only by a peer yields null.
	 */
	@Override
	public Set<String> getParentChildResources(Set<LDUID> lduIds,
								UUID relationResUuid,
			boolean isSelfIncluding,
			boolean searchChildren,
			int depth,
			Set<Integer> levelsToSkip,
			Set<String> interestedRelationUuids) {
		if(null == relationResUuid) {
			return null;
		}

		// Skip levels are validated before anything else. Each must lie in 1..depth-1; for
		// example, depth 3 accepts {1, 2} and rejects {0} or {3}.
		if(null != levelsToSkip) {
			for(Integer level : levelsToSkip) {
				if(0 >= level || level >=depth) {
					throw new IllegalArgumentException("Skip level should be less then depth and greater then 0.");
				}
			}
		}


		// TODO Return NULL if the resource internal ID has been turned into a negative one.
		XDBDocumentID selfId = localCaching.getIdByUUID(relationResUuid);
		if(null == selfId) {
			return null;
		}
		String selfUuid = selfId.getUUID();
		assert selfUuid.equals(relationResUuid.toString());

		// && binds tighter than ||, so an empty set that is given but non-null for either filter
		// yields an empty set, even when self would have been included.
		if(null != lduIds && lduIds.isEmpty() || null != interestedRelationUuids &&
			interestedRelationUuids.isEmpty()) {
			return Collections.emptySet();
		}

		// The target resource UUIDs depends on the depth:
		// depth		methodName		UUIDs
		// 1			getParents		self, parents
		// 1			getChildren		self, children
		// N>1			getParents		self, parents(UUIDs fetched upward/downward in the previous round)
		// N>1			getChildren		self, children(UUIDs fetched upward/downward in the previous round)
		// Above procedure is automatically handled by getRelationResources(XDBDocumentID, boolean, int, Set)
		Set<String> result = new TreeSet<String>();
		// Self is added regardless of the filters and even when depth is 0.
		if(isSelfIncluding) {
			result.add(selfUuid);
		}
		if(depth > 0) {
			Set<XDBDocumentID> relationResourcesFetched = getRelationResources(selfId, searchChildren, depth, levelsToSkip);
			assert null != relationResourcesFetched;

			if( !relationResourcesFetched.isEmpty()) {
				Set<String> lduIdStrings = null;
				// LDU filtering compares the LDUID strings of fetched document IDs against each
				// LDUID's lduId field.
				if (null != lduIds) {
					lduIdStrings = new HashSet<String>(lduIds.size());
					for (LDUID lduId : lduIds) {
						lduIdStrings.add(lduId.lduId);
					}
				}
				for (XDBDocumentID relationResource : relationResourcesFetched) {
					String uuid = relationResource.getUUID();
					// A relation is kept only if it passes both filters that are present; a null
					// filter accepts everything.
					if ((null != interestedRelationUuids &&
						!interestedRelationUuids.contains(uuid)) ||
						(null != lduIdStrings && !lduIdStrings
							.contains(relationResource.getLDUID()))) {
						continue;
					}

					result.add(uuid);
				}
			}
		}

		return result;
	}

	/**
	 * Walks breadth-first one level per pass: the frontier is expanded, the level's results are
	 * kept unless that level is skipped, and nodes already seen are pruned from the next frontier.
	 * For example, with depth 2, levelsToSkip {1}, and children T→{C1, C2} and C1→{G}, C1 and C2
	 * are explored but only G is returned.
	 */
	private Set<XDBDocumentID> getRelationResources(XDBDocumentID targetResId, boolean isToFetchChildren, int depth, Set<Integer> levelsToSkip){
		assert depth <= 10;
		assert null != targetResId;

		Set<XDBDocumentID> relationResIds = new TreeSet<XDBDocumentID>();
		int genuineDepth = 0;
		Collection<XDBDocumentID> cache = new HashSet<XDBDocumentID>();
		cache.add(targetResId);
		Collection<XDBDocumentID> targetResIds = new HashSet<XDBDocumentID>();
		targetResIds.add(targetResId);
		Collection<XDBDocumentID> currentLevelRelations = new ArrayList<XDBDocumentID>();
		// Stops when the frontier empties or after depth passes, whichever comes first.
		for(;;) {
			final boolean skipLevel;
			if(null == levelsToSkip) {
				skipLevel = false;
			} else {
				// Levels are counted only when skipping is requested, starting at 1 for the direct
				// relations.
				++genuineDepth;
				if( !levelsToSkip.contains(genuineDepth)) {
					skipLevel = false;
				} else {
					skipLevel = true;
				}
			}

			if(targetResIds.isEmpty()) {
				break;
			}

			// The list is reused across levels, so it must be cleared before this level is
			// collected.
			currentLevelRelations.clear();
			for(XDBDocumentID docId : targetResIds) {
				String targetRelResUuid = docId.getUUID();
				List<XDBDocumentID> relationResources = null;
				if(isToFetchChildren) {
					// Each call may itself resolve and query a peer LDU; null results, such as for
					// unknown UUIDs, add nothing.
					relationResources = getChildren(targetRelResUuid);
				} else {
					relationResources = getParents(targetRelResUuid);
				}

				if(null != relationResources) {
					currentLevelRelations.addAll(relationResources);
				}
			}

			if( !skipLevel) {
				relationResIds.addAll(currentLevelRelations);
			}

			// The next frontier is this level's results minus everything already visited.
			// removeAll must run before cache.addAll, or the whole new level would be pruned.
			targetResIds.clear();
			targetResIds.addAll(currentLevelRelations);
			// Avoiding to search the fetched resources to speed up the upward/downward searching.
			targetResIds.removeAll(cache);
			cache.addAll(currentLevelRelations);

			if(--depth <= 0) {
				break;
			}
		}

		// The target resource itself should not be included in the result set.
		relationResIds.remove(targetResId);

		return relationResIds;
	}

	/**
	 * Returns a new mutable one-element list in the form the federation execute call takes.
	 */
	static List<LDUID> constructLDUList(LDUID ldu) {
	  List<LDUID> ldus = new ArrayList<LDUID>();
	  ldus.add(ldu);
	  return ldus;
	}

	/**
	 * Stops at the first child that would close a cycle under the parent.
	 */
	public boolean hasCyclicRelationships(XDBDocumentID parentResourceId,
			Collection<XDBDocumentID> childResourceIds, boolean filterExistingChildren) {
		return traverseRelationships(parentResourceId, childResourceIds, false, null, filterExistingChildren);
	}

	/**
	 * Fills nonCyclicChildren with the children that can be attached without a cycle, and returns
	 * whether any child would create one. The set must be non-null and is expected to be empty.
	 */
	public boolean getNonCyclicChildren(XDBDocumentID parentResourceId, Collection<XDBDocumentID> childResourceIds,
                                      Set<XDBDocumentID> nonCyclicChildren, boolean filterExistingChildren) {

		if(null == nonCyclicChildren) {
			throw new IllegalArgumentException("nonCyclicChildren argument is null");
		}
		return traverseRelationships(parentResourceId, childResourceIds, true, nonCyclicChildren, filterExistingChildren);
	}

	/**
	 * In collect mode every child is checked; otherwise the first cycle returns true.
	 */
	private boolean traverseRelationships(XDBDocumentID parentResourceId, Collection<XDBDocumentID> childResourceIds,
                                        boolean skipRecursiveChildren, Collection<XDBDocumentID> nonCyclicChildResourceIds, boolean filterExistingChildren) {

		assert !skipRecursiveChildren || null != nonCyclicChildResourceIds && nonCyclicChildResourceIds.isEmpty();

		// If no children specified, there is no cycle possible.
		if(null == childResourceIds || childResourceIds.isEmpty()) {
			return false;
		}

		// Filter existing child resource IDs
		if (filterExistingChildren)
		{
			// With filterExistingChildren, the caller's collection is modified in place: children
			// already present in the local cache under the parent's internal id are removed from
			// it.
			List<XDBDocumentID> existingChildren = localCaching.getChildrenByIntegerId(parentResourceId.getInternalId());
			int sizeBefore = childResourceIds.size();
			childResourceIds.removeAll(existingChildren);
			int sizeAfter = childResourceIds.size();
			if ((sizeAfter != sizeBefore) && logger.isDebugEnabled()) {
				logger.debug("Filtering " + (sizeBefore - sizeAfter) + " existing child resources of resource " + parentResourceId);
			}
		}

		boolean hasCycle = false;
		// Find existing relationships and identify any resource
		// IDs that will make a cyclical relationship.
		Set<XDBDocumentID> parentResources = new HashSet<XDBDocumentID>();
		// The parent is seeded as the only ancestor, so a cycle means the parent is reachable from
		// the child. For example, parent P and child C where C already has child P: hasCycles(C,
		// {P}) sees P and returns true.
		parentResources.add(parentResourceId);
		for(XDBDocumentID childDocId : childResourceIds) {
			// A child unknown by UUID is only warned about; it is neither a cycle nor added to the
			// non-cyclic set.
			if(null != getIdByUUID(childDocId.getUUID())) {
				if(hasCycles(childDocId, parentResources)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found cyclical relationship after adding resource " + childDocId + " to parent " + parentResourceId);
					}
					if(!skipRecursiveChildren) {
						return true;
					}

					hasCycle = true;
				} else {
					if(skipRecursiveChildren) {
						nonCyclicChildResourceIds.add(childDocId);
					}
				}
			} else {
				logger.warn("Can not find resource for uuid " + childDocId);
			}
		}
		return hasCycle;
	}

	/**
	 * Depth-first search over local child lists only, with parentResources holding the current
	 * path. A node shared by several branches is explored again on each path.
	 */
	private boolean hasCycles(XDBDocumentID childResource, Set<XDBDocumentID> parentResources){
		if (parentResources.contains(childResource)) {
			return true;
		}

		List<XDBDocumentID> newChildren = localCaching.getChildrenByIntegerId(childResource
				.getInternalId());
		for(XDBDocumentID newChild: newChildren) {
			// The child is pushed onto the path before recursing and popped afterwards, so
			// siblings are checked against their own ancestors only.
			parentResources.add(childResource);
			boolean hasCycles = hasCycles(newChild, parentResources);
			// Sub-tree stack, so remove one element from the set of existing parent resources.
			parentResources.remove(childResource);
			if (hasCycles) {
				return hasCycles;
			}
		}
		return false;
	}

  // TODO Returned map should contain LDU Id and use it to call remote.
  @Override
  public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> searchKeys) {
    // Null input returns null and empty input returns an empty map; without federation the local
    // result is returned as-is. With federation, the one federated call passes a null LDU list,
    // and all results are merged, where a later LDU overwrites an earlier entry for the same
    // document ID. Any failed or non-Map result throws after the merge, even if others succeeded.
    Map<XDBDocumentID, ResourceKey> result = null;
    if(null == searchKeys) {
      return result;
    }
    logger.debug("getMatchingResourceKeys for {} keys.", searchKeys.size());
    result = new HashMap<XDBDocumentID, ResourceKey>(searchKeys.size());
    // No keys to search -- return empty map
    if (searchKeys.isEmpty()) {
      return result;
    }

    if (!lduService.isLDUFederationEnabled()) {
      return localCaching.getMatchingResourceKeys(searchKeys);
    }
    String functionName = IResourceDataCachingService.class.getSimpleName()
        + ".getMatchingResourceKeys";
    // TODO pass the LDUID list so that when executing call, codes can check the request LDUID and
    // ignore the ones not existing.
    int failCnt = 0;
    try {
      LDUResults results = federation.executeOnLDUs(null, false,
          "PERSISTENCE_GROUP", functionName, searchKeys);
      for (LDUResult lduResult : results) {
        if (lduResult.isSucceeded()) {
          Object singleResult = lduResult.getSingleResult();
          // A null result is not an instance of Map, so it also counts as a failure.
          if (!(singleResult instanceof Map)) {
            ++failCnt;
            continue;
          }

          @SuppressWarnings("unchecked")
          Map<XDBDocumentID, ResourceKey> matchingResources = (Map<XDBDocumentID, ResourceKey>) singleResult;
          logger.debug("get result back from ldu: {}",
              lduResult.getLDUId().lduId);
          int oldSize = result.size();
          result.putAll(matchingResources);
          assert oldSize + matchingResources.size() == result.size() : "some resources exist in more then one clusters";
        } else {
          ++failCnt;
        }
      }
    } catch (Exception ex) {
      logger.error("caught exception:" + ex, ex);
      throw new RuntimeException(ex);
    }

    // Thrown outside the try block, so this exception reaches the caller unwrapped, carrying the
    // failure count.
    if (failCnt > 0) {
      String errorMessage = "failed to make federated call for " + failCnt + " clusters";
      logger.error(errorMessage);
      throw new RuntimeException(errorMessage);
    }

    return result;
  }

}
