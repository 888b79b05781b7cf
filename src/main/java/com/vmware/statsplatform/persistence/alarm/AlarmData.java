/*
 * Holds one persisted alarm, serialized to and from XML by XStream, with each annotation giving
 * the element name a field is written under. initFrom copies another instance field by field, and
 * equals and hashCode compare the same field list. The symptom is kept as an id plus a cache that
 * getSymptom fills on demand from the symptom data service and that setSymptomId clears.
 * setCancelTimeUTC is write-once and depends on updateTimeUTC being set first. getAttributeKeyIds
 * and getAttributeKeys read metric keys out of the violation according to the event type, and
 * newer orders two alarms by their timestamps.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamInclude;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.common.violation.EventViolation;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.MultipleViolation;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.StringViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.alarm.AlarmInfo;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XStreamInclude makes processAnnotations also read the annotations of these violation subclasses,
 * so they serialize under their own aliases when stored in the violation field.
 */
@XStreamAlias(value = "AlarmData")
@XStreamInclude(value = { NumericViolation.class, StringViolation.class, MultipleViolation.class, EventViolation.class })
public class AlarmData extends EmbeddedAbstractSerializableData<AlarmData> {
   static Logger     logger          = LoggerFactory.getLogger(AlarmData.class);
   @XStreamAlias(value = "ResourceId")
   XDBDocumentID     resourceId;
   @XStreamAlias(value = "StartTimeUTC")
   long              startTimeUTC    = 0;
   @XStreamAlias(value = "UpdateTimeUTC")
   long              updateTimeUTC   = 0;
   @XStreamAlias(value = "CancelTimeUTC")
   long              cancelTimeUTC   = 0;
   @XStreamAlias(value = "SymptomID")
   XDBDocumentID     symptomId;
   // Cache of the symptom looked up from symptomId; it is left out of the XML and out of equals
   // and hashCode, so a loaded and an unloaded copy still compare equal.
   @XStreamOmitField
   SymptomData       symptom;
   @XStreamAlias(value = "SymptomType")
   SymptomTypeData   symptomType;

   // The alias is the XML element name as written, so changing its spelling changes the serialized
   // form and how existing documents map back to this field.
   @XStreamAlias(value = "MesasgeInfo")
   String            messageInfo;
   @XStreamAlias(value = "IsKPI")
   Boolean           kpi;
   @XStreamAlias(value = "AlarmType")
   int               alarmType;
   @XStreamAlias(value = "AlarmLevel")
   EventConstants.AlertCriticalityEnum     alarmLevel;
   @XStreamAlias(value = "FingerPrintCaptured")
   boolean           fingerprintCaptured = false;
   @XStreamAlias(value = "IsExternal")
   Boolean           isExternal;
   @XStreamAlias(value = "IsLocal")
   Boolean           isLocal;
   @XStreamAlias(value = "OriginType")
   Integer           originType;
   // With no alias this field is serialized under its Java field name.
   AlarmInfo         alarmInfo;

   // An implicit collection writes each device as its own FaultDevices element, with no wrapping
   // element for the set.
   @XStreamImplicit(itemFieldName = "FaultDevices")
   Set<FaultAlarmDevice> faultDevices;

   @XStreamAlias("EventType")
   private CommonConstants.EventTypes type;//event type, identifies the violation type.
   // Starts as the empty string, and the setter ignores null, so a value assigned through the
   // setter is never null.
   @XStreamAlias("SymptomDefinitionId")
   private String                    symptomDefinitionId = "";
   @XStreamAlias("Condition")
   private Violation violation;//The threshold config and origin value and time span when the alarm trigger.
   @XStreamAlias("Duration")
   private long duration;  //The symptom durationSeconds config of the alarm.

   // Has no alias, so it is serialized under its field name; it is part of equals and hashCode but
   // not of toString.
   private List<String>              allSymptomDefintionIds;

   @Override
   public ObjectType getObjectType() {
      return ObjectType.ALARM;
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // Throws ClassCastException if obj is not an AlarmData.
      AlarmData other = (AlarmData) obj;
      setId(other.getId());
      setAlarmLevel(other.getAlarmLevel());
      setAlarmType(other.getAlarmType());
      setStartTimeUTC(other.getStartTimeUTC());
      setUpdateTimeUTC(other.getUpdateTimeUTC());
      // Must come after setUpdateTimeUTC, because setCancelTimeUTC checks the new value against
      // updateTimeUTC. Since the setter is write-once, a nonzero cancel time already on this
      // instance is kept rather than overwritten.
      setCancelTimeUTC(other.getCancelTimeUTC());
      setMessageInfo(other.getMessageInfo());
      setOriginType(other.getOriginType());
      setResourceId(other.getResourceId());
      // Going through the setter clears the cached symptom unless the id is unchanged, so a stale
      // symptom is not carried over.
      setSymptomId(other.getSymptomId());
      setSymptomType(other.getSymptomType());
      setKpi(other.isKpi());
      setExternal(other.isExternal());
      setFingerprintCaptured(other.isFingerprintCaptured());
      setLocal(other.isLocal());
      setAlarmInfo(other.getAlarmInfo());
      setFaultDevices(other.getFaultDevices());
      setType(other.getType());
      setSymptomDefinitionId(other.getSymptomDefinitionId());
      setViolation(other.getViolation());
      setDuration(other.getDuration());
      // Copies the list reference, so both instances share one list.
      setAllSymptomDefintionIds(other.allSymptomDefintionIds);
   }

   @Override
   public boolean equals(Object obj) {
      // instanceof is false for null, so equals(null) returns false.
      if (!(obj instanceof AlarmData)) {
         return false;
      } else {
         AlarmData o = (AlarmData) obj;
         // Compares values through the getters, with null-safe equality for object fields and
         // plain equality for primitives.
         return new EqualsBuilder().
               append(getId(), o.getId()).
               append(getAlarmLevel(), o.getAlarmLevel())
               .append(getAlarmType(), o.getAlarmType())
               .append(getStartTimeUTC(), o.getStartTimeUTC())
               .append(getUpdateTimeUTC(), o.getUpdateTimeUTC())
               .append(getCancelTimeUTC(), o.getCancelTimeUTC())
               .append(getMessageInfo(), o.getMessageInfo())
               .append(getOriginType(), o.getOriginType())
               .append(getResourceId(), o.getResourceId())
               .append(getSymptomId(), o.getSymptomId())
               .append(getSymptomType(), o.getSymptomType())
               .append(isKpi(), o.isKpi())
               .append(isExternal(), o.isExternal())
               .append(isFingerprintCaptured(), o.isFingerprintCaptured())
               .append(isLocal(), o.isLocal())
               .append(getAlarmInfo(), o.getAlarmInfo())
               .append(getType(), o.getType())
               .append(getSymptomDefinitionId(), o.getSymptomDefinitionId())
               .append(getViolation(), o.getViolation())
               .append(getDuration(), o.getDuration())
               .append(getAllSymptomDefintionIds(), o.getAllSymptomDefintionIds()).isEquals();
      }
   }

   @Override
   public int hashCode() {
      // Appends the same values as equals, so equal alarms produce equal hash codes;
      // HashCodeBuilder requires both seed numbers to be odd.
      return new HashCodeBuilder(37, 11).
      append(getId()).
      append(getAlarmLevel())
      .append(getAlarmType())
      .append(getStartTimeUTC())
      .append(getUpdateTimeUTC())
      .append(getCancelTimeUTC())
      .append(getMessageInfo())
      .append(getOriginType())
      .append(getResourceId())
      .append(getSymptomId())
      .append(getSymptomType())
      .append(isKpi())
      .append(isExternal())
      .append(isFingerprintCaptured())
      .append(isLocal())
      .append(getAlarmInfo())
      .append(getType())
      .append(getSymptomDefinitionId())
      .append(getViolation())
      .append(getDuration())
      .append(getAllSymptomDefintionIds()).toHashCode();
   }

   // Builds a StaX-based XStream that has read the aliases in this class and its included types
   // and can convert XDBDocumentID values.
   public static XStream getXStream() {
      XStream xstream = new XStream(new StaxDriver());
      xstream.processAnnotations(AlarmData.class);
      xstream.registerConverter(new XDBDocumentIDConverter());
      return xstream;
   }

   @Override
   protected XStream getXStreamObject() {
      // Fetches a shared XStream bean from the Spring context rather than building one with
      // getXStream on every call.
      return SpringService.getInstance().getBean("alarmDataXStream", XStream.class);
   }

   public List<String> getAllSymptomDefintionIds() {
      return allSymptomDefintionIds;
   }

   public void setAllSymptomDefintionIds(List<String> allSymptomDefintionIds) {
      this.allSymptomDefintionIds = allSymptomDefintionIds;
   }

   // lazily loads the symptom from the symptom data service
   public SymptomData getSymptom() {
      // Locks the same monitor as setSymptomId, so a fetch cannot interleave with a change of id
      // and cache a symptom for the old id.
      synchronized(this) {
         if(symptom != null){
            return symptom;
         }
         // Fetches only when an id is set. If the service returns null, the cache stays empty and
         // the next call tries again.
         if (symptom == null && symptomId != null) {
            symptom = ((ISymptomDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.SYMPTOM)).fetchById(symptomId);
         }
      }
      return symptom;
   }

   public void setSymptomId(XDBDocumentID symptomId) {
      synchronized (this) {
         // A repeated call with an equal id keeps the cache; any other id, including null,
         // replaces the id and drops the cached symptom.
         if(this.symptomId != null && this.symptomId.equals(symptomId)){
            return;
         }
         this.symptomId = symptomId;
         this.symptom = null;
      }
   }

   public SymptomTypeData getSymptomType() {
      return symptomType;
   }

   public void setSymptomType(SymptomTypeData symptomType) {
      this.symptomType = symptomType;
   }

   public XDBDocumentID getResourceId() {
      return resourceId;
   }

   public void setResourceId(XDBDocumentID resourceId) {
      this.resourceId = resourceId;
   }

   public long getStartTimeUTC() {
      return startTimeUTC;
   }

   public void setStartTimeUTC(Long startTimeUTC) {
      // A null time is stored as 0, the same value the field starts with.
      this.startTimeUTC = startTimeUTC == null ? 0 : startTimeUTC.longValue();
   }

   public long getUpdateTimeUTC() {
      return updateTimeUTC;
   }

   public void setUpdateTimeUTC(Long updateTimeUTC) {
      this.updateTimeUTC = updateTimeUTC == null ? 0 : updateTimeUTC.longValue();
   }

   public long getCancelTimeUTC() {
      return cancelTimeUTC;
   }

   public void setCancelTimeUTC(Long cancelTimeUTC) {
      // Once a nonzero cancel time is stored, later calls have no effect.
      if (this.cancelTimeUTC != 0) { // If its been set not need to place again
         return;
      }

      // Null or 0 leaves the alarm uncancelled, so a later call can still set the time.
      if (cancelTimeUTC == null || cancelTimeUTC.longValue() == 0) {
         this.cancelTimeUTC = 0;
         return;
      }

      // safe thing or client provides is not later then update timeUTC.
      if (cancelTimeUTC != null && this.updateTimeUTC <= cancelTimeUTC ) {
         this.cancelTimeUTC = cancelTimeUTC.longValue();
         return;
      }

      // what client passed us is earlier than updateTimeUTC, so first try if current timeUTC is later then updateTimeUTC...
      long serverTs = System.currentTimeMillis();
      if (this.updateTimeUTC <= serverTs) {
         this.cancelTimeUTC = serverTs;
      } else {
         // Well extreme case .... just return the last updateTimeUTC
         this.cancelTimeUTC = this.updateTimeUTC;
      }
   }

   public XDBDocumentID getSymptomId() {
      return symptomId;
   }

   public String getMessageInfo() {
      return messageInfo;
   }

   public void setMessageInfo(String messageInfo) {
      this.messageInfo = messageInfo;
   }

   public Boolean isKpi() {
      return kpi;
   }

   public void setKpi(Boolean kpi) {
      this.kpi = kpi;
   }

   public int getAlarmType() {
      return alarmType;
   }

   public void setAlarmType(int alarmType) {
      this.alarmType = alarmType;
   }

   public boolean isFingerprintCaptured() {
      return fingerprintCaptured;
   }

   public void setFingerprintCaptured(boolean fingerprintCaptured) {
      this.fingerprintCaptured = fingerprintCaptured;
   }

   public EventConstants.AlertCriticalityEnum getAlarmLevel() {
      return alarmLevel;
   }

   public void setAlarmLevel(EventConstants.AlertCriticalityEnum alarmLevel) {
      this.alarmLevel = alarmLevel;
   }

   public Boolean isExternal() {
      return isExternal;
   }

   public void setExternal(Boolean external) {
      isExternal = external;
   }

   public Boolean isLocal() {
      return isLocal;
   }

   public void setLocal(Boolean local) {
      isLocal = local;
   }

   public Integer getOriginType() {
      return originType;
   }

   public void setOriginType(Integer originType) {
      this.originType = originType;
   }

   public AlarmInfo getAlarmInfo() {
      return alarmInfo;
   }

   public void setAlarmInfo(AlarmInfo alarmInfo) {
      this.alarmInfo = alarmInfo;
   }

   /**
    * Get symptom definition id which identify the symptom definition for the alert.
    */
   public String getSymptomDefinitionId() {
      return symptomDefinitionId;
   }

   /**
    * set the symptom definition id; null is ignored.
    */
   public void setSymptomDefinitionId(String symptomDefId) {
      if (symptomDefId != null) {
         this.symptomDefinitionId = symptomDefId;
      }
   }

   /**
    * get symptom event type.
    */
   public CommonConstants.EventTypes getType() {
      return type;
   }

   /**
    * set symptom event type.
    */
   public void setType(CommonConstants.EventTypes type) {
      this.type = type;
   }

   /**
    * Get the violation
    */
   public Violation getViolation() {
      return violation;
   }

   /**
    * Set the violation
    */
   public void setViolation(Violation violation) {
      this.violation = violation;
   }

   public Set<FaultAlarmDevice> getFaultDevices() {
      return faultDevices;
   }

   public void setFaultDevices(Set<FaultAlarmDevice> faultDevices) {
      this.faultDevices = faultDevices;
   }

   /**
    * Get the durationSeconds
    */
   public long getDuration() {
      return duration;
   }

   /**
    * Set the durationSeconds
    */
   public void setDuration(long duration) {
      this.duration = duration;
   }

   /**
    * Get the attribute key ids of the violation.
    */
   public List<Integer> getAttributeKeyIds() {
      // Event types other than VALUE, COMPOSITEVALUE and COMPARISONVALUE, including null, return
      // an empty list.
      List<Integer> attributeIds = new ArrayList<Integer>();
      if (type == CommonConstants.EventTypes.VALUE) {
         // The assert is checked only when assertions are enabled; otherwise a violation of
         // another class fails at the cast with ClassCastException.
         assert (violation instanceof MetricViolation);
         MetricViolation mviolation = (MetricViolation) violation;
         attributeIds.add(mviolation.getMetricKeyId());
      } else if (type == CommonConstants.EventTypes.COMPOSITEVALUE) {
         assert (violation instanceof MultipleViolation);
         MultipleViolation mviolation = (MultipleViolation) violation;
         List<MetricViolation> violations = mviolation.getViolations();
         for(MetricViolation violation: violations) {
            int attributeId = violation.getMetricKeyId();
            // Keeps only the first occurrence of each id, in order, so ids 5, 7, 5 give [5, 7].
            if (attributeIds.contains(attributeId)) {
               continue;
            } else {
               attributeIds.add(attributeId);
            }
         }
      } else if (type == CommonConstants.EventTypes.COMPARISONVALUE) {
         assert (violation instanceof ComparisonSymptomViolation);
         ComparisonSymptomViolation cviolation = (ComparisonSymptomViolation) violation;
         MetricViolation mviolation = cviolation.getMetricViolation();
         // Adds the source id first and then the target id, skipping either when it is null;
         // duplicates are not removed in this branch.
         if (mviolation != null && mviolation.getMetricKeyId() != null) {
            attributeIds.add(mviolation.getMetricKeyId());
         }
         if (cviolation.getTargetMetricKeyId() != null) {
            attributeIds.add(cviolation.getTargetMetricKeyId());
         }

      }
      return attributeIds;
   }

   /**
    * Get the attribute keys of the violation.
    */
   public List<MetricKey> getAttributeKeys() {
      List<MetricKey> attributeKeys = new ArrayList<MetricKey>();
      if (type == CommonConstants.EventTypes.VALUE) {
         assert (violation instanceof MetricViolation);
         MetricViolation mviolation = (MetricViolation) violation;
         attributeKeys.add(mviolation.getMetricKey());
      } else if (type == CommonConstants.EventTypes.COMPOSITEVALUE) {
         assert (violation instanceof MultipleViolation);
         MultipleViolation mviolation = (MultipleViolation) violation;
         List<MetricViolation> violations = mviolation.getViolations();
         for (MetricViolation violation : violations) {
            MetricKey attributeKey = violation.getMetricKey();
            // contains relies on MetricKey equality, so keys that compare equal are listed once.
            if (attributeKeys.contains(attributeKey)) {
               continue;
            } else {
               attributeKeys.add(attributeKey);
            }
         }
      } else if (type == CommonConstants.EventTypes.COMPARISONVALUE) {
         assert (violation instanceof ComparisonSymptomViolation);
         ComparisonSymptomViolation cviolation = (ComparisonSymptomViolation) violation;
         MetricViolation mviolation = cviolation.getMetricViolation();
         // Unlike the id version, the target key is added only when the source metric violation is
         // present.
         if (mviolation != null) {
            if (mviolation.getMetricKey() != null) {
               attributeKeys.add(mviolation.getMetricKey());
            }
            if (cviolation.getTargetMetricKey() != null) {
               attributeKeys.add(cviolation.getTargetMetricKey());
            }
         }

      }
      return attributeKeys;
   }

   @Override
   public String toString() {
      // Reads the symptom field directly, so it prints the cached value without triggering a load;
      // symptomDefinitionId is printed under the label profileUuid.
      return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).append("id", this.id).append("resourceId", this.resourceId)
            .append("startTimeUTC", this.startTimeUTC).append("updateTimeUTC", this.updateTimeUTC)
            .append("cancelTimeUTC", this.cancelTimeUTC).append("symptomId", this.symptomId).append("symptom", this.symptom)
            .append("symptomType", this.symptomType).append("messageInfo", this.messageInfo).append("kpi", this.kpi)
            .append("alarmType", this.alarmType).append("alarmLevel", this.alarmLevel)
            .append("fingerprintCaptured", this.fingerprintCaptured).append("isExternal", this.isExternal)
            .append("isLocal", this.isLocal).append("originType", this.originType).append("alarmInfo", this.alarmInfo)
            .append("type", this.type).append("profileUuid", this.symptomDefinitionId).append("violation", this.violation)
            .toString();
   }

   @Override
   public boolean newer(AlarmData other) {
      // Compares cancel time first, then update time, then start time, and uses a later field only
      // when the earlier ones tie. For example, with both cancel times 0 and update times 2000
      // versus 1500, this alarm is newer whatever the start times. Identical times return false.
      return new CompareToBuilder()
            .append(this.cancelTimeUTC, other.cancelTimeUTC)
            .append(this.updateTimeUTC, other.updateTimeUTC)
            .append(this.startTimeUTC, other.startTimeUTC)
            .toComparison()>0;
   }
}
