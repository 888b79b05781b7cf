/*
 * Answers a remote node's alarm sync-state during cluster-wide synchronization and builds the
 * reply. processSyncState runs the inherited compareSyncStates, loads the alarms to send and the
 * doubtful alarms from the alarm data service, and returns them with the comparison's request and
 * cancel data. Local alarms marked for cancel that are still active get a cancel time and are
 * saved in a separate read-write transaction before the reply is built. processMissingValue
 * decides, for one remote alarm entry, whether to request its data, cancel a local alarm, ask the
 * remote to cancel, or flag local alarms as doubtful. The data service and the client are fetched
 * lazily from Spring and shared by every call.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.CallableVoid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.NonTransientDataAccessException;

/**
 * The {@code AlarmShardingSupportServer} is responsible for taking a sync-state
 * during cluster wide synchronization and compare them with the local node
 * alarms.
 *
 */
public class AlarmShardingSupportServer extends
		EmbeddedShardingSupportServer<AlarmData, AlarmSyncState> implements
		AlarmShardingSupportServerInterface {
	/**
	 * Filled on first use by init. Read this field through getDataService or after init has run.
	 */
	private IAlarmDataService service;

	private AlarmShardingClient client;

	/**
	 * The constant logger
	 */
	protected static final Logger logger = Logger
			.getLogger(AlarmShardingSupportServer.class);

	@Override
	protected EmbeddedShardingClient getClient() {
		init();
		return client;
	}

	@Override
	protected IEmbeddedAbstractDataService<AlarmData> getDataService() {
		init();
		return service;
	}

	/**
	 * Double-checked lazy lookup. Once both beans are set, the unsynchronized check skips the
	 * lock. Inside the lock, each bean is fetched only if it is still null, so a caller that lost
	 * the race keeps the bean already stored.
	 */
	private void init() {
		if ((service != null) && (client != null)) {
			return;
		}
		synchronized (this) {
			if (service == null) {
				service = (IAlarmDataService) SpringService.getInstance()
						.getBean(SpringService.Beans.DataService.ALARM);
			}
			if (client == null) {
				client = (AlarmShardingClient) SpringService.getBean(
						SpringService.Beans.DataService.ALARM_SHARDING_CLIENT,
						IAlarmDataService.class);
			}
		}
	}

	@Override
	public SyncStateResult<AlarmData> processSyncState(
			AlarmSyncState remoteState) {
		init();
		// step1: compare shard syncStates
		Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
		SyncStateResult<UUID> syncStateResult = processingResults.getfirst();
		Set<UUID> cancelIds = processingResults.getsecond();

		// step 2: cancel local alarms
		long cancelTime = System.currentTimeMillis();
		if (syncStateResult.getCancelTime() != 0L) {
			// set cancelTime local value if cancelTime returned in syncStateResult of remote side is not equal 0
			cancelTime = syncStateResult.getCancelTime();
		}

		Collection<UUID> sendDataIds = syncStateResult.getSendData();
		List<AlarmData> sendData = null;
		List<AlarmData> alarmsToUpdate = null;
		if ((sendDataIds != null) && (!sendDataIds.isEmpty())) {
			sendData = new ArrayList<AlarmData>();
			alarmsToUpdate = new ArrayList<AlarmData>();
			List<AlarmData> alarmsToSend = null;
			// A data-access failure is only logged. alarmsToSend stays null, so sendData is
			// returned as an empty list rather than null.
			try {
				alarmsToSend = service
						.getAlarms(sendDataIds);
			} catch (NonTransientDataAccessException e) {
				logger.error("DataAccessException while get of alarms to send:"
						+ sendDataIds, e);
			}
			if (alarmsToSend != null) {
				for (AlarmData alarmToSend : alarmsToSend) {
					if (alarmToSend != null) {
						UUID alarmToSendUuid = UUID.fromString(alarmToSend.getId().getUUID());
						// Only alarms that are both marked for cancel and still active (cancel
						// time 0) are stamped. An alarm already cancelled keeps its own time.
						// Stamped alarms are still added to sendData, so the remote receives them
						// with the new cancel time.
						if (cancelIds.contains(alarmToSendUuid) && alarmToSend.getCancelTimeUTC() == 0l) {
							// set cancelTimeUTC to priorly canceled alarm to start point of correspondent alarm in the remote cluster node
							// and save update appropriate alarm attributes in DB
							alarmToSend.setCancelTimeUTC(cancelTime);
							alarmsToUpdate.add(alarmToSend);
						}
						sendData.add(alarmToSend);
					}
				}
			}
		}
		// Runs only when at least one alarm was stamped, and after sendData is complete.
		if (alarmsToUpdate != null && !alarmsToUpdate.isEmpty()) {
			updateLocalAlarms(alarmsToUpdate);
		}

		Collection<UUID> doubtfulDataIds = syncStateResult.getDoubtfulData();
		Set<AlarmData> doubtfulData = null;
		// Follows the same pattern as the send data: null entries are dropped, and a lookup
		// failure leaves an empty set.
		if ((doubtfulDataIds != null) && (!doubtfulDataIds.isEmpty())) {
			doubtfulData = new HashSet<AlarmData>();
			List<AlarmData> alarmsToSend = null;
			try {
				alarmsToSend = service.getAlarms(doubtfulDataIds);
			} catch (NonTransientDataAccessException e) {
				logger.error(
						"DataAccessException while get of doubtful alarm ids:"
								+ doubtfulDataIds, e);
			}
			if (alarmsToSend != null) {
				for (AlarmData alarmToSend : alarmsToSend) {
					if (alarmToSend != null) {
						doubtfulData.add(alarmToSend);
					}
				}
			}
		}

		SyncStateResult<AlarmData> result = new SyncStateResult<AlarmData>();

		// sendData is null when no ids were requested, and empty when the lookup failed or found
		// nothing.
		result.setSendData(sendData);
		result.setRequestIds(syncStateResult.getRequestIds());
		result.setDoubtfulData(doubtfulData);
		result.setRequestCancelIds(syncStateResult.getRequestCancelIds());
		// Passes on the remote cancel time unchanged, 0 included, not the local time used for
		// stamping.
		result.setCancelTime(syncStateResult.getCancelTime());

		return result;
	}

	/**
	 * Wraps every update in one new read-write transaction. Each update's data-access failure is
	 * logged and the loop goes on, so one failing alarm does not stop the rest.
	 */
	private void updateLocalAlarms(final List<AlarmData> alarmsToUpdate) {
		PersistenceService.executeInNewTransaction(
				new CallableVoid() {
					@Override
					public void callVoid() throws Exception {
						for (AlarmData alarmToUpdate : alarmsToUpdate) {
							try {
								service.update(alarmToUpdate);
							} catch (NonTransientDataAccessException e) {
								logger.error("DataAccessException while update of alarm:"
										+ alarmToUpdate, e);
							}
						}
					}
				},
				TransactionAttribute.READ_WRITE);
	}

	/**
	 * Returns null when the remote entry only needs its data requested: the entry is inactive, or
	 * no local alarm matches it. Otherwise the result carries, in its three positions as the debug
	 * messages name them, a local id to cancel, a remote id to request cancel for, or doubtful
	 * local ids.
	 */
	@Override
	protected AdditionalProcessingResult processMissingValue(
			ShardSyncState localShardState, Set<UUID> requestDataIds,
			Map.Entry<String, SyncIdentifiers> remoteEntry, long now) {
		AlarmSyncState localState = (AlarmSyncState) localShardState;

		UUID remoteAlarm = UUID.fromString(remoteEntry.getKey());
		AlarmIdentifiers remoteIdentifier = (AlarmIdentifiers) remoteEntry
				.getValue();

		if (!remoteIdentifier.isActive()) {
			if (logger.isDebugEnabled()) {
				logger.info("remote entry is not active. Request data Id: "
						+ remoteAlarm);
			}
			requestDataIds.add(remoteAlarm);

			// An inactive remoteIdentifier can't trigger cancel alarm case on local side.
			return null;
		}

		// The second element is true only for event matches, where several local alarms may share
		// the remote's key.
		Pair<List<UUID>, Boolean> localAlarmResult = localState
				.getAlarm(remoteIdentifier);
		List<UUID> localAlarms = localAlarmResult.getfirst();

		
		if ((localAlarms == null) || (localAlarms.isEmpty())) {
			if (logger.isDebugEnabled()) {
				logger.debug("remote entry is active. No local alarm with "
						+ "remoteIdentifier:" + remoteIdentifier
						+ " Request remoteAlarm Id: " + remoteAlarm);
			}
			requestDataIds.add(remoteAlarm);
			return null;
		}

		AdditionalProcessingResult result = null;

		// Doubtful matches return every matched local id, and the remote alarm's data is not
		// requested.
		if (localAlarmResult.getsecond()) {
			result = new AdditionalProcessingResult(null, null,
					localAlarms);
			if (logger.isDebugEnabled()) {
				logger.debug("doubtful alarm Ids: " + localAlarms);
			}
		}

		else {
			// Non-doubtful matches come from a singleton list, so the loop runs once.
			assert (localAlarms.size() == 1);
			for (UUID localAlarm : localAlarms) {
				AlarmIdentifiers localIndentifier = ((AlarmIdentifiers) localState
						.getState().get(localAlarm.toString()));

				assert (localIndentifier.getType().equals( localIndentifier.getType()));

				// The alarm that started earlier wins. For example, remote start 1000 and local
				// start 2000 cancels the local alarm. Equal start times go to the else branch and
				// ask the remote to cancel its own alarm.
				if (remoteIdentifier.getStartTime() < localIndentifier
						.getStartTime()) {
					result = new AdditionalProcessingResult(localAlarm, null,
							null);
					if (logger.isDebugEnabled()) {
						logger.debug("cancel alarm Id: " + localAlarm);
					}
				} else {
					result = new AdditionalProcessingResult(null, remoteAlarm,
							null);
					if (logger.isDebugEnabled()) {
						logger.debug("request cancel alarm Id: "
								+ remoteAlarm);
					}
				}
				// In both branches the remote alarm's data is also requested.
				requestDataIds.add(remoteAlarm);
				if (logger.isDebugEnabled()) {
					logger.debug("remote entry is active. Request data Id: "
							+ remoteAlarm);
				}
			}
		}
		return result;
	}
}
