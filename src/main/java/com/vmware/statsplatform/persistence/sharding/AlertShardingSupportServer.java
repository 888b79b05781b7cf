/*
 * Resolves sync differences for alerts on one shard. processSyncState takes the comparison from
 * the inherited compareSyncStates and loads the alerts the remote side needs. It stamps a cancel
 * time on any in the cancel set that lack one and saves those locally in a new transaction. It
 * then returns them with the doubtful alerts and the ids this side requests. processMissingValue
 * handles a remote alert with no local entry: it either requests the remote alert or reports local
 * alerts that match by alert definition and start time. The data service and client come lazily
 * from Spring through init.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.NonTransientDataAccessException;

public class AlertShardingSupportServer
    extends EmbeddedShardingSupportServer<AlertData, AlertSyncState>
    implements AlertShardingSupportServerInterface {
  private static final Logger logger = Logger.getLogger(AlertShardingSupportServer.class);

  private IAlertDataService service;
  private AlertShardingClient client;

  @Override
  protected EmbeddedShardingClient getClient() {
    init();
    return client;
  }

  @Override
  protected IEmbeddedAbstractDataService<AlertData> getDataService() {
    init();
    return service;
  }

  /**
   * Returns early only when both references are set. Inside the lock each one is fetched only
   * while it is still null.
   */
  private void init() {
    if (service != null && client != null) {
      return;
    }

    synchronized (this) {
      if (service == null) {
        service = (IAlertDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT);
      }

      if (client == null) {
        client = (AlertShardingClient) SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
      }
    }

  }

  @Override
  public SyncStateResult<AlertData> processSyncState(AlertSyncState remoteState) {
    init();

    Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
    SyncStateResult<UUID> syncStateResult = processingResults.getfirst();
    // Ids checked below: any fetched alert in this set whose cancel time is 0 gets one before it
    // is sent.
    Set<UUID> cancelIds = processingResults.getsecond();

    // A zero cancel time from the comparison is replaced by the local clock for stamping. The
    // result still passes on the raw value, which may be 0.
    long cancelTime = System.currentTimeMillis();
    if (syncStateResult.getCancelTime() != 0) {
      cancelTime = syncStateResult.getCancelTime();
    }

    Collection<UUID> sendDataIds = syncStateResult.getSendData();
    List<AlertData> sendData = null;
    List<AlertData> alertsToUpdate = null;

    // Once send ids exist, sendData becomes a list even if the fetch fails, so the result then
    // holds an empty list rather than null.
    if (sendDataIds != null && !sendDataIds.isEmpty()) {
      sendData = new ArrayList<AlertData>();
      alertsToUpdate = new ArrayList<AlertData>();

      List<AlertData> alertsToSend = null;
      // A non-transient access failure is logged and leaves alertsToSend null, so nothing is sent
      // or updated for this batch.
      try {
        alertsToSend = service.fetchByUuid(sendDataIds, ObjectType.ALERT);
      } catch (NonTransientDataAccessException e) {
        logger.error("DataAccessException while get of alerts to send:" + sendDataIds, e);
      }

      if (alertsToSend != null) {
        for (AlertData alertToSend : alertsToSend) {
          if (alertToSend != null) {
            final UUID alertToSendUuid = UUID.fromString(alertToSend.getId().getUUID());
            // Only alerts whose cancel time is still 0 are stamped. An alert that already has a
            // cancel time keeps it and is sent unchanged.
            if (cancelIds.contains(alertToSendUuid) && alertToSend.getCancelTimeUTC() == 0) {
              alertToSend.setCancelTimeUTC(cancelTime);
              alertsToUpdate.add(alertToSend);
            }

            // Every non-null fetched alert is sent, stamped ones included, and those carry the new
            // cancel time.
            sendData.add(alertToSend);
          }
        }
      }
    }

    if (alertsToUpdate != null && !alertsToUpdate.isEmpty()) {
      // Local saves happen after the send list is built, and a failed save is only logged, so the
      // stamped alerts are still sent.
      this.updateLocalAlerts(alertsToUpdate);
    }

    Collection<UUID> doubtfulDataIds = syncStateResult.getDoubtfulData();
    HashSet<AlertData> doubtfulData = null;

    if (doubtfulDataIds != null && !doubtfulDataIds.isEmpty()) {
      // A HashSet holds the doubtful alerts, so entries equal under AlertData.equals are kept
      // once.
      doubtfulData = new HashSet<AlertData>();

      List<AlertData> alertsToSend = null;
      try {
        alertsToSend = service.fetchByUuid(doubtfulDataIds, ObjectType.ALERT);
      } catch (NonTransientDataAccessException e) {
        logger.error("DataAccessException while get of doubtful alert ids:" + doubtfulDataIds, e);
      }

      if (alertsToSend != null) {
        for (AlertData alertToSend : alertsToSend) {
          if (alertToSend != null) {
            doubtfulData.add(alertToSend);
          }
        }
      }
    }

    SyncStateResult<AlertData> result = new SyncStateResult<AlertData>();
    result.setSendData(sendData);
    result.setRequestIds(syncStateResult.getRequestIds());
    result.setDoubtfulData(doubtfulData);
    result.setRequestCancelIds(syncStateResult.getRequestCancelIds());
    result.setCancelTime(syncStateResult.getCancelTime());

    return result;
  }

  /**
   * Runs every update in one new READ_WRITE transaction. A non-transient failure on one alert is
   * logged and skipped, so the rest are still tried.
   */
  private void updateLocalAlerts(final List<AlertData> alertsToUpdate) {
    PersistenceService.executeInNewTransaction(new CallableVoid()
    {
      @Override
      public void callVoid() throws Exception
      {
        for (AlertData alertToUpdate : alertsToUpdate) {
          try {
            service.update(alertToUpdate);
          } catch (NonTransientDataAccessException e) {
            logger.error("DataAccessException while update of alert:" + alertToUpdate, e);
          }
        }
      }
    }, TransactionAttribute.READ_WRITE);
  }

  /**
   * Only an active remote alert with an alert definition id is matched against local alerts. In
   * every other case the remote id is added to requestDataIds and null is returned.
   */
  @Override
  protected AdditionalProcessingResult processMissingValue(ShardSyncState localShardState,
      Set<UUID> requestDataIds, Map.Entry<String, SyncIdentifiers> remoteEntry, long now) {
    AlertSyncState localState = (AlertSyncState) localShardState;
    final UUID remoteAlert = UUID.fromString(remoteEntry.getKey());
    AlertIdentifiers remoteIdentifier = (AlertIdentifiers) remoteEntry.getValue();

    // the remote alert is missing locally. If it is active and has an alert def id,
    // look for a local alert with the same identifier; otherwise request the remote alert.
    if (remoteIdentifier.isActive()) {
      if (remoteIdentifier.getAlertDefId() != null) {
        Pair<List<UUID>, Boolean> localAlertResult = localState.getAlert(remoteIdentifier);
        List<UUID> localAlerts = localAlertResult.getfirst();

        // local alerts matching the identifier are found; if they are flagged
        // doubtful, report them as doubtful ids.
        if (localAlerts != null && !localAlerts.isEmpty()) {
          AdditionalProcessingResult result = null;
          // When the local match is flagged doubtful, the local ids go back as doubtful ids and
          // the remote alert is not requested.
          if (localAlertResult.getsecond()) {
            result = new AdditionalProcessingResult(null, null, localAlerts);
            if (logger.isDebugEnabled()) {
              logger.debug("doubtful alert Ids: " + localAlerts);
            }
          }
          else {
            // local alert found, but it has different id.
            assert localAlerts.size() == 1;
            for (UUID localAlert : localAlerts) {
              AlertIdentifiers localIndentifier = (AlertIdentifiers) localState.getState().get(
                  localAlert.toString());
              assert localIndentifier.getAlertDefId().equals(localIndentifier.getAlertDefId());

              // Example: remote start 100 and local start 200 put the local id first in the
              // result. Equal start times, or a later remote start, put the remote id second.
              // Either way the remote alert is requested.
              if (remoteIdentifier.getStartTime() < localIndentifier.getStartTime()) {
                result = new AdditionalProcessingResult(localAlert, null, null);
              }
              else {
                result = new AdditionalProcessingResult(null, remoteAlert, null);
              }
              requestDataIds.add(remoteAlert); // local and remote are
              // different. compare alert
              // start time, keep the
              // earlier one.
            }
          }
          return result;
        }
        else {
          // no local alert with the identifier found. request the remote alert.
          if (logger.isDebugEnabled()) {
            logger.debug("remote entry is active. No local alert with remoteIdentifier:"
                + remoteIdentifier + " Request remoteAlert Id: " + remoteAlert);
          }
          requestDataIds.add(remoteAlert);
        }
      }
      else {
        // no alert def id, requeset remote.
        requestDataIds.add(remoteAlert);
      }
    }
    else {
      // remote not active. request remote.
      requestDataIds.add(remoteAlert);
    }

    return null;
  }
}
