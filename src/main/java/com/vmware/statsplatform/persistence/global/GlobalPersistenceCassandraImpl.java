/*
 * Forwards KvStore calls to a wrapped kvstore client. Namespace creation and deletion run under a
 * LockUtils lock named after the namespace. After a batch action with no failure, and after any
 * namespace delete, it sends a key-to-ChangeType map to the notification handler. init and
 * upgradeInit record the schema version through CassandraVersionUpgrader. Both need
 * kvStoreCassandra set first, either by the two-argument constructor or by the setter, because the
 * upgrader captures it.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.util.LockUtils;
import com.vmware.vcops.kvstore.exception.InitializationException;
import com.vmware.vcops.kvstore.model.ActionResultItem;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.DeleteNamespaceRequest;
import com.vmware.vcops.kvstore.model.DeleteNamespaceResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class GlobalPersistenceCassandraImpl implements KvStore, KvStoreNotification {
	
	private com.vmware.vcops.kvstore.KvStore kvStoreCassandra;
	
	private KvStoreNotificationHandler kvStoreNotificationHandler;
	
	/**
	 * Lease of 600000 ms; TIME_OUT_MSEC adds 60000, giving a lock wait of 660000 ms.
	 */
	private static final Integer LEASE_MSEC = 600000; //10 minutes
	
	private static final Integer INITIAL_DB_VERSION = 1;
	
	/*
	 * Timeout should be greater than the lease time by 60000 msecs = 1min
	 */
	private static final Integer TIME_OUT_MSEC = LEASE_MSEC + 60000;

	private static final Logger logger = Logger.getLogger(GlobalPersistenceCassandraImpl.class);

	/**
	 * Rebuilt by each init or upgradeInit from whatever kvStoreCassandra holds at that moment.
	 */
	private CassandraVersionUpgrader versionUpgrader;

	/**
	 * Leaves both dependencies null; the setters must run before init, upgradeInit or any
	 * forwarded call.
	 */
	public GlobalPersistenceCassandraImpl() {

	}

	/**
	 * A nonzero stored version is kept unchanged. Otherwise the version read from the DBVERSION
	 * file is stored. This path does not create the namespace. Any failure becomes
	 * InitializationException.
	 */
	public void init() {
		versionUpgrader = new CassandraVersionUpgrader(this.kvStoreCassandra);
		try {
			int currentVersion = versionUpgrader.getCurrentDBVersion();
			if (currentVersion != 0) {
				logger.info("Cassandra DB Version already set");
				return;
			}
		
			int targetVersion = CassandraVersionUpgrader.getTargetDBVersion();
			versionUpgrader.updateDbVersion(targetVersion);
		} catch (Exception e) {
			logger.error("Exception while setting the db upgrade version for cassandra: " + e.getMessage(), e);
			throw new InitializationException("Exception while setting the db upgrade version for cassandra: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the namespace first, then stores the fixed INITIAL_DB_VERSION of 1, not the file's
	 * target, only when no version is recorded.
	 */
	public void upgradeInit() {
		versionUpgrader = new CassandraVersionUpgrader(this.kvStoreCassandra);
		try {
			versionUpgrader.createUpgradeNamespace();
			int currentVersion = versionUpgrader.getCurrentDBVersion();
			if (currentVersion != 0) {
				logger.info("Cassandra DB Version already set");
				return;
			}
		
			versionUpgrader.updateDbVersion(INITIAL_DB_VERSION);
		} catch (Exception e) {
			logger.error("Exception while setting the db upgrade version for cassandra: " + e.getMessage(), e);
			throw new InitializationException("Exception while setting the db upgrade version for cassandra: " + e.getMessage(), e);
		}
	}
	
	public GlobalPersistenceCassandraImpl(com.vmware.vcops.kvstore.KvStore kvStoreCassandra, KvStoreNotificationHandler kvStoreNotificationHandler) {
		this.kvStoreCassandra = kvStoreCassandra;
		this.kvStoreNotificationHandler = kvStoreNotificationHandler;
	}

	@Override
	public NamespaceResult createOrUpdateNamespace(final NamespaceRequest request) {
		// A null request, or one with a null or empty namespace, goes straight to the store
		// without a lock, since no lock name exists.
		if(request == null || request.getNamespace() == null || request.getNamespace().isEmpty()) {
			return kvStoreCassandra.createOrUpdateNamespace(request);
		}
		return LockUtils.executeWithLock(new Callable<NamespaceResult>() {
			@Override
			public NamespaceResult call() throws Exception {
				return kvStoreCassandra.createOrUpdateNamespace(request);
			}
		}, request.getNamespace(), TIME_OUT_MSEC, LEASE_MSEC);
	}

	@Override
	public NamespaceInfoResult getNamespaceInfo(NamespaceInfoRequest request) {
		return kvStoreCassandra.getNamespaceInfo(request);
	}

	@Override
	public DeleteNamespaceResult deleteNamespace(final DeleteNamespaceRequest request) {
		DeleteNamespaceResult result;
		if(request.getNamespace() == null || request.getNamespace().isEmpty()) {
			result = kvStoreCassandra.deleteNamespace(request);
		} else {
			result = LockUtils.executeWithLock(new Callable<DeleteNamespaceResult>() {
				@Override
				public DeleteNamespaceResult call()
						throws Exception
				{
					return kvStoreCassandra.deleteNamespace(request);
				}
			}, request.getNamespace(), TIME_OUT_MSEC, LEASE_MSEC);
		}
		// DELETE_ALL mapped to DELETED is broadcast whatever the delete result contains.
		Map<String, IGlobalPersistenceLisenter.ChangeType> changes = new HashMap<String, IGlobalPersistenceLisenter.ChangeType>();
		changes.put(IGlobalPersistenceLisenter.DELETE_ALL, IGlobalPersistenceLisenter.ChangeType.DELETED);
		
		if(kvStoreNotificationHandler!= null) {
			kvStoreNotificationHandler.broadcastChanges(request.getNamespace(), changes);
		}
		return result;
	}

	@Override
    public BatchActionResult batchAction(BatchActionRequest request) {
		BatchActionResult result = kvStoreCassandra.batchAction(request);
		// Listeners hear nothing about a batch with any failure, or one that returns no result
		// items.
		if(result.anyFailure())
			return result;
		Set<ActionResultItem> resultItems = result.getActionResultItems();
		if(resultItems == null || resultItems.isEmpty()) {
			return result;
		}
		Map<String, IGlobalPersistenceLisenter.ChangeType> changes = new HashMap<String, IGlobalPersistenceLisenter.ChangeType>();
		for(ActionResultItem resultItem : resultItems) {
			// Items lacking a key or an action are skipped, so they produce no notification.
			if(resultItem.getKey() == null || resultItem.getAction() == null) {
				continue;
			}
			IGlobalPersistenceLisenter.ChangeType type = IGlobalPersistenceLisenter.ChangeType.UPDATED;
			// Maps the store's action to the listener ChangeType; any other action falls back to
			// UPDATED. If a key appears twice, the later item's type wins in the map.
			switch(resultItem.getAction()) {
			case ADDED:
				type = IGlobalPersistenceLisenter.ChangeType.ADDED;
				break;
			case UPDATED:
				type = IGlobalPersistenceLisenter.ChangeType.UPDATED;
				break;
			case DELETED:
				type = IGlobalPersistenceLisenter.ChangeType.DELETED;
				break;
			default:
				type = IGlobalPersistenceLisenter.ChangeType.UPDATED;
			}
			changes.put(resultItem.getKey(), type);
		}
		if(kvStoreNotificationHandler!= null) {
			kvStoreNotificationHandler.broadcastChanges(request.getNamespace(), changes);
		}
		return result;
    }

	@Override
	public QueryResult query(QueryRequest request) {
		return kvStoreCassandra.query(request);
	}

	@Override
	public void registerNotificationListener(IGlobalPersistenceLisenter listener) {
		// No null check is made here, so a notification handler must be set first.
		kvStoreNotificationHandler.registerNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(IGlobalPersistenceLisenter filter) {
		kvStoreNotificationHandler.removeNotificationListener(filter);
	}

	public com.vmware.vcops.kvstore.KvStore getKvStoreCassandra() {
		return kvStoreCassandra;
	}

	public void setKvStoreCassandra(com.vmware.vcops.kvstore.KvStore kvStoreCassandra) {
		this.kvStoreCassandra = kvStoreCassandra;
	}

	public KvStoreNotificationHandler getKvStoreNotificationHandler() {
		return kvStoreNotificationHandler;
	}

	public void setKvStoreNotificationHandler(KvStoreNotificationHandler kvStoreNotificationHandler) {
		this.kvStoreNotificationHandler = kvStoreNotificationHandler;
	}
}
