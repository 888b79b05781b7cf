/*
 * Maps an alarm between its object form and a flat row of boxed scalar fields. The constructor
 * reads an AlarmData and stores enumerations as numbers: the criticality level, the event type
 * ordinal and the symptom classification. It stores nested objects (violation, fault or
 * notification info, all symptom definition ids) as text produced by AlarmBlobDataTypesSupport.
 * toAlarmData reverses this, using the same helper for the text fields and
 * IResourceDataCachingService to turn the stored integer resource id back into a document id. The
 * no-arg constructor and setters let the fields be filled one at a time before toAlarmData is
 * called.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.alarm.FaultAlarmInfo;
import com.vmware.vcops.platform.common.alarm.NotificationAlarmInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmDataSqlImpl {
	
	private static final Logger logger = LoggerFactory.getLogger(AlarmDataSqlImpl.class);

	String	alarm_id;
	
	/**
	 * Internal integer resource id; toAlarmData must map it back through the caching service, and
	 * a miss there drops the whole alarm.
	 */
	Integer	resource_id;

	/**
	 * Level number of the alarm's criticality enum narrowed to short, or null when the alarm had
	 * no level.
	 */
	Short	criticality;

	String	message_info;

	Long	start_time_utc;

	Long	update_time_utc;

	Long	cancel_time_utc;
	
	String	symptom_def_id;
	
	String	symptom_id;
	
	/**
	 * Holds the symptom classification when the alarm has a symptom type, otherwise the plain
	 * alarm type; subtype is set only in the first case, so a non-null subtype marks type as a
	 * classification.
	 */
	Short	type;
	Short	subtype;
	
	Boolean	is_kpi;
	Boolean	is_external;
	Boolean	is_local;
	
	Short	origin_type;
	/**
	 * Ordinal of CommonConstants.EventTypes, so reordering or inserting enum constants changes the
	 * meaning of values already stored.
	 */
	Short	event_type;
	
	/**
	 * Metric key ids taken out of the violation; toAlarmData never reads them back, because the
	 * full violation is rebuilt from the violation text.
	 */
	Integer attr_key_id;
	Integer target_attr_key_id;
	
	String violation;
	
	String all_symptom_def_ids;
	
	/**
	 * Holds either fault info with fault devices or notification info; which decoder applies on
	 * read is chosen by event_type.
	 */
	String fault_info;
	
	public AlarmDataSqlImpl(AlarmData alarm, AlarmBlobDataTypesSupport helper) {
		// Only the UUID part of the id is kept; toAlarmData rebuilds it as an ALARM document id
		// with a null third argument.
		alarm_id = alarm.getId().getUUID();
		
		// getId and getResourceId are dereferenced without a check, so both must be non-null here.
		resource_id = alarm.getResourceId().getInternalId();
		
		if (alarm.alarmLevel != null) {
			// Narrowing cast: a level outside the short range would wrap, e.g. 40000 becomes
			// -25536.
			criticality = (short)alarm.alarmLevel.getLevel();
		}
		
		message_info 		= alarm.messageInfo;
		start_time_utc 		= alarm.startTimeUTC;
		update_time_utc 	= alarm.updateTimeUTC;
		cancel_time_utc 	= alarm.cancelTimeUTC;
		symptom_def_id		= alarm.getSymptomDefinitionId();
		
		if (alarm.symptomId != null) {
			symptom_id = alarm.symptomId.getUUID();
		}
		
		// Plain alarm type first; a present symptom type then overwrites it with its
		// classification, and only in that case is subtype filled.
		type = (short)alarm.alarmType;
		
		if (alarm.symptomType != null) {
			type = (short)alarm.symptomType.getClassification();
			subtype = (short)alarm.symptomType.getSubClassification();
		}
		
		is_kpi		= alarm.isKpi();
		is_external = alarm.isExternal;
		is_local	= alarm.isLocal;
		
		if (alarm.originType != null) {
			origin_type = alarm.originType.shortValue();
		}
		
		if (alarm.getType() != null) {
			event_type = (short)alarm.getType().ordinal();
		}
		Violation alarmViolation = alarm.getViolation();
		if (alarmViolation != null) {
			// The whole violation goes into the text field; the key ids below are extra copies of
			// values inside it.
			violation = helper.toClob(alarmViolation);
			if (alarmViolation instanceof MetricViolation){
				attr_key_id = ((MetricViolation)alarmViolation).getMetricKeyId();
			} else if (alarmViolation instanceof ComparisonSymptomViolation) {
				MetricViolation metricViolation = ((ComparisonSymptomViolation)alarmViolation).getMetricViolation();
				if (metricViolation != null){
					attr_key_id = metricViolation.getMetricKeyId();
					target_attr_key_id = ((ComparisonSymptomViolation)alarmViolation).getTargetMetricKeyId();
				}
			}
		}
		
		all_symptom_def_ids = helper.toClob(alarm.getAllSymptomDefintionIds());
		
		// Guarded so the string concatenation and extra getAlarmInfo calls are skipped when debug
		// logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Processing alarm: " + message_info + ", " + alarm.getType() + ", " + alarm.getAlarmInfo());
		}
		
		// FAULT alarms with FaultAlarmInfo store that info together with the fault devices; other
		// alarms store only NotificationAlarmInfo. Fault devices with null alarm info match
		// neither branch and leave fault_info null.
		if (alarm.getAlarmInfo() != null || alarm.getFaultDevices() != null) {
			if (alarm.getType() == CommonConstants.EventTypes.FAULT && alarm.getAlarmInfo() instanceof FaultAlarmInfo) {
				fault_info = helper.toClob(new AlarmBlobDataTypesSupport.AlarmDataFaultInfo((FaultAlarmInfo)alarm.getAlarmInfo(), alarm.getFaultDevices()));
			} else if (alarm.getAlarmInfo() instanceof NotificationAlarmInfo) {
				fault_info = helper.toClob((NotificationAlarmInfo)alarm.getAlarmInfo());
			}
		}
	}
	
	public AlarmData toAlarmData(AlarmBlobDataTypesSupport helper, IResourceDataCachingService cacheService) {
		AlarmData retVal = new AlarmData();
		XDBDocumentID id = new XDBDocumentID(ObjectType.ALARM, alarm_id, null);
		retVal.setId(id);
		
		// A cache miss returns null for the whole alarm, discarding the id already set, so callers
		// must skip null results.
		XDBDocumentID resourceId = cacheService.getIdByIntegerId(resource_id);
		if (resourceId == null) {
			return null;
		}
		retVal.setResourceId(resourceId);
		
		if (criticality != null) {
			// Turns the stored level number back into the criticality enum via its level lookup.
			EventConstants.AlertCriticalityEnum alarmLevel = EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(criticality.shortValue());
			retVal.setAlarmLevel(alarmLevel);
		}
		
		retVal.setMessageInfo(message_info);
		retVal.setStartTimeUTC(start_time_utc);
		retVal.setUpdateTimeUTC(update_time_utc);
		// In historic view mode, times lying in the future are hidden
		if (HVMUtils.isHistoricViewModeEnabled) {
			if (cancel_time_utc != null && cancel_time_utc > System.currentTimeMillis()) {
				retVal.setCancelTimeUTC(0L);
			} else {
				retVal.setCancelTimeUTC(cancel_time_utc);
			}
			if (update_time_utc != null && update_time_utc > System.currentTimeMillis()) {
				// Relies on the start time having been set above, so this block must stay after
				// setStartTimeUTC.
				retVal.setUpdateTimeUTC(retVal.getStartTimeUTC());
			}
		} else {
			retVal.setCancelTimeUTC(cancel_time_utc);
		}
		retVal.setSymptomDefinitionId(symptom_def_id);
		
		// An empty string is treated like null, so no symptom id is set.
		if (symptom_id != null && !symptom_id.isEmpty()) {
			XDBDocumentID symptomId = new XDBDocumentID(ObjectType.SYMPTOM, symptom_id, null);
			retVal.setSymptomId(symptomId);
		}
		
		if (type != null) {
			retVal.setAlarmType(type.shortValue());

			// The symptom type is rebuilt only when a subtype was stored, which the constructor
			// does only for alarms that had a symptom type.
			if (subtype != null) {
				SymptomTypeData symptomType = new SymptomTypeData();
				symptomType.setClassification(type.shortValue());
				symptomType.setSubClassification(subtype.shortValue());
				retVal.setSymptomType(symptomType);
			}
		}
		
		retVal.setKpi(is_kpi);
		retVal.setExternal(is_external);
		retVal.setLocal(is_local);
		// Widens the stored short back to the Integer form AlarmData takes; null stays null.
		retVal.setOriginType(origin_type != null ? new Integer(origin_type.shortValue()) : null);
		CommonConstants.EventTypes eventType = null;
		if (event_type != null) {
			// The stored ordinal indexes values(); a number outside 0 to values().length - 1
			// throws ArrayIndexOutOfBoundsException.
			eventType = CommonConstants.EventTypes.values()[(int)event_type.shortValue()];
			retVal.setType(eventType);
		}
		
		if (violation != null && !violation.isEmpty()) {
			retVal.setViolation(helper.fromClobToViolation(violation));
		}
		
		// Depends on eventType decoded above: FAULT reads the combined fault info and devices,
		// while every other type, including a null event type, reads notification info.
		if (fault_info != null && !fault_info.isEmpty()) {
			if (eventType == CommonConstants.EventTypes.FAULT) {
				AlarmBlobDataTypesSupport.AlarmDataFaultInfo info = helper.fromClobToAlarmDataFaultInfo(fault_info);
				retVal.setAlarmInfo(info.faultInfo);
				retVal.setFaultDevices(info.faultDevices);
			} else {
				retVal.setAlarmInfo(helper.fromClobToNotificationAlarmInfo(fault_info));
			}
		}
		
		if (all_symptom_def_ids != null && !all_symptom_def_ids.isEmpty()) {
			retVal.setAllSymptomDefintionIds(helper.fromClobToAllSymptomViolations(all_symptom_def_ids));
		}
		return retVal;
	}
	
	/**
	 * Leaves every field null so the setters can fill them before toAlarmData is called.
	 */
	public AlarmDataSqlImpl() {}
	
	/**
	 * Plain accessors with no conversion, so set values must already be in the stored encoding,
	 * e.g. event_type as an EventTypes ordinal and violation as helper text.
	 */
	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String alarm_id) {
		this.alarm_id = alarm_id;
	}

	public Integer getResource_id() {
		return resource_id;
	}

	public void setResource_id(Integer resource_id) {
		this.resource_id = resource_id;
	}

	public Short getCriticality() {
		return criticality;
	}

	public void setCriticality(Short criticality) {
		this.criticality = criticality;
	}

	public String getMessage_info() {
		return message_info;
	}

	public void setMessage_info(String message_info) {
		this.message_info = message_info;
	}

	public Long getStart_time_utc() {
		return start_time_utc;
	}

	public void setStart_time_utc(Long start_time_utc) {
		this.start_time_utc = start_time_utc;
	}

	public Long getUpdate_time_utc() {
		return update_time_utc;
	}

	public void setUpdate_time_utc(Long update_time_utc) {
		this.update_time_utc = update_time_utc;
	}

	public Long getCancel_time_utc() {
		return cancel_time_utc;
	}

	public void setCancel_time_utc(Long cancel_time_utc) {
		this.cancel_time_utc = cancel_time_utc;
	}

	public String getSymptom_def_id() {
		return symptom_def_id;
	}

	public void setSymptom_def_id(String symptom_def_id) {
		this.symptom_def_id = symptom_def_id;
	}

	public String getSymptom_id() {
		return symptom_id;
	}

	public void setSymptom_id(String symptom_id) {
		this.symptom_id = symptom_id;
	}

	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}

	public Short getSubtype() {
		return subtype;
	}

	public void setSubtype(Short subtype) {
		this.subtype = subtype;
	}
	
	public Boolean getIs_kpi() {
		return is_kpi;
	}

	public void setIs_kpi(Boolean is_kpi) {
		this.is_kpi = is_kpi;
	}

	public Boolean getIs_external() {
		return is_external;
	}

	public void setIs_external(Boolean is_external) {
		this.is_external = is_external;
	}

	public Boolean getIs_local() {
		return is_local;
	}

	public void setIs_local(Boolean is_local) {
		this.is_local = is_local;
	}

	public Short getOrigin_type() {
		return origin_type;
	}

	public void setOrigin_type(Short origin_type) {
		this.origin_type = origin_type;
	}

	public Short getEvent_type() {
		return event_type;
	}

	public void setEvent_type(Short event_type) {
		this.event_type = event_type;
	}

	public Integer getAttr_key_id() {
		return attr_key_id;
	}

	public void setAttr_key_id(Integer attr_key_id) {
		this.attr_key_id = attr_key_id;
	}

	public Integer getTarget_attr_key_id() {
		return target_attr_key_id;
	}

	public void setTarget_attr_key_id(Integer target_attr_key_id) {
		this.target_attr_key_id = target_attr_key_id;
	}

	public String getViolation() {
		return violation;
	}

	public void setViolation(String violation) {
		this.violation = violation;
	}

	public String getAll_symptom_def_ids() {
		return all_symptom_def_ids;
	}

	public void setAll_symptom_def_ids(String all_symptom_def_ids) {
		this.all_symptom_def_ids = all_symptom_def_ids;
	}

	public String getFault_info() {
		return fault_info;
	}

	public void setFault_info(String fault_info) {
		this.fault_info = fault_info;
	}
	
}
