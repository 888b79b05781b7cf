// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dataobject.events;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An alert as handed to the analytics side, with the alarms and symptoms behind it. */
public class AlertBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One triggered symptom (alarm) of a symptom set of the alert. */
    public static class ActiveAlarm implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String symptomSetId;
        public final boolean symptomSetActive;
        public final Statistics statistics;
        public final XDBDocumentID alarmId;
        public final List<String> symptomDefinitionIds;
        public final int resourceId;

        ActiveAlarm(String symptomSetId, boolean symptomSetActive, Statistics statistics, XDBDocumentID alarmId,
                List<String> symptomDefinitionIds, int resourceId) {
            this.symptomSetId = symptomSetId;
            this.symptomSetActive = symptomSetActive;
            this.statistics = statistics;
            this.alarmId = alarmId;
            this.symptomDefinitionIds = symptomDefinitionIds;
            this.resourceId = resourceId;
        }
    }

    /** One symptom of a symptom set of the alert that has not triggered. */
    public static class NonTriggeredSymptom implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String symptomSetId;
        public final boolean symptomSetActive;
        public final Statistics statistics;
        public final String symptomDefinitionId;
        public final String metricKey;
        public final int resourceId;

        NonTriggeredSymptom(String symptomSetId, boolean symptomSetActive, Statistics statistics,
                String symptomDefinitionId, String metricKey, int resourceId) {
            this.symptomSetId = symptomSetId;
            this.symptomSetActive = symptomSetActive;
            this.statistics = statistics;
            this.symptomDefinitionId = symptomDefinitionId;
            this.metricKey = metricKey;
            this.resourceId = resourceId;
        }
    }

    private XDBDocumentID alertID;
    private int criticality;
    private Integer resourceId;
    private long startDate;
    private long updateDate;
    private int status;
    private String alertDefinitionId;
    private String impact;
    private Integer type;
    private Integer subtype;
    private String info;
    private Integer attributeKeyId;
    private CommonConstants.AlertStateEnum controlState;
    private long suspendUntilUTC;
    private final List<ActiveAlarm> activeAlarms = new ArrayList<ActiveAlarm>();
    private final List<NonTriggeredSymptom> nonTriggeredSymptoms = new ArrayList<NonTriggeredSymptom>();

    public void setAlertID(XDBDocumentID alertID) {
        this.alertID = alertID;
    }

    public void setCriticality(int criticality) {
        this.criticality = criticality;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAlertDefinitionId(String alertDefinitionId) {
        this.alertDefinitionId = alertDefinitionId;
    }

    public void setImpact(String impact) {
        this.impact = impact;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setAttributeKeyId(Integer attributeKeyId) {
        this.attributeKeyId = attributeKeyId;
    }

    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    public void setSuspendUntilUTC(long suspendUntilUTC) {
        this.suspendUntilUTC = suspendUntilUTC;
    }

    public void addActiveAlarm(String symptomSetId, boolean symptomSetActive, Statistics statistics,
            XDBDocumentID alarmId, List<String> symptomDefinitionIds, int resourceId) {
        activeAlarms.add(new ActiveAlarm(symptomSetId, symptomSetActive, statistics, alarmId,
                symptomDefinitionIds, resourceId));
    }

    public void addNonTrigSymptom(String symptomSetId, boolean symptomSetActive, Statistics statistics,
            String symptomDefinitionId, String metricKey, int resourceId) {
        nonTriggeredSymptoms.add(new NonTriggeredSymptom(symptomSetId, symptomSetActive, statistics,
                symptomDefinitionId, metricKey, resourceId));
    }
}
