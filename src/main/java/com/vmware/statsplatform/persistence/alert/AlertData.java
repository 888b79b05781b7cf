/*
 * Holds one persisted alert: its resource, timestamps, type and state, contributing alarms grouped
 * by symptom set, control-state history and run-book entries, written as XML through XStream under
 * the field aliases. Callers fill it through setters and add methods, which create the three
 * collections on first use. initFrom copies another instance field by field, and newer orders two
 * versions by cancel, update and start time. setCancelTimeUTC applies its own rules so a cancel
 * time is normally written once and is never older than the update time. alertFromAlertData
 * flattens the stored data into an AlertBase with one entry per contributing alarm and per
 * non-triggered symptom.
 */
package com.vmware.statsplatform.persistence.alert;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.dataobject.events.AlertBase;
import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NonTriggeredSymptom;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias(value="AlertData")
public class AlertData extends EmbeddedAbstractSerializableData<AlertData>  {

    /**
     * Shared by all instances; only alertFromAlertData logs through it, for a missing resource or
     * missing alarms.
     */
    static Logger logger = LoggerFactory.getLogger( AlertData.class );	

	// identifier to the resource
	@XStreamAlias(value="ResourceID")
	private XDBDocumentID resourceID;

	// alert start time in UTC
	@XStreamAlias(value="StartTimeUTC")
	private long startTimeUTC;

	// last update time in UTC
	@XStreamAlias(value="UpdateTimeUTC")
	private long updateTimeUTC;

	// the time the alert is canceled in UTC
	@XStreamAlias(value="CancelTimeUTC")
	private long cancelTimeUTC;

	// the time the cancellation was handled in UTC
	@XStreamAlias(value="CancelHandledTimeUTC")
	private long cancelHandledTimeUTC;

	// suspended until time in UTC
	@XStreamAlias(value="SuspendedUntilUTC")
	private long suspendUntilUTC;

	// descriptive text of the alert
	@XStreamAlias(value="Info")
	private String info;

	// the alert type
	@XStreamAlias(value="Type")
	private Integer type;

	// the control state
	@XStreamAlias(value="ControlState")
	private CommonConstants.AlertStateEnum controlState;

	// SubType is used to sub categorize the alert within a type
	@XStreamAlias(value="SubType")
	private Integer subType;

	// the alert criticality
	@XStreamAlias(value="AlertLevel")
	private EventConstants.AlertCriticalityEnum alertLevel;

	// the alert status
	@XStreamAlias(value="Status")
	private EventConstants.AlertStatusEnum status;

	// the alert definition ID
	@XStreamAlias(value="AlertDefinitionId")
	private String alertDefinitionId;

	/**
	 * Free text carried into AlertBase by alertFromAlertData and included in equals, hashCode and
	 * toString.
	 */
	@XStreamAlias(value="Impact")
	private String impact;

	// the symptom set represents a symptom set in Alert definition
	@XStreamAlias(value="SymptomSetContributingAlarms")
	private List<SymptomSetContributingAlarm> symptomSetContributingAlarms;

	// sorted history of control states
	@XStreamAlias(value="ControlStateHistory")
	private SortedSet<ControlStateData> controlStateHistory;

	// List of RunBook Entries
	@XStreamAlias(value="RunBook")
	private List<RunBookEntryData> runBook;

	// The reference to the metric violation history document.
	@XStreamAlias(value="MetricViolationHistoryID")
	private XDBDocumentID metricViolationHistoryID;

	// The reference to the the resource health history document.
	@XStreamAlias(value="ResourceHealthHistoryID")
	private XDBDocumentID resourceHealthHistoryID;

	// The UserAccount Id of the alert
	@XStreamAlias(value="UserAccountID")
	private String userAccountID;

	/**
	 * Copied into AlertBase as its attribute key id; also part of equality.
	 */
	@XStreamAlias(value="AttributeKeyID")
	private Integer attributeKeyID;

	// root cause of the alert
	@XStreamAlias(value="RootCauseID")
	private XDBDocumentID rootCauseID;

	@Override
    public ObjectType getObjectType() {
	    return ObjectType.ALERT;
    }

	/**
	 * Builds a new XStream that reads the alias annotations of this class and the four nested data
	 * classes and writes XDBDocumentID values through XDBDocumentIDConverter; a class added to the
	 * XML graph without being listed here is written under its full class name.
	 */
	static public XStream getXStream() {

		XStream xstream = new XStream(new StaxDriver());
		xstream.processAnnotations( new Class[]{
	      AlertData.class,
	      SymptomSetContributingAlarm.class,
	      ContributingAlarmData.class,
	      ControlStateData.class,
		  RunBookEntryData.class
		} );

		xstream.registerConverter(new XDBDocumentIDConverter());

		return xstream;		
	}

	/**
	 * Serialization looks up the XStream registered under the bean name alertDataXStream instead
	 * of building one per call, so SpringService must hold that bean before any AlertData is read
	 * or written.
	 */
	@Override
	protected XStream getXStreamObject() {
		return SpringService.getInstance().getBean("alertDataXStream", XStream.class);
	}

	/**
	 * obj must be an AlertData or the cast throws ClassCastException. The three collections are
	 * shared by reference, not copied, so later changes through either object show in both.
	 */
	@Override
	protected void initFrom(IXDBSerializable obj) {

		AlertData src = (AlertData)obj;
		setId( src.getId() );
		setResourceID(src.getResourceID());
		setUserAccountID(src.getUserAccountID());
		setAttributeKeyID(src.getAttributeKeyID());
		setRootCauseID(src.getRootCauseID());
		setStartTimeUTC(src.getStartTimeUTC());
		setUpdateTimeUTC(src.getUpdateTimeUTC());
		// The update time is copied before the cancel time because setCancelTimeUTC compares
		// against it; if this object already has a non-zero cancel time and historic view mode is
		// off, the source's cancel time is ignored.
		setCancelTimeUTC(src.getCancelTimeUTC());
		setCancelHandledTimeUTC(src.getCancelHandledTimeUTC());
		setSuspendUntilUTC(src.getSuspendUntilUTC());
		setInfo(src.getInfo());
		setStatus(src.getStatus());
		setAlertDefinitionId(src.getAlertDefinitionId());
		setControlState(src.getControlState());
		setAlertLevel(src.getAlertLevel());
		setType(src.getType());
		setSubType(src.getSubType());
		setSymptomSetContributingAlarms(src.getSymptomSetContributingAlarms());
		setControlStateHistory(src.getControlStateHistory());
		setRunBook(src.getRunBook());
		setMetricViolationHistoryID(src.getMetricViolationHistoryID());
		setResourceHealthHistoryID(src.getResourceHealthHistoryID());
		setImpact(src.getImpact());
	}
	
	/**
	 * Uses the same fields in the same order as equals so equal alerts hash alike; changing one
	 * method means changing the other, and HashCodeBuilder rejects even seeds.
	 */
	@Override
    public int hashCode() {
		return new HashCodeBuilder( 237, 15 )
				.append( getId())
				.append( resourceID )
				.append( startTimeUTC )
				.append( updateTimeUTC )
				.append( cancelTimeUTC )
				.append( cancelHandledTimeUTC )
				.append( suspendUntilUTC )
				.append( info )
				.append( type )
				.append( subType )
				.append( controlState )
				.append( alertLevel )
				.append( status )
				.append( alertDefinitionId )
				.append( resourceHealthHistoryID )
				.append( metricViolationHistoryID )
				.append( symptomSetContributingAlarms )
				.append( controlStateHistory )
			    .append( runBook )
			    .append( userAccountID )
			    .append( attributeKeyID )
			    .append( rootCauseID )
			    .append( impact )
		.toHashCode();
	
	}

	/**
	 * Compares every persisted field including the id; collections compare by their own equals, so
	 * the same groups or run-book entries in a different list order make two alerts unequal.
	 */
	@Override
    public boolean equals( Object other ) {

		if( this == other ) {
			return true;
		} 

		if( !( other instanceof AlertData )) {
			return false;
		}

		AlertData o = (AlertData) other;
		return new EqualsBuilder()
			          .append(getId(), o.getId())
			          .append(resourceID, o.resourceID)
			          .append(startTimeUTC, o.startTimeUTC)
					  .append(updateTimeUTC, o.updateTimeUTC)
			          .append(cancelTimeUTC, o.cancelTimeUTC)
			          .append(cancelHandledTimeUTC, o.cancelHandledTimeUTC)
			          .append(suspendUntilUTC, o.suspendUntilUTC)
			          .append(info, o.info)
			          .append(type, o.type)
			          .append(subType, o.subType)
					  .append(controlState, o.controlState)
			          .append(alertLevel, o.alertLevel)
			          .append(status, o.status)
			          .append(alertDefinitionId, o.alertDefinitionId)
			          .append(resourceHealthHistoryID, o.resourceHealthHistoryID)
			          .append(metricViolationHistoryID, o.metricViolationHistoryID)
			          .append(symptomSetContributingAlarms, o.symptomSetContributingAlarms)
			          .append(controlStateHistory, o.controlStateHistory)
					  .append(runBook, o.runBook)
			          .append(userAccountID, o.userAccountID)
			          .append(attributeKeyID, o.attributeKeyID)
			          .append(rootCauseID, o.rootCauseID)
			          .append(impact, o.impact)
			          .isEquals();
	}

	/**
	 * Files the alarm under the group whose symptom-set UUID equals symptomSetId, creating the
	 * list and the group when needed. A null id is replaced by "UNKNOWN", so all alarms without an
	 * id share one group. A new group starts active with a HashSet holding just this alarm.
	 * Example: with groups A and B, an alarm for B joins B, while one for C appends a third group.
	 */
	public void addContributingAlarm( String symptomSetId, ContributingAlarmData alarm ) {

		if( symptomSetContributingAlarms == null ) {
			symptomSetContributingAlarms = new ArrayList<SymptomSetContributingAlarm>();
         }

		if (symptomSetId == null) {
			symptomSetId = "UNKNOWN";
		}

		boolean added = false;
		// Only the first matching group receives the alarm; the loop stops there.
		for( SymptomSetContributingAlarm symptomSetContributingAlarm : symptomSetContributingAlarms ) {
        	if((symptomSetContributingAlarm.getSymptomSetUUID() == null && symptomSetId == null)
        			|| ((symptomSetContributingAlarm.getSymptomSetUUID() != null)
        					&& symptomSetContributingAlarm.getSymptomSetUUID().equals(symptomSetId))) {
        		symptomSetContributingAlarm.addContributingAlarm(alarm);
        		added = true;
        		break;
        	}
		}
		if (!added) {
			SymptomSetContributingAlarm symptomSetContributingAlarm = new SymptomSetContributingAlarm();
			symptomSetContributingAlarm.setActive(true);
			symptomSetContributingAlarm.setSymptomSetUUID(symptomSetId.toString());
			Set<ContributingAlarmData> set = new HashSet<ContributingAlarmData>();
			set.add(alarm);
			symptomSetContributingAlarm.setContributingAlarms(set);
			symptomSetContributingAlarms.add(symptomSetContributingAlarm);
		}
	}

	/**
	 * The set is created once, under a lock on this object with a second null check, so two
	 * threads arriving together do not each install a fresh set and lose an entry; the add itself
	 * runs outside the lock. Entries follow ControlStateData's natural ordering, and one that
	 * compares equal to an existing entry is not added.
	 */
	public void addControlState(ControlStateData state) {
		if( controlStateHistory == null ) {
			synchronized( this ) {
				if( controlStateHistory == null ) {
					controlStateHistory = new TreeSet<ControlStateData>();
				} 
			}
		}

		controlStateHistory.add( state );
	}

	/**
	 * Same lazy creation as addControlState, but a list, so entries keep insertion order and
	 * duplicates.
	 */
	public void addRunBookEntry(RunBookEntryData entry) {
		if( runBook == null ) {
			synchronized( this ) {
				if( runBook == null ) {
					runBook = new ArrayList<RunBookEntryData>();
				} 
			}
		}
		runBook.add( entry );
	}

	public XDBDocumentID getResourceID() {
		return resourceID;
	}

	public void setResourceID( XDBDocumentID resourceID ) {
		this.resourceID = resourceID;
	}

	public long getStartTimeUTC() {
		return startTimeUTC;
	}

	/**
	 * Takes a boxed value so a missing time can be passed; null is stored as 0.
	 */
	public void setStartTimeUTC ( Long startTimeUTC ) {
		this.startTimeUTC = startTimeUTC == null ?
				0 :
					startTimeUTC.longValue();
	}

	public long getUpdateTimeUTC() {
		return updateTimeUTC;
	}

	/**
	 * Null becomes 0, as for the start time.
	 */
	public void setUpdateTimeUTC( Long updateTimeUTC ) {
		this.updateTimeUTC = updateTimeUTC == null ?
				0 :
					updateTimeUTC.longValue();
	}

	public long getCancelTimeUTC() {
		return this.cancelTimeUTC;
	}

	/**
	 * The stored value depends on updateTimeUTC at the moment of the call, so set the update time
	 * first. Outside historic view mode a non-zero cancel time can be neither changed nor cleared
	 * here.
	 */
	public void setCancelTimeUTC(Long cancelTimeUTC) {

		//Guard against multiple cancelTime Updates to an alert; outside historic view mode it is set only once
		if(this.cancelTimeUTC != 0L && !HVMUtils.isHistoricViewModeEnabled) {
			return;
		}

		//A null or zero cancel time clears it
		if(cancelTimeUTC == null || cancelTimeUTC.longValue() == 0)  {
			this.cancelTimeUTC = 0;
			return;
		}

		// With update time 1000, a cancel time of 1200 is stored as is, while 900 with the clock
		// at 5000 stores 5000; with update time 9000 and the clock at 5000, 900 stores 9000, so
		// the result is never below updateTimeUTC.
		if (cancelTimeUTC != null && this.updateTimeUTC <= cancelTimeUTC) {
			this.cancelTimeUTC = cancelTimeUTC.longValue();
		} else {
			//The cancel time is older than the update time, so use the update time or the system timestamp whichever is later
			final long serverTs = System.currentTimeMillis();

			if (this.updateTimeUTC <= serverTs) {
				this.cancelTimeUTC = serverTs;
			} else {
				this.cancelTimeUTC = this.updateTimeUTC;
			}
		}
	}

	public long getCancelHandledTimeUTC() {
		return cancelHandledTimeUTC;
	}

	public void setCancelHandledTimeUTC(long cancelHandledTimeUTC) {
		this.cancelHandledTimeUTC = cancelHandledTimeUTC;
	}

	public long getSuspendUntilUTC() {
		return suspendUntilUTC;
	}

	public void setSuspendUntilUTC(long suspendUntilUTC) {
		this.suspendUntilUTC = suspendUntilUTC;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Maps the stored integer code back to the enum through AlertTypeEnum's own lookup.
	 */
	public CommonConstants.AlertTypeEnum getTypeEnum() {
		return CommonConstants.AlertTypeEnum.getAlertTypeEnumByType(type);
	}

	/**
	 * Stores only the enum's integer code, keeping getType and getTypeEnum consistent; a null enum
	 * throws NullPointerException.
	 */
	public void setType( CommonConstants.AlertTypeEnum type ) {
	    this.type = type.getType();
	}

	public void setType( Integer type ) {
		this.type = type;
	}

	public Integer getSubType() {
		return this.subType;
	}

	public void setSubType(Integer subType) {
		this.subType = subType;
	}

	public CommonConstants.AlertStateEnum getControlState() {
		return this.controlState;
	}

	public void setControlState(CommonConstants.AlertStateEnum controlState) {
		this.controlState = controlState;
	}

	public EventConstants.AlertCriticalityEnum getAlertLevel() {
		return alertLevel;
	}

	public void setAlertLevel(EventConstants.AlertCriticalityEnum alertLevel) {
		this.alertLevel = alertLevel;
	}

	public EventConstants.AlertStatusEnum getStatus() {
		return this.status;
	}

	public void setStatus(EventConstants.AlertStatusEnum status) {
		this.status = status;
	}

	public String getAlertDefinitionId() {
		return alertDefinitionId;
	}

	public void setAlertDefinitionId(String alertDefinitionId) {
		this.alertDefinitionId = alertDefinitionId;
	}

	/**
	 * Returns the live list, possibly null; changes made through it alter this alert and its
	 * equality.
	 */
	public List<SymptomSetContributingAlarm> getSymptomSetContributingAlarms() {
		return symptomSetContributingAlarms;
	}

	public void setSymptomSetContributingAlarms(List<SymptomSetContributingAlarm> contributingAlarms) {
		this.symptomSetContributingAlarms = contributingAlarms;
	}

	public SortedSet<ControlStateData> getControlStateHistory() {
		return controlStateHistory;
	}

	public void setControlStateHistory(SortedSet<ControlStateData> controlStateHistory) {
		this.controlStateHistory = controlStateHistory;
	}

	public List<RunBookEntryData> getRunBook() {
		return runBook;
	}

	public void setRunBook(List<RunBookEntryData> runBook) {
		this.runBook = runBook;
	}

	public XDBDocumentID getMetricViolationHistoryID() {
		return metricViolationHistoryID;
	}

	public void setMetricViolationHistoryID(XDBDocumentID metricViolationHistoryID) {
		this.metricViolationHistoryID = metricViolationHistoryID;
	}

	public XDBDocumentID getResourceHealthHistoryID() {
		return resourceHealthHistoryID;
	}

	public void setResourceHealthHistoryID(XDBDocumentID resourceHealthHistoryID) {
		this.resourceHealthHistoryID = resourceHealthHistoryID;
	}

	public String getUserAccountID() {
		return userAccountID;
	}

	public void setUserAccountID(String userAccountID) {
		this.userAccountID = userAccountID;
	}

	public Integer getAttributeKeyID() {
		return attributeKeyID;
	}

	public void setAttributeKeyID(Integer attributeKeyID) {
		this.attributeKeyID = attributeKeyID;
	}

	public XDBDocumentID getRootCauseID() {
		return rootCauseID;
	}

	public void setRootCauseID(XDBDocumentID rootCauseID) {
		this.rootCauseID = rootCauseID;
	}

	public String getImpact() {
		return impact;
	}

	public void setImpact(String impact) {
		this.impact = impact;
	}

	/**
	 * Lists every field except the id.
	 */
	@Override
    public String toString() {
		return "AlertData [resourceID=" + resourceID + ", startTimeUTC="
				+ startTimeUTC + ", updateTimeUTC=" + updateTimeUTC
				+ ", cancelTimeUTC=" + cancelTimeUTC + ", cancelHandledTimeUTC="
				+ cancelHandledTimeUTC + ", suspendUntilUTC=" + suspendUntilUTC
				+ ", info=" + info + ", type=" + type + ", controlState="
				+ controlState + ", subType=" + subType + ", alertLevel="
				+ alertLevel + ", status=" + status + ", alertDefinitionId="
				+ alertDefinitionId + ", symptomSetContributingAlarms="
				+ symptomSetContributingAlarms + ", impact=" + impact
				+ ", controlStateHistory=" + controlStateHistory
				+ ", runBook=" + runBook + ", metricViolationHistoryID="
				+ metricViolationHistoryID + ", resourceHealthHistoryID="
				+ resourceHealthHistoryID + ", userAccountID=" + userAccountID
				+ ", attributeKeyID=" + attributeKeyID + ", rootCauseID="
				+ rootCauseID + "]";
	}

	/**
	 * Compares cancel time first, then update time, then start time, and is true only when this
	 * one is strictly later. Example: both uncancelled (0) with update times 200 and 100 gives
	 * true, and identical times give false.
	 */
	@Override
    public boolean newer( AlertData other ) {
		return new CompareToBuilder()
		.append( cancelTimeUTC, other.cancelTimeUTC )
		.append( updateTimeUTC, other.updateTimeUTC )
		.append( startTimeUTC, other.startTimeUTC )
		.toComparison() > 0;
	}
	
	//Converts an AlertData into an AlertBase
	public static AlertBase alertFromAlertData( AlertData ad ) {
		// A null input gives null. Alert level and status must be set because their codes are read
		// without a null check; a missing resource id is only logged and left unset.
		if( ad == null ) return null;

		AlertBase alert = new AlertBase();

		alert.setAlertID( ad.getId() );
		alert.setCriticality( ad.getAlertLevel().getLevel() );
		if( ad.getResourceID() != null ) {
			alert.setResourceId( ad.getResourceID().getInternalId() );
		}
		else {
			logger.warn( "ResourceId for alert not set as it was null" );
		}
		alert.setStartDate( ad.getStartTimeUTC() );
		alert.setUpdateDate( ad.getUpdateTimeUTC() );
		alert.setStatus( ad.getStatus().getStatus() );
		if( ad.getAlertDefinitionId() != null ) {
			alert.setAlertDefinitionId( ad.getAlertDefinitionId() );
		}
		
		alert.setImpact(ad.getImpact());
    	alert.setType(ad.getType());
    	alert.setSubtype(ad.getSubType());
		alert.setInfo( ad.getInfo() );
		alert.setAttributeKeyId( ad.getAttributeKeyID() );
		alert.setControlState( ad.getControlState() );	
		alert.setSuspendUntilUTC( ad.getSuspendUntilUTC() );

		// Each contributing alarm and each non-triggered symptom becomes its own AlertBase entry
		// repeating its group's UUID, active flag and statistics, so a group with two alarms and
		// one non-triggered symptom yields three entries. Both sets are iterated directly and must
		// be non-null in every group.
		List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms();
		if( symptomSetContributingAlarms != null ) {
			for( SymptomSetContributingAlarm symptomSetContributingAlarm : symptomSetContributingAlarms ) {
				Set<ContributingAlarmData> contributingAlarms = symptomSetContributingAlarm.getContributingAlarms();

				for( ContributingAlarmData contributingAlarm : contributingAlarms ) {
					alert.addActiveAlarm( symptomSetContributingAlarm.getSymptomSetUUID(),
							symptomSetContributingAlarm.isActive(),
							symptomSetContributingAlarm.getStatistics(),
							contributingAlarm.getAlarmID(),
							contributingAlarm.getSymptomDefIds(),
							contributingAlarm.getResourceId() );
				}

				Set<NonTriggeredSymptom> nonTrigSymptoms =	symptomSetContributingAlarm.getNonTriggeredSymptoms();

				for( NonTriggeredSymptom nonTrigSymptom : nonTrigSymptoms ) {
					alert.addNonTrigSymptom( symptomSetContributingAlarm.getSymptomSetUUID(),
							symptomSetContributingAlarm.isActive(),
							symptomSetContributingAlarm.getStatistics(),
							nonTrigSymptom.getSymptomDefId(),
							nonTrigSymptom.getMetricKey(),
							nonTrigSymptom.getResourceId() );
				}
			}
		}
		else 
		{
			// A missing group list is logged as an error, yet the alert is still returned with its
			// other fields filled.
			logger.error( "Alert does not contain any alarms" );
		}

		return alert;
	}
}
