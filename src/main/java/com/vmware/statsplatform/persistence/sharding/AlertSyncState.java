/*
 * Records the alerts seen for one resource and time window so that a remote alert can be matched
 * to local alert UUIDs. addAlert stores an AlertIdentifiers for every alert in the inherited state
 * map, keyed by UUID string. For active alerts it also fills one of two lookup indexes, chosen by
 * alert definition. getAlert builds or takes an identifier, searches the matching index, and
 * returns the candidate UUIDs with a flag saying whether the match is uncertain.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.alert.AlertData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;

public class AlertSyncState extends ShardSyncState {

    private static final long serialVersionUID = -2211758174896561607L;

    /**
     * Maps a definition id to a single active alert UUID for every definition other than the two
     * event-style ones.
     */
    private Map<String, UUID> alertDefAlerts = new HashMap<String, UUID>();

    /**
     * Maps the hash of an event-style alert's info text to the UUIDs of all active alerts with
     * that hash.
     */
    private Map<Integer, List<UUID>> eventAlerts = new HashMap<Integer, List<UUID>>();

    /**
     * Alerts of this definition or of HT_EXT_ALERT_DEF are told apart by their message, not by
     * definition alone.
     */
    private static final String NOTIFICATION_ALERT_DEF = "AlertDefinition-vCenter Operations Adapter-NotificationEventAlert";

    private static final String HT_EXT_ALERT_DEF = "AlertDefinition-vCenter Operations Adapter-ExternalHTEventAlert";

    public AlertSyncState(Integer resourceId, long startWindow, long endWindow) {
        super(resourceId, startWindow, endWindow);
    }

    public void addAlert(AlertData alert) {
        Validate.notNull(alert, "alert cannot be null");

        // A cancel time of 0 marks an active alert. Cancelled alerts skip the indexes but are
        // still recorded in state.
        boolean isActive = (0 == alert.getCancelTimeUTC());
        AlertIdentifiers alertIdentifier = getAlertIdentifier(alert);
        String alertDef = alert.getAlertDefinitionId();
        if (isActive && alertDef != null) {
            if (NOTIFICATION_ALERT_DEF.equals(alertDef) || HT_EXT_ALERT_DEF.equals(alertDef)) {
                // getInfo() is dereferenced without a check, so an event-style alert with null
                // info throws NullPointerException here.
                int msgHash = alert.getInfo().hashCode();
                List<UUID> events = eventAlerts.get(msgHash);
                if (events == null) {
                    events = new ArrayList<UUID>();
                    eventAlerts.put(msgHash, events);
                }
                events.add(UUID.fromString(alert.getId().getUUID()));
            } else {
                // put replaces any earlier entry, so only the last active alert added per
                // definition can be found.
                alertDefAlerts.put(alertDef, UUID.fromString(alert.getId().getUUID()));
            }
        }

        if (null != alertIdentifier) {
            state.put(alert.getId().getUUID(), alertIdentifier);
        }
    }

    private AlertIdentifiers getAlertIdentifier(AlertData alert) {
        AlertIdentifiers alertIdentifier = null;
        String alertDef = alert.getAlertDefinitionId();

        // Only event-style identifiers carry the message hash, so matching on them depends on the
        // same hashCode being computed on both sides.
        if (NOTIFICATION_ALERT_DEF.equals(alertDef) || HT_EXT_ALERT_DEF.equals(alertDef)) {
            int msgHash = alert.getInfo().hashCode();
            alertIdentifier =
                    new AlertIdentifiers(alert.getStartTimeUTC(), alert.getUpdateTimeUTC(), alert.getCancelTimeUTC(),
                            alert.getAlertDefinitionId(), msgHash);
        } else {
            alertIdentifier =
                    new AlertIdentifiers(alert.getStartTimeUTC(), alert.getUpdateTimeUTC(), alert.getCancelTimeUTC(),
                            alert.getAlertDefinitionId());
        }
        return alertIdentifier;
    }

    /**
     * The first element is null when no local alert matches. The second is true for event-style
     * definitions.
     */
    public Pair<List<UUID>, Boolean> getAlert(AlertIdentifiers remoteIdentifier) {
        UUID localUuid = null;
        String alertDefId = remoteIdentifier.getAlertDefId();
        List<UUID> localAlarmUuids = null;
        boolean isDoubtful = false;

        if (NOTIFICATION_ALERT_DEF.equals(alertDefId) || HT_EXT_ALERT_DEF.equals(alertDefId)) {
            localAlarmUuids = getAlertsFromEventAlerts(remoteIdentifier.getAlertMsgHash());

            // The result is marked doubtful because several alerts, or unrelated messages that
            // collide, can share one hash.
            isDoubtful = true;
        } else {
            localUuid = getAlertFromAlertDefAlerts(alertDefId);

            if (null != localUuid) {
                // Wraps the single definition match so both branches return a list.
                localAlarmUuids = Collections.singletonList(localUuid);
            }
        }
        Pair<List<UUID>, Boolean> result = new Pair<List<UUID>, Boolean>();
        result.setfirst(localAlarmUuids);
        result.setsecond(isDoubtful);
        return result;
    }

    /**
     * Attempts to locate remote <tt>AlertData</tt> in embedded state.
     * 
     * @see #getAlert(AlertIdentifiers)
     */
    public Pair<List<UUID>, Boolean> getAlert(AlertData remoteAlert) {
        // Builds the identifier the same way addAlert does, so the hash and definition fields line
        // up with the stored indexes.
        AlertIdentifiers alertIndentifier = getAlertIdentifier(remoteAlert);
        return getAlert(alertIndentifier);
    }

    private UUID getAlertFromAlertDefAlerts(String alertDefId) {
        // Event-style definitions must go through getAlertsFromEventAlerts instead.
        assert !(NOTIFICATION_ALERT_DEF.equals(alertDefId)) && !(HT_EXT_ALERT_DEF.equals(alertDefId));
        if (null == alertDefAlerts) {
            return null;
        }
        return alertDefAlerts.get(alertDefId);
    }

    private List<UUID> getAlertsFromEventAlerts(int alertMsgHash) {
        if (null == eventAlerts) {
            return Collections.emptyList();
        }
        // Returns null, not an empty list, when no alert has this hash.
        return eventAlerts.get(alertMsgHash);
    }

    /**
     * A null or empty collection does nothing, and null elements are skipped.
     */
    public void addAlerts(Collection<AlertData> alerts) {
        if (alerts == null || alerts.isEmpty()) {
            return;
        }
        for (AlertData alert : alerts) {
            if (alert != null) {
                addAlert(alert);
            }
        }

    }
}
