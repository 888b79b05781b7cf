/*
 * Persists monitored resources in a relational table through Spring JDBC and a DAO, while an
 * in-memory resource cache answers key, id, adapter and relationship lookups without touching the
 * database. Most operations open a REQUIRED transaction, so nested calls join the caller's
 * transaction; they run the SQL, register callbacks that notify data-change, relationship,
 * certificate or cache listeners at commit, and roll back and rethrow on runtime errors.
 * Relationship edits read the stored relationship text under row locks in ascending internal-id
 * order, merge or subtract in memory, and write it back in one batch. Separate paths keep
 * capacity-computation timestamps in a key-value store, keep plugin records in global persistence,
 * and bulk-load resources and collectors during migration.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.integrien.alive.common.util.CommonConstants.ResourceKindType;
import com.integrien.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SimpleTransactionCallback;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.AdapterKindCacheFilter;
import com.vmware.statsplatform.persistence.cache.CachedRelationResourceId;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.IResourceCacheFilter;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.cache.ResourceIdentifierCacheFilter;
import com.vmware.statsplatform.persistence.cache.ResourceKindCacheFilter;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.DtPlugin;
import com.vmware.statsplatform.persistence.policy.LogicOperator;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.GroupSettings;
import com.vmware.statsplatform.persistence.resource.IPropertyStringMappingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceRelationshipChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceToHistoricalResourceAdapter;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.RelationType;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceDataCommonSqlImpl;
import com.vmware.statsplatform.persistence.resource.ResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.LockUtils;
import com.vmware.statsplatform.persistence.util.SpringTransactionHelper;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.statsplatform.persistence.utility.resource.search.ResourceSearchQueryBuilder;
import com.vmware.statsplatform.persistence.utility.resource.search.ResourceSearchQueryParam;
import com.vmware.statsplatform.persistence.utility.resource.search.TopNMultiSortUUIDCollector;
import com.vmware.vcops.auth.bean.PrincipalType;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.kvstore.KvStore;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Abstract base holding the wiring that every operation reads (DAO, cache, transaction manager,
 * helpers, listeners); these are set through the setters below and must be in place before any
 * data method is called.
 */
public abstract class ResourceDataServiceSqlImpl implements IResourceDataService {

	protected final static Logger logger = LoggerFactory
			.getLogger(ResourceDataServiceSqlImpl.class);

	/**
	 * Resource-table data access object; besides its own query methods it supplies the
	 * JdbcTemplate used for the batch SQL here and the converter that binds UUIDs and UUID strings
	 * as SQL parameters.
	 */
	protected ResourceSqlDao dao;
	/**
	 * In-memory resource view used to decide insert versus update, to resolve internal ids, UUIDs
	 * and document ids, and to find parents, children and adapter links; several decisions here
	 * are only as current as this cache.
	 */
	protected ResourceDataCachingService cachingService;
	/**
	 * Source of every transaction opened through getDefaultTransaction, commit and rollback.
	 */
	protected DataSourceTransactionManager txnManager;
	/**
	 * Optional; when it is null, deleteByInternalIds registers no historical-resource delete
	 * callback.
	 */
	private IResourceToHistoricalResourceAdapter hisAdapter;

	/**
	 * Receive insert, update and delete events; the list is iterated in place, and an exception
	 * from one listener ends the loop so later listeners are not called for that event.
	 */
	private List<IResourceDataChangeListener> changeListeners = new ArrayList<IResourceDataChangeListener>(
			0);

	/**
	 * Receive add, remove and set relationship events; unlike the data-change listeners, each call
	 * is wrapped so one failing listener is logged and the rest still run.
	 */
	private List<IResourceRelationshipChangeListener> relationChangeListeners = new ArrayList<IResourceRelationshipChangeListener>(
			0);

	/**
	 * These callbacks name their target method as a string, so renaming handleInsertOrUpdate or
	 * any notify method of this class requires changing the matching string.
	 */
	private SimpleTransactionCallback processInsertOrUpdateCB = new SimpleTransactionCallback(
			this, "handleInsertOrUpdate");

	private SimpleTransactionCallback notifyInsert = new SimpleTransactionCallback(
			this, "notifyListenersForBatchInsert");

	private SimpleTransactionCallback notifyUpdate = new SimpleTransactionCallback(
			this, "notifyListenersForUpdate");

	private SimpleTransactionCallback notifyDelete = new SimpleTransactionCallback(
			this, "notifyListenersForDelete");

	private SimpleTransactionCallback notifyCertificate = new SimpleTransactionCallback(
			this, "notifyCertificateService");

	/**
	 * Object-level authorization server; two getter and setter pairs share this field, and
	 * permission grants for new resources are skipped while it is null.
	 */
	private ObjectAuthorization objAuthServer;

	/**
	 * Registers callbacks with the current transaction so listener and cache notifications run
	 * only when the data has been committed.
	 */
	protected SpringTransactionHelper transactionHelper;

	/**
	 * Collector group and collector DAOs are used to unlink an adapter instance from collectors
	 * when that adapter instance is deleted or purged.
	 */
	protected CollectorGroupSqlDao collectorGroupDao;

	protected CollectorSqlDao collectorDao;

	protected CredentialSqlDao credentialDao;

	protected MaintenanceScheduleSqlDao maintenanceScheduleDao;

	/**
	 * Delegate for the string-to-integer id mapping methods near the end of the class.
	 */
	protected IPropertyStringMappingService stringToIntegerIdMappingImpl;

	/**
	 * Store for plugin records, kept under the plugin namespace key by key.
	 */
	protected IGlobalPersistence globalPersistenceImpl;

	/**
	 * 300000 ms is five minutes; it is passed as both timeout arguments when taking the plugin
	 * lock.
	 */
	static final int TIME_OUT_MSEC = 300000;

	protected String COLLECTOR_LOCK_NAME = "COLLECTOR";

	/**
	 * Lock name serialising plugin id assignment in createDtPluginIfNotExist.
	 */
	protected String DT_PLUGIN_NAME = "DTPLUGIN";

	/**
	 * Namespace under which every plugin record is stored and listed.
	 */
	protected String DT_PLUGIN_KV_NAMESPACE = "dtplugin";

	/**
	 * Read only inside setKvImpl, so it must be set to true before the store is injected for the
	 * namespaces to be created.
	 */
	private boolean initializeNamespaces = false;

	/**
	 * Key-value store for capacity timestamps; null until setKvImpl runs, so the timestamp methods
	 * need it injected first.
	 */
	KvStore kvImpl = null;

	/**
	 * Three namespaces, one per kind of capacity-computation timestamp; the getters below query
	 * each with the resource uuid as key.
	 */
	private final static String CIQ_LAST_COMPUTE_TIME = "CIQ_LAST_COMPUTE_TIME";
	private final static String CIQ_PRE_COMPUTE_TIME = "CIQ_PRE_COMPUTE_TIME";
	private final static String CIQ_BG_COMPUTE_TIME = "CIQ_BG_COMPUTE_TIME";
	
	/**
	 * Number of resources sent to the database in one insert during migration.
	 */
	private final static int BATCH_SIZE = 1000;

	/**
	 * First parameter is the expiration time in milliseconds (or SQL NULL), second the internal
	 * id.
	 */
	static final String UPDATE_RESOURCE_MAINTENANCE_EXPIRATION_DATE = "update resource set maintenance_expire_date  = ? where  internal_id = ?";

	/**
	 * Reads every column of the resource row; the single bound parameter is the flag's enum name.
	 */
	static final String GETBYFLAG_SQL = "select \nresource_id, adapter_kind, resource_kind, resource_name, resource_key \n, resource_flag, relationships, adapters, metric_ids \n, credential_id, ciq_last_compute_time, ciq_bg_last_compute_time \n, ciq_pre_last_compute_time, certificate_ids, creation_time, dt_enabled \n, latitude, longitude, monitoring_interval, resource_kind_type \n, resource_kind_sub_type, early_warning_alert_enabled, business_tier_info \n, group_settings, information, last_maintenance_date, maintenance_expire_date \n, migration_source, maintenance_schedule_uuid, internal_id \n from resource \n where resource_flag = ? ";

	/**
	 * First parameter is the flag name, second the converted resource uuid.
	 */
	static final String UPDATE_RESOURCE_FLAG_WITH_UUID = "update resource set resource_flag  = ? where  resource_id = ?";

	/**
	 * First parameter is the maintenance schedule uuid, second the internal id.
	 */
	static final String UPDATE_RESOURCE_MAINTENANCE_UUID = "update resource set maintenance_schedule_uuid  = ? where  internal_id = ?";

	/**
	 * Makes sure the namespace carries the timestamp class type, creating or updating it when
	 * absent; a failed existence check throws rather than risk creating over an unknown state.
	 */
	private void checkAndCreateNameSpaces(String namespace) {

		NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder()
				.setNamespace(namespace).setIncludeMetadataInfo(false).build();
		NamespaceInfoResult queryNamespaceResult = this.kvImpl
				.getNamespaceInfo(queryNamespaceRequest);

		if (queryNamespaceResult.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to check for existence of namespace: " + namespace
							+ " " + queryNamespaceResult.getErrorString());
		}
		// Existence is judged by the timestamp class type being registered, not merely by the
		// namespace name being known.
		boolean namespaceExists = queryNamespaceResult
				.checkIfClassTypeExists(CIQTimeStampMapping.ClassTypeName);

		if (!namespaceExists) {
			NamespaceRequest request = new NamespaceRequest.Builder()
					.setNamespace(namespace)
					.addClassType(CIQTimeStampMapping.CIQTimeStampMappingClassType)
					.build();
			// createOrUpdate is used so an existing namespace without the class type gets the type
			// added rather than failing.
			NamespaceResult result = this.kvImpl.createOrUpdateNamespace(request);
			if (result.anyFailure()) {
				logger.error(result.getErrorString());
				throw new RuntimeException(result.getErrorString());
			}
		}
	}

	/**
	 * Store the value of CIQ time stamp
	 * 
	 * @param namespace
	 *            Namespace in which time has to be stored
	 * @param value
	 *            Value to be stored
	 */
	private void putCIQTimeStamp(String namespace, CIQTimeStampMapping value) {
		// A single PUT with version checking off, so a newer write simply overwrites the stored
		// timestamp for that key.
		BatchActionRequest batchRequest = new BatchActionRequest.Builder()
				.setNamespace(namespace)
				.addActionItem(
						new ActionItem.Builder()
								.setClassType(CIQTimeStampMapping.ClassTypeName)
								.setAction(Action.PUT)
								.setKey(value.getUniqueKey())
								.setValue(new StringValue(value
										.getTimeStampInString()))
								.setVersionCheck(false).build()).build();
		BatchActionResult result = this.kvImpl.batchAction(batchRequest);
		if (result.anyFailure()) {
			throw new RuntimeException(result.getErrorString());
		}
	}

	/**
	 * Retrieve time stamp for given key
	 * 
	 * @param namespace
	 *            Namespace in which the time is stored
	 * @param key
	 *            Key for which time stamp is to be retrieved
	 * @return the stored time stamp, or null if none is found
	 */
	private Long getCIQTimeStamp(String namespace, String key) {
		// The store queries by a key set, so one key is wrapped in a set of size one.
		Set<String> keySet = new HashSet<String>();
		keySet.add(key);
		QueryByKeysRequest queryRequest = new QueryByKeysRequest.Builder()
				.setNamespace(namespace)
				.setClassType(CIQTimeStampMapping.ClassTypeName).setKeys(keySet)
				.setValueType(ValueType.STRING).setReturnValue(true)
				.setReturnMetadata(false).build();

		QueryResult queryResult = this.kvImpl.query(queryRequest);
		// A failed query returns null just like a missing key, so callers cannot tell the two
		// apart.
		if (queryResult.anyFailure()) {
			return null;
		}

		Set<Item> items = queryResult.getResults();
		if (items == null || items.isEmpty()) {
			return null;
		}

		// Only one key was requested, so the first result is taken as the answer.
		Item val = items.iterator().next();
		StringValue timeStamp = (StringValue) val.getValue();
		String timeStampInStr = timeStamp.getValue();
		// The value is stored as decimal text; a non-numeric stored string makes parseLong throw
		// NumberFormatException.
		Long retVal = Long.parseLong(timeStampInStr);
		return retVal;
	}

	/**
	 * Injects the store and, only if initializeNamespaces is already true, creates the three
	 * timestamp namespaces; a creation failure throws out of this setter.
	 */
	public void setKvImpl(KvStore kvImpl) {
		this.kvImpl = kvImpl;
		if (this.kvImpl != null && initializeNamespaces) {
			this.checkAndCreateNameSpaces(CIQ_LAST_COMPUTE_TIME);
			this.checkAndCreateNameSpaces(CIQ_PRE_COMPUTE_TIME);
			this.checkAndCreateNameSpaces(CIQ_BG_COMPUTE_TIME);
		}
	}

	/**
	 * Delegates to the DAO; map from internal id to a long value for manually maintained
	 * resources.
	 */
	@Override
	public Map<Integer, Long> fetchManuallyMaintainedResource() {
		return dao.getManuallyMaintainedResource();
	}

	/**
	 * Delegates to the DAO; map from internal id to the maintenance schedule uuid.
	 */
	@Override
	public Map<Integer, UUID> fetchScheduledMaintainedResource() {
		return dao.getScheduledMaintainedResources();
	}

	public boolean isInitializeNamespaces() {
		return initializeNamespaces;
	}

	public void setInitializeNamespaces(boolean initializeNamespaces) {
		this.initializeNamespaces = initializeNamespaces;
	}

	public IPropertyStringMappingService getStringToIntegerIdMappingImpl() {
		return stringToIntegerIdMappingImpl;
	}

	public void setStringToIntegerIdMappingImpl(
			IPropertyStringMappingService stringToIntegerIdMappingImpl) {
		this.stringToIntegerIdMappingImpl = stringToIntegerIdMappingImpl;
	}

	public IGlobalPersistence getGlobalPersistenceImpl() {
		return globalPersistenceImpl;
	}

	public void setGlobalPersistenceImpl(
			IGlobalPersistence globalPersistenceImpl) {
		this.globalPersistenceImpl = globalPersistenceImpl;
	}

	public ObjectAuthorization getObjAuthServer() {
		return objAuthServer;
	}

	public void setObjAuthServer(ObjectAuthorization objAuthServer) {
		this.objAuthServer = objAuthServer;
	}

	public SpringTransactionHelper getTransactionHelper() {
		return transactionHelper;
	}

	public void setTransactionHelper(SpringTransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}

	public ResourceSqlDao getDao() {
		return dao;
	}

	public void setDao(ResourceSqlDao dao) {
		this.dao = dao;
	}

	public ResourceDataCachingService getCachingService() {
		return cachingService;
	}

	public void setCachingService(ResourceDataCachingService cachingService) {
		this.cachingService = cachingService;
	}

	public void setTxnManager(DataSourceTransactionManager txnManager) {
		this.txnManager = txnManager;
	}

	@Override
	public IResourceToHistoricalResourceAdapter getHisAdapter() {
		return hisAdapter;
	}

	@Override
	public void setHisAdapter(IResourceToHistoricalResourceAdapter hisAdapter) {
		this.hisAdapter = hisAdapter;
	}

	public List<IResourceDataChangeListener> getChangeListeners() {
		return changeListeners;
	}

	public void setChangeListeners(
			List<IResourceDataChangeListener> changeListeners) {
		this.changeListeners = changeListeners;
	}

	public List<IResourceRelationshipChangeListener> getRelationChangeListeners() {
		return relationChangeListeners;
	}

	public void setRelationChangeListeners(
			List<IResourceRelationshipChangeListener> relationChangeListeners) {
		this.relationChangeListeners = relationChangeListeners;
	}

	@Override
	public void setObjectAuthorizationServer(ObjectAuthorization objAuthServer) {
		this.objAuthServer = objAuthServer;
	}

	@Override
	public ObjectAuthorization getObjectAuthorizationServer() {
		return this.objAuthServer;
	}

	/**
	 * Deletes every row in one transaction and purges the cache only after commit returns, so a
	 * failing delete leaves the cache untouched.
	 */
	@Override
	public void removeAllResources() {
		TransactionStatus st = txnManager
				.getTransaction(new DefaultTransactionDefinition(
						DefaultTransactionDefinition.PROPAGATION_REQUIRED));
		dao.removeAllResources();
		txnManager.commit(st);
		cachingService.purge();
	}

	
	/**
	 * Writes one expiration value onto many resources in a single JDBC batch whose size equals the
	 * id list; an empty or null list only logs a warning.
	 */
	@Override
	public void updateResourceMaintenanceExpirationDate(
			List<Integer> resourceIds, final Long expirationDate) {

		if (resourceIds == null || resourceIds.isEmpty()) {
			logger.warn("updateResourceMaintenanceScheduleUUID called with resourceUUIDs null or empty");
			return;
		}

		TransactionStatus st = null;

		try {
			st = getDefaultTransaction();

			final List<Integer> idsToUpdate = resourceIds;
			dao.getJdbcTemplate()
					.batchUpdate(
							UPDATE_RESOURCE_MAINTENANCE_EXPIRATION_DATE,
							new BatchPreparedStatementSetter() {

								public void setValues(PreparedStatement ps,
										int i) throws SQLException {
									// A null expiration date is stored as SQL NULL of type BIGINT,
									// clearing the value.
									if (expirationDate != null) {
										ps.setLong(1, expirationDate);
									} else {
										ps.setNull(1, Types.BIGINT);
									}

									ps.setInt(2, idsToUpdate.get(i));
								}

								public int getBatchSize() {
									return idsToUpdate.size();
								}
							});

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Inserts one resource, assigning a random UUID when none is set, then stores the generated
	 * internal id back on the caller's object and queues the insert notification for commit.
	 */
	private void insertInternal(ResourceData obj) {

		// Captured now from the caller's context and passed to the commit callback, which uses it
		// to grant the creating user permission on the new resource.
		String sessionId = getSessionIdFromContext();

		ResourceDataSqlImpl dbData = new ResourceDataSqlImpl(obj);
		UUID uuid = dbData.getResource_id();
		if (uuid == null) {
			uuid = UUID.randomUUID();
			dbData.setResource_id(uuid);
		}

		TransactionStatus st = null;

		try {
			st = getDefaultTransaction();

			// The DAO returns the database-generated internal id, which becomes part of the
			// document id set on obj.
			Integer id = dao.insert(dbData);
			XDBDocumentID retVal = new XDBDocumentID();
			retVal.setType(ObjectType.RESOURCE);
			retVal.setUUID(uuid.toString());
			retVal.setInternalId(id);
			obj.setId(retVal);
			// The true argument marks the event as an insert, so handleInsertOrUpdate runs the
			// insert listeners and the permission grant.
			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					new SimpleTransactionCallback(this,
							"handleInsertOrUpdate"), true, sessionId, obj);

			commit(st);

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * PROPAGATION_REQUIRED joins any transaction already open on this thread; in Spring,
	 * committing a joined transaction does not commit by itself, and rolling it back marks the
	 * outer transaction rollback-only.
	 */
	protected TransactionStatus getDefaultTransaction() {
		return txnManager
				.getTransaction(new DefaultTransactionDefinition(
						DefaultTransactionDefinition.PROPAGATION_REQUIRED));
	}

	/**
	 * Swallows any error from the rollback itself so the caller's original exception is what
	 * propagates.
	 */
	protected void rollback(TransactionStatus st) {

		try {
			if (st != null) {
				txnManager.rollback(st);
			}
		} catch (Throwable e) {
			// do nothing
		}
	}

	/**
	 * Null-tolerant so catch and finally paths can call it even if getTransaction failed.
	 */
	protected void commit(TransactionStatus st) {
		if (st != null) {
			txnManager.commit(st);
		}
	}

	/**
	 * Goes through insertOrUpdate, so a resource whose key is already cached is updated instead
	 * and the existing id is returned.
	 */
	@Override
	public XDBDocumentID insert(ResourceData obj) {
		insertOrUpdate(obj);
		return obj.getId();
	}

	/**
	 * Loads every row and converts each to ResourceData, logging the count and elapsed
	 * milliseconds.
	 */
	@Override
	public List<ResourceData> fetchAll() {

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			long initTime = System.currentTimeMillis();

			List<ResourceDataSqlImpl> resourceList = dao.getAllResources();

			if (resourceList == null) {
				return Collections.emptyList();
			}

			List<ResourceData> retVal = new ArrayList<ResourceData>(
					resourceList.size());

			for (ResourceDataSqlImpl oneResource : resourceList) {
				retVal.add(oneResource.toResourceData());
			}
			logger.info("fetchAll resource count:" + retVal.size()
					+ " time taken "
					+ (System.currentTimeMillis() - initTime) + " msec");

			txnManager.commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

	}

	@Override
	public List<ResourceData> fetchResources(String adapterKind,
			String resourceKind, String resourceName) {
		// A null or empty adapter kind returns everything through fetchAll, filtered for the
		// current user in the same way as below.
		if (adapterKind == null || adapterKind.isEmpty()) {
			List<ResourceData> allResources = fetchAll();
			// A null set means the current user is not restricted, so all resources are returned
			// unfiltered.
			Set<Integer> allowedIds = UserSessionUtils.getAllAllowedResources();
			if (allowedIds == null) {
				return allResources;
			}
			List<ResourceData> filteredResources = new ArrayList<ResourceData>();
			for (ResourceData oneResource : allResources) {
				// Resources without an id cannot be checked against the allowed set and are
				// dropped.
				if (oneResource.getId() != null
						&& allowedIds.contains(oneResource.getId().getInternalId())) {
					filteredResources.add(oneResource);
				}
			}
			return filteredResources;
		}

		TransactionStatus st = null;
		try {
			List<ResourceData> retVal = null;
			st = getDefaultTransaction();
			// The DAO returns matching internal ids; full rows are loaded afterwards through
			// getByInternalIds, which joins this transaction.
			List<Integer> matchingIds = dao.fetchMatchingResources(adapterKind,
					resourceKind, resourceName);

			if (matchingIds == null || matchingIds.isEmpty()) {
				retVal = Collections.emptyList();
			} else {
				Set<Integer> authorizedResIds = UserSessionUtils
						.getAllAllowedResources();

				if (authorizedResIds != null) {
					// this user needs authorization
					// keep only the resources the user is allowed to see
					List<Integer> filteredMatchingIds = new ArrayList<Integer>();
					for (Integer resId : matchingIds) {
						if (authorizedResIds.contains(resId)) {
							filteredMatchingIds.add(resId);
						}
					}

					// Only ids the user may see are loaded; for example matches [4, 8, 15] with
					// allowed {8, 15, 16} load [8, 15].
					retVal = getByInternalIds(filteredMatchingIds);
				} else {
					retVal = getByInternalIds(matchingIds);
				}
			}

			commit(st);

			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Maps each document id to its internal id and loads in that order; ids with no row are left
	 * out.
	 */
	@Override
	public List<ResourceData> fetchByIDs(Collection<XDBDocumentID> ids) {
		List<Integer> intIdList = new ArrayList<Integer>();
		for (XDBDocumentID intId : ids) {
			intIdList.add(intId.getInternalId());
		}

		return getByInternalIds(intIdList);

	}

	/**
	 * Returns the single row for the internal id, or null when it does not exist.
	 */
	@Override
	public ResourceData fetchById(XDBDocumentID id) {
		int internalId = id.getInternalId();
		List<ResourceData> retVal = getByInternalIds(Arrays.asList(internalId));

		if (retVal == null || retVal.isEmpty()) {
			return null;
		} else {
			return retVal.get(0);
		}
	}

	/**
	 * Direct single-row read; returns null when no row has that internal id.
	 */
	@Override
	public ResourceData getByInternalId(Integer id) {

		TransactionStatus st = null;
		try {
			ResourceData retVal = null;
			st = getDefaultTransaction();
			ResourceDataSqlImpl dbData = dao.getById(id);
			if (dbData != null) {
				retVal = dbData.toResourceData();
			}

			txnManager.commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			logger.error(ExceptionUtils.getFullStackTrace(ex));
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Parses each string with UUID.fromString, which throws IllegalArgumentException on malformed
	 * text.
	 */
	public Collection<ResourceData> getByStringUuids(Collection<String> uuids) {

		if (uuids == null || uuids.isEmpty()) {
			return Collections.emptyList();
		}

		// The set collapses duplicates and drops input order, so results follow the set's
		// iteration order.
		Set<UUID> convertedUuid = new HashSet<UUID>(uuids.size());
		for (String uuidInString : uuids) {
			convertedUuid.add(UUID.fromString(uuidInString));
		}

		return getByUuids(convertedUuid);
	}

	/**
	 * Loads rows by UUID and returns them in the iteration order of the given collection, leaving
	 * out UUIDs with no row.
	 */
	@Override
	public Collection<ResourceData> getByUuids(Collection<UUID> uuids) {

		if (uuids == null || uuids.isEmpty()) {
			return Collections.emptyList();
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			List<String> uuidInStringList = new ArrayList<String>(uuids.size());

			for (UUID uuid : uuids) {
				uuidInStringList.add(uuid.toString());
			}
			List<ResourceDataSqlImpl> dataList = dao
					.getByUUIDList(uuidInStringList);

			// false means missing UUIDs are skipped rather than filled with empty placeholders.
			List<ResourceData> retVal = convertToResDataInRequestedOrder(uuids,
					dataList, false);

			commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Loads rows in one DAO call and rebuilds the list in request order; for example a request [7,
	 * 3, 9] where only 3 and 7 exist yields [7, 3], and a repeated id appears once per request.
	 */
	@Override
	public List<ResourceData> getByInternalIds(
			Collection<Integer> idListCollection) {

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			List<ResourceDataSqlImpl> resourcesList = dao.getByIdList(idListCollection);

			// The empty case commits before returning so the joined or opened transaction is
			// closed.
			if (resourcesList == null || resourcesList.isEmpty()) {
				commit(st);
				return Collections.emptyList();
			}

			// Lookup by internal id lets the request order, not the database order, decide the
			// result order.
			Map<Integer, ResourceDataSqlImpl> lookupMap = new HashMap<Integer, ResourceDataSqlImpl>();
			for (ResourceDataSqlImpl dataFetched : resourcesList) {
				lookupMap.put(dataFetched.getInternal_id(), dataFetched);
			}

			// now let's build the return list in the same order as the 
			// requested list
			List<ResourceData> retVal = new ArrayList<ResourceData>(
					resourcesList.size());

			for (Integer id : idListCollection) {
				ResourceDataSqlImpl data = lookupMap.get(id);
				if (data != null) {
					retVal.add(data.toResourceData());
				}
			}

			commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Reads all rows with the given flag through the row mapper and converts each one.
	 */
	@Override
	public List<ResourceData> getByFlag(ResourceFlagEnum flag) {

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			JdbcTemplate template = dao.getJdbcTemplate();
			List<ResourceDataSqlImpl> results = template.query(
					GETBYFLAG_SQL,
					new Object[] { flag.name() },
					new ResourceRowMapper());

			if (results == null || results.isEmpty()) {
				commit(st);
				return Collections.emptyList();
			}

			List<ResourceData> retVal = new ArrayList<ResourceData>(
					results.size());
			for (ResourceDataSqlImpl data : results) {
				retVal.add(data.toResourceData());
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
	 * Writes the whole resource row and queues notifyListenersForUpdate to run at commit with the
	 * same object.
	 */
	@Override
	public void update(ResourceData resourceData) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			ResourceDataSqlImpl dbData = new ResourceDataSqlImpl(resourceData);
			dao.update(dbData);
			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					notifyUpdate, resourceData);
			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Decides by a cache lookup of the resource key: an unknown key inserts, a known one copies
	 * the cached id onto the resource and updates; returns true for an insert.
	 */
	@Override
	public boolean insertOrUpdate(ResourceData resourceData) {

		ResourceKey key = resourceData.getResourceKey();
		XDBDocumentID id = cachingService.getIdByResourceKey(key);

		boolean retVal = id == null;
		if (retVal) {
			insertInternal(resourceData);
		} else {
			resourceData.setId(id);
			update(resourceData);
		}

		return retVal;
	}

	/**
	 * Sets one flag on many resources by UUID in a single batch; null or empty input or a null
	 * flag only logs a warning.
	 */
	@Override
	public void updateResourceFlags(Collection<UUID> resourceUuids,
			final ResourceFlagEnum newFlag) {

		if (resourceUuids == null || resourceUuids.isEmpty() || newFlag == null) {
			logger.warn("updateResourceFlags called with unexpected arguments: resourceUuids = "
					+ resourceUuids + ", newFlag = " + newFlag);
			return;
		}

		// Copied into a list because the batch setter reads entries by index.
		final List<UUID> uuidList = new ArrayList<UUID>(resourceUuids);

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			dao.getJdbcTemplate()
					.batchUpdate(
							UPDATE_RESOURCE_FLAG_WITH_UUID,
							new BatchPreparedStatementSetter() {

								public void setValues(PreparedStatement ps,
										int i) throws SQLException {
									ps.setString(1, newFlag.name());
									// The UUID goes through the DAO's converter to get the
									// parameter form the resource_id column expects.
									ps.setObject(2, dao.converter.convert(uuidList.get(i)));
								}

								public int getBatchSize() {
									return uuidList.size();
								}
							});

			commit(st);

		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Sets one maintenance schedule UUID on many resources by internal id in a single batch.
	 */
	@Override
	public void updateResourceMaintenanceUUID(List<Integer> resourceIds,
			final UUID msUUID) {

		if (resourceIds == null || resourceIds.isEmpty()) {
			logger.warn("updateResourceMaintenanceScheduleUUID called with resourceUUIDs null or empty");
			return;
		}

		TransactionStatus st = null;

		try {
			st = getDefaultTransaction();

			final List<Integer> idsToUpdate = resourceIds;
			dao.getJdbcTemplate()
					.batchUpdate(
							UPDATE_RESOURCE_MAINTENANCE_UUID,
							new BatchPreparedStatementSetter() {

								public void setValues(PreparedStatement ps,
										int i) throws SQLException {
									ps.setObject(1, msUUID);
									ps.setInt(2, idsToUpdate.get(i));
								}

								public int getBatchSize() {
									return idsToUpdate.size();
								}
							});

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Converts document ids to internal ids and delegates, keeping the request order.
	 */
	@Override
	public List<ResourceData> getByIdList(List<XDBDocumentID> idList) {

		if (idList == null || idList.isEmpty()) {
			return Collections.emptyList();
		}

		// change XDBDocumentID to Integer var
		List<Integer> intIdList = new ArrayList<Integer>(idList.size());
		for (XDBDocumentID id : idList) {
			intIdList.add(id.getInternalId());
		}

		return getByInternalIds(intIdList);
	}

	/**
	 * Answered from the cache, not the database.
	 */
	@Override
	public List<XDBDocumentID> getByCredentialUuids(
			Collection<UUID> credentialUuids) {
		return cachingService.getResourceIdByCredentialId(credentialUuids);
	}

	/**
	 * Deletes one row per internal id; run as a batch by deleteResources.
	 */
	static String DELETE_RESOURCE_WITH_ID = " delete from resource where internal_id = ?";

	/**
	 * Batch-deletes the given internal ids within the caller's transaction; the list is read by
	 * index.
	 */
	private void deleteResources(final List<Integer> resourceIdList) {
		dao.getJdbcTemplate().batchUpdate(DELETE_RESOURCE_WITH_ID,
				new BatchPreparedStatementSetter() {

					public void setValues(PreparedStatement ps, int i)
							throws SQLException {
						ps.setInt(1, resourceIdList.get(i));
					}

					public int getBatchSize() {
						return resourceIdList.size();
					}
				});

	}

	/**
	 * Pairs an internal id with its serialised relationship text; ordering is by id alone.
	 */
	static class ResourceIdAndRelation implements
			Comparable<ResourceIdAndRelation> {
		Integer id;
		String relations;

		ResourceIdAndRelation(Integer id, String relations) {
			this.id = id;
			this.relations = relations;
		}

		@Override
		public int compareTo(ResourceIdAndRelation o) {
			return id.compareTo(o.id);
		}
	}

	static String UPDATE_RELATIONSHIP_WITH_ID = "update resource set relationships = ? where internal_id = ?";

	/**
	 * Writes relationship text for each id in one batch after sorting the caller's list in place
	 * by id, so every batch touches rows in the same ascending order.
	 */
	private void updateResourceRelations(final List<ResourceIdAndRelation> updateList) {

		if (updateList == null || updateList.isEmpty()) {
			return;
		}

		Collections.sort(updateList);
		dao.getJdbcTemplate().batchUpdate(UPDATE_RELATIONSHIP_WITH_ID,
				new BatchPreparedStatementSetter() {

					public void setValues(PreparedStatement ps, int i)
							throws SQLException {
						ps.setString(1, updateList.get(i).relations);
						ps.setInt(2, updateList.get(i).id);
					}

					public int getBatchSize() {
						return updateList.size();
					}
				});
	}

	/**
	 * Turns a cached relation into the stored form, resolving the cached integer resource id to a
	 * document id through the cache.
	 */
	private RelationResourceId convert(CachedRelationResourceId cacheId) {
		RelationResourceId retVal = new RelationResourceId();
		retVal.setAdapterInstanceId(cacheId.getAdapterId());
		retVal.setResourceId(cachingService.getDocIdFromResourceIntId(
				cacheId.getResourceId(), false));
		retVal.setRelation(cacheId.getRelation());
		retVal.setRelationType(cacheId.getRelationType());
		retVal.setCreationTime(cacheId.getCreationTime());
		return retVal;
	}

	/**
	 * Rebuilds a parent's relationship text from its cached relations, leaving out every relation
	 * that points at one of the given child ids.
	 */
	private String relationStringWithoutChild(CachedResourceData parent,
			Set<Integer> childSet) {
		if (parent == null) {
			throw new IllegalArgumentException(
					"CachedResourceData parent is null");
		}

		List<RelationResourceId> newRelations = new ArrayList<RelationResourceId>();
		for (CachedRelationResourceId oneCachedRelation : parent
				.getRelationIds()) {
			if (childSet.contains(oneCachedRelation.getResourceId())) {
				continue;
			} else {
				newRelations.add(convert(oneCachedRelation));
			}
		}

		return ResourceDataSqlImpl.convertToGsonString(newRelations);
	}

	/**
	 * Deletes resources by internal id and cleans up around them: parents' relationship text,
	 * adapter-instance links and adapters lists, plus delete notifications at commit.
	 */
	@Override
	public void deleteByInternalIds(Collection<Integer> idListInput) {
		if (idListInput == null || idListInput.isEmpty()) {
			return;
		}
		// set of the ids being deleted, used to strip them from the parents' relations
		Set<Integer> childIdList = new HashSet<Integer>(idListInput);
		List<Integer> childrenToRemove = new ArrayList<Integer>(idListInput);
		List<XDBDocumentID> docIdList = new ArrayList<XDBDocumentID>();

		// let's find out the parents
		Set<XDBDocumentID> parents = new HashSet<XDBDocumentID>();
		List<Integer> aiIdList = new ArrayList<Integer>();
		for (Integer childId : idListInput) {
			assert (childId != null);
			// Parents are resources that hold a CHILD relation to this id, read from the cache
			// before any database change.
			List<XDBDocumentID> parent = cachingService
					.getInverseRelatedDocsByIntegerId(childId, "CHILD");
			if (parent != null && !parent.isEmpty()) {
				parents.addAll(parent);
			}

			XDBDocumentID docId = cachingService.getIdByIntegerId(childId);
			if (docId != null) {
				docIdList.add(docId);
			}

			// let's see if we indeed have an adapter instance
			// to be deleted
			CachedResourceData dataInCache = cachingService
					.fetchById(childId);
			// Adapter-instance resources need extra cleanup, collected here for use inside the
			// transaction.
			if (dataInCache != null
					&& dataInCache.getResourceKindType() == ResourceKindType.ADAPTER_INSTANCE) {
				aiIdList.add(childId);
			}
		}

		List<ResourceIdAndRelation> parentAndRelation = new ArrayList<ResourceIdAndRelation>(
				parents.size());
		// Parents missing from the cache get no relationship rewrite.
		for (XDBDocumentID oneParent : parents) {
			CachedResourceData cachedResource = cachingService.fetchById(oneParent);

			if (cachedResource != null) {
				// we need to remove the child entry from the list
				String updateRelations = relationStringWithoutChild(
						cachedResource, childIdList);
				int parentId = oneParent.getInternalId();
				parentAndRelation.add(new ResourceIdAndRelation(parentId,
						updateRelations));
			}
		}
		TransactionStatus st = null;
		try {
			// Cache reads above run before the transaction; all database changes below share this
			// one transaction.
			st = getDefaultTransaction();

			// Always true here because the list is a copy of the non-empty input.
			if (childrenToRemove != null && !childrenToRemove.isEmpty()) {
				deleteResources(childrenToRemove);
			}

			if (parentAndRelation != null && !parentAndRelation.isEmpty()) {
				updateResourceRelations(parentAndRelation);
			}

			// For each deleted adapter instance, its collector and collector-group links are
			// removed and it is stripped from the adapters list of every resource it monitored.
			if (aiIdList != null && !aiIdList.isEmpty()) {
				for (Integer oneAI : aiIdList) {
					collectorDao.deleteAI(oneAI);
					collectorGroupDao.deleteAI(oneAI);

					// The resources monitored by the adapter instance come from the cache, not
					// from the database.
					Set<XDBDocumentID> monitoredResources = cachingService
							.getResourceCache().getResourcesForAdapter(oneAI,
									false);
					if (monitoredResources != null
							&& !monitoredResources.isEmpty()) {
						List<String> resourceList = new ArrayList<String>();
						for (XDBDocumentID id : monitoredResources) {
							if (id != null) {
								resourceList.add(id.getUUID());
							}
						}

						Map<Integer, List<String>> aiRemoveMap = new HashMap<Integer, List<String>>();
						aiRemoveMap.put(oneAI, resourceList);
						// Runs through getByStringUuids and update, which join this transaction
						// and each queue an update notification.
						removeAIFromResourceDocuments(aiRemoveMap);
					}
				}

			}

			// Notifications are queued only for ids the cache knew, since only those have document
			// ids.
			if (!docIdList.isEmpty()) {
				// let's notify the delete event
				transactionHelper
						.registerCallbackOnCommitForPersistenceOnly(
								notifyDelete, docIdList);

				// let's notify certificateservice
				transactionHelper.registerCallbackOnCommit(notifyCertificate,
						docIdList);
				
				// The historical adapter's deleteResources is queued for commit only when an
				// adapter is configured.
				if (hisAdapter != null) {
					transactionHelper.registerCallbackOnCommit(
							new SimpleTransactionCallback(hisAdapter,
									"deleteResources"), docIdList);
				}
			}

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Looks up the certificate service and tells it about each deleted resource by UUID; an
	 * unparsable UUID throws and stops the loop.
	 */
	public void notifyCertificateService(List<XDBDocumentID> docIdList) {
		CertificateDataService certService = SpringService
				.getBean(SpringService.Beans.DataService.CERTIFICATE,
						CertificateDataService.class);
		for (XDBDocumentID id : docIdList) {
			certService.handleResourceDelete(UUID.fromString(id.getUUID()));
		}
	}

	/**
	 * No operation in this implementation.
	 */
	@Override
	public void detachSMPackages(Collection<UUID> smpUuids) {
		// do nothing

	}

	/**
	 * Calls each data-change listener with one inserted resource.
	 */
	public void notifyListenersForInsert(ResourceData obj) {
		for (IResourceDataChangeListener listener : changeListeners) {
			listener.handleInsert(obj);
		}
	}

	/**
	 * Calls each listener once with the whole collection of inserted resources.
	 */
	public void notifyListenersForBatchInsert(Collection<ResourceData> resources) {
		for (IResourceDataChangeListener listener : changeListeners) {
			listener.handleInsert(resources);
		}
	}

	/**
	 * Calls each listener with one updated resource.
	 */
	public void notifyListenersForUpdate(ResourceData obj) {
		for (IResourceDataChangeListener listener : changeListeners) {
			listener.handleUpdate(obj);
		}
	}

	/**
	 * Calls each listener once with all deleted document ids.
	 */
	public void notifyListenersForDelete(List<XDBDocumentID> idList) {
		for (IResourceDataChangeListener listener : changeListeners) {
			listener.handleDelete(idList);
		}
	}

	/**
	 * Commit callback for single-resource writes: an update only notifies listeners, an insert
	 * notifies and then grants permissions when a session id was captured.
	 */
	public void handleInsertOrUpdate(boolean inserted, String sessionId,
			ResourceData resourceData) {
		if (inserted == false) {
			notifyListenersForUpdate(resourceData);
		} else {
			// let notify all listeners about new resource creations
			notifyListenersForInsert(resourceData);
			if (!StringUtils.isEmpty(sessionId)) {
				// update permission only if there is a valid session id
				List<ResourceData> resDataList = new ArrayList<ResourceData>();
				resDataList.add(resourceData);
				updateUserPermissionsForCreatedResources(sessionId, resDataList);
			}
		}

	}

	// this method is to update user permissions corresponding sessionId with
	// newly created resource data.
	private void updateUserPermissionsForCreatedResources(String sessionId,
			Collection<ResourceData> resDataList) {
		// All errors are caught and logged so a permission failure never breaks the listener
		// notification that called this.
		try {
			if (!StringUtils.isEmpty(sessionId) && resDataList != null
					&& resDataList.size() != 0) {
				UserData userData = UserSessionDataServiceImpl
						.getSpringInstance().getUserDataBySessionId(sessionId,
								true, true);
				// Only users whose resource view is filtered need the new resources added to their
				// permissions.
				if (userData != null && userData.isFilterResources()) {
					Set<XDBDocumentID> docIDSet = new HashSet<XDBDocumentID>();
					Set<String> resUUIDSet = new HashSet<String>();

					for (ResourceData resData : resDataList) {
						docIDSet.add(resData.getId());
						// Every new resource is added to the session's permissions, but only
						// non-GENERAL ones are also granted through the object authorization
						// server.
						if (!resData.getType().equals(
								ResourceKindType.GENERAL)) {
							resUUIDSet.add(resData.getId().getUUID().toString());
						}
					}

					UserSessionDataServiceImpl.getSpringInstance()
							.addResourcePermissionsToUserInSession(sessionId,
									docIDSet);
					// Object permissions go to the session's current user under the
					// Inventory_Resource object type.
					if (objAuthServer != null) {
						objAuthServer.assignObjectPermissionsToPrincipal(
								userData.getCurrentUser().getUserId(),
								PrincipalType.USER, "Inventory_Resource",
								resUUIDSet);
					}
				}
			}
		} catch (Exception e) {
			logger.error(
					"Exception occured when trying to update user permissions for newly created resources "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Joins ids with a tab before each; for example [4, 9] gives a tab, 4, a tab, 9, and null or
	 * empty gives an empty string.
	 */
	private static String convertToString(Collection<Integer> intIds) {

		if (intIds == null || intIds.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (Integer id : intIds) {
			builder.append("\t").append(id);
		}

		return builder.toString();
	}

	/**
	 * Applies per-adapter state changes given as resource internal id to (adapter internal id to
	 * state); the cache decides which changes also need a database write.
	 */
	@Override
	public void updateResourceStates(
			Map<Integer, Map<Integer, ResourceStateEnum>> resourceStateMap) {

		long startTime = System.currentTimeMillis();

		if (resourceStateMap == null || resourceStateMap.isEmpty()) {
			return;
		}
		
		if(logger.isDebugEnabled()) {
			StringBuilder strBuilder = new StringBuilder("requested state updates:");
			for(Map.Entry<Integer, Map<Integer, ResourceStateEnum>> entry : resourceStateMap.entrySet()) {
				Integer resourceId = entry.getKey();
				strBuilder.append("\n resourceId = " + resourceId);
				
				Map<Integer, ResourceStateEnum> aiStates = entry.getValue();
				
				if(aiStates == null || aiStates.isEmpty()) {
					strBuilder.append("\n\t no state update.");
					continue;
				}
				
				for(Map.Entry<Integer, ResourceStateEnum> statesEntry : aiStates.entrySet()) {
					strBuilder.append("\n\t aiId = " + statesEntry.getKey());
					strBuilder.append(", state = " + statesEntry.getValue());
				}
			
			}
			
			logger.debug(strBuilder.toString());
			// Logs the caller's stack at debug level to show where state updates come from.
			logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
		}

		// The cache applies the change and returns only the entries still to persist, keyed by
		// resource UUID.
		ResourceCache cache = cachingService.getResourceCache();

		// now filter the list
		Map<UUID, Map<Integer, ResourceStateEnum>> resourceStateMapUpdateInDB = cache
				.processUpdateResourceAdapterStateInCache(resourceStateMap);

		updateResourceStatesInternal(resourceStateMapUpdateInDB);

		logger.info("update " + resourceStateMapUpdateInDB.size()
				+ " resource states takes "
				+ (System.currentTimeMillis() - startTime) + " msec");

	}

	/**
	 * Skips rows flagged as deleted, so such resources read as absent.
	 */
	static String SELECT_ADAPTERS_BY_ID_SQL = "select adapters from resource where resource_id = ? and  resource_flag != '"
			+ ResourceFlagEnum.RESOURCE_STATE_DELETE.name() + "'";

	/**
	 * Resource UUID with its serialised adapters list as stored.
	 */
	static class ResourceIdAndAdapters {
		UUID resourceId;
		String adapters;

		ResourceIdAndAdapters(UUID resourceId, String adapters) {
			this.resourceId = resourceId;
			this.adapters = adapters;
		}

		/**
		 * Parses the stored text on each call, so edits to a returned list do not change the held
		 * string.
		 */
		List<AdapterInfo> getAdapterList() {
			return ResourceDataSqlImpl.toAdapterList(adapters);
		}
	}

	/**
	 * Reads the adapters text one resource at a time; resources with no row, or flagged as
	 * deleted, are absent from the result.
	 */
	private Map<UUID, ResourceIdAndAdapters> getAdaptersFromDB(
			Set<UUID> resourceIdSet) {
		Map<UUID, ResourceIdAndAdapters> retVal = new HashMap<UUID, ResourceIdAndAdapters>();

		for (final UUID uuid : resourceIdSet) {
			try {
				String adapters = dao.getJdbcTemplate().queryForObject(
						SELECT_ADAPTERS_BY_ID_SQL, new Object[] { dao.converter.convert(uuid) }, String.class);

				ResourceIdAndAdapters result = new ResourceIdAndAdapters(uuid,
						adapters);

				retVal.put(uuid, result);

			} catch (EmptyResultDataAccessException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("resource id:" + uuid
							+ " does not exist in db.");
				}
			}
		}

		return retVal;
	}

	// the adapterMap is the current map in db
	// the changeMap is the newly received change
	private void changeAIState(Map<UUID, ResourceIdAndAdapters> adapterMap,
			Map<UUID, Map<Integer, ResourceStateEnum>> changeMap) {
		// One timestamp is shared by every adapter changed in this call.
		long now = System.currentTimeMillis();

		for (Map.Entry<UUID, ResourceIdAndAdapters> entry : adapterMap
				.entrySet()) {
			Map<Integer, ResourceStateEnum> newAiStateMap = changeMap.get(entry
					.getKey());

			// Resources in the database without a requested change keep their text as read.
			if (newAiStateMap == null) {
				continue;
			}

			List<AdapterInfo> adapterList = entry.getValue().getAdapterList();

			for (AdapterInfo oneAdapter : adapterList) {
				// Changes are matched by adapter internal id; adapters not named keep their state
				// and last-modified time.
				ResourceStateEnum resourceStateEnum = newAiStateMap
						.get(oneAdapter.getAdapterId().getInternalId());
				if (resourceStateEnum != null) {
					oneAdapter.setStateInDB(resourceStateEnum);
					oneAdapter.setLastModified(now);
				}
			}

			// now create a new ResourceIdAndAdapters with the modified
			// adapter string
			entry.setValue(new ResourceIdAndAdapters(entry.getKey(),
					ResourceDataSqlImpl.toAdapterString(adapterList)));
		}

	}

	/**
	 * Reads the current adapters text for each resource, applies the new states, writes all rows
	 * in one batch, and tells the cache at commit that the database now matches.
	 */
	private void updateResourceStatesInternal(
			Map<UUID, Map<Integer, ResourceStateEnum>> resourceStateMapUpdateInDB) {

		if ((resourceStateMapUpdateInDB == null || resourceStateMapUpdateInDB
				.isEmpty()) && logger.isDebugEnabled()) {
			logger.debug("no update in db needed");
			return;
		}

		if (logger.isDebugEnabled()) {
			for (Map.Entry<UUID, Map<Integer, ResourceStateEnum>> entry : resourceStateMapUpdateInDB
					.entrySet()) {
				logger.debug("resource id:" + entry.getKey());
				Map<Integer, ResourceStateEnum> aiStateMap = entry.getValue();

				for (Map.Entry<Integer, ResourceStateEnum> auStateEntry : aiStateMap
						.entrySet()) {
					logger.debug("adapter id:" + auStateEntry.getKey()
							+ ", state = " + auStateEntry.getValue());
				}
			}
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			// The map is keyed by resource UUID; its values are replaced in place by
			// changeAIState.
			Map<UUID, ResourceIdAndAdapters> adapterMapInDB = getAdaptersFromDB(resourceStateMapUpdateInDB
					.keySet());

			changeAIState(adapterMapInDB, resourceStateMapUpdateInDB);

			// Only resources found in the database are written.
			final List<ResourceIdAndAdapters> batchUpdateList = new ArrayList<ResourceIdAndAdapters>(
					adapterMapInDB.values());

			String updateAdaptersInDB = "update resource set adapters = ? where resource_id = ?";

			dao.getJdbcTemplate().batchUpdate(updateAdaptersInDB,
					new BatchPreparedStatementSetter() {

						public void setValues(PreparedStatement ps, int i)
								throws SQLException {
							ps.setString(1, batchUpdateList.get(i).adapters);
							ps.setObject(2, dao.converter.convert(batchUpdateList.get(i).resourceId));
						}

						public int getBatchSize() {
							return batchUpdateList.size();
						}
					});

			// The cache's handleUpdateResourceAdapterStateInDB is named by string and receives the
			// same change map after commit.
			SimpleTransactionCallback callback = new SimpleTransactionCallback(
					cachingService.getResourceCache(),
					"handleUpdateResourceAdapterStateInDB");

			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					callback, resourceStateMapUpdateInDB);

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Session id of the current user context, or null when the thread has none, for example in
	 * background work.
	 */
	private String getSessionIdFromContext() {
		if (UserContextHolder.get() != null) {
			return UserContextHolder.get().getSessionId();
		} else {
			return null;
		}
	}

	/**
	 * Notifies update listeners for each resource; null or empty input does nothing.
	 */
	public void handleResourceUpdate(Collection<ResourceData> updatedResources) {
		if (updatedResources == null || updatedResources.isEmpty()) {
			return;
		}

		for (ResourceData one : updatedResources) {
			notifyListenersForUpdate(one);
		}
	}

	/**
	 * Re-reads the resources by UUID after commit so listeners receive the stored state, then
	 * notifies an update for each.
	 */
	public void handleResourceChangeWithUUIDList(
			Collection<String> resourceIdList) {
		if (resourceIdList == null || resourceIdList.isEmpty()) {
			return;
		}

		Collection<ResourceData> resourceDataList = getByStringUuids(resourceIdList);
		if (resourceDataList == null || resourceDataList.isEmpty()) {
			return;
		}

		for (ResourceData obj : resourceDataList) {
			notifyListenersForUpdate(obj);
		}
	}

	/**
	 * Commit callback for batch writes: update events one by one, then a single batch insert
	 * event, then permission grants when a session id exists.
	 */
	public void handleResourceInsertUpdateResult(ResourceInsertUpdateResult result,
			String sessionId) {
		if (result.updateResources == null || result.updateResources.isEmpty()) {
			// do nothing
		} else {
			for (ResourceData one : result.updateResources.values()) {
				notifyListenersForUpdate(one);
			}
		}

		if (result.newResources != null && !result.newResources.isEmpty()) {
			notifyListenersForBatchInsert(result.newResources.values());

			if (!StringUtils.isEmpty(sessionId)) {
				updateUserPermissionsForCreatedResources(sessionId,
						result.newResources.values());
			}
		}
	}

	/**
	 * Splits the input into updates (key already cached) and inserts (unknown key), writes both in
	 * one transaction, and returns both groups keyed by document id.
	 */
	@Override
	public ResourceInsertUpdateResult insertOrUpdateResources(
			Collection<ResourceData> resources) {

		String sessionId = getSessionIdFromContext();

		List<ResourceData> updateResources = new ArrayList<ResourceData>();
		List<ResourceData> newResources = new ArrayList<ResourceData>();

		// sometimes the same resource appears twice with the same resource key
		// we need to avoid processing it twice as the consequence is that one
		// resource is added to the database twice
		HashSet<ResourceKey> newResourceKeySet = new HashSet<ResourceKey>();

		// let's separate which ones are to create, which ones are to update
		for (ResourceData resource : resources) {
			// The cached id is set on the caller's object so the update targets the existing row.
			XDBDocumentID cachedId = cachingService.getIdByResourceKey(resource.getResourceKey());
			if (cachedId != null) {
				resource.setId(cachedId);
				updateResources.add(resource);
			} else {
				if (!newResourceKeySet.contains(resource.getResourceKey())) {
					newResources.add(resource);
					newResourceKeySet.add(resource.getResourceKey());
				}
			}
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			// insertInternal opens a transaction that joins this one and assigns each new resource
			// its id.
			for (ResourceData newResource : newResources) {
				insertInternal(newResource);
			}

			// Updates go straight to the DAO, so they are reported only through the batch callback
			// registered below.
			for (ResourceData updateResource : updateResources) {
				dao.update(new ResourceDataSqlImpl(updateResource));
			}

			ResourceInsertUpdateResult retVal = new ResourceInsertUpdateResult();
			retVal.newResources = new HashMap<XDBDocumentID, ResourceData>();
			retVal.updateResources = new HashMap<XDBDocumentID, ResourceData>();

			for (ResourceData newResource : newResources) {
				retVal.newResources.put(newResource.getId(), newResource);
			}

			for (ResourceData updateResource : updateResources) {
				retVal.updateResources.put(updateResource.getId(),
						updateResource);
			}

			// handleResourceInsertUpdateResult receives the result and the session id captured at
			// entry, after commit.
			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					new SimpleTransactionCallback(this,
							"handleResourceInsertUpdateResult"), retVal,
					sessionId);

			commit(st);

			return retVal;
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Returns candidates that have at least one adapter in the not-existing state whose last
	 * change is older than the deletion period.
	 */
	@Override
	public List<UUID> getAllResourcesForDeletion(List<UUID> candidates,
			long deletionPeriodInMs) {
		// now we need to determine if certainly it has been in the db
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Set<UUID> candidatesSet = new HashSet<UUID>(candidates);
			Map<UUID, ResourceIdAndAdapters> adaptersFromDB = getAdaptersFromDB(candidatesSet);

			List<UUID> retVal = new ArrayList<UUID>();
			// For example with a period of 86400000 ms (one day), an adapter marked not-existing
			// two days ago qualifies, one marked an hour ago does not.
			long cutOffDate = System.currentTimeMillis() - deletionPeriodInMs;

			for (ResourceIdAndAdapters oneResource : adaptersFromDB.values()) {

				List<AdapterInfo> adapterList = ResourceDataSqlImpl
						.toAdapterList(oneResource.adapters);

				for (AdapterInfo oneAdapter : adapterList) {
					// One qualifying adapter is enough; break avoids adding the same resource
					// twice.
					if (oneAdapter.getStateFromDB() == ResourceStateEnum.RESOURCE_STATE_NOTEXISTING
							&& oneAdapter.getLastModified() < cutOffDate) {
						retVal.add(oneResource.resourceId);
						break;
					}
				}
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
	 * Finds cached resources matching adapter kind, resource kind and identifier name (all three
	 * must match) and flags them invalid.
	 */
	@Override
	public void invalidateResourcesForIdentifier(String adapterKey,
			String resourceKindKey, String identifierKey) {
		List<IResourceCacheFilter> filters = new ArrayList<IResourceCacheFilter>(
				3);
		filters.add(new AdapterKindCacheFilter(Arrays.asList(adapterKey)));
		filters.add(new ResourceKindCacheFilter(Arrays.asList(resourceKindKey)));
		filters.add(new ResourceIdentifierCacheFilter(
				Arrays.asList(identifierKey), true));

		// The AND operator means a resource must pass every filter.
		List<XDBDocumentID> resourceDocIds = cachingService
				.getResourceCache().filterResources(filters, LogicOperator.AND);
		List<String> resourceUuids = new ArrayList<String>(
				resourceDocIds.size());
		CollectionUtils.collect(resourceDocIds,
				new XDBDocumentID.XDBDocumentIDToUUID(), resourceUuids);

		if (resourceUuids == null || resourceUuids.isEmpty()) {
			return;
		}

		invalidateResourceByIds(resourceUuids);

	}

	/**
	 * The invalid flag is written as a literal; the only bound parameter is the resource UUID.
	 */
	final static String INVALID_RESOURCE_SQL = "update resource set resource_flag = '"
			+ ResourceFlagEnum.RESOURCE_STATE_INVALID.name()
			+ "' where resource_id = ?";

	/**
	 * Flags the given UUIDs invalid in one batch; null or empty input does nothing.
	 */
	@Override
	public void invalidateResourceByIds(Collection<String> uuids) {

		if (uuids == null || uuids.isEmpty()) {
			return;
		}

		// Copied into a list so the batch setter can read by index.
		final List<String> uuidList = new ArrayList<String>(uuids);

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			this.dao.getJdbcTemplate().batchUpdate(INVALID_RESOURCE_SQL,
					new BatchPreparedStatementSetter() {

						@Override
						public void setValues(PreparedStatement ps, int i)
								throws SQLException {
							ps.setObject(1, dao.converter.convert(uuidList.get(i)));
						}

						@Override
						public int getBatchSize() {
							return uuidList.size();
						}
					});

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Same cache filter as invalidateResourcesForIdentifier but without the extra flag on the
	 * identifier filter; returns matching UUID strings.
	 */
	private List<String> getResourceIdForIdentifier(String adapterKey, String resourceKindKey,
			String identifierKey) {
		List<IResourceCacheFilter> filters = new ArrayList<IResourceCacheFilter>(
				3);
		filters.add(new AdapterKindCacheFilter(Arrays.asList(adapterKey)));
		filters.add(new ResourceKindCacheFilter(Arrays.asList(resourceKindKey)));
		filters.add(new ResourceIdentifierCacheFilter(
				Arrays.asList(identifierKey)));

		List<XDBDocumentID> resourceDocIds = cachingService
				.getResourceCache().filterResources(filters, LogicOperator.AND);
		List<String> resourceUuids = new ArrayList<String>(
				resourceDocIds.size());
		CollectionUtils.collect(resourceDocIds,
				new XDBDocumentID.XDBDocumentIDToUUID(), resourceUuids);
		
		return resourceUuids;
	}
	
	/**
	 * UUID string paired with the serialised resource key as stored.
	 */
	static class ResourceIdAndKey {
		String uuid;
		String resourceKeyString;
		
		ResourceIdAndKey(String uuid, String resourceKeyString) {
			this.uuid = uuid;
			this.resourceKeyString = resourceKeyString;
		}
	}
	
	/**
	 * First parameter is the new key text, second the converted UUID.
	 */
	final String UPDATE_RESOURCE_KEY_WITH_UUID = "update resource set resource_key = ? where resource_id = ?";
	
	/**
	 * Writes new resource-key text for each UUID in one batch and queues a re-read-and-notify of
	 * those resources for commit.
	 */
	private void updateResourceKey(final List<ResourceIdAndKey> updateList) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			this.dao.getJdbcTemplate().batchUpdate(UPDATE_RESOURCE_KEY_WITH_UUID, new BatchPreparedStatementSetter(){

				@Override
				public void setValues(PreparedStatement ps, int i)
						throws SQLException {
					ps.setString(1, updateList.get(i).resourceKeyString);
					ps.setObject(2, dao.converter.convert(updateList.get(i).uuid));
				}

				@Override
				public int getBatchSize() {
					return updateList.size();
				}});
			
			List<String> uuidList = new ArrayList<String>();
			for(ResourceIdAndKey oneChange : updateList) {
				uuidList.add(oneChange.uuid);
			}
		
			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					new SimpleTransactionCallback(this,
							"handleResourceChangeWithUUIDList"), uuidList);
			
			commit(st);
		} catch (RuntimeException ex){
			rollback(st);
			throw ex;
		}
		
	}

	/**
	 * Sets the part-of-uniqueness flag on the named identifier in the stored key of each matching
	 * resource, locking the rows while reading.
	 */
	@Override
	public void resetResourceIdentifier(String adapterKey,
			String resourceKindKey, final String identifierKey, final boolean isPartOfUniqueness) {

		final List<String> resourceUuids = getResourceIdForIdentifier(
				adapterKey, resourceKindKey, identifierKey);
		if(resourceUuids == null || resourceUuids.isEmpty()) {
			return;
		}
		
		// The locking read and the write run in one transaction so the locks are held until the
		// new keys are written.
		PersistenceService.executeInTransaction(new CallableVoid() {

			@Override
			public void callVoid() {
				// Resources whose row could not be read are missing from this map and are not
				// updated.
				Map<String, ResourceKey> resourceKeyMap = getResourceKeyWithUUIDListForUpdate(resourceUuids);
				List<ResourceIdAndKey> updateList = new ArrayList<ResourceIdAndKey>(resourceUuids.size());
				
				for(Map.Entry<String, ResourceKey> entry : resourceKeyMap.entrySet()) {
					ResourceKey key = entry.getValue();
					ResourceKey keyCopy = new ResourceKey(key);
					ResourceIdentifier identifier = keyCopy.getIdentifierByName(identifierKey);
					// Resources whose key lacks the identifier are left out of the update.
					if(identifier != null) {
						identifier.setPartOfUniqueness(isPartOfUniqueness);
						updateList.add(new ResourceIdAndKey(entry.getKey(), ResourceDataSqlImpl.toResourceKeyString(keyCopy)));
					}
				}
				
				updateResourceKey(updateList);
			}});
	}
	
	/**
	 * FOR UPDATE locks the row until the enclosing transaction ends.
	 */
	final String GET_RESOURCEKEY_WITHUUID = "select resource_id, resource_key from  resource where resource_id = ? for update ";
	/**
	 * Reads and locks the stored key of each UUID, one query per UUID; a data access error is
	 * logged and that UUID skipped, so the map can hold fewer entries than requested.
	 */
	private Map<String, ResourceKey> getResourceKeyWithUUIDListForUpdate(
			List<String> uuidList) {
		Map<String, ResourceKey> retVal = new HashMap<String, ResourceKey>();
		for(final String uuid : uuidList) {
			try {
				List<ResourceIdAndKey> resourceKeyList = getDao().getJdbcTemplate().query(GET_RESOURCEKEY_WITHUUID, new PreparedStatementSetter(){

					@Override
					public void setValues(PreparedStatement ps)
							throws SQLException {
						ps.setObject(1, dao.converter.convert(uuid));
						
					}}, new RowMapper<ResourceIdAndKey>() {
		
					@Override
					public ResourceIdAndKey mapRow(ResultSet rs, int rowNum)
							throws SQLException {
						// A row with no id maps to null and is skipped below.
						Object uuidObj = rs.getObject("resource_id");
						if(uuidObj == null) {
							return null;
						}
						
						String uuid = uuidObj.toString();
						String key = rs.getString("resource_key");
						return new ResourceIdAndKey(uuid, key);
					}
				});
				
				if(resourceKeyList == null || resourceKeyList.isEmpty()) {
					continue;
				}
				
				ResourceIdAndKey item = resourceKeyList.get(0);
				
				if(item == null) {
					continue;
				}
				
				ResourceKey key = ResourceDataCommonSqlImpl.convertResourceKey(item.resourceKeyString);
				retVal.put(item.uuid, key);
			} catch(DataAccessException ex){
				logger.error("error getting resource key for uuid:" + uuid);
				logger.error("exception:", ex);
			}
		}
		return retVal;
	}

	/**
	 * Removes the first identifier whose name matches, ignoring case, from each matching
	 * resource's stored key, under row locks.
	 */
	@Override
	public void removeIdentifier(String adapter, String resourceKind, final String idName) {
		final List<String> resourceUuids = getResourceIdForIdentifier(
				adapter, resourceKind, idName);
		
		if(resourceUuids == null || resourceUuids.isEmpty()) {
			return;
		}
		
		PersistenceService.executeInTransaction(new CallableVoid(){

			@Override
			public void callVoid() {
				Map<String, ResourceKey> resourceKeyFromDB = getResourceKeyWithUUIDListForUpdate(resourceUuids);
				List<ResourceIdAndKey> updateList = new ArrayList<ResourceIdAndKey>(resourceUuids.size());
				
				for(Map.Entry<String, ResourceKey> entry : resourceKeyFromDB.entrySet()) {
					ResourceKey key = entry.getValue();
					ResourceKey keyCopy = new ResourceKey(key);
					// Only the first match is removed; break also avoids touching the iterator
					// further.
					Iterator<ResourceIdentifier> iter = keyCopy.getResourceIds().iterator();
					while(iter.hasNext()) {
						ResourceIdentifier identifier = iter.next();
						if(identifier.getName().equalsIgnoreCase(idName)){
							iter.remove();
							break;
						}
					}
					// Every fetched resource is written back, even if no identifier was removed.
					updateList.add(new ResourceIdAndKey(entry.getKey(), ResourceDataSqlImpl.toResourceKeyString(keyCopy)));
				}
				
				updateResourceKey(updateList);
			} 
			
		});
	}

	/**
	 * The placeholder receives an array literal of metric ids, appended to the existing array; the
	 * bound parameter is the resource UUID.
	 */
	final String ADD_METRIC_ID_SQL = "update resource set metric_ids = metric_ids || %s where resource_id = ?";

	/**
	 * Appends metric ids to one resource's array in the database and tells the cache at commit; an
	 * empty UUID or id list does nothing.
	 */
	@Override
	public void addMetricKeyIdsToResource(String uuid, Collection<Integer> metricKeyIds) {

		if(StringUtils.isEmpty(uuid) || metricKeyIds == null || metricKeyIds.isEmpty()) {
			return;
		}

		TransactionStatus st = null;
		String sql = null;
		try {
			st = getDefaultTransaction();
			// The array literal is built by ResourceDataSqlImpl with a form chosen by the DAO's
			// database type.
			sql = String.format(ADD_METRIC_ID_SQL, ResourceDataSqlImpl.getMetricIdSqlArrayString(metricKeyIds, dao.isPostgres()));
			long start = System.currentTimeMillis();

			dao.getJdbcTemplate().update(sql,
					new Object[] {
			dao.converter.convert(uuid)
			});

			long daoDuration = (System.currentTimeMillis() - start);

			// The cache's handleAddMetricsToResource is named by string and gets the UUID and ids
			// after commit.
			SimpleTransactionCallback callback = new SimpleTransactionCallback(
					cachingService.getResourceCache(),
					"handleAddMetricsToResource");

			transactionHelper.registerCallbackOnCommitForPersistenceOnly(
					callback, uuid, metricKeyIds);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("exception", ex);
			if(sql != null) {
				logger.error("SQL:" + sql);
			}
			rollback(st);
			throw ex;
		}
	}

	final String SELECT_METRIC_ID_SQL = "select metric_ids from resource where resource_id = ?";

	/**
	 * Maps the metric_ids array column to a set of integers.
	 */
	static class MetricIdRowMapper implements RowMapper<Set<Integer>> {

		@Override
		public Set<Integer> mapRow(ResultSet rs, int rowNum) throws SQLException {
			// A NULL array gives an empty set.
			if(rs.getArray("metric_ids") == null) {
				return Collections.emptySet();
			}
			Object[] metricIdArray = (Object [])rs.getArray("metric_ids").getArray();
			Set<Integer> metricIdSet = new HashSet<Integer>();
			for(Object oneMetricId : metricIdArray) {
				// Each element is cast to Integer; an array of any other element type throws
				// ClassCastException.
				metricIdSet.add((Integer)oneMetricId);
			}

			return metricIdSet; 
		}
	}

	/**
	 * Reads each resource's metric ids with one query per UUID; resources with no row are absent
	 * from the result.
	 */
	@Override
	public Map<UUID, Set<Integer>> getResourceMetrics(Set<UUID> resourceUuids) {
		if(resourceUuids == null || resourceUuids.isEmpty()) {
			return Collections.emptyMap();
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			MetricIdRowMapper rowMapper = new MetricIdRowMapper();

			Map<UUID, Set<Integer>> retVal = new HashMap<UUID, Set<Integer>>();
			for(UUID resourceId : resourceUuids) {

				List<Set<Integer>> metricIdSet = dao.getJdbcTemplate().query(
						SELECT_METRIC_ID_SQL, new Object[] {
								dao.converter.convert(resourceId)
						}, rowMapper);

				// Only a single matching row is accepted as the resource's value.
				if(metricIdSet != null && metricIdSet.size() == 1) {
					Set<Integer> values = metricIdSet.get(0);
					retVal.put(resourceId, values);
				} 
			}

			commit(st);

			return retVal;
		} catch(RuntimeException ex) {
			rollback(st);
			logger.error("exception:", ex);
			throw ex;
		}

	}

	/**
	 * Answered from the cache, not the database.
	 */
	@Override
	public Map<Integer, Set<Integer>> getResourceMetricsByIntIds(
			Set<Integer> resourceIntIds) {
		if (resourceIntIds == null || resourceIntIds.isEmpty()) {
			return Collections.emptyMap();
		}
		ResourceCache cache = cachingService.getResourceCache();
		return cache.getResourceMetricsByIntIds(resourceIntIds);
	}

	/**
	 * Loads only the requested advanced fields and returns one entry per requested UUID, using an
	 * empty ResourceData for any UUID not found.
	 */
	@Override
	public List<ResourceData> getResourceAdvancedFields(
			List<UUID> resUuids,
			Set<AdvancedFieldEnumInternal> advancedFields) {
		if (resUuids == null || resUuids.isEmpty()) {
			return Collections.emptyList();
		}

		// A null field set is passed on to the DAO, while an empty set returns an empty list at
		// once.
		if (advancedFields != null && advancedFields.isEmpty()) {
			return Collections.emptyList();
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			List<String> uuidInStringList = new ArrayList<String>(
					resUuids.size());

			for (UUID uuid : resUuids) {
				uuidInStringList.add(uuid.toString());
			}
			List<ResourceDataSqlImpl> dataList = dao
					.getAdvancedFieldsByUUIDList(uuidInStringList, advancedFields);

			// true fills gaps with empty placeholders so the result lines up index for index with
			// the request.
			List<ResourceData> retVal = convertToResDataInRequestedOrder(
					resUuids, dataList, true);
			commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Rebuilds the DAO's rows in requested order; with fillMissingResources each missing UUID gets
	 * an empty ResourceData, otherwise it is skipped.
	 */
	private static List<ResourceData> convertToResDataInRequestedOrder(
			Collection<UUID> requestedUuids, List<ResourceDataSqlImpl> dataList,
			boolean fillMissingResources) {
		assert (requestedUuids != null && !requestedUuids.isEmpty());

		// An immutable empty map is enough when nothing was fetched, since it is only read.
		Map<UUID, ResourceDataSqlImpl> lookupMap = Collections.emptyMap();
		if (dataList != null && !dataList.isEmpty()) {
			lookupMap = new HashMap<UUID, ResourceDataSqlImpl>(dataList.size());
			for (ResourceDataSqlImpl one : dataList) {
				lookupMap.put(one.getResource_id(), one);
			}
		}

		List<ResourceData> retVal = new ArrayList<ResourceData>(
				requestedUuids.size());

		for (UUID id : requestedUuids) {
			ResourceDataSqlImpl dbData = lookupMap.get(id);
			if (dbData != null) {
				retVal.add(dbData.toResourceData());
			} else if (fillMissingResources == true) {
				logger.error("cannot get ResourceData for uuid:" + id
						+ ", returning dummy ResourceData");
				retVal.add(new ResourceData());
			}
		}

		return retVal;
	}

	/**
	 * Collects every CHILD of each business-service parent of the resource, which includes the
	 * resource itself, and loads them in one call.
	 */
	@Override
	public List<ResourceData> getOtherTierResources(XDBDocumentID resourceId) {
		// get CHILD-relationship parents
		List<XDBDocumentID> parentIdList = cachingService
				.getInverseRelatedDocsByDocId(resourceId, "CHILD", false);

		// find whoever has a CHILD-relationship with the parents
		List<Integer> peerIdList = new ArrayList<Integer>();
		for (XDBDocumentID parentId : parentIdList) {
			CachedResourceData parentResource = cachingService
					.getResourceCache().getCachedResData(
							parentId.getInternalId(), false);

			if (parentResource == null
					|| parentResource.getResourceKindType() != ResourceKindType.BUSINESS_SERVICE) {
				continue;
			}

			if (parentResource.getRelationIds() == null) {
				continue;
			}

			// Relation names are compared ignoring case.
			for (CachedRelationResourceId rri : parentResource.getRelationIds()) {
				if (rri.getRelation().equalsIgnoreCase("CHILD")) {
					peerIdList.add(rri.getResourceId());
				}
			}
		}

		// An id reached through two parents appears twice in the list, and getByInternalIds
		// returns it once per occurrence.
		return getByInternalIds(peerIdList);
	}

	/**
	 * Finds the business-service parent through CHILD relations and loads it, or returns null when
	 * there is none.
	 */
	@Override
	public ResourceData getBSResourceByTier(XDBDocumentID resourceId) {
		// get CHILD-relationship parents
		List<XDBDocumentID> parentIdList = cachingService
				.getInverseRelatedDocsByDocId(resourceId, "CHILD", false);

		// find parents of type BusinessService
		Integer parentBSId = null;
		for (XDBDocumentID parentId : parentIdList) {
			CachedResourceData parentResource = cachingService
					.getResourceCache().getCachedResData(
							parentId.getInternalId(), false);

			if (parentResource == null) {
				continue;
			}
			if (parentResource.getResourceKindType() != ResourceKindType.BUSINESS_SERVICE) {
				continue;
			}

			if (parentBSId != null) {
				logger.error(resourceId
						+ " belongs to more than one parent busines service... discarding "
						+ parentBSId);
				// the previously found parent is discarded, the last one seen wins
			}

			parentBSId = parentResource.getIntId();
		}

		ResourceData retVal = null;
		if (parentBSId != null) {
			retVal = getByInternalId(parentBSId);
		}

		return retVal;
	}

	/**
	 * Passes the whole map to each relationship listener at once.
	 */
	public void notifyRelationshipListenersForAdd(
			Map<XDBDocumentID, List<RelationResourceId>> newRelations,
			Date updateTime) {
		for (IResourceRelationshipChangeListener listener : relationChangeListeners) {
			try {
				listener.handleAddRelations(newRelations, updateTime);
			} catch (RuntimeException ex) {
				logger.error("exception:", ex);
			}
		}
	}

	/**
	 * Calls each listener once per resource entry in the map.
	 */
	public void notifyRelationshipListenersForRemove(
			Map<XDBDocumentID, List<RelationResourceId>> relations,
			Date updateTime) {
		for (Map.Entry<XDBDocumentID, List<RelationResourceId>> oneRelation : relations
				.entrySet()) {
			for (IResourceRelationshipChangeListener listener : relationChangeListeners) {
				try {
					listener.handleRemoveRelations(oneRelation.getKey(),
							oneRelation.getValue(), updateTime);
				} catch (RuntimeException ex) {
					logger.error("exception:", ex);
				}
			}
		}
	}

	/**
	 * Calls each listener once per resource entry with the resource's full new relation list.
	 */
	public void notifyRelationshipListenersForSet(
			Map<XDBDocumentID, List<RelationResourceId>> relations,
			Date updateTime) {
		for (Map.Entry<XDBDocumentID, List<RelationResourceId>> oneRelation : relations
				.entrySet()) {
			for (IResourceRelationshipChangeListener listener : relationChangeListeners) {
				try {
					listener.handleSetRelations(oneRelation.getKey(),
							oneRelation.getValue(), updateTime);
				} catch (RuntimeException ex) {
					logger.error("exception:", ex);
				}
			}
		}
	}

	/**
	 * Each addRelations overload runs the synchronous version; the one-argument forms use the
	 * current time.
	 */
	@Override
	public void addRelations(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations) {
		addRelationsSynchronously(resourceRelations, new Date());
	}

	@Override
	public void addRelations(
			Map<XDBDocumentID, List<RelationResourceId>> relations,
			Date timestamp) {
		addRelationsSynchronously(relations, timestamp);
	}

	@Override
	public void addRelationsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> relationshipsToAddOriginal) {
		addRelationsSynchronously(relationshipsToAddOriginal, new Date());
	}

	/**
	 * Adds relations to each resource's stored list: it reads and locks the current lists, unions
	 * in the new relations, writes all in one batch, and notifies listeners at commit with the
	 * original map.
	 */
	@Override
	public void addRelationsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> relationshipsToAddOriginal,
			Date updateTime) {

		if (relationshipsToAddOriginal == null
				|| relationshipsToAddOriginal.isEmpty()) {
			return;
		}

		// A TreeMap orders resources by internal id so rows are locked and updated in ascending
		// order.
		NavigableMap<Integer, List<RelationResourceId>> relationshipsToAdd = new TreeMap<Integer, List<RelationResourceId>>();
		for (Map.Entry<XDBDocumentID, List<RelationResourceId>> entry : relationshipsToAddOriginal
				.entrySet()) {
			relationshipsToAdd.put(entry.getKey().getInternalId(),
					entry.getValue());
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			// Every requested id has an entry, even one with no row, so such an id yields an
			// update that matches no row.
			Map<Integer, Set<RelationResourceId>> existingRelations = getExistingRelationsForUpdate(relationshipsToAdd
					.navigableKeySet());

			List<ResourceIdAndRelation> updateData = new ArrayList<ResourceIdAndRelation>();
			for (Map.Entry<Integer, Set<RelationResourceId>> oneResourceRelation : existingRelations
					.entrySet()) {
				List<RelationResourceId> newRelations = relationshipsToAdd
						.get(oneResourceRelation.getKey());
				Set<RelationResourceId> existingRelation = oneResourceRelation
						.getValue();
				// Set union drops relations already present; for example existing {A, B} plus new
				// [B, C] gives {A, B, C}.
				existingRelation.addAll(newRelations);
				List<RelationResourceId> relationList = new ArrayList<RelationResourceId>(
						existingRelation);
				updateData.add(new ResourceIdAndRelation(oneResourceRelation
						.getKey(), ResourceDataSqlImpl
						.convertToGsonString(relationList)));
			}

			updateResourceRelations(updateData);

			SimpleTransactionCallback cb = new SimpleTransactionCallback(this,
					"notifyRelationshipListenersForAdd");

			// Listeners receive the caller's map, keyed by document id, rather than the
			// internal-id copy.
			transactionHelper.registerCallbackOnCommitForPersistenceOnly(cb,
					relationshipsToAddOriginal, updateTime);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("ex:", ex);
			rollback(st);
			throw ex;
		}

	}

	@Override
	public void removeRelations(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations) {
		removeRelationsSynchronously(resourceRelations, new Date());
	}

	@Override
	public void removeRelations(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations,
			Date updateTime) {
		removeRelationsSynchronously(resourceRelations, updateTime);
	}

	@Override
	public void removeRelationsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations) {
		removeRelationsSynchronously(resourceRelations, new Date());
	}

	/**
	 * Reads and locks the relationship text of each id in ascending order, parsing it into a set;
	 * ids with no row or empty text get an empty set.
	 */
	Map<Integer, Set<RelationResourceId>> getExistingRelationsForUpdate(
			SortedSet<Integer> resourceIdSet) {
		final String sql = "select relationships from resource where internal_id = ? for update";
		Map<Integer, Set<RelationResourceId>> retVal = new HashMap<Integer, Set<RelationResourceId>>();

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			for (Integer id : resourceIdSet) {
				// The empty set is stored first so every requested id appears in the result.
				retVal.put(id, new HashSet<RelationResourceId>());

				List<String> relationshipStringList = this.dao
						.getJdbcTemplate().query(sql, new Object[] { id },
								new RowMapper<String>() {

									@Override
									public String mapRow(ResultSet rs,
											int rowNum) throws SQLException {
										return rs.getString("relationships");
									}

								});

				String relationshipsString = null;
				if (relationshipStringList != null
						&& !relationshipStringList.isEmpty()) {
					relationshipsString = relationshipStringList.get(0);
				}

				// Null or empty stored text means no relations.
				if (relationshipsString == null
						|| relationshipsString.isEmpty()) {
					continue;
				}

				List<RelationResourceId> relationList = ResourceDataSqlImpl
						.convertToRelationList(relationshipsString);

				retVal.get(id).addAll(relationList);

			}
			commit(st);
			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

	}

	/**
	 * 
	 * @param deletedResourceId
	 *            the resource id that is being deleted
	 * @param affectedResourceList
	 *            the list of resources that may be related to the deleted
	 *            resource
	 */
	public void removeRelationsInDBOnly(String deletedResourceId,
			Collection<String> affectedResourceList) {
		// FOR UPDATE locks each affected row until this transaction ends.
		final String sql = "select relationships from resource where resource_id = ? for update";

		List<ResourceIdAndRelation> dbUpdateList = new ArrayList<ResourceIdAndRelation>();

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			for (String uuid : affectedResourceList) {
				// The cache gives the internal id used for the write; UUIDs the cache does not
				// know are skipped.
				Integer intId = this.cachingService.getResourceCache()
						.convertToResourceIntId(UUID.fromString(uuid), false);
				
				if(intId == null) {
					continue;
				}
				
				List<String> relationshipStringList = this.dao
						.getJdbcTemplate().query(sql, new Object[] { this.dao.converter.convert(uuid) }, new RowMapper<String>() {

									@Override
									public String mapRow(ResultSet rs,
											int rowNum) throws SQLException {
										return rs.getString("relationships");
									}

								});

				String relationshipsString = null;
				if (relationshipStringList != null
						&& !relationshipStringList.isEmpty()) {
					relationshipsString = relationshipStringList.get(0);
				}

				if (relationshipsString == null
						|| relationshipsString.isEmpty()) {
					continue;
				}

				// remove the relation from this object
				List<RelationResourceId> relationList = ResourceDataSqlImpl
						.convertToRelationList(relationshipsString);

				Iterator<RelationResourceId> relationIter = relationList
						.iterator();
				while (relationIter.hasNext()) {
					RelationResourceId rel = relationIter.next();
					// Every relation pointing at the deleted resource is removed, whatever its
					// name or type.
					if (rel.getResourceId().getUUID().equals(deletedResourceId)) {
						relationIter.remove();
					}
				}

				// The row is rewritten even when no relation was removed.
				dbUpdateList.add(new ResourceIdAndRelation(intId,
						ResourceDataSqlImpl.convertToGsonString(relationList)));
			}

			this.updateResourceRelations(dbUpdateList);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Removes the given relations from each resource's stored list under row locks and notifies
	 * listeners at commit.
	 */
	@Override
	public void removeRelationsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations,
			Date updateTime) {
		if (resourceRelations == null || resourceRelations.isEmpty()) {
			return;
		}

		NavigableMap<Integer, List<RelationResourceId>> relationshipsToRemove = new TreeMap<Integer, List<RelationResourceId>>();
		for (Map.Entry<XDBDocumentID, List<RelationResourceId>> entry : resourceRelations
				.entrySet()) {
			relationshipsToRemove.put(entry.getKey().getInternalId(),
					entry.getValue());
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Map<Integer, Set<RelationResourceId>> existingRelations = getExistingRelationsForUpdate(relationshipsToRemove
					.navigableKeySet());

			List<ResourceIdAndRelation> updateData = new ArrayList<ResourceIdAndRelation>();
			for (Map.Entry<Integer, Set<RelationResourceId>> oneResourceRelation : existingRelations
					.entrySet()) {
				List<RelationResourceId> removeRelations = relationshipsToRemove
						.get(oneResourceRelation.getKey());
				Set<RelationResourceId> existingRelation = oneResourceRelation
						.getValue();
				// Set difference; for example existing {A, B, C} minus [B, D] gives {A, C}.
				existingRelation.removeAll(removeRelations);
				List<RelationResourceId> relationList = new ArrayList<RelationResourceId>(
						existingRelation);
				updateData.add(new ResourceIdAndRelation(oneResourceRelation
						.getKey(), ResourceDataSqlImpl
						.convertToGsonString(relationList)));
			}

			updateResourceRelations(updateData);

			SimpleTransactionCallback cb = new SimpleTransactionCallback(this,
					"notifyRelationshipListenersForRemove");

			transactionHelper.registerCallbackOnCommitForPersistenceOnly(cb,
					resourceRelations, updateTime);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("ex:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Each overload replaces whole relation lists; the one-argument forms use the current time.
	 */
	@Override
	public void setRelationResourceIds(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations) {
		this.setRelationResourceIdsSynchronously(resourceRelations, new Date());
	}

	@Override
	public void setRelationResourceIds(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations,
			Date updateTime) {
		this.setRelationResourceIdsSynchronously(resourceRelations, updateTime);
	}

	@Override
	public void setRelationResourceIdsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations) {
		this.setRelationResourceIdsSynchronously(resourceRelations, new Date());
	}

	/**
	 * Overwrites each resource's stored relation list with the given one, with no read or lock of
	 * the old value.
	 */
	@Override
	public void setRelationResourceIdsSynchronously(
			Map<XDBDocumentID, List<RelationResourceId>> resourceRelations,
			Date updateTime) {
		List<ResourceIdAndRelation> updateList = new ArrayList<ResourceIdAndRelation>();

		for (Map.Entry<XDBDocumentID, List<RelationResourceId>> entry : resourceRelations
				.entrySet()) {
			Integer resourceId = entry.getKey().getInternalId();
			for (RelationResourceId oneId : entry.getValue()) {
				// Every relation is stamped with the update time on the caller's objects, so
				// listeners see the stamped values.
				oneId.setCreationTime(updateTime.getTime());
			}

			String relations = ResourceDataSqlImpl
					.convertToGsonString(entry.getValue());
			updateList.add(new ResourceIdAndRelation(resourceId, relations));
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			updateResourceRelations(updateList);

			SimpleTransactionCallback cb = new SimpleTransactionCallback(this,
					"notifyRelationshipListenersForSet");

			transactionHelper.registerCallbackOnCommitForPersistenceOnly(cb,
					resourceRelations, updateTime);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("ex:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Loads both sides of each relation, fetching each document id at most once, and keeps only
	 * related resources with the requested flag (all of them when the flag is null).
	 */
	private Map<ResourceData, List<ResourceData>> getResourcesWithFlag(
			Map<XDBDocumentID, Set<XDBDocumentID>> relationIds, ResourceFlagEnum flag) {

		if (relationIds == null || relationIds.size() == 0) {
			logger.debug("empty relationIds");
			return Collections.emptyMap();
		}

		Map<ResourceData, List<ResourceData>> retVal = new HashMap<ResourceData, List<ResourceData>>();

		// Memo of loaded resources; a null result is stored too but is fetched again the next time
		// it is seen.
		Map<XDBDocumentID, ResourceData> resourcesFetched = new HashMap<XDBDocumentID, ResourceData>();
		for (XDBDocumentID keyId : relationIds.keySet()) {
			ResourceData key = resourcesFetched.get(keyId);
			if (key == null) {
				logger.debug("get ResourceData for id: {}", keyId);
				key = fetchById(keyId);
				resourcesFetched.put(keyId, key);
			}

			List<ResourceData> values = new ArrayList<ResourceData>();
			for (XDBDocumentID valueId : relationIds.get(keyId)) {
				ResourceData value = resourcesFetched.get(valueId);
				if (value == null) {
					logger.debug("get ResourceData for id: {}", valueId);
					value = fetchById(valueId);
					resourcesFetched.put(valueId, value);
				}

				// With a null flag every related entry is kept, including nulls for ids with no
				// row.
				if ((flag == null) || (value != null && flag.equals(value.getFlag()))) {
					values.add(value);
				}
			}

			retVal.put(key, values);
		}

		return retVal;
	}

	/**
	 * Resolves the source ids through the cache, asks the cache for their children, and loads both
	 * sides from the database.
	 */
	@Override
	public Map<ResourceData, List<ResourceData>> queryChildRelationships(
			Collection<Integer> sourceResourceIds, String relation,
			ResourceFlagEnum flag) {
		// get the XDBDocumentID list
		List<XDBDocumentID> parentIds = new ArrayList<XDBDocumentID>(
				sourceResourceIds.size());
		for (Integer id : sourceResourceIds) {
			// An id unknown to the cache adds a null document id.
			parentIds.add(this.cachingService.getIdByIntegerId(id));
		}

		Map<XDBDocumentID, Set<XDBDocumentID>> relationIds = this.cachingService
				.queryChildRelationships(parentIds, false);

		if (relationIds == null || relationIds.size() == 0) {
			return Collections.emptyMap();
		}

		return this.getResourcesWithFlag(relationIds, flag);
	}

	/**
	 * Same as queryChildRelationships but follows relations from child to parent.
	 */
	@Override
	public Map<ResourceData, List<ResourceData>> queryParentRelationships(
			Collection<Integer> targetResourceIds, String relation,
			ResourceFlagEnum flag) {
		// get the XDBDocumentID list
		List<XDBDocumentID> childIds = new ArrayList<XDBDocumentID>(
				targetResourceIds.size());
		for (Integer id : targetResourceIds) {
			childIds.add(this.cachingService.getIdByIntegerId(id));
		}

		Map<XDBDocumentID, Set<XDBDocumentID>> relationIds = this.cachingService
				.queryParentRelationships(childIds, false);

		if (relationIds == null || relationIds.size() == 0) {
			return Collections.emptyMap();
		}

		return this.getResourcesWithFlag(relationIds, flag);

	}

	/**
	 * Builds adapter to resource-UUID sets from the cache, narrowed to resourceIds when given,
	 * then filters them against the database; null resourceIds means no narrowing.
	 */
	private Map<Integer, Set<Integer>> queryResourceForAdaptersInternal(
			Collection<Integer> adapterIdCollection,
			Collection<Integer> resourceIds,
			Collection<ResourceStateEnum> states, ResourceFlagEnum flag, Long lastModified) { 

		// An empty restriction can match nothing, so the result is empty at once.
		if(resourceIds != null && resourceIds.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<XDBDocumentID, Set<String>> adapterResourceMap = new HashMap<XDBDocumentID, Set<String>>();
		for (Integer adapterId : adapterIdCollection) {
			logger.info("adapterId:" + adapterId);
			XDBDocumentID id = cachingService.getIdByIntegerId(adapterId);
			if (id != null) {
				logger.info("adapterId:" +id.toString());
				logger.info("getResourcesForAdapter");
				Set<XDBDocumentID> resourceDocIds = cachingService
						.getResourcesForAdapter(id);
				assert(resourceDocIds != null);
				logger.info("done getResourcesForAdapter, size = " + resourceDocIds.size());

				Set<String> resourceUUIDSet = new HashSet<String>();
				Iterator<XDBDocumentID> resDocIdIterator = resourceDocIds.iterator();
				// Built per adapter from the same input; null keeps every resource of the adapter.
				Set<Integer> resourceIdsSet = resourceIds == null ? null : new HashSet<Integer>(resourceIds);
				// Stops early once every requested id has been found; for example with resourceIds
				// {5, 9}, the scan ends as soon as both UUIDs are collected.
				while(resDocIdIterator.hasNext() && (resourceIdsSet == null || resourceIdsSet.size() > resourceUUIDSet.size())) {
					XDBDocumentID resDocId = resDocIdIterator.next();

					if(resourceIdsSet != null && !resourceIdsSet.contains(resDocId.getInternalId())) {
						continue;
					}

					resourceUUIDSet.add(resDocId.getUUID());
				}

				// Adapters left with no resources are not queried and are absent from the result.
				if(resourceUUIDSet.isEmpty()) {
					continue;
				}
				logger.info("done resourceUUIDSet");

				adapterResourceMap.put(id, resourceUUIDSet);
			}
		}

		return getAiResMap(adapterResourceMap, states, flag,
				lastModified);
	}

	/**
	 * Runs the database filter for each adapter and keys the result by the adapter's internal id.
	 */
	private Map<Integer, Set<Integer>> getAiResMap(
			Map<XDBDocumentID, Set<String>> adapterResourceMap,
			Collection<ResourceStateEnum> states, ResourceFlagEnum flag,
			Long lastModified) {
		if (adapterResourceMap != null && adapterResourceMap.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>(
				adapterResourceMap.size());
		for (Map.Entry<XDBDocumentID, Set<String>> entry : adapterResourceMap
				.entrySet()) {
			logger.info("getResourcesForAI from db");
			Set<Integer> resourceList = getResourcesForAI(entry.getKey(),
					entry.getValue(), states, flag, lastModified);
			logger.info("done getResourcesForAI, resourceList = " + resourceList.size());
			Integer aiInternalId = entry.getKey().getInternalId();
			result.put(aiInternalId, resourceList);
		}

		return result;
	}

	/**
	 * Internal id with the stored adapters text of one row.
	 */
	static class ResourceIntIdAndAdapters {
		int intId;
		String adapters;

		ResourceIntIdAndAdapters(int intId, String adapters) {
			this.intId = intId;
			this.adapters = adapters;
		}
	}

	/**
	 * Maps the internal_id and adapters columns of a row.
	 */
	static class ResourceIntIdAndAdaptersRowMapper implements
			RowMapper<ResourceIntIdAndAdapters> {
		@Override
		public ResourceIntIdAndAdapters mapRow(ResultSet rs, int idx)
				throws SQLException {
			int id = rs.getInt("internal_id");

			String adapters = rs
					.getString("adapters");

			return new ResourceIntIdAndAdapters(id, adapters);
		}
	}

	/**
	 * Narrows the UUIDs by adapter state in the cache, checks each in the database (optionally by
	 * flag), and when lastModified is given keeps only resources whose entry for this adapter
	 * changed before it.
	 */
	private Set<Integer> getResourcesForAI(XDBDocumentID aiId,
			Collection<String> uuidSet,
			Collection<ResourceStateEnum> states, ResourceFlagEnum flag, Long lastModified) {
		Set<String> filteredResourceUUIDs = cachingService
				.filterResourcesForAI(aiId, uuidSet, states);

		// The flag's enum name is appended as a literal; only the UUID is bound.
		StringBuilder queryString = new StringBuilder(
				"select internal_id, adapters from resource where resource_id = ? \n");
		if (flag != null) {
			queryString.append("and resource_flag = '");
			queryString.append(flag.name());
			queryString.append("' \n");
		}

		List<ResourceIntIdAndAdapters> queryResult = new ArrayList<ResourceIntIdAndAdapters>();

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			ResourceIntIdAndAdaptersRowMapper rowMapper = new ResourceIntIdAndAdaptersRowMapper();

			// One query per UUID; UUIDs with no matching row drop out.
			for (String resId : filteredResourceUUIDs) {
				List<ResourceIntIdAndAdapters> retList = dao
						.getJdbcTemplate().query(
								queryString.toString(),
								new Object[] {dao.converter.convert(resId)  }, rowMapper);
				if (retList != null && retList.size() > 0) {
					queryResult.add(retList.get(0));
				}
			}
			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			logger.error("ex:", ex);
			throw ex;
		}

		Set<Integer> retVal = new HashSet<Integer>();

		for (ResourceIntIdAndAdapters oneData : queryResult) {
			// Without a time filter every found resource is kept.
			if (lastModified == null) {
				retVal.add(oneData.intId);
			} else {
				List<AdapterInfo> adapterList = ResourceDataSqlImpl
						.toAdapterList(oneData.adapters);

				for (AdapterInfo adapter : adapterList) {
					// Strictly earlier times only; for example with lastModified 1000, an entry
					// changed at 900 keeps the resource and one at 1200 drops it.
					if (adapter.getAdapterId().equals(aiId)
							&& adapter.getLastModified() < lastModified.longValue()) {
						retVal.add(oneData.intId);
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Resource query without a time filter.
	 */
	@Override
	public Map<Integer, Set<Integer>> queryResourceForAdapters(
			Collection<Integer> adapterIds, Collection<Integer> resourceIds,
			Collection<ResourceStateEnum> states, ResourceFlagEnum flag) {

		return queryResourceForAdaptersInternal(adapterIds, resourceIds, states,
				flag, null);
	}

	/**
	 * Inverts the cache's resource-to-adapters links into adapter to resource UUIDs, then filters
	 * through the database; the result is keyed by adapter internal id.
	 */
	@Override
	public Map<Integer, Set<Integer>> queryAdaptersForResources(
			Collection<Integer> resourceIdCollection,
			Collection<ResourceStateEnum> states, ResourceFlagEnum flag) {

		if (resourceIdCollection == null || resourceIdCollection.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<XDBDocumentID, Set<String>> adapterResourceMap = new HashMap<XDBDocumentID, Set<String>>(
				resourceIdCollection.size());

		// we need to build the adapterResourceMap for the steps downstream
		for (Integer resourceId : resourceIdCollection) {
			XDBDocumentID resDocId = cachingService.getIdByIntegerId(resourceId);

			if (resDocId == null) {
				continue;
			}

			Set<XDBDocumentID> adaptersForResource = cachingService
					.getAdaptersForResource(resDocId);

			if (adaptersForResource == null || adaptersForResource.isEmpty()) {
				continue;
			}

			// Each adapter gathers the UUIDs of all requested resources it is linked to.
			for (XDBDocumentID adapterDocId : adaptersForResource) {
				Set<String> resUuids = adapterResourceMap.get(adapterDocId);
				if (resUuids == null) {
					resUuids = new HashSet<String>();
					adapterResourceMap.put(adapterDocId, resUuids);
				}

				resUuids.add(resDocId.getUUID());
			}
		}

		return getAiResMap(adapterResourceMap, states, flag, null);
	}

	/**
	 * Reads the resources from the database and returns, for each found resource, the targets of
	 * relations with the given name; resources with no matching relation map to an empty set.
	 */
	@Override
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationshipsFromDB(
			Collection<XDBDocumentID> sourceResourceIds, String relation) {
		Map<XDBDocumentID, Set<XDBDocumentID>> retVal = new HashMap<XDBDocumentID, Set<XDBDocumentID>>();

		List<ResourceData> resourceFetched = getByIdList(new ArrayList<XDBDocumentID>(
				sourceResourceIds));

		for (ResourceData data : resourceFetched) {
			Set<XDBDocumentID> children = new HashSet<XDBDocumentID>();
			retVal.put(data.getId(), children);

			List<RelationResourceId> relations = data.getRelationResourceIds();
			if (relations == null || relations.isEmpty()) {
				continue;
			}

			for (RelationResourceId oneChild : relations) {
				// The relation name is compared exactly, case included.
				if (oneChild.getRelation().equals(relation)) {
					children.add(oneChild.getResourceId());
				}
			}
		}

		return retVal;
	}

	/**
	 * Built from the cache; every child becomes a CHILD relation of container type.
	 */
	@Override
	public Set<RelationResourceId> getRelationResourceIds(XDBDocumentID id) {
		List<XDBDocumentID> results = this.cachingService
				.getChildrenByUUID(id.getUUID());
		Set<RelationResourceId> relationsIds = new HashSet<RelationResourceId>();
		if (results != null && results.size() > 0) {
			for (XDBDocumentID childId : results) {
				relationsIds.add(new RelationResourceId("CHILD",
						RelationType.CONTAINER, childId));
			}
		}
		return relationsIds;
	}

	/**
	 * Single parameter is the internal id.
	 */
	static String GET_RELATION_WITH_RESOURCE_ID = "select internal_id, relationships from resource where internal_id = ?";

	/**
	 * Maps the internal_id and relationships columns into an id and relation-text pair.
	 */
	static class ResourceIdAndRelationsRowMapper implements
			RowMapper<ResourceIdAndRelation> {
		@Override
		public ResourceIdAndRelation mapRow(ResultSet rs, int idx)
				throws SQLException {
			int rsId = rs
					.getInt("internal_id");
			String relations = rs
					.getString("relationships");
			return new ResourceIdAndRelation(rsId, relations);
		}
	}

	/**
	 * True when any cached relation targets the same internal id as the given relation; names and
	 * types are not compared.
	 */
	static boolean isMatch(List<CachedRelationResourceId> relationsFromCache,
			RelationResourceId id) {
		for (CachedRelationResourceId one : relationsFromCache) {
			if (one.getResourceId() == id.getResourceId().getInternalId()
					.intValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For each resource, reads its stored relations by internal id, removes those targeting an id
	 * in the given cached list, and writes the result back; no listeners are notified.
	 */
	@Override
	public void removeRelationsInDBOnly(
			Map<XDBDocumentID, List<CachedRelationResourceId>> relationsFromCache) {

		if (relationsFromCache == null || relationsFromCache.isEmpty()) {
			return;
		}

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			List<ResourceIdAndRelation> updateList = new ArrayList<ResourceIdAndRelation>();

			ResourceIdAndRelationsRowMapper rowMapper = new ResourceIdAndRelationsRowMapper();
			for (Map.Entry<XDBDocumentID, List<CachedRelationResourceId>> entry : relationsFromCache
					.entrySet()) {

				// Resources with no row are skipped.
				List<ResourceIdAndRelation> queryResult = dao
						.getJdbcTemplate()
						.query(GET_RELATION_WITH_RESOURCE_ID,
								new Object[] { entry.getKey().getInternalId() },
								rowMapper);

				if (queryResult == null || queryResult.isEmpty()) {
					continue;
				}

				ResourceIdAndRelation relations = queryResult.get(0);
				List<RelationResourceId> relationList = ResourceDataSqlImpl
						.convertToRelationList(relations.relations);

				Iterator<RelationResourceId> iter = relationList.iterator();

				while (iter.hasNext()) {
					RelationResourceId myid = iter.next();
					{
						// For example cached targets [12, 40] remove every stored relation
						// pointing at 12 or 40.
						if (isMatch(entry.getValue(), myid)) {
							iter.remove();
						}
					}
				}

				// still update it
				ResourceIdAndRelation data = new ResourceIdAndRelation(entry
						.getKey().getInternalId(), ResourceDataSqlImpl
						.convertToGsonString(relationList));

				updateList.add(data);
			}

			updateResourceRelations(updateList);

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("ex:", ex);
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Collects each resource's UUID and flags them invalid; every resource needs a non-null id.
	 */
	@Override
	public void invalidateResources(Collection<ResourceData> resourcesToInvalidate) {
		List<String> uuidList = new ArrayList<String>(resourcesToInvalidate.size());
		for(ResourceData one : resourcesToInvalidate) {
			uuidList.add(one.getId().getUUID());
		}

		invalidateResourceByIds(uuidList);
	}

	/**
	 * True when no filter of any kind is set; search keys count as absent when either the keys or
	 * their filter list is null.
	 */
	private boolean isGettingAll(ResourceSearchQueryParam searchQueryParam) {
		return (searchQueryParam.searchKeys == null || searchQueryParam.searchKeys.searchKeyFilters == null) && searchQueryParam.collectorNames == null && searchQueryParam.collectorIds == null && searchQueryParam.adapterKinds == null && searchQueryParam.adapterInstances == null && searchQueryParam.attributePackageUuids == null && searchQueryParam.recentlyAdded == null && searchQueryParam.relationResources == null && searchQueryParam.resourceKinds == null && searchQueryParam.resourceStates == null && searchQueryParam.resourceSubTypes == null && searchQueryParam.resourceTypes == null && searchQueryParam.resourceUuids == null && searchQueryParam.resUuidHealths == null && searchQueryParam.resUuidStatuses == null && searchQueryParam.superMetricPackageIds == null && searchQueryParam.resourceProperty == null;
	}

	/**
	 * True when the page size is under 80 percent of the cached resource count; for example 700
	 * against 1000 is paging because 700 is below 800.
	 */
	private boolean isPaging(ResourceSearchQueryParam param) {
		Integer total = cachingService.getTotalResourceCount();
		return (param.maxCount != null) && (param.maxCount < total * 0.8);
	}

	/**
	 * True only when sort criteria exist and the top-N collector supports every field they sort
	 * by.
	 */
	private boolean isOrderedInCache(ResourceSearchQueryParam param) {
		if (param.sortCriterias == null || param.sortCriterias.isEmpty()) {
			return false;
		}

		Set<ResourceSearchParam.ResourceField> allFields = new HashSet<ResourceSearchParam.ResourceField>();
		for (PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField> sortCriteria : param.sortCriterias) {
			allFields.add(sortCriteria.getSortBy());
		}

		return TopNMultiSortUUIDCollector.isSupportedSortField(allFields);
	}

	/**
	 * Has the cache pick the top maxCount UUIDs by the sort criteria, then loads those resources
	 * from the database, timing both steps.
	 */
	private ResourceSearchResult sortAndGetResourcesUsingCache(
			ResourceSearchQueryParam param, PlatformTracer parent) {
		PlatformTracer tracer1 = new PlatformTracer("GetUUIDFromCache");
		TopNMultiSortUUIDCollector uuidCollector = new TopNMultiSortUUIDCollector(
				param.maxCount, param.sortCriterias);
		Set<String> uuids = uuidCollector.getUUIDSet();
		tracer1.end();
		logger.info("GetUUIDFromCache takes" + tracer1.execTime);

		if (parent != null) {
			parent.add(tracer1);
		}

		PlatformTracer tracer2 = new PlatformTracer("GetResoureDataFromDB");
		Set<UUID> uuidSet = new HashSet<UUID>();
		for (String uuid : uuids) {
			uuidSet.add(UUID.fromString(uuid));
		}

		Collection<ResourceData> resources = this.getByUuids(uuidSet);
		tracer2.end();
		logger.info("GetResourceDataFromDB takes" + tracer2.execTime);

		if (parent != null) {
			parent.add(tracer2);
		}

		// A TreeMap keyed by UUID, so the returned map iterates in UUID order rather than
		// sort-criteria order.
		Map<UUID, ResourceData> resourceMap = new TreeMap<UUID, ResourceData>();
		for (ResourceData resource : resources) {
			resourceMap.put(UUID.fromString(resource.getId().getUUID()),
					resource);
		}

		// The total reported is the cache's full resource count, not the number loaded.
		ResourceSearchResult retVal = new ResourceSearchResult(resourceMap,
				cachingService.getTotalResourceCount());

		return retVal;
	}

	/**
	 * Chooses one of three paths: no parameters loads everything, an unfiltered sorted request
	 * uses the cache's top-N, and anything else builds a UUID set from the cache and loads those
	 * resources.
	 */
	@Override
	public ResourceSearchResult searchResources(
			ResourceSearchQueryParam searchQueryParam,
			PlatformTracer parentTracer) {
		logger.info("start searchResources");
		long startTime = System.currentTimeMillis();

		// Without parameters every resource is loaded, restricted to the current user's allowed
		// UUIDs when filtering is enabled.
		if (searchQueryParam == null) {
			PlatformTracer tracer = new PlatformTracer("fetchAll() from db");
			List<ResourceData> allResources = fetchAll();
			logger.debug("searchResources: fetchAll took "
					+ (System.currentTimeMillis() - startTime) + " ms.");

			if (parentTracer != null) {
				parentTracer.add(tracer.end());
			}

			Map<UUID, ResourceData> resultResourcesMap = new TreeMap<UUID, ResourceData>();
			if (allResources != null && !allResources.isEmpty()) {
				Set<String> allowedResources = null;
				// When filtering is off the allowed set stays null and nothing is skipped.
				if (UserSessionUtils.isAuthFilterEnabledForCurrentUser()) {
					allowedResources = UserSessionUtils
							.getAllAllowedResourceUUIDs();
				}
				for (ResourceData oneResource : allResources) {
					String uuidStr = oneResource.getId().getUUID();

					if (allowedResources != null
							&& !allowedResources.contains(uuidStr)) {
						continue;
					}
					resultResourcesMap.put(UUID.fromString(uuidStr),
							oneResource);
				}
			}
			return new ResourceSearchResult(resultResourcesMap,
					resultResourcesMap.size());
		}

		// Only requests with no filters and cache-supported sort fields take the top-N path.
		if (isGettingAll(searchQueryParam) && isOrderedInCache(searchQueryParam)) {
			logger.info("sort and retrieve resources using cache");
			return sortAndGetResourcesUsingCache(searchQueryParam, parentTracer);
		}

		ResourceSearchQueryBuilder searchQueryBuilder = new ResourceSearchQueryBuilder(searchQueryParam);
		Map<UUID, ResourceData> resources = new TreeMap<UUID, ResourceData>();

		PlatformTracer buildSearchQuery = new PlatformTracer("BuildQueryUsingCache");
		// The query builder resolves the filters against the cache into a set of UUID strings.
		Set<String> filteredResourceIdSet = searchQueryBuilder.buildResourceIdSet();

		buildSearchQuery.end();
		logger.info("BuildQueryUsingCache takes:" + buildSearchQuery.execTime
				+ " msec");
		if (parentTracer != null) {
			parentTracer.add(buildSearchQuery);
		}

		// No match returns an empty result with a count of zero without touching the database.
		if (filteredResourceIdSet == null || filteredResourceIdSet.isEmpty()) {
			return new ResourceSearchResult(resources, 0);
		}

		PlatformTracer dbSearchQuery = new PlatformTracer("DBSearchQuery");
		Collection<ResourceData> resourceList = this.getByStringUuids(filteredResourceIdSet);

		// The count is the number of resources actually loaded.
		int allResourcesCount = resourceList.size();

		for (ResourceData resourceData : resourceList) {
			String uuidStr = resourceData.getId().getUUID();
			resources.put(UUID.fromString(uuidStr), resourceData);
		}
		dbSearchQuery.end();
		logger.info("DBSearchQuery takes:" + dbSearchQuery.execTime + " msec");
		if (parentTracer != null) {
			parentTracer.add(dbSearchQuery);
		}

		ResourceSearchResult searchResult = new ResourceSearchResult(
				resources, allResourcesCount);
		logger.info("total resource count: "
				+ cachingService.getTotalResourceCount()
				+ " returned resource count:" + searchResult.resources.size());
		logger.info("searchResources by searchQueryBuilder took "
				+ (System.currentTimeMillis() - startTime) + " ms.");
		return searchResult;
	}

	/**
	 * Same search without a parent tracer.
	 */
	@Override
	public ResourceSearchResult searchResources(
			ResourceSearchQueryParam param) {
		return this.searchResources(param, null);
	}

	/**
	 * Each getter reads one namespace by resource UUID and returns null when absent or on a query
	 * failure; each setter overwrites the stored value.
	 */
	@Override
	public Long getLastBackgroundCapacityComputationTime(String uuid) {
		return getCIQTimeStamp(CIQ_BG_COMPUTE_TIME, uuid);
	}

	@Override
	public void setLastBackgroundCapacityComputationTime(String uuid,
			long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		this.putCIQTimeStamp(CIQ_BG_COMPUTE_TIME, val);

	}

	@Override
	public Long getLastCapacityPreComputationTrueTime(String uuid) {
		return getCIQTimeStamp(CIQ_PRE_COMPUTE_TIME, uuid);
	}

	@Override
	public void setLastCapacityPreComputationTrueTime(String uuid, long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		this.putCIQTimeStamp(CIQ_PRE_COMPUTE_TIME, val);

	}

	@Override
	public Long getLastCapacityComputationTime(String uuid) {
		return getCIQTimeStamp(CIQ_LAST_COMPUTE_TIME, uuid);
	}

	@Override
	public void setLastCapacityComputationTime(String uuid, long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		this.putCIQTimeStamp(CIQ_LAST_COMPUTE_TIME, val);
	}

	/**
	 * Removes the thumbprint from each given resource's certificate id list and rewrites resources
	 * where it was present, all in one transaction.
	 */
	@Override
	public void deleteResourceCertificateId(Collection<UUID> resourceIds,
			String certificateThumbprint) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			Collection<ResourceData> aiResources = this.getByUuids(resourceIds);
			for (ResourceData oneAI : aiResources) {
				List<String> certificateIdList = oneAI
						.getTrustedCertificateIds();

				// List.remove(Object) removes only the first occurrence of the thumbprint.
				if (certificateIdList.contains(certificateThumbprint)) {
					certificateIdList.remove(certificateThumbprint);
					this.update(oneAI);
				}
			}

			commit(st);
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Rewrites a group resource: a null name or description keeps the stored one, while the group
	 * settings are always replaced, even by null.
	 */
	@Override
	public void updateCustomGroupResource(final UUID resourceId,
			final GroupSettings newSettings, final String name, final String description) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			ResourceDataSqlImpl dataFromDB = dao.getByUUID(resourceId);
			if (dataFromDB != null) {
				ResourceData data = dataFromDB.toResourceData();
				if (name != null) {
					data.getResourceKey().setResourceName(name);
				}
				if (description != null) {
					data.setInformation(description);
				}
				data.setGroupSettings(newSettings);
				// update joins this transaction and queues an update notification.
				update(data);
			}

			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			logger.error("error:", ex);
			throw ex;
		}
	}

	/**
	 * Adds UUIDs to the group's including or excluding set, creating the set or the whole settings
	 * object when absent.
	 */
	@Override
	public void addIncludingExcludingResources(UUID resourceId,
			Collection<UUID> resourceIdList, boolean including) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			ResourceDataSqlImpl dataFromDB = dao.getByUUID(resourceId);
			if (dataFromDB != null) {
				ResourceData data = dataFromDB.toResourceData();
				GroupSettings settings = data.getGroupSettings();
				if (settings != null) {
					if (including) {
						Set<UUID> includingResources = settings
								.getIncludingResources();
						if (includingResources == null) {
							includingResources = new HashSet<UUID>();
						}
						includingResources.addAll(resourceIdList);
						settings.setIncludingResources(includingResources);
					} else {
						Set<UUID> excludingResources = settings
								.getExcludingResources();
						if (excludingResources == null) {
							excludingResources = new HashSet<UUID>();
						}
						excludingResources.addAll(resourceIdList);
						settings.setExcludingResources(excludingResources);
					}
				} else {
					settings = new GroupSettings();
					if (including) {
						settings.setIncludingResources(new HashSet<UUID>(
								resourceIdList));
					} else {
						settings.setExcludingResources(new HashSet<UUID>(
								resourceIdList));
					}

					data.setGroupSettings(settings);
				}
				update(data);
			}
			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			logger.error("error:", ex);
			throw ex;
		}
	}

	/**
	 * Replaces the including or excluding set, but only for a resource whose stored group settings
	 * text is non-empty; otherwise nothing changes.
	 */
	@Override
	public void replaceIncludingExcludingResources(UUID resourceId,
			Collection<UUID> resourceIdList, boolean including) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			ResourceDataSqlImpl dataFromDB = dao.getByUUID(resourceId);
			if (dataFromDB != null) {
				if ((dataFromDB.getGroup_settings() != null)
						&& !dataFromDB.getGroup_settings().isEmpty()) {
					ResourceData data = dataFromDB.toResourceData();
					GroupSettings settings = data.getGroupSettings();
					if (including) {
						settings.setIncludingResources(new HashSet<UUID>(
								resourceIdList));
					} else {
						settings.setExcludingResources(new HashSet<UUID>(
								resourceIdList));
					}
					update(data);
				}
			}
			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			logger.error("error:", ex);
			throw ex;
		}
	}

	/**
	 * Reads description and group settings per UUID and the resource key from the cache; UUIDs the
	 * cache does not know are left out.
	 */
	@Override
	public Map<UUID, CustomGroupInfo> fetchCustomGroupInfos(
			Set<UUID> resourceUuids) {
		String sql = "select  information, group_settings from resource where resource_id = ?";
		TransactionStatus st = null;
		Map<UUID, CustomGroupInfo> retVal = new HashMap<UUID, CustomGroupInfo>();

		try {
			st = getDefaultTransaction();

			for (UUID resourceId : resourceUuids) {
				// queryForMap throws EmptyResultDataAccessException when no row exists, which
				// aborts the whole call.
				Map<String, Object> mapValues = this.dao
						.getJdbcTemplate()
						.queryForMap(sql,
								new Object[] {dao.converter.convert(resourceId) });
				String groupSettings = (String) mapValues.get("group_settings");
				Object desc = mapValues.get("information");
				GroupSettings settings = null;
				// Empty settings text is treated as no settings.
				if ((groupSettings != null) && !groupSettings.isEmpty()) {
					settings = ResourceDataSqlImpl.toGroupSettings(groupSettings);
				}
				ResourceKey key = cachingService
						.getResourceKeyByUUID(resourceId.toString());

				if (key == null) {
					continue;
				}

				CustomGroupInfo info = new CustomGroupInfo(resourceId, key,
						(String) desc, settings);
				retVal.put(resourceId, info);
			}

			commit(st);

			return retVal;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

	}

	/**
	 * Hard-deletes the row, strips relations to it from the affected resources and, for an adapter
	 * instance, removes its collector links, in one transaction.
	 */
	@Override
	public void purgeResourceFromInventoryDB(String uuid,
			List<String> affectedResources, boolean isAI) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			dao.delete(uuid);

			removeRelationsInDBOnly(uuid, affectedResources);

			if (isAI) {
				collectorDao.deleteAIWithUUID(uuid);
				collectorGroupDao.deleteAIWithUUID(uuid);
			}
			commit(st);
		} catch (RuntimeException ex) {
			rollback(st);
			logger.error("error:", ex);
			throw ex;
		}
	}

	/**
	 * Flags the resource as deleted, gathers the UUIDs whose data depends on it, and marks it
	 * deleted in the cache; returns those related UUIDs.
	 */
	@Override
	public ArrayList<String> markResourceForDeletion(final String uuid,
			boolean includeAIChildren) {
		ArrayList<String> relatedResources = new ArrayList<String>();
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			// The flag is set even when the cache does not know the UUID; only the
			// related-resource gathering is skipped then.
			dao.markDelete(uuid);

			XDBDocumentID docId = cachingService.getIdByUUID(uuid);

			if (docId == null) {
				logger.warn("cannot find resource id:" + uuid + " in cache");
			} else {
				CachedResourceData data = cachingService.getResourceCache()
						.getCachedResData(docId.getInternalId(), false);

				// let's get all impacted resources their updateTime needs to be
				// updated
				// use getInverseRelatedResources to find all parents and subchildren
				// (ie: the monitored resources because monitored resource is a child of adapter)
				relatedResources.addAll(cachingService.getResourceCache()
						.getInverseRelatedResources(docId.getUUID(), true));

				// The resources monitored by an adapter instance are added only when asked for.
				if (includeAIChildren == true && data != null
						&& data.getResourceKindType() == ResourceKindType.ADAPTER_INSTANCE) {
					Set<XDBDocumentID> monitoredResources = cachingService
							.getResourcesForAdapter(docId);
					if (monitoredResources != null
							&& !monitoredResources.isEmpty()) {
						for (XDBDocumentID id : monitoredResources) {
							relatedResources.add(id.getUUID());
						}
					}

				}
				// Removes only the first occurrence; the list may hold duplicates.
				relatedResources.remove(uuid); // remove self

				// mark this resource as deleted in cache and notify the deletion
				cachingService.getResourceCache().processDelete(
						Arrays.asList(docId));
			}

			commit(st);

			return relatedResources;
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Collects the collector's adapter instances and returns, per adapter, the resources matching
	 * states, flag and modify time; fetchPinned null uses both directly pinned and group-assigned
	 * adapters, true only pinned, false only group-assigned.
	 */
	@Override
	public Map<Integer, Set<Integer>> fetchAdapterResourceMap(
			int collectorId, Collection<ResourceStateEnum> states, ResourceFlagEnum flag, Long modifyTime,
			Boolean fetchPinned) {
		List<Integer> adapterIdList = new ArrayList<Integer>();

		boolean collectorExists = true;
		// Directly pinned adapters come from the collector record; a missing collector stops the
		// group lookup too.
		if (fetchPinned == null || fetchPinned) {
			// First lookup pinned AIs
			CollectorInfo collector = this.getCollectorInfo(collectorId);
			if (collector == null) {
				collectorExists = false;
				logger.debug("Collector with id [" + collectorId + "] does not exist");
			} else {
				List<XDBDocumentID> adapters = collector.getAdapters();
				if(adapters != null && !adapters.isEmpty()) {
					for(XDBDocumentID adapter : adapters) {
						adapterIdList.add(adapter.getInternalId());
					}
				}
			}
		}

		// With fetchPinned false the collector's existence is never checked.
		if (collectorExists && (fetchPinned == null || !fetchPinned)) {
			// Now get all collector groups which this collector belongs to
			List<CollectorGroup> collectorGroups = this.getCollectorGroups(null,
								null, Collections.singleton(collectorId), null, null);
			if (collectorGroups == null || collectorGroups.isEmpty()) {
				logger.debug("Collector with id [" + collectorId + "] does not belong to any group");
			} else {
				// Now lookup each collector group, and get AIs if collector is in group
				for (CollectorGroup collectorGroup : collectorGroups) {
					Set<CollectorIdGroupAdapters> collIdGroupAis = collectorGroup.getCollIdGroupAis();
					if (collIdGroupAis == null || collIdGroupAis.isEmpty()) {
						continue;
					}

					for (CollectorIdGroupAdapters collIdGroupAi : collIdGroupAis) {
						Set<XDBDocumentID> adapters = collIdGroupAi.getAdapters();
						XDBDocumentID collectorXId = collIdGroupAi.getCollectorId();
						assert(collectorXId.getInternalId() != null);
						// Only the adapters listed for this collector within each group are taken.
						if (collectorId == collectorXId.getInternalId() &&
														adapters != null && !adapters.isEmpty()) {
							for (XDBDocumentID adapter : adapters) {
								adapterIdList.add(adapter.getInternalId());
							}
						}
					}
				}
			}
		}

		// Adapters reached by both routes may appear twice; the result map simply overwrites the
		// same key.
		return queryResourceForAdaptersInternal(adapterIdList, null, states,
				flag, modifyTime);
	}

	/**
	 * These three methods delegate to the string-to-integer mapping service.
	 */
	@Override
	public Map<String, Integer> getIntegersForStrings(Set<String> strings) {
		return stringToIntegerIdMappingImpl.getIntegersForStrings(strings);
	}

	@Override
	public String getStringForInteger(Integer in) {
		return stringToIntegerIdMappingImpl.getStringForInteger(in);
	}

	@Override
	public Map<Integer, String> getStringIds(Integer startingFrom) {
		return stringToIntegerIdMappingImpl.getStringIds(startingFrom);
	}

	/**
	 * Lists every key in the plugin namespace and loads each; keys whose record is gone are
	 * skipped.
	 */
	@Override
	public List<DtPlugin> fetchDTPlugins() {
		Set<String> keys = this.globalPersistenceImpl
				.getAllKeys(this.DT_PLUGIN_KV_NAMESPACE);

		if (keys == null || keys.isEmpty()) {
			return Collections.emptyList();
		}

		List<DtPlugin> retVal = new ArrayList<DtPlugin>();
		for (String key : keys) {
			DtPlugin data = queryDtPlugin(key);
			if (data != null) {
				retVal.add(data);
			}
		}

		return retVal;
	}

	/**
	 * Records are stored as DtPluginKVData; any other stored type throws ClassCastException.
	 */
	private DtPlugin queryDtPlugin(String key) {
		IGlobalSerializable dataFetched = this.globalPersistenceImpl.get(
				this.DT_PLUGIN_KV_NAMESPACE, key);

		if (dataFetched == null) {
			return null;
		}

		return ((DtPluginKVData) dataFetched).toDtPlugin();
	}

	/**
	 * Returns the largest plugin id, or null when there are none; for example ids 2 and 5 give 5.
	 */
	private Integer findMaxDtPluginId() {
		Integer retVal = null;
		List<DtPlugin> plugins = fetchDTPlugins();
		for (DtPlugin one : plugins) {
			if (retVal == null) {
				retVal = one.getId();
			} else if (retVal < one.getId()) {
				retVal = one.getId();
			}
		}

		return retVal;
	}

	/**
	 * Returns the plugin's id, reusing the one stored under the same key or assigning the largest
	 * existing id plus one under a named lock; the caller's plugin gets the id and is stored
	 * either way.
	 */
	@Override
	public Integer createDtPluginIfNotExist(final DtPlugin plugin) {

		if (plugin.getId() != null) {
			// we should not get a non-null id
			throw new RuntimeException(
					"Cannot insert DtPlugin with not null id.");
		}

		final String pluginKey = plugin.getKey();

		if (pluginKey == null || pluginKey.isEmpty()) {
			throw new RuntimeException(
					"DtPlugin key cannot be null or empty.");
		}

		DtPlugin existing = queryDtPlugin(pluginKey);

		// An existing key keeps its id, but its stored record is overwritten with the caller's
		// plugin.
		if (existing != null) {
			int id = existing.getId().intValue();
			plugin.setId(id); // set the plugin id so it can be used by caller
			DtPluginKVData data = new DtPluginKVData(plugin);
			this.globalPersistenceImpl.put(DT_PLUGIN_KV_NAMESPACE, data, false);
			return id;
		}

		// now we need to insert an kv pair of it.
		// find the next id
		// to ensure atomic operation,
		// we will get a lock before we do anything
		return LockUtils.executeWithLock(new Callable<Integer>() {

			@Override
			public Integer call() {

				// double check in case someone grabbed the lock
				// and inserted a DtPlugin this current thread
				// tried to insert
				DtPlugin existing = queryDtPlugin(pluginKey);

				if (existing != null) {
					int id = existing.getId().intValue();
					plugin.setId(id);
					// set the plugin id so it can be used by caller
					DtPluginKVData data = new DtPluginKVData(plugin);
					globalPersistenceImpl.put(DT_PLUGIN_KV_NAMESPACE,
							data, false);

					return id;
				}

				// first get the current max id
				Integer id = findMaxDtPluginId();
				// With no plugins the first id is 1; with ids 2 and 5 the new one is 6.
				if (id == null) {
					id = 1;
				} else {
					id = id + 1;
				}

				// next let's insert or update it
				plugin.setId(id);
				DtPluginKVData data = new DtPluginKVData(plugin);

				globalPersistenceImpl.put(DT_PLUGIN_KV_NAMESPACE, data, false);

				return id;
			}
		}, DT_PLUGIN_NAME, TIME_OUT_MSEC, TIME_OUT_MSEC);
	}

	/**
	 * Draws the next value from the resource id sequence in a transaction.
	 */
	@Override
	public int getNextResourceIdFromDB() {
		final String sql = "select nextval('resource_id_seq')";

		Callable<Integer> stmt = new Callable<Integer>(){
			@Override
			public Integer call() {
				return dao.getJdbcTemplate().queryForObject(sql, Integer.class);
			}};

			return PersistenceService.executeInTransaction(stmt);
	}

	/**
	 * No operation; only logs.
	 */
	@Override
	public void removeDuplicateResourceDocuments(Set<String> uuidList) {
		logger.info("this is a no op for postgres since unique constraint is guarenteed by db");
	}

	/**
	 * For each adapter instance, loads the listed resources and removes that adapter from their
	 * adapters map, writing back only resources that had it.
	 */
	@Override
	public void removeAIFromResourceDocuments(
			Map<Integer, List<String>> aiResourceMap) {

		if (aiResourceMap == null || aiResourceMap.size() == 0) {
			return;
		}

		for (Map.Entry<Integer, List<String>> entry : aiResourceMap.entrySet()) {
			Integer aiId = entry.getKey();

			List<String> resourceIdList = entry.getValue();

			Collection<ResourceData> resourcesFetched = this
					.getByStringUuids(resourceIdList);

			if (resourcesFetched == null || resourcesFetched.isEmpty()) {
				continue;
			}

			for (ResourceData oneResource : resourcesFetched) {
				Map<XDBDocumentID, AdapterInfo> adapters = oneResource
						.getAdaptersFromDB();

				XDBDocumentID key = null;
				// let's find the entry with aiId
				for (XDBDocumentID oneAI : adapters.keySet()) {
					// Adapters are matched by internal id.
					if (oneAI.getInternalId().equals(aiId)) {
						key = oneAI;
						break;
					}
				}

				if (key != null) {
					adapters.remove(key);
					oneResource.setAdaptersInDB(adapters);
					// update queues an update notification for each changed resource.
					this.update(oneResource);
				}
			}
		}
	}

	/**
	 * Always returns an empty set.
	 */
	@Override
	public Set<String> queryResourcesByAttributePackage(String matchString) {
		// there's no implementation
		return Collections.emptySet();
	}

	/**
	 * Delegates to the DAO inside a transaction.
	 */
	@Override
	public Set<String> queryResourcesByCredentialKey(String matchString) {

		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			Set<String> retVal = this.dao.queryByCredentialKey(matchString);

			this.txnManager.commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Defaults to a positive contains match.
	 */
	@Override
	public Set<String> queryResourcesByInformation(String matchString) {
		return this.queryResourcesByInformation(matchString, StringValueCondition.StringConditionOperator.CONTAINS, true);
	}

	/**
	 * Delegates to the DAO with the given operator and match polarity.
	 */
	@Override
	public Set<String> queryResourcesByInformation(String matchString, StringValueCondition.StringConditionOperator operator, boolean isPositiveCheck) {
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();

			Set<String> retVal = this.dao.queryByInformation(matchString, operator, isPositiveCheck);

			this.txnManager.commit(st);

			return retVal;

		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}
	}

	/**
	 * Always returns an empty set.
	 */
	@Override
	public Set<String> queryResourcesBySMPackage(String matchString) {
		// there's no implementation
		return Collections.emptySet();
	}

	/**
	 * Inserts one migration batch: ids already in the table are removed from the caller's list,
	 * the rest go in one transaction, and on failure the whole remaining batch is returned for
	 * one-by-one retry.
	 */
	private List<ResourceDataSqlImpl> insertOneBatch(
			List<ResourceData> batchResources) {
		List<Integer> idList = new ArrayList<Integer>();
		for (ResourceData data : batchResources) {
			idList.add(data.getId().getInternalId());
		}

		List<Integer> existingIdList = null;
		TransactionStatus st = null;
		try {
			st = getDefaultTransaction();
			// Existence is checked in its own transaction, separate from the insert.
			existingIdList = dao.getByIdListIdOnly(idList);
			this.txnManager.commit(st);
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			rollback(st);
			throw ex;
		}

		if (existingIdList != null && !existingIdList.isEmpty()) {
			logger.info("the following resources have existed already.");
			for (Integer id : existingIdList) {
				logger.info("id:" + id);
			}

			// remove them from the batch list
			Iterator<ResourceData> iter = batchResources.iterator();
			// Removes existing entries from the caller's list in place.
			while (iter.hasNext()) {
				Integer id = iter.next().getId().getInternalId();
				if (existingIdList.contains(id)) {
					iter.remove();
				}
			}
		}

		List<ResourceDataSqlImpl> newResources = new ArrayList<ResourceDataSqlImpl>();
		for (ResourceData data : batchResources) {
			newResources.add(new ResourceDataSqlImpl(data));
		}

		st = null;
		List<ResourceDataSqlImpl> failedResources = new ArrayList<ResourceDataSqlImpl>();
		try {
			st = getDefaultTransaction();
			dao.insertMigratedResources(newResources);
			this.txnManager.commit(st);
		} catch (RuntimeException ex) {
			logger.error("error:", ex);
			// The batch insert is all or nothing, so every resource in it is reported as failed.
			rollback(st);

			// report the whole batch as failed
			failedResources.addAll(newResources);
		}

		return failedResources;
	}

	/**
	 * Inserts one row in its own transaction, used for retries.
	 */
	@SuppressWarnings("unchecked")
	private void insertOne(final ResourceDataSqlImpl data) {
		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				dao.insert(data);
			}};

		PersistenceService.executeInTransaction(stmt);
	}

	/**
	 * Loads resources that already carry ids in batches of BATCH_SIZE, retries failed batches row
	 * by row, and returns the internal ids that still failed.
	 */
	@Override
	public  List<Integer> insertResourcesForMigration(List<ResourceData> resources) {
		logger.info("total resource count:" + resources.size());
		long start = System.currentTimeMillis();

		List<ResourceDataSqlImpl> failedResources = new ArrayList<ResourceDataSqlImpl>();


		List<ResourceData> batch = new ArrayList<ResourceData>(BATCH_SIZE);
		for (ResourceData oneResource : resources) {

			// Resources without a document id, UUID or internal id are logged and skipped, not
			// reported as failures.
			if (oneResource.getId() == null) {
				logger.error("we found a resource without id. it will be skipped");
				logger.error(oneResource.toXMLString());
				continue;
			}

			XDBDocumentID id = oneResource.getId();

			if (id.getUUID() == null || id.getUUID().isEmpty()
					|| id.getInternalId() == null) {
				logger.error("we found a resource without valid id. ResourceKey:"
						+ oneResource.getResourceKey());
				logger.error(oneResource.toXMLString());
				continue;
			}

			batch.add(oneResource);

			// For example 2350 valid resources go in batches of 1000 and 1000, and the last 350
			// after the loop.
			if (batch.size() == BATCH_SIZE) {
				failedResources.addAll(insertOneBatch(batch));
				batch.clear();
			}
		}

		if (!batch.isEmpty()) {
			// the remaining batch is smaller than BATCH_SIZE
			failedResources.addAll(insertOneBatch(batch));
		}

		// Rows that insert on retry are removed, so only lasting failures remain.
		if (!failedResources.isEmpty()) {
			logger.info("failedResource size:" + failedResources.size());
			logger.info("we will insert them one by one");
			Iterator<ResourceDataSqlImpl> iter = failedResources.iterator();
			while (iter.hasNext()) {
				ResourceDataSqlImpl current = iter.next();
				try {
					insertOne(current);
					iter.remove(); // remove the successful one
				} catch (RuntimeException ex) {
					logger.error("error inserting resource: {}", current.getInternal_id());
				}
			}
		}

		long end = System.currentTimeMillis();

		// convert the failed resource to internal id list
		List<Integer> retVal = new ArrayList<Integer>();
		if (!failedResources.isEmpty()) {
			logger.error("the following resources failed to be migrated to postgres, they need manual attention");
			for (ResourceDataSqlImpl oneResource : failedResources) {
				retVal.add(oneResource.getInternal_id());
			}
		}

		logger.info("total resource count:" + resources.size());
		logger.info("time taken:" + (end - start) + " msec");

		return retVal;
	}

	/**
	 * Sets the resource id sequence to the given value; the int is concatenated into the SQL text.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setNextResourceIdForMigration(final int id) {
		PersistenceService.executeInTransaction(new CallableVoid() {
			@Override
			public void callVoid() {
				String sql = "select setval('resource_id_seq', " + id + " )";

				dao.getJdbcTemplate().queryForObject(sql, Integer.class);
			}});
	}

	/**
	 * Replaces all collectors: deletes existing ones first, then inserts each collector row and
	 * its adapters in one transaction.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void insertCollectorsForMigration(List<CollectorInfo> collectors) {
		if(collectors == null || collectors.isEmpty()) {
			return;
		}

		// The delete happens before, and outside, the insert transaction.
		deleteAllCollectors();

		final String INSERT_SQL =
				"INSERT INTO collector  (collector_id, collector_name, instance_id, collector_type, marked_for_delete, internal_id)  VALUES (?, ?, ?, ?, ?, ?)";

		final List<CollectorSqlData> sqlCollectors = new ArrayList<CollectorSqlData>(
				collectors.size());

		for(CollectorInfo one : collectors) {
			sqlCollectors.add(CollectorSqlData.fromCollectorInfo(one));
		}

		CallableVoid stmt = new CallableVoid() {
			@Override
			public void callVoid() {
				for(CollectorSqlData collector: sqlCollectors) {

					collectorDao.getJdbcTemplate().update(
							INSERT_SQL,
							new Object[] 
									{ collectorDao.converter.convert(collector.getId()),
									collector.getName(),
									collector.getInstanceId(),
									collector.getType(),
									collector.isMarkedForDelete(),
									collector.getInternalId()
									});

					// The collector id must be a valid UUID string, or fromString throws.
					collectorDao.insertAdapters(UUID.fromString(collector.getId()), collector.getAdapters());		
				}
			}
		};

		PersistenceService.executeInTransaction(stmt);

	}


	/**
	 * Reads the largest resource internal id in a transaction.
	 */
	private int getMaxResourceIdFromDB() {
		Callable<Integer> stmt = new Callable<Integer>(){
			@Override
			public Integer call() {
				return dao.getMaxResourceId();
			}};

			return PersistenceService.executeInTransaction(stmt);
	}

	/**
	 * Adds the distinct metric ids of resources between start and end into the given set, in its
	 * own transaction.
	 */
	@SuppressWarnings("unchecked")
	private void getUniqueMetricIdsFromDB(
			final Integer start, final Integer end,
			final Set<Integer> currentSet) {

		CallableVoid stmt = new CallableVoid(){
			@Override
			public void callVoid() {
				dao.getUniqueMetricIdSet(start, end, currentSet);
			}
		};

		PersistenceService.executeInTransaction(stmt);
	}

	/**
	 * Scans resources in id ranges of 1000 and gathers every metric id used; for example a maximum
	 * of 2500 gives ranges 0 to 1000, 1001 to 2001, 2002 to 2500, then a last call with start 2501
	 * and a null end.
	 */
	@Override
	public Set<Integer> getAllUsedMetricIdSetFromDB() {
		int maxIdInDB = this.getMaxResourceIdFromDB();
		int batchSize = 1000;
		Integer start = 0;
		Integer end = Math.min(maxIdInDB, start + batchSize);

		Set<Integer> retVal = new HashSet<Integer>(200000);
		while(true) {
			getUniqueMetricIdsFromDB(start, end, retVal);
			// A null end marks the call just made as the last one.
			if(end == null) {
				break;
			}

			// Ranges start one past the previous end so no id is read twice.
			start = end + 1;
			if(start > maxIdInDB) {
				end = null;
			} else {
				end = Math.min(maxIdInDB, start + batchSize);
			}
		}

		return retVal;
	}

}
