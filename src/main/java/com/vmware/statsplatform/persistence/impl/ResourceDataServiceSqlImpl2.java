/*
 * Stores and reads collectors, collector groups, credentials, adapter instance credentials and
 * maintenance schedules in SQL, on top of the resource data service it extends. Most public
 * methods follow one pattern: open a Spring transaction, call a DAO, turn the returned SQL data
 * rows into domain objects, commit, and on a RuntimeException log, roll back and rethrow. The
 * DAOs, the transaction manager and the caching service are shared fields used by every method.
 * Creating an INTERNAL collector also adds it to the single default collector group, creating that
 * group if none exists. Deleting or unplugging credentials uses the resource cache to find and
 * invalidate the resources that refer to them.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.AdapterKindCacheFilter;
import com.vmware.statsplatform.persistence.cache.CredUUIDCacheFilter;
import com.vmware.statsplatform.persistence.cache.IResourceCacheFilter;
import com.vmware.statsplatform.persistence.cache.ResourceKindCacheFilter;
import com.vmware.statsplatform.persistence.exception.AlreadyExistsError;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.policy.LogicOperator;
import com.vmware.statsplatform.persistence.resource.AdapterInstanceCredential;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.CollectorType;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.MaintenanceSchedule;
import com.vmware.statsplatform.persistence.resource.RebalancingState;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.LockUtils;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.common.param.MaintenanceScheduleSearchParam;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.CredentialField;
import com.vmware.vcops.platform.common.CredentialKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ResourceDataServiceSqlImpl2 extends ResourceDataServiceSqlImpl
{
	
	/**
	 * Bean-style accessors let the four DAOs be injected. The fields themselves are not declared
	 * in this class, so they come from the superclass and are shared with its methods.
	 */
	public CollectorGroupSqlDao getCollectorGroupDao() {
		return collectorGroupDao;
	}
	public void setCollectorGroupDao(CollectorGroupSqlDao collectorGroupDao) {
		this.collectorGroupDao = collectorGroupDao;
	}
	public CollectorSqlDao getCollectorDao() {
		return collectorDao;
	}
	public void setCollectorDao(CollectorSqlDao collectorDao) {
		this.collectorDao = collectorDao;
	}
	public CredentialSqlDao getCredentialDao() {
		return credentialDao;
	}
	public void setCredentialDao(CredentialSqlDao credentialDao) {
		this.credentialDao = credentialDao;
	}
	public MaintenanceScheduleSqlDao getMaintenanceScheduleDao() {
		return maintenanceScheduleDao;
	}
	public void setMaintenanceScheduleDao(
			MaintenanceScheduleSqlDao maintenanceScheduleDao) {
		this.maintenanceScheduleDao = maintenanceScheduleDao;
	}
	
	/**
	 * The public entry point passes allowDefault false, so callers cannot create a group flagged
	 * as default. Only newInternalCollectorCreated and the migration insert pass true.
	 */
	@Override
	public XDBDocumentID createCollectorGroup(CollectorGroup collectorGroup) {
		return createCollectorGroupInternal(collectorGroup, false);
	}
	
	/**
	 * Validates the group, mints a random UUID-based id, inserts the row and commits. The id is
	 * set on the caller's object only after the commit, so a failed insert leaves the object
	 * without an id. With PROPAGATION_REQUIRED, a call made inside a surrounding transaction (the
	 * migration insert, for example) joins that transaction, and the real commit or rollback
	 * happens there.
	 */
	private XDBDocumentID createCollectorGroupInternal(
			CollectorGroup collectorGroup, boolean allowDefault) {
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			validateCollectorGroup(collectorGroup, true);
			// isDefault returns a Boolean, so it is checked for null before unboxing. A null flag
			// counts as not default.
			if (!allowDefault && (collectorGroup.isDefault() != null)
					&& collectorGroup.isDefault()) {
				throw new IllegalArgumentException(
						"Attempt to create default collector group");
			}
			XDBDocumentID xid = new XDBDocumentID(ObjectType.COLLECTOR_GROUP,
					UUID.randomUUID().toString(), null);
			CollectorGroupSqlData sqlData = CollectorGroupSqlData.create(
					collectorGroup, xid.getUUID());
			collectorGroupDao.insert(sqlData);
			txnManager.commit(st);
			collectorGroup.setId(xid);
			return xid;
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	/**
	 * On create the group id may still be null; on update it is required. Every collector entry
	 * must be non-null and carry both an internal id and a UUID. A null or empty entry set passes,
	 * so a group with no collectors is valid.
	 */
	private void validateCollectorGroup(CollectorGroup collectorGroup,
			boolean validateForCreate) {
		if (collectorGroup == null) {
			throw new IllegalArgumentException("collectorGroup is null.");
		}
		if (!validateForCreate) {
			if (collectorGroup.getId() == null) {
				throw new IllegalArgumentException("collectorGroup id is null.");
			}
		}
		Set<CollectorIdGroupAdapters> collIdGroupAis = collectorGroup
				.getCollIdGroupAis();
		if ((collIdGroupAis != null) && !collIdGroupAis.isEmpty()) {
			for (CollectorIdGroupAdapters collIdGroupAi : collIdGroupAis) {
				if (collIdGroupAi == null) {
					throw new IllegalArgumentException(
							"CollectorIdGroupAdapters is null.");
				}
				XDBDocumentID collectorId = collIdGroupAi.getCollectorId();
				if (collectorId == null) {
					throw new IllegalArgumentException("Collector id is null.");
				}
				if ((collectorId.getInternalId() == null)
						|| (collectorId.getUUID() == null)) {
					throw new IllegalArgumentException(
							"Collector int id or uuid is null.");
				}
			}
		}
	}
	
	/**
	 * Asks the DAO only for groups whose default flag is true and expects at most one. A null
	 * return means no default group exists yet, which newInternalCollectorCreated takes as the
	 * signal to create one.
	 */
	@Override
	public CollectorGroup getDefaultCollectorGroup() {
		List<CollectorGroupSqlData> groups = collectorGroupDao
				.queryDefaultGroups(true);
		if ((groups != null) && !groups.isEmpty()) {
			assert (groups.size() == 1);
			return groups.get(0).toCollectorGroup((cachingService));
		}
		return null;
	}
	
	/**
	 * Each criterion is copied into a List for the DAO. Callers here pass null for any criterion
	 * they do not filter on; getCollectorAdapterInstanceMapping passes all nulls to cover every
	 * group. When the DAO returns null, the result is an empty list rather than null.
	 */
	@Override
	public List<CollectorGroup> getCollectorGroups(
			Collection<UUID> collectorGroupUuids,
			Collection<String> collectorGroupNames,
			Collection<Integer> collectorIds,
			Collection<UUID> adapterInstanceUuids, Boolean getDefault) {
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorGroup> retVal;
			retVal = new ArrayList<CollectorGroup>(0);
			List<UUID> groupUuids = null;
			if (collectorGroupUuids != null) {
				groupUuids = new ArrayList<UUID>(collectorGroupUuids);
			}
			List<Integer> collectorIdList = null;
			if (collectorIds != null) {
				collectorIdList = new ArrayList<Integer>(collectorIds);
			}
			List<UUID> adapterUuids = null;
			if (adapterInstanceUuids != null) {
				adapterUuids = new ArrayList<UUID>(adapterInstanceUuids);
			}
			List<CollectorGroupSqlData> sqlData = collectorGroupDao
					.query(groupUuids, collectorGroupNames, collectorIdList,
							adapterUuids, getDefault);
			if (sqlData != null) {
				retVal = CollectorGroupSqlData.toCollectorGroup(sqlData,
						cachingService);
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * A group with no id or no UUID is only logged and ignored, not rejected. Otherwise the stored
	 * row is loaded first, so that an unknown id fails and any attempt to flip the default flag is
	 * refused before the update runs.
	 */
	@Override
	public void updateCollectorGroup(CollectorGroup collectorGroup) {
		if ((collectorGroup == null) || (collectorGroup.getId() == null)
				|| (collectorGroup.getId().getUUID() == null)) {
			logger.info("Invalid Collector Group: "
					+ ((collectorGroup == null) ? "Null Collector Group"
							: ("Null Id: " + collectorGroup.getName())));
			return;
		}
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			// A malformed UUID string makes UUID.fromString throw IllegalArgumentException inside
			// the try block, so the transaction is rolled back.
			UUID uuid = UUID.fromString(collectorGroup.getId().getUUID());
			List<CollectorGroupSqlData> existing = collectorGroupDao
					.queryById(Collections.singletonList(uuid));
			if ((existing == null) || existing.isEmpty()) {
				logger.error("Collector Group not found: "
						+ collectorGroup.getName() + " : " + uuid.toString());
				throw new IllegalArgumentException(
						"Collector group not found: " + collectorGroup.getId());
			}
			// The stored flag and the incoming flag must match. This keeps the default group
			// default, which is how newInternalCollectorCreated can update it through this method.
			if (existing.get(0).isDefault() != collectorGroup.isDefault()) {
				throw new IllegalArgumentException(
						"Updating of a Collector Group's IsDefault flag is not allowed: "
								+ collectorGroup.getName()
								+ " : "
								+ uuid.toString()
								+ " : "
								+ collectorGroup.isDefault());
			}
			collectorGroupDao.update(CollectorGroupSqlData.create(collectorGroup));
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	/**
	 * Returns null when no group has this UUID. The assertion, checked only when assertions are
	 * enabled, expects UUIDs to be unique.
	 */
	@Override
	public CollectorGroup getCollectorGroupByUUID(UUID collectorGroupUuid) {
		List<CollectorGroup> collectorGroups = getCollectorGroups(Collections
				.singleton(collectorGroupUuid), null, null, null, null);
		if (collectorGroups.isEmpty()) {
			return null;
		}
		assert (collectorGroups.size() == 1);
		return collectorGroups.get(0);
	}
	
	/**
	 * An adapter instance is expected to belong to at most one group. The first group is returned,
	 * and the size is only checked by the assertion.
	 */
	@Override
	public CollectorGroup getCollectorGroupByAdapterInstance(UUID uuid) {
		List<CollectorGroup> collectorGroups = getCollectorGroups(null, null,
				null, Collections.singleton(uuid), null);
		if (collectorGroups.isEmpty()) {
			return null;
		}
		assert (collectorGroups.size() == 1);
		return collectorGroups.get(0);
	}
	
	/**
	 * Builds a map from each collector to the adapter ids it serves, counting both its own adapter
	 * list and the adapters listed for it in every collector group. Example: collector C1 has
	 * adapters [A1], and group G has an entry for C1 with [A2]; the result maps C1 to A1 and A2.
	 */
	@Override
	public Map<CollectorInfo, Collection<XDBDocumentID>> getCollectorAdapterInstanceMapping() {
		List<CollectorInfo> collectorInfos = fetchAllCollectors();
		Map<CollectorInfo, Collection<XDBDocumentID>> map = new HashMap<CollectorInfo, Collection<XDBDocumentID>>(
				collectorInfos.size());
		// Translates the collector ids found in group entries back to the CollectorInfo keys of
		// the result. The lookup uses the equals and hashCode methods of XDBDocumentID.
		Map<XDBDocumentID, CollectorInfo> collectorIdMapping = new HashMap<XDBDocumentID, CollectorInfo>(
				collectorInfos.size());
		for (CollectorInfo collectorInfo : collectorInfos) {
			// The map value is the collection returned by getAdapters itself, not a copy, so
			// adapters merged in below are added to that same collection.
			Collection<XDBDocumentID> adapters = (collectorInfo.getAdapters() != null) ? collectorInfo
					.getAdapters()
					: new ArrayList<XDBDocumentID>();
			map.put(collectorInfo, adapters);
			collectorIdMapping.put(collectorInfo.getId(), collectorInfo);
		}
		List<CollectorGroup> groups = getCollectorGroups(null, null, null,
				null, null);
		for (CollectorGroup group : groups) {
			if (group.getCollIdGroupAis() != null) {
				for (CollectorIdGroupAdapters collectorIdGroupAdapters : group
						.getCollIdGroupAis()) {
					CollectorInfo collectorInfo = collectorIdMapping
							.get(collectorIdGroupAdapters.getCollectorId());
					if (collectorIdGroupAdapters.getAdapters() != null) {
						map.get(collectorInfo).addAll(
								collectorIdGroupAdapters.getAdapters());
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * A first query asks for the default group among the requested UUIDs. If it finds one, the
	 * method throws before anything is deleted. The deletion itself then runs in a transaction of
	 * its own.
	 */
	@Override
	public void deleteCollectorGroups(
			Collection<UUID> collectorGroupUuids) {
		if ((collectorGroupUuids == null) || collectorGroupUuids.isEmpty()) {
			return;
		}
		List<CollectorGroup> collectorGroups = getCollectorGroups(
				collectorGroupUuids, null, null, null, true);
		if ((collectorGroups != null) && !collectorGroups.isEmpty()) {
			// Prevent deletion of the default collector group
			assert (collectorGroups.size() == 1);
			CollectorGroup collectorGroup = collectorGroups.get(0);
			throw new IllegalArgumentException("Default collector group "
					+ collectorGroup.getId().getUUID() + " cannot be deleted");
		}
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			collectorGroupDao.delete(new ArrayList<UUID>(collectorGroupUuids));
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	/**
	 * Removes every group, including the default one, because it has no default-group check.
	 */
	@Override
	public void deleteAllCollectorGroups() {
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			collectorGroupDao.deleteAll();
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	/**
	 * Makes creation idempotent by instance id. Under the named collector lock, it looks for a
	 * collector with the same instance id. If one exists, its id is returned and copied into obj,
	 * together with its stored markedForDelete flag, name, adapters and type. Otherwise a new row
	 * is inserted. The lock serializes this check-then-insert against other callers that take the
	 * same lock, so they cannot both insert the same instance id.
	 */
	@Override
	public XDBDocumentID createCollector(final CollectorInfo obj) {
		if (obj == null) {
			return null;
		}
		String collectorInstId = obj.getInstanceId();
		// Assertions run only when enabled with -ea, so in normal runs a null instance id is not
		// stopped here.
		assert (collectorInstId != null);
		
		return LockUtils.executeWithLock(new Callable<XDBDocumentID>() {
			@Override
			public XDBDocumentID call() {
				TransactionStatus st = null;
				try {
					st = getDefaultTransaction();
					XDBDocumentID id = null;
					String collectorInstId = obj.getInstanceId();
					assert (collectorInstId != null);
					
					List<CollectorInfo> existing = getCollectorInfosByInstanceIds(Collections
							.singleton(collectorInstId));
					if ((existing != null) && !existing.isEmpty()) {
						assert (existing.size() == 1);
						logger.info("There exists a collector with instance id:"
								+ collectorInstId
								+ " in the system, returning its id.");
						CollectorInfo e = existing.get(0);
						id = e.getId();
						obj.setId(id);
						// Update these fields to be the same as those in
						// old object
						obj.setMarkedForDelete(e.isMarkedForDelete());
						obj.setName(e.getName());
						obj.setAdapters(e.getAdapters());
						obj.setType(e.getType());
					} else {
						id = collectorDao.insert(CollectorSqlData
								.fromCollectorInfo(obj));
						// When insert returns null, obj gets no id, no group work is done, and
						// null is returned to the caller.
						if (id != null) {
							obj.setId(id);
							// If a new internal collector has been added, invoke
							// collector group specific data processing.
							if (obj.getType() == CollectorType.INTERNAL)
								newInternalCollectorCreated(id);
						}
					}
					commit(st);
					return id;
				} catch (RuntimeException ex) {
					logger.error("error:", ex);
					rollback(st);
					throw ex;
				}
			}
		}, COLLECTOR_LOCK_NAME, TIME_OUT_MSEC, TIME_OUT_MSEC);
	}
	
	/**
	 * Takes a separate lock named after this method, then reads the default group. If there is
	 * none, it builds one holding just this collector and creates it with allowDefault true to get
	 * past the public check. If there is one, it appends the collector and saves the group through
	 * updateCollectorGroup.
	 */
	private void newInternalCollectorCreated(final XDBDocumentID collectorId) {
		assert (collectorId != null);
		LockUtils.executeWithLock(new CallableVoid() {
			@Override
			public void callVoid() throws Exception {
				
				CollectorGroup defaultCollectorGroup = getDefaultCollectorGroup();
				if (defaultCollectorGroup == null) {
					// Create a default collector group
					defaultCollectorGroup = new CollectorGroup();
					defaultCollectorGroup.setIsDefault(true);
					defaultCollectorGroup.setName("Default collector group");
					addCollectorToGroup(defaultCollectorGroup, collectorId);
					createCollectorGroupInternal(defaultCollectorGroup, true);
				} else {
					// There should be only one
					addCollectorToGroup(defaultCollectorGroup, collectorId);
					updateCollectorGroup(defaultCollectorGroup);
				}
			}
		}, "newInternalCollectorCreated", TIME_OUT_MSEC, TIME_OUT_MSEC);
		
	}
	
	/**
	 * Creates the entry set on demand if the group has none. It rejects a collector id already
	 * present, compared with equals. The new entry is added with a null adapter collection.
	 */
	private void addCollectorToGroup(CollectorGroup collectorGroup,
			XDBDocumentID collectorId) {
		assert (collectorGroup != null);
		assert (collectorId != null);
		// Now add the collector to this group
		Set<CollectorIdGroupAdapters> collIdGroupAis = collectorGroup
				.getCollIdGroupAis();
		if (collIdGroupAis == null) {
			collIdGroupAis = new HashSet<CollectorIdGroupAdapters>();
			collectorGroup.setCollIdGroupAis(collIdGroupAis);
		}
		for (CollectorIdGroupAdapters collIdGroupAi : collIdGroupAis) {
			if (collectorId.equals(collIdGroupAi.getCollectorId())) {
				throw new IllegalArgumentException("Collector " + collectorId
						+ " already exists in collector group "
						+ collectorGroup.getId());
			}
		}
		CollectorIdGroupAdapters collectorEntry = new CollectorIdGroupAdapters(
				collectorId, null);
		collIdGroupAis.add(collectorEntry);
	}
	
	/**
	 * Shared write path for every collector-field change. Each public wrapper passes null for the
	 * values it does not set. A null internal id is rejected before any transaction starts.
	 */
	private void updateCollector(Integer internalId, String name,
			Boolean markedForDelete, RebalancingState rebalancingState,
			Boolean needRebalance, List<XDBDocumentID> adapters) {
		if (internalId == null) {
			throw new IllegalArgumentException("Collector id can not be null.");
		}
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			collectorDao.update(internalId, name, markedForDelete,
					rebalancingState, needRebalance, adapters);
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	@Override
	public void markCollectorAsRemoved(Integer id) {
		// Sets only the marked-for-delete flag to true; the row itself stays in place.
		updateCollector(id, null, true, null, null, null);
	}
	
	@Override
	public void renameCollector(Integer id, String name) {
		// The non-null name is enforced only by the assertion.
		assert (name != null);
		updateCollector(id, name, null, null, null, null);
	}
	
	@Override
	public void setAdaptersOfCollector(Integer id, List<XDBDocumentID> adapters) {
		// A null adapter list is turned into an empty list, so this wrapper always passes a
		// non-null adapter list, unlike the other wrappers, which pass null.
		updateCollector(id, null, null, null, null,
				(adapters == null) ? Collections.<XDBDocumentID>emptyList()
						: adapters);
	}
	
	/**
	 * A null id gives null without touching the database. The DAO result is expected to be
	 * non-null; an empty result gives null, and more than one match is only checked by the
	 * assertion.
	 */
	@Override
	public CollectorInfo getCollectorInfo(Integer id) {
		if (id == null) {
			return null;
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			CollectorInfo retVal = null;
			List<CollectorSqlData> collectors = collectorDao
					.queryByInternalId(Collections.singletonList(id));
			if (!collectors.isEmpty()) {
				assert (collectors.size() == 1);
				retVal = CollectorSqlData.toCollectorInfo(collectors.get(0));
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * A null or empty name gives null. Otherwise the method works like the lookup by internal id,
	 * with the first match expected to be the only one.
	 */
	@Override
	public CollectorInfo getCollectorInfo(String name) {
		if ((name == null) || name.isEmpty()) {
			return null;
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			CollectorInfo retVal = null;
			List<CollectorSqlData> collectors = collectorDao
					.queryByName(Collections.singletonList(name));
			if (!collectors.isEmpty()) {
				assert (collectors.size() == 1);
				retVal = CollectorSqlData.toCollectorInfo(collectors.get(0));
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * A null or empty set gives an immutable empty list. createCollector calls this with a single
	 * instance id to find an existing collector.
	 */
	@Override
	public List<CollectorInfo> getCollectorInfosByInstanceIds(
			Set<String> instanceIds) {
		
		if ((instanceIds == null) || instanceIds.isEmpty()) {
			return Collections.emptyList();
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			// The initial empty value is always replaced by the conversion result once the query
			// succeeds.
			List<CollectorInfo> retVal = Collections.EMPTY_LIST;
			List<CollectorSqlData> collectors = collectorDao
					.queryByInstanceId(new ArrayList<String>(instanceIds));
			retVal = CollectorSqlData.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Null and empty mean different things here: null returns every collector through
	 * fetchAllCollectors, while an empty collection returns an immutable empty list.
	 */
	@Override
	public List<CollectorInfo> getCollectorInfosByNames(
			Collection<String> names) {
		if (names == null) {
			return fetchAllCollectors();
		}
		if (names.isEmpty()) {
			return Collections.emptyList();
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorSqlData> collectors = collectorDao
					.queryByName(new ArrayList<String>(names));
			List<CollectorInfo> retVal = CollectorSqlData
					.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Uses the same rule as the name lookup: null ids return every collector, and an empty
	 * collection returns an empty list.
	 */
	@Override
	public List<CollectorInfo> getCollectorInfosByIds(
			Collection<Integer> ids) {
		if (ids == null) {
			return fetchAllCollectors();
		}
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorSqlData> collectors = collectorDao
					.queryByInternalId(new ArrayList<Integer>(ids));
			List<CollectorInfo> retVal = CollectorSqlData
					.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Turns the document id's UUID string into a UUID and delegates, passing the pinned flag
	 * through unchanged.
	 */
	@Override
	public CollectorInfo getCollectorinfoByAI(
			XDBDocumentID adapterInstanceId, Boolean getPinned) {
		if (adapterInstanceId == null) {
			return null;
		}
		return getCollectorinfoByAIUUID(
				UUID.fromString(adapterInstanceId.getUUID()), getPinned);
	}
	
	/**
	 * When several collectors serve the adapter instance, a warning is logged and only the first
	 * is returned. Example: the query yields [C2, C5], so the method logs "> 2" and returns C2.
	 */
	@Override
	public CollectorInfo getCollectorinfoByAIUUID(
			UUID adapterInstanceUuid, Boolean getPinned) {
		if (adapterInstanceUuid == null) {
			return null;
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			CollectorInfo retVal = null;
			List<CollectorSqlData> collectors = collectorDao.queryByAdapterId(
					adapterInstanceUuid, getPinned);
			List<CollectorInfo> results = CollectorSqlData
					.toCollectorInfo(collectors);
			if ((results != null) && (results.size() > 0)) {
				if (results.size() > 1) {
					logger.warn("adapter has multiple collectors: "
							+ adapterInstanceUuid + " > " + results.size());
				}
				retVal = results.get(0);
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Local collectors are those stored with type INTERNAL, the same type that makes
	 * createCollector add a collector to the default group.
	 */
	@Override
	public List<CollectorInfo> getLocalCollectors() {
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorSqlData> collectors = collectorDao.queryByType(Collections.singletonList(CollectorType.INTERNAL));
			List<CollectorInfo> retVal = CollectorSqlData.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
		
	}
	
	/**
	 * Works like getCollectorinfoByAIUUID, but keyed by the adapter's internal resource id: a null
	 * id gives null, and with several matches the first wins after a warning.
	 */
	@Override
	public CollectorInfo getByAdapterResourceId(Integer id, Boolean getPinned) {
		
		if (id == null) {
			return null;
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			CollectorInfo retVal = null;
			List<CollectorSqlData> collectors = collectorDao.queryByAdapterInternalId(id, getPinned);
			List<CollectorInfo> results = CollectorSqlData.toCollectorInfo(collectors);
			if ((results != null) && (results.size() > 0)) {
				if (results.size() > 1) {
					logger.warn("adapter has multiple collectors: " + id + " > " + results.size());
				}
				retVal = results.get(0);
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Also serves the null-argument paths of getCollectorInfosByNames, getCollectorInfosByIds and
	 * getCollectorAdapterInstanceMapping.
	 */
	@Override
	public List<CollectorInfo> fetchAllCollectors() {
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorSqlData> collectors = collectorDao.queryAll();
			List<CollectorInfo> retVal = CollectorSqlData
					.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Deletes one row by internal id in its own transaction. Unlike markCollectorAsRemoved, the
	 * row is removed rather than flagged.
	 */
	@Override
	public void deleteCollector(int internalId) {
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			collectorDao.deleteByInternalId(Collections
					.singletonList(internalId));
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
	}
	
	/**
	 * Removes all collectors. It does not touch collector groups, whose entries may still name the
	 * deleted collectors.
	 */
	@Override
	public void deleteAllCollectors() {
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRED));
		try {
			collectorDao.deleteAll();
			txnManager.commit(st);
		} catch (RuntimeException e) {
			txnManager.rollback(st);
			throw e;
		}
		
	}
	
	/**
	 * The DAO returns counts only for collectors that have adapters, so every other requested id
	 * is filled in with 0 after the commit. Example: ids {1, 2, 3} and DAO result {1=4, 3=1} give
	 * {1=4, 2=0, 3=1}. Duplicate ids collapse in the set. The map returned by the DAO is modified
	 * in place.
	 */
	@Override
	public Map<Integer, Integer> getCollectorAdapterCount(
			Collection<Integer> ids) {
		if ((ids == null) || ids.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<Integer> collectorIdSet = new HashSet<Integer>(ids);
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Map<Integer, Integer> retVal = collectorDao
					.getAdapterCounts(new ArrayList<Integer>(ids));
			txnManager.commit(st);
			// Collectors without adapters get a count of 0
			collectorIdSet.removeAll(retVal.keySet());
			for (Integer noAICollector : collectorIdSet) {
				retVal.put(noAICollector, 0);
			}
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Upsert keyed by the credential's UUID. If the incoming id has a UUID, that UUID is reused;
	 * otherwise a random one is made. Insert or update is decided by whether getCredential finds a
	 * stored row for the id. A DuplicateKeyException is reported as AlreadyExistsError, naming the
	 * credential. Example: an id with a null UUID gets a random UUID, getCredential returns null
	 * for it, an insert runs, and the new UUID is written back into that same id object.
	 */
	@Override
	public XDBDocumentID createOrUpdateCredential(Credential cred) {
		if (cred == null) {
			logger.debug("createOrUpdateCredential failed: Credential is null");
			return null;
		}
		if (cred.getKey() == null) {
			throw new RuntimeException(
					"createOrUpdateCredential failed: Credential key is null");
		}
		UUID id = null;
		XDBDocumentID xid = cred.getId();
		if ((xid != null) && (xid.getUUID() != null)) {
			id = UUID.fromString(xid.getUUID());
		} else {
			id = UUID.randomUUID();
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			// getCredential opens its own executeInTransaction call while this transaction is
			// open. A null xid makes it return null, which selects the insert path.
			boolean bInsert = getCredential(xid) == null;
			credentialDao.upsert(cred, id, bInsert);
			commit(st);
		} catch (DuplicateKeyException ex) {
			String errMsg = "Credential with name: " + cred.getKey().getName()
					+ " already exists.";
			logger.error(errMsg);
			rollback(st);
			throw new AlreadyExistsError(errMsg);
		} catch (RuntimeException e) {
			logger.error("Failed to upsert credential", e);
			rollback(st);
			throw e;
		}
		// The id is written back only after a successful commit. A new XDBDocumentID is attached
		// when the caller gave none; otherwise the caller's object is updated in place.
		if (xid == null) {
			xid = new XDBDocumentID(ObjectType.CREDENTIAL, id.toString(), null);
			cred.setId(xid);
		} else {
			xid.setUUID(id.toString());
		}
		return xid;
	}
	
	/**
	 * Looks up one credential by the three parts of the key: name, adapter key and credential kind
	 * key. A null key or no matching row gives null.
	 */
	@Override
	public Credential getCredential(final CredentialKey key) {
		if (key == null) {
			logger.debug("getCredential failed: received NULL as CredentialKey");
			return null;
		}
		
		return PersistenceService.executeInTransaction(new Callable<Credential>() {
			
			@Override
			public Credential call() {
				CredentialSqlData sqlData = credentialDao.query(key.getName(), key
						.getAdapterKey(), key.getCredentialKindKey());
				if (sqlData == null) {
					return null;
				}
				return sqlData.toCredential();
			}
		});
	}
	
	/**
	 * A null id or an id without a UUID gives null without a query.
	 */
	@Override
	public Credential getCredential(final XDBDocumentID id) {
		if ((id == null) || (id.getUUID() == null)) {
			logger.debug("getCredential failed: received NULL as XDBDocumentID");
			return null;
		}
		return PersistenceService.executeInTransaction(new Callable<Credential>() {
			
			@Override
			public Credential call() {
				CredentialSqlData sqlData = credentialDao.query(UUID.fromString(id.getUUID()));
				if (sqlData == null) {
					return null;
				}
				return sqlData.toCredential();
			}
		});
	}
	
	/**
	 * A non-null but empty filter cannot match anything, so it returns an empty list at once. A
	 * null filter is passed to the DAO as null; getAllCredentialsForMigration passes null for both
	 * to read every credential.
	 */
	@Override
	public List<Credential> getCredentials(Map<String, Collection<String>> adapterCredentialsKeys, Collection<UUID> credentialIds) {
		if (((adapterCredentialsKeys != null) && adapterCredentialsKeys.isEmpty())
				|| (((credentialIds != null) && credentialIds.isEmpty()))) {
			return Collections.emptyList();
		}
		
		Map<String, Set<String>> adapters = null;
		
		// Builds a lower-cased copy of the adapter-to-credential-kind map. Blank adapter keys and
		// blank kinds are dropped, and an adapter left with no kinds is left out. If nothing
		// survives, the map becomes null and the adapter filter is dropped entirely. Example:
		// {"Adapter" -> ["", null]} leaves nothing, so the query runs on credentialIds alone.
		// Adapter keys that differ only in case collapse into one entry, and the later entry
		// replaces the earlier one.
		if (adapterCredentialsKeys != null) {
			// Create a lower case map for case insensitive queries
			adapters = new HashMap<String, Set<String>>(adapterCredentialsKeys.size());
			for (Map.Entry<String, Collection<String>> adapter : adapterCredentialsKeys.entrySet()) {
				String adapterKey = adapter.getKey();
				Collection<String> credentialKindKeys = adapter.getValue();
				if ((adapterKey == null) || adapterKey.isEmpty() || (credentialKindKeys == null) || credentialKindKeys.isEmpty()) {
					continue;
				}
				Set<String> ckk = new HashSet<String>(credentialKindKeys.size());
				for (String k : credentialKindKeys) {
					if ((k != null) && !k.isEmpty()) {
						ckk.add(k.toLowerCase());
					}
				}
				if (!ckk.isEmpty()) {
					adapters.put(adapterKey.toLowerCase(), ckk);
				}
			}
			if (adapters.isEmpty()) {
				adapters = null;
			}
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CredentialSqlData> credentials = credentialDao.query(adapters,
					(credentialIds == null) ? null : new ArrayList<UUID>(credentialIds));
			List<Credential> retVal = CredentialSqlData.toCredential(credentials);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Turns adapter kind and resource kind filters into the adapter-to-credential-kind map used by
	 * the other overload. Adapter kinds come from the describe data service bean. Each resource
	 * kind adds its credential kinds, but only if it is named in resourceKindKeys, compared
	 * without case, or if that filter is null. Example: adapter A has R1 with [c1] and R2 with
	 * [c2]; the filter ["r1"] gives {A -> [c1]}. An adapter kind that adds no credential kinds is
	 * left out of the map.
	 */
	@Override
	public List<Credential> getCredentials(
			Collection<String> adapterKindKeys,
			Collection<String> resourceKindKeys,
			Collection<UUID> credUuid) {
		if (((adapterKindKeys != null) && adapterKindKeys.isEmpty())
				|| ((resourceKindKeys != null) && resourceKindKeys.isEmpty())
				|| (credUuid != null) && credUuid.isEmpty()) {
			return Collections.emptyList();
		}
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Collection<AdapterKind> adapterKinds = null;
			if ((adapterKindKeys != null) || (resourceKindKeys != null)) {
				IAdapterKindDescribeDataService describeDataService = SpringService.getBean(
						SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
				adapterKinds = describeDataService.getAdapterKinds(adapterKindKeys);
			}
			// With neither kind filter, adapterKinds stays null, so this map stays null and the
			// delegate filters only by credUuid. With filters that match no credential kinds, the
			// map is empty but non-null, so the delegate returns an empty list.
			Map<String, Collection<String>> adapterCredentialKeys = null;
			if (adapterKinds != null) {
				adapterCredentialKeys = new HashMap<String, Collection<String>>(adapterKinds.size());
				Set<String> resKindKeysInsensitive = null;
				if (resourceKindKeys != null) {
					resKindKeysInsensitive = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
					resKindKeysInsensitive.addAll(resourceKindKeys);
				}
				for (AdapterKind adapterKind : adapterKinds) {
					List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
					if ((resourceKinds != null) && !resourceKinds.isEmpty()) {
						Set<String> credentialKindKeys = new HashSet<String>();
						for (ResourceKind resourceKind : resourceKinds) {
							List<String> credentialKinds = resourceKind.getCredentialKinds();
							if ((credentialKinds != null) && !credentialKinds.isEmpty()) {
								if ((resKindKeysInsensitive == null) || resKindKeysInsensitive.contains(resourceKind.getKey())) {
									credentialKindKeys.addAll(credentialKinds);
								}
							}
						}
						if (!credentialKindKeys.isEmpty()) {
							adapterCredentialKeys.put(adapterKind.getKey(), credentialKindKeys);
						}
					}
				}
			}
			List<Credential> retVal = getCredentials(adapterCredentialKeys, credUuid);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Maps each found credential UUID to its name. UUIDs with no stored row are simply absent from
	 * the result.
	 */
	@Override
	public Map<UUID, String> getCredentialUuidNames(final Collection<UUID> ids) {
		if ((ids == null) || ids.isEmpty()) {
			return Collections.emptyMap();
		}
		return PersistenceService.executeInTransaction(new Callable<Map<UUID, String>>() {
			
			@Override
			public Map<UUID, String> call() {
				List<CredentialSqlData> credentials = credentialDao.query(new ArrayList<UUID>(ids));
				if ((credentials == null) || credentials.isEmpty()) {
					return Collections.emptyMap();
				}
				Map<UUID, String> results = new HashMap<UUID, String>(credentials.size());
				for (CredentialSqlData credential : credentials) {
					results.put(credential.id, credential.name);
				}
				return results;
			}
		});
	}
	
	/**
	 * Null input gives null, and empty input gives an empty map. Inside one transaction, each
	 * non-null key is looked up separately, and keys with no stored credential are left out of the
	 * result.
	 */
	@Override
	public Map<CredentialKey, UUID> getCredentialKeyUuids(final Collection<CredentialKey> keys) {
		if (keys == null) {
			return null;
		}
		if (keys.isEmpty()) {
			return Collections.emptyMap();
		}
		return PersistenceService.executeInTransaction(new Callable<Map<CredentialKey, UUID>>() {
			
			@Override
			public Map<CredentialKey, UUID> call() {
				Map<CredentialKey, UUID> results = new HashMap<CredentialKey, UUID>(keys.size());
				for (CredentialKey key : keys) {
					if (key == null) {
						continue;
					}
					CredentialSqlData credential = credentialDao.query(key.getName(), key.getAdapterKey(), key.getCredentialKindKey());
					if (credential != null) {
						results.put(key, credential.id);
					}
				}
				return results;
			}
		});
	}
	
	/**
	 * Collects the UUIDs from the given ids, skipping null ids and ids without a UUID, then asks
	 * the resource cache which resources refer to those credentials. Without isForce, any such
	 * resource stops the delete with a localized error listing the resource names the cache can
	 * resolve, and nothing is deleted. With isForce, those resources are invalidated and their
	 * credential reference is cleared before the credential rows are deleted. The resource cache
	 * is then told about the deletion.
	 */
	@Override
	public void deleteCredentials(Collection<XDBDocumentID> credentialIds, boolean isForce) {
		if ((credentialIds == null) || credentialIds.isEmpty()) {
			return;
		}
		
		Collection<UUID> ids = new ArrayList<UUID>(credentialIds.size());
		for (XDBDocumentID credentialId : credentialIds) {
			if ((credentialId != null) && (credentialId.getUUID() != null)) {
				ids.add(UUID.fromString(credentialId.getUUID()));
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<String> resourceIds = getResourceUuidsByCredUuids(ids);
			if ((resourceIds != null) && !resourceIds.isEmpty()) {
				if (!isForce) {
					Set<String> referredResNames = new HashSet<String>(resourceIds.size());
					ResourceKey resourceKey;
					for (String resourceId : resourceIds) {
						
						resourceKey = cachingService.getResourceKeyByUUID(resourceId);
						if (resourceKey != null) {
							referredResNames.add(resourceKey.getResourceName());
						}
					}
					throw new LocalizedRuntimeException(LocalizedMsg._tr("There are resources referenced to deleting credential: resource names = %1", new Object[] { referredResNames }));
				}
				invalidateResourceByIds(resourceIds);
				dao.updateCredentialId(resourceIds, null);
			}
			credentialDao.delete(new ArrayList<UUID>(ids));
			List<UUID> credentialList = new ArrayList<UUID>(credentialIds.size());
			// This list is built from the caller's full credentialIds collection, not from the
			// filtered ids list above.
			CollectionUtils.collect(credentialIds, new XDBDocumentID.XDBDocumentIDToUUIDObject(), credentialList);
			cachingService.getResourceCache().handleCredentialsDeletion(credentialList);
			commit(st);
		} catch (Exception e) {
			rollback(st);
			logger.error("Failed to delete credentials", e);
			throw e;
		}
	}
	
	/**
	 * Asks the caching service for the resources that use the given credentials and returns their
	 * UUID strings. Null or empty input gives an immutable empty list.
	 */
	private List<String> getResourceUuidsByCredUuids(Collection<UUID> credIds) {
		
		List<String> retVal;
		if ((credIds == null) || credIds.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<XDBDocumentID> resourceIdList = cachingService.getResourceIdByCredentialId(credIds);
		
		retVal = new ArrayList<String>(resourceIdList.size());
		CollectionUtils.collect(resourceIdList, new XDBDocumentID.XDBDocumentIDToUUID(), retVal);
		
		return retVal;
	}
	
	/**
	 * Reads every credential of the given adapter and credential kind, with both keys lower-cased
	 * to match the stored form. From each one it removes the fields whose key appears in
	 * fieldsToDelete, compared without case. Example: deleting ["Password"] from fields [USER,
	 * PASSWORD] removes PASSWORD. Only credentials that actually lost a field are written back,
	 * each in its own transaction, as updates (insert flag false).
	 */
	@Override
	public void deleteCredentialFields(String adapterKey, String credentialKindKey, Collection<String> fieldsToDelete) {
		if ((adapterKey == null) || adapterKey.isEmpty() || (credentialKindKey == null) || credentialKindKey.isEmpty() || (fieldsToDelete == null) || fieldsToDelete.isEmpty()) {
			return;
		}
		List<CredentialSqlData> sqlData = credentialDao.query(Collections.singletonMap(adapterKey.toLowerCase(), Collections.singleton(credentialKindKey.toLowerCase())), null);
		if ((sqlData == null) || sqlData.isEmpty()) {
			// The query is by adapter key and credential kind only, so several credentials may
			// be returned. Fields are filtered from each row returned.
			return;
		}
		Set<String> fieldsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		fieldsSet.addAll(fieldsToDelete);
		for (CredentialSqlData row : sqlData) {
			Credential credential = row.toCredential();
			List<CredentialField> fields = credential.getFields();
			if ((fields == null) || fields.isEmpty()) {
				continue;
			}
			boolean doUpdate = false;
			
			// Remove all the fields to be deleted
			for (Iterator<CredentialField> iterator = fields.iterator(); iterator.hasNext();) {
				CredentialField f = iterator.next();
				if (fieldsSet.contains(f.getCredentialFieldKey().toLowerCase())) {
					iterator.remove();
					doUpdate = true;
				}
			}
			if (doUpdate) {
				TransactionStatus st = null;
				try {
					st = getDefaultTransaction();
					credentialDao.upsert(credential, UUID.fromString(credential.getId().getUUID()), false);
					commit(st);
				} catch (Exception e) {
					rollback(st);
					logger.error("Failed to delete credential fields", e);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Parses the string ids into a set of UUIDs, skipping null and empty strings and collapsing
	 * duplicates. It then invalidates every resource the cache links to them. No credential or
	 * resource row is changed and no transaction is opened here.
	 */
	@Override
	public void invalidateResourcesForCredentials(Collection<String> credIds) {
		if ((credIds == null) || (credIds.size() == 0)) {
			logger.debug("empty credIds collection");
			return;
		}
		Collection<UUID> credIdList = new HashSet<UUID>(credIds.size());
		for (String id : credIds) {
			if ((id != null) && !id.isEmpty()) {
				credIdList.add(UUID.fromString(id));
			}
		}
		if (credIdList.isEmpty()) {
			return;
		}
		List<String> resourceUuids = getResourceUuidsByCredUuids(credIdList);
		invalidateResourceByIds(resourceUuids);
	}
	
	/**
	 * Detaches the given credential kinds from resources of one adapter kind and resource kind. It
	 * first finds the adapter's credentials of those kinds. Then it asks the resource cache for
	 * resources matching the adapter kind AND the resource kind AND one of those credential UUIDs.
	 * Matching resources are invalidated and their credential id is cleared. Credentials of other
	 * kinds, and resources of other kinds, are left alone.
	 */
	@Override
	public void unplugCredKindsFromKindResources(String adapterKind, String resourceKind, Collection<String> credentialKinds) {
		if ((adapterKind == null) || adapterKind.isEmpty() || (resourceKind == null) || resourceKind.isEmpty() || (credentialKinds == null) || credentialKinds.isEmpty()) {
			logger.warn("Wrong usage of unplugCredKindsFromKindResources: all arguments must be provided");
			return;
		}
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			
			// retrieve credentials
			Map<String, Collection<String>> adapterCredsMap = Collections.singletonMap(
					adapterKind, credentialKinds);
			List<Credential> credentialsForAdapter = getCredentials(adapterCredsMap, null);
			
			// Both early returns commit before returning, so the transaction opened above is
			// always closed.
			if ((credentialsForAdapter == null) || credentialsForAdapter.isEmpty()) {
				commit(st);
				return;
			}
			List<UUID> credUuids = new ArrayList<UUID>(credentialsForAdapter.size());
			for (Credential cred : credentialsForAdapter) {
				credUuids.add(UUID.fromString(cred.getId().getUUID()));
			}
			
			// get resources of the given kinds that use these credentials
			List<IResourceCacheFilter> filters = new ArrayList<IResourceCacheFilter>(3);
			filters.add(new AdapterKindCacheFilter(Arrays.asList(new String[] { adapterKind })));
			filters.add(new ResourceKindCacheFilter(Arrays.asList(new String[] { resourceKind })));
			filters.add(new CredUUIDCacheFilter(credUuids));
			List<XDBDocumentID> resourceDocIds = cachingService.getResourceCache().filterResources(filters, LogicOperator.AND);
			if ((resourceDocIds == null) || resourceDocIds.isEmpty()) {
				commit(st);
				return;
			} else {
				List<String> resourceUuids = new ArrayList<String>(resourceDocIds.size());
				CollectionUtils.collect(resourceDocIds, new XDBDocumentID.XDBDocumentIDToUUID(), resourceUuids);
				invalidateResourceByIds(resourceUuids);
				dao.updateCredentialId(resourceUuids, null);
			}
			
			commit(st);
		} catch (RuntimeException e) {
			rollback(st);
			logger.error("Failed to update resources", e);
			throw e;
		}
	}
	
	/**
	 * Deletes every credential row without consulting the resource cache or clearing resource
	 * references, unlike the forced path of deleteCredentials.
	 */
	@Override
	public void deleteAllCredentials() {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			credentialDao.deleteAll();
			commit(st);
		} catch (RuntimeException e) {
			rollback(st);
			logger.error("Failed to delete all credentials", e);
			throw e;
		}
	}
	
	/**
	 * Null ids give null, and an empty collection gives an empty map. Each schedule found is
	 * mapped from its id, parsed into a UUID, to its key.
	 */
	@Override
	public Map<UUID, String> getMSUuidNames(final Collection<UUID> ids) {
		if (ids == null) {
			return null;
		}
		if (ids.isEmpty()) {
			return Collections.emptyMap();
		}
		return PersistenceService.executeInTransaction(new Callable<Map<UUID, String>>() {
			
			@Override
			public Map<UUID, String> call() {
				List<MaintenanceScheduleSqlData> rows = maintenanceScheduleDao.query(ids, null);
				if ((rows == null) || rows.isEmpty()) {
					return Collections.emptyMap();
				}
				Map<UUID, String> results = new HashMap<UUID, String>(rows.size());
				for (MaintenanceScheduleSqlData row : rows) {
					results.put(UUID.fromString(row.getId()), row.getKey());
				}
				return results;
			}
		});
	}
	
	/**
	 * The reverse of getMSUuidNames, mapping each schedule key to its id.
	 * createMaintenanceSchedule uses it to detect a name that is already taken.
	 */
	@Override
	public Map<String, UUID> getMSNameUuids(final Collection<String> names) {
		if (names == null) {
			return null;
		}
		if (names.isEmpty()) {
			return Collections.emptyMap();
		}
		return PersistenceService.executeInTransaction(new Callable<Map<String, UUID>>() {
			
			@Override
			public Map<String, UUID> call() {
				List<MaintenanceScheduleSqlData> rows = maintenanceScheduleDao.query(null, names);
				if ((rows == null) || rows.isEmpty()) {
					return Collections.emptyMap();
				}
				Map<String, UUID> results = new HashMap<String, UUID>(rows.size());
				for (MaintenanceScheduleSqlData row : rows) {
					results.put(row.getKey(), UUID.fromString(row.getId()));
				}
				return results;
			}
		});
	}
	
	/**
	 * A null parameter gives null. A non-null but empty id or name filter gives a new empty list
	 * without a query. Otherwise ids are deduplicated into a set and passed with the name filter
	 * to the DAO. When no rows match, the immutable EMPTY_LIST is returned.
	 */
	@Override
	public List<MaintenanceSchedule> getMaintenanceSchedules(MaintenanceScheduleSearchParam param) {
		if (param == null) {
			return null;
		}
		
		if (((param.maintenanceShcheduleIds != null) && param.maintenanceShcheduleIds.isEmpty()) || ((param.names != null) && param.names.isEmpty())) {
			return new ArrayList<MaintenanceSchedule>();
		}
		
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Set<UUID> ids = null;
			boolean hasfiltered = false;
			if (param.maintenanceShcheduleIds != null) {
				ids = new HashSet<UUID>(param.maintenanceShcheduleIds);
				hasfiltered = true;
			}
			if (hasfiltered && ((ids == null) || ids.isEmpty())) {
				commit(st);
				return new ArrayList<MaintenanceSchedule>();
			}
			if ((ids != null) && ids.isEmpty()) {
				ids = null;
			}
			List<MaintenanceSchedule> retVal = Collections.EMPTY_LIST;
			List<MaintenanceScheduleSqlData> rows = maintenanceScheduleDao.query(ids, param.names);
			if ((rows != null) && !rows.isEmpty()) {
				retVal = MaintenanceScheduleSqlData.toMaintenanceSchedule(rows);
			}
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Requires a non-null schedule with a non-empty key. It rejects a key that already exists,
	 * then inserts in a second transaction, so the name check and the insert are separate
	 * transactions. If the DAO returns no id, the method returns null and the schedule's id is not
	 * set.
	 */
	@Override
	public XDBDocumentID createMaintenanceSchedule(final MaintenanceSchedule ms) {
		if (ms == null) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule is null"));
		}
		final String key = ms.getKey();
		if ((key == null) || key.isEmpty()) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule name is null or empty"));
		}
		Map<String, UUID> existing = getMSNameUuids(Collections.singletonList(key));
		if (existing.size() > 0) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule with name %1 already exists", new Object[] { key }));
		}
		return PersistenceService.executeInTransaction(new Callable<XDBDocumentID>() {
			@Override
			public XDBDocumentID call() {
				UUID id = maintenanceScheduleDao.insert(new MaintenanceScheduleSqlData(ms));
				if (id == null) {
					return null;
				}
				XDBDocumentID xid = new XDBDocumentID(ObjectType.MAINTENANCE_SCHEDULE, id.toString(), null);
				ms.setId(xid);
				return xid;
			}
		});
	}
	
	/**
	 * Requires an id and a non-empty key. Inside one transaction it looks up any schedule with the
	 * same key. If one exists with a different id, compared with equals, the update is refused as
	 * a duplicate name. Otherwise the row is overwritten, and keeping a schedule's own name is
	 * allowed.
	 */
	@Override
	public void updateMaintenanceSchedule(final MaintenanceSchedule ms) {
		if (ms == null) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule is null"));
		}
		final XDBDocumentID id = ms.getId();
		if (id == null) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule id is null"));
		}
		final String key = ms.getKey();
		if ((key == null) || key.isEmpty()) {
			throw new LocalizedRuntimeException(LocalizedMsg._tr("Maintenance schedule name is null or empty"));
		}
		PersistenceService.executeInTransaction(new CallableVoid() {
			@Override
			public void callVoid() {
				MaintenanceScheduleSearchParam param = new MaintenanceScheduleSearchParam();
				param.names = Collections.singleton(key);
				List<MaintenanceSchedule> existing = getMaintenanceSchedules(param);
				if ((existing != null) && !existing.isEmpty()) {
					assert (existing.size() == 1);
					MaintenanceSchedule e = existing.get(0);
					if (!id.equals(e.getId())) {
						throw new LocalizedRuntimeException(LocalizedMsg
								._tr("Maintenance schedule with name %1 already exists", new Object[] { key }));
					}
				}
				maintenanceScheduleDao.update(new MaintenanceScheduleSqlData(ms));
			}
		});
	}
	
	/**
	 * A missing id or UUID means there is nothing to do. The UUID argument makes the call resolve
	 * to the private single-id overload below.
	 */
	@Override
	public void removeMaintenanceSchedule(XDBDocumentID docId) {
		if ((docId == null) || (docId.getUUID() == null)) {
			// Nothing to do
			return;
		}
		UUID id = UUID.fromString(docId.getUUID());
		removeMaintenanceSchedule(id);
	}
	
	/**
	 * Null and empty sets are ignored. The per-id deletions run inside one executeInTransaction
	 * call, and null ids in the set are skipped.
	 */
	@Override
	public void removeMaintenanceSchedule(final Set<UUID> ids) {
		if ((ids == null) || (ids.size() == 0)) {
			// Nothing to do
			return;
		}
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				for (UUID id : ids) {
					if (id == null) {
						continue;
					}
					removeMaintenanceSchedule(id);
				}
			}
		};
		PersistenceService.executeInTransaction(stmt);
	}
	/**
	 * Deletes one schedule by UUID in its own executeInTransaction call. A null id is ignored.
	 */
	private void removeMaintenanceSchedule(final UUID id) {
		if (id == null) {
			return;
		}
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				maintenanceScheduleDao.delete(Collections.singletonList(id));
			}
		};
		PersistenceService.executeInTransaction(stmt);
	}
	
	/**
	 * Runs inside one executeInTransaction call and passes allowDefault true, so the default group
	 * can be carried over. Each group gets a fresh random id from createCollectorGroupInternal,
	 * which replaces any id the group object already held.
	 */
	@Override
	public void insertCollectorGroupsForMigration(final List<CollectorGroup> groups) {
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				for (CollectorGroup one : groups) {
					createCollectorGroupInternal(one, true);
				}
			}
		};
		PersistenceService.executeInTransaction(stmt);
	}
	
	@Override
	public List<Credential> getAllCredentialsForMigration() {
		// Passing null for both filters leaves both out of the query, so every credential is
		// returned.
		return getCredentials(null, null);
	}
	
	/**
	 * Inserts each credential under the UUID it already carries, with the insert flag set. Every
	 * credential must therefore have an id with a UUID.
	 */
	@Override
	public void insertCredentialsForMigration(final List<Credential> credentials) {
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				for (Credential cred : credentials) {
					credentialDao.upsert(cred, UUID.fromString(cred.getId().getUUID()), true);
				}
			}
		};
		PersistenceService.executeInTransaction(stmt);
	}
	
	/**
	 * Reads all schedule rows by passing no id filter and no name filter, then converts them one
	 * at a time. When there are none, the result is the immutable EMPTY_LIST.
	 */
	@Override
	public List<MaintenanceSchedule> getAllMaintenanceSchedulesForMigration() {
		Callable<List<MaintenanceScheduleSqlData>> stmt = new Callable<List<MaintenanceScheduleSqlData>>() {
			@Override
			public List<MaintenanceScheduleSqlData> call() {
				return maintenanceScheduleDao.query(null, null);
			}
		};
		List<MaintenanceScheduleSqlData> sqlSchedules = PersistenceService.executeInTransaction(stmt);
		if ((sqlSchedules == null) || sqlSchedules.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List<MaintenanceSchedule> retVal = new ArrayList<MaintenanceSchedule>(sqlSchedules.size());
		for (MaintenanceScheduleSqlData data : sqlSchedules) {
			retVal.add(MaintenanceScheduleSqlData.toMaintenanceSchedule(data));
		}
		return retVal;
	}
	
	/**
	 * Null or empty input is ignored. Otherwise every schedule is inserted inside a single
	 * executeInTransaction call.
	 */
	@Override
	public void insertMaintenanceScheduleForMigration(final List<MaintenanceSchedule> schedules) {
		if ((schedules == null) || schedules.isEmpty()) {
			return;
		}
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				for (MaintenanceSchedule schedule : schedules) {
					MaintenanceScheduleSqlData dbSchedule = new MaintenanceScheduleSqlData(schedule);
					maintenanceScheduleDao.insert(dbSchedule);
				}
			}
		};
		PersistenceService.executeInTransaction(stmt);
	}
	
	/**
	 * Same transaction pattern as fetchAllCollectors, but it reads through the DAO's dedicated
	 * migration query.
	 */
	@Override
	public List<CollectorInfo> fetchAllCollectorsForMigration() {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<CollectorSqlData> collectors = collectorDao.queryAllForMigration();
			List<CollectorInfo> retVal = CollectorSqlData.toCollectorInfo(collectors);
			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}
	
	/**
	 * Requires a non-empty username and password. If a credential with the same username already
	 * exists, nothing is written: a warning is logged and the existing id is returned. Otherwise
	 * the caller's UUID is reused when it is non-empty, else a random one is made, and the
	 * returned id carries the adapter instance credential object type. Any exception, checked or
	 * not, is rolled back and rethrown wrapped in RuntimeException.
	 */
	@Override
	public XDBDocumentID createAdapterInstanceCredential(
			AdapterInstanceCredential adapterInstanceCredential) {
		// Validate the input
		if ((null == adapterInstanceCredential.getUsername()) || adapterInstanceCredential.getUsername().isEmpty()) {
			throw new RuntimeException("Username cannot be null or empty");
		}
		if ((null == adapterInstanceCredential.getPassword()) || adapterInstanceCredential.getPassword().isEmpty()) {
			throw new RuntimeException("password cannot be null or empty");
		}
		TransactionStatus st = null;
		
		try {
			st = getDefaultTransaction();
			XDBDocumentID retVal = null;
			// Check whether an adapter credential with the same username exists
			AdapterInstanceCredential existingOne = fetchAdapterInstanceCredential(adapterInstanceCredential.getUsername());
			if (existingOne != null) {
				logger.warn("there already exists on adapter credential with name:" + adapterInstanceCredential.getUsername());
				retVal = existingOne.getId();
			} else {
				
				String uuid = UUID.randomUUID().toString();
				XDBDocumentID id = adapterInstanceCredential.getId();
				if ((id != null) && (id.getUUID() != null) && !id.getUUID().isEmpty()) {
					uuid = id.getUUID();
				}
				credentialDao.insertAdapterCredential(adapterInstanceCredential, uuid);
				retVal = new XDBDocumentID();
				retVal.setType(AdapterInstanceCredential.thisObjectType);
				retVal.setUUID(uuid);
			}
			commit(st);
			return retVal;
		} catch (Exception ex) {
			logger.error("error:", ex);
			rollback(st);
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Deletes the adapter instance credentials for the given usernames in one transaction. Any
	 * failure is rolled back and wrapped in RuntimeException.
	 */
	@Override
	public void deleteAdapterInstanceCredentials(Collection<String> usernames) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			credentialDao.deleteAdapterCredential(usernames);
			commit(st);
		} catch (Exception ex) {
			logger.error("error:", ex);
			rollback(st);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Looks up one adapter instance credential by username. createAdapterInstanceCredential uses
	 * it to avoid inserting a duplicate username.
	 */
	@Override
	public AdapterInstanceCredential fetchAdapterInstanceCredential(
			String username) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			AdapterInstanceCredential retVal = credentialDao.queryByUserName(username);
			commit(st);
			return retVal;
		} catch (Exception ex) {
			logger.error("error:", ex);
			rollback(st);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public List<AdapterInstanceCredential> fetchAdapterInstanceCredentialForMigration() {
		throw new RuntimeException("Not Implemented");
	}
	
	/**
	 * collectorId is a primitive int, so the null-id check in updateCollector cannot trigger on
	 * this path.
	 */
	@Override
	public void setRebalancingInfo(int collectorId, RebalancingState rebalancingState, boolean needRebalance) {
		updateCollector(collectorId, null, null, rebalancingState, needRebalance, null);
	}
	
	/**
	 * Clears only the need-rebalance flag. The rebalancing state is passed as null like the other
	 * fields this wrapper leaves alone.
	 */
	@Override
	public void setCollectorAsRebalanced(int collectorId) {
		updateCollector(collectorId, null, null, null, false, null);
	}
	
}
