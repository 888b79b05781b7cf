/*
 * Flattens an AlertData into column-shaped fields and rebuilds an AlertData from them. The
 * constructor turns enums into short codes, the impact name into a level, and the
 * contributing-alarm and control-state lists into JSON strings via AlertDataJsonHelper.
 * toAlertData reverses each step, resolves the integer resource id through the caching service and
 * derives the alert status from the cancel time. The getters and setters expose each field under
 * its snake_case name.
 */
package com.vmware.statsplatform.persistence.alert;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class AlertDataSqlImpl {

    /**
     * Each field mirrors one column and is boxed, so a missing value stays null; the constructor
     * leaves a field null whenever the matching AlertData value is null.
     */
    private String alert_id;
    /**
     * Internal integer id of the resource; toAlertData maps it back to an XDBDocumentID and gives
     * up if that lookup fails.
     */
    private Integer resource_id;
    /**
     * Numeric criticality level, cast down to short from the enum's level.
     */
    private Short criticality;
    private String info;
    private Long start_time_utc;
    private Long update_time_utc;
    private Long cancel_time_utc;
    private Long cancel_handled_time_utc;
    /**
     * Type, subtype, impact and alert_state are narrowed to short by cast, so a source value above
     * 32767 wraps: 40000 is stored as -25536.
     */
    private Short alert_type;
    private Short subtype;
    private String alert_def_id;
    private Short impact;
    /**
     * JSON array of SymptomSetContributingAlarm objects written by AlertDataJsonHelper.toJson.
     */
    private String contributing_alarms;
    /**
     * JSON array of ControlStateData entries, read back into a TreeSet ordered by end time.
     */
    private String state_history;
    private Short alert_state;
    private String owner;
    private Long suspend_until_utc;

    public AlertDataSqlImpl() {
    }

    /**
     * Null checks guard only the values that need a method call or cast; info, the time fields,
     * the definition id, owner and suspend time are copied as they are, nulls included.
     */
    public AlertDataSqlImpl(AlertData alert) {

        if (alert.getId() != null) {
            this.alert_id = alert.getId().getUUID();
        }
        if (alert.getResourceID() != null) {
            this.resource_id = alert.getResourceID().getInternalId();
        }
        if (alert.getAlertLevel() != null) {
            this.criticality = (short) alert.getAlertLevel().getLevel();
        }
        this.info = alert.getInfo();
        this.start_time_utc = alert.getStartTimeUTC();
        this.update_time_utc = alert.getUpdateTimeUTC();
        this.cancel_time_utc = alert.getCancelTimeUTC();
        this.cancel_handled_time_utc = alert.getCancelHandledTimeUTC();
        if (alert.getType() != null) {
            this.alert_type = (short) alert.getType().intValue();
        }
        if (alert.getSubType() != null) {
            this.subtype = (short) alert.getSubType().intValue();
        }
        this.alert_def_id = alert.getAlertDefinitionId();
        if (alert.getImpact() != null) {
            // The impact name is mapped to its enum with fromName; when that returns null, impact
            // stays null and toAlertData will set no impact on the rebuilt alert.
            Alert.AlertImpact alertImpact = Alert.AlertImpact.fromName(alert
                    .getImpact());
            if (alertImpact != null) {
                this.impact = (short) alertImpact.getLevel();
            }
        }
        if (alert.getSymptomSetContributingAlarms() != null) {
            this.contributing_alarms = AlertDataJsonHelper
                    .toJson(alert.getSymptomSetContributingAlarms());
        }
        if (alert.getControlStateHistory() != null) {
            // The history collection is copied into an ArrayList because toJson accepts only a
            // List.
            List<ControlStateData> controlHistory = new ArrayList<ControlStateData>(
                    alert.getControlStateHistory());
            this.state_history = AlertDataJsonHelper.toJson(controlHistory);
        }
        if (alert.getControlState() != null) {
            this.alert_state = (short) alert.getControlState().getState();
        }
        this.owner = alert.getUserAccountID();
        this.suspend_until_utc = alert.getSuspendUntilUTC();
    }

    /**
     * Returns null when the caching service has no XDBDocumentID for resource_id, so callers must
     * drop or handle such rows. JSON failures in the two list columns surface as RuntimeException
     * from AlertDataJsonHelper.
     */
    public AlertData toAlertData(
            IResourceDataCachingService resourceDataCachSrv) {

        AlertData alert = new AlertData();
        // The id is rebuilt from the stored UUID alone, with ObjectType.ALERT and a null third
        // argument.
        XDBDocumentID id = new XDBDocumentID(ObjectType.ALERT, this.alert_id,
                null);
        alert.setId(id);

        XDBDocumentID xdbId = resourceDataCachSrv
                .getIdByIntegerId(this.resource_id);
        if (xdbId == null) {
            return null;
        }
        alert.setResourceID(xdbId);
        if (this.criticality != null) {
            alert.setAlertLevel(EventConstants.AlertCriticalityEnum
                    .getAlertCriticalityByLevel(this.criticality.shortValue()));
        }
        alert.setInfo(this.info);
        alert.setStartTimeUTC(this.start_time_utc);
        alert.setUpdateTimeUTC(this.update_time_utc);
        // Cancel time is copied first; the historic-view branch below may overwrite it with 0.
        alert.setCancelTimeUTC(this.cancel_time_utc);
        // For example, cancel_time_utc 5000 read when the clock shows 4000 yields ACTIVE with a
        // cancel time of 0, while the same row read at 6000 yields CANCELED with cancel time 5000.
        if (HVMUtils.isHistoricViewModeEnabled) {
            /*
             * In historic view mode, cancel and update times lying in the
             * future are treated as not yet reached.
             */
            if ((this.cancel_time_utc != null)
                    && (this.cancel_time_utc != 0l)
                    && (this.cancel_time_utc <= System.currentTimeMillis())) {
                alert.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_CANCELED);
            } else {
                alert.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_ACTIVE);
                // Reset so an active alert never carries a cancel time, including when the column
                // held null or 0.
                alert.setCancelTimeUTC(0l);
            }
            if ((this.update_time_utc != null)
                    && (this.update_time_utc > System.currentTimeMillis())) {
                // A future update time falls back to the start time, which may itself be null.
                alert.setUpdateTimeUTC(alert.getStartTimeUTC());
            }
        } else {
            // Outside historic view mode only the presence of a cancel time matters: null or 0
            // means active, and any other value means canceled, even one in the future.
            if ((this.cancel_time_utc == null)
                    || (this.cancel_time_utc == 0l)) {
                alert.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_ACTIVE);
            } else {
                alert.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_CANCELED);
            }
        }
        // Set only when present, leaving AlertData's own default in place otherwise.
        if (this.cancel_handled_time_utc != null)
            alert.setCancelHandledTimeUTC(this.cancel_handled_time_utc);
        if (this.alert_type != null)
            alert.setType(Integer.valueOf(this.alert_type.intValue()));
        if (this.subtype != null)
            alert.setSubType(this.subtype.intValue());
        alert.setAlertDefinitionId(this.alert_def_id);
        if (this.impact != null) {
            Alert.AlertImpact alertImpact = Alert.AlertImpact
                    .getAlertImpactByLevel(this.impact.shortValue());
            if (alertImpact != null) {
                alert.setImpact(alertImpact.getName());
            }
        }
        // A null column yields a null list here; fromJson's unchecked result is cast to the
        // element type it was asked for.
        alert.setSymptomSetContributingAlarms((List<SymptomSetContributingAlarm>) AlertDataJsonHelper
                .fromJson(this.contributing_alarms,
                        SymptomSetContributingAlarm.class));
        List<ControlStateData> controlHistory = (List<ControlStateData>) AlertDataJsonHelper
                .fromJson(this.state_history, ControlStateData.class);
        if (controlHistory != null) {
            // The TreeSet orders entries by ControlStateData.compareTo, which compares end times
            // only, so when several entries share an end time only the first is kept.
            alert.setControlStateHistory(new TreeSet<ControlStateData>(
                    controlHistory));
        }
        if (this.alert_state != null) {
            // The stored short is mapped back through getAlertStateEnumByState; criticality and
            // impact take the same route through their own lookup methods.
            alert.setControlState(CommonConstants.AlertStateEnum
                    .getAlertStateEnumByState(this.alert_state.shortValue()));
        }
        alert.setUserAccountID(this.owner);

        if (this.suspend_until_utc != null)
            alert.setSuspendUntilUTC(this.suspend_until_utc);

        return alert;
    }

    /**
     * @return the alert_id
     */
    public String getAlert_id() {
        return this.alert_id;
    }

    /**
     * @param alert_id
     *            the alert_id to set
     */
    public void setAlert_id(String alert_id) {
        this.alert_id = alert_id;
    }

    /**
     * @return the resource_id
     */
    public Integer getResource_id() {
        return this.resource_id;
    }

    /**
     * @param resource_id
     *            the resource_id to set
     */
    public void setResource_id(Integer resource_id) {
        this.resource_id = resource_id;
    }

    /**
     * @return the criticality
     */
    public Short getCriticality() {
        return this.criticality;
    }

    /**
     * @param criticality
     *            the criticality to set
     */
    public void setCriticality(Short criticality) {
        this.criticality = criticality;
    }

    /**
     * @return the info
     */
    public String getInfo() {
        return this.info;
    }

    /**
     * @param info
     *            the info to set
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * @return the start_time_utc
     */
    public Long getStart_time_utc() {
        return this.start_time_utc;
    }

    /**
     * @param start_time_utc
     *            the start_time_utc to set
     */
    public void setStart_time_utc(Long start_time_utc) {
        this.start_time_utc = start_time_utc;
    }

    /**
     * @return the update_time_utc
     */
    public Long getUpdate_time_utc() {
        return this.update_time_utc;
    }

    /**
     * @param update_time_utc
     *            the update_time_utc to set
     */
    public void setUpdate_time_utc(Long update_time_utc) {
        this.update_time_utc = update_time_utc;
    }

    /**
     * @return the cancel_time_utc
     */
    public Long getCancel_time_utc() {
        return this.cancel_time_utc;
    }

    /**
     * @param cancel_time_utc
     *            the cancel_time_utc to set
     */
    public void setCancel_time_utc(Long cancel_time_utc) {
        this.cancel_time_utc = cancel_time_utc;
    }

    /**
     * @return the cancel_handled_time_utc
     */
    public Long getCancel_handled_time_utc() {
        return this.cancel_handled_time_utc;
    }

    /**
     * @param cancel_handled_time_utc
     *            the cancel_handled_time_utc to set
     */
    public void setCancel_handled_time_utc(Long cancel_handled_time_utc) {
        this.cancel_handled_time_utc = cancel_handled_time_utc;
    }

    /**
     * @return the alert_type
     */
    public Short getAlert_type() {
        return this.alert_type;
    }

    /**
     * @param alert_type
     *            the alert_type to set
     */
    public void setAlert_type(Short alert_type) {
        this.alert_type = alert_type;
    }

    /**
     * @return the subtype
     */
    public Short getSubtype() {
        return this.subtype;
    }

    /**
     * @param subtype
     *            the subtype to set
     */
    public void setSubtype(Short subtype) {
        this.subtype = subtype;
    }

    /**
     * @return the alert_def_id
     */
    public String getAlert_def_id() {
        return this.alert_def_id;
    }

    /**
     * @param alert_def_id
     *            the alert_def_id to set
     */
    public void setAlert_def_id(String alert_def_id) {
        this.alert_def_id = alert_def_id;
    }

    /**
     * @return the impact
     */
    public Short getImpact() {
        return this.impact;
    }

    /**
     * @param impact
     *            the impact to set
     */
    public void setImpact(Short impact) {
        this.impact = impact;
    }

    /**
     * @return the contributing_alarms
     */
    public String getContributing_alarms() {
        // Returns the raw JSON text, not a parsed list.
        return this.contributing_alarms;
    }

    /**
     * @param contributing_alarms
     *            the contributing_alarms to set
     */
    public void setContributing_alarms(String contributing_alarms) {
        this.contributing_alarms = contributing_alarms;
    }

    /**
     * @return the state_history
     */
    public String getState_history() {
        return this.state_history;
    }

    /**
     * @param state_history
     *            the state_history to set
     */
    public void setState_history(String state_history) {
        this.state_history = state_history;
    }

    /**
     * @return the alert_state
     */
    public Short getAlert_state() {
        return this.alert_state;
    }

    /**
     * @param alert_state
     *            the alert_state to set
     */
    public void setAlert_state(Short alert_state) {
        this.alert_state = alert_state;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * @param owner
     *            the owner to set
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * @return the suspend_until_utc
     */
    public Long getSuspend_until_utc() {
        return this.suspend_until_utc;
    }

    /**
     * @param suspend_until_utc
     *            the suspend_until_utc to set
     */
    public void setSuspend_until_utc(Long suspend_until_utc) {
        // Setters store the value as given with no range check; toAlertData's lookups decide what
        // an unknown code turns into.
        this.suspend_until_utc = suspend_until_utc;
    }

}
