/*
 * Value key for a synced alarm, built from its start, update and cancel times plus one of three
 * identity kinds chosen by the constructor: symptom definition with metric id, metric id alone, or
 * event hash and type. Every field takes part in equals, hashCode and compareTo, so two keys match
 * only when the times, the kind and the kind-specific values all match. Ordering goes by start
 * time, then cancel time, then update time, then kind and the remaining fields.
 */
package com.vmware.statsplatform.persistence.sharding;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Identifies a group of sync'ed alarms: symptom definition, metric
 * id, event type and the relevant dates (start/update/cancel).
 *
 */
public class AlarmIdentifiers implements SyncIdentifiers<AlarmIdentifiers> {
   private static final long serialVersionUID = 1993662946779531279L;

   /**
    * Each constructor fixes one kind, and compareTo ranks kinds by declaration order.
    */
   public enum IdentifierTypeEnum {
      SYMPTOM_BASED,
      DT,
      EVENT
   }

   private long startTime; 
   private long updateTime;
   private long cancelTime;
   private String symptomDefId;
   private final IdentifierTypeEnum type;
   /**
    * Set only by the EVENT constructor; null for the other kinds.
    */
   private AlarmSyncState.EventMsgHashAndType eventType;
   /**
    * -1 for a symptom-based key without a metric; left at 0 for EVENT keys.
    */
   private int metricId;

   public AlarmIdentifiers(long startTime, long updateTime, long cancelTime, String sdefId, Integer metricId) {
      this.startTime = startTime;
      this.updateTime = updateTime;
      this.cancelTime = cancelTime;
      type = IdentifierTypeEnum.SYMPTOM_BASED;
      symptomDefId = sdefId;
      // A null metric id becomes -1 so that the field can stay a primitive int.
      this.metricId = (metricId == null ? -1 : metricId);
   }

   public AlarmIdentifiers(long startTime, long updateTime, long cancelTime, int metricId) {
      this.startTime = startTime;
      this.updateTime = updateTime;
      this.cancelTime = cancelTime;
      // symptomDefId and eventType stay null for this kind.
      type = IdentifierTypeEnum.DT;
      this.metricId = metricId;
   }

   public AlarmIdentifiers(long startTime, long updateTime, long cancelTime, AlarmSyncState.EventMsgHashAndType eventType) {
      this.startTime = startTime;
      this.updateTime = updateTime;
      this.cancelTime = cancelTime;
      // metricId keeps its default of 0 and symptomDefId stays null for this kind.
      type = IdentifierTypeEnum.EVENT;
      this.eventType = eventType;
   }

   public boolean isActive(){
      // A cancel time of 0 marks the alarm as not cancelled.
      return (cancelTime==0);
   }

   public long getStartTime() {
      return startTime;
   }

   public String getSymptomDefId() {
      return symptomDefId;
   }

   public IdentifierTypeEnum getType() {
      return type;
   }

   public long getCancelTime() {
      return cancelTime;
   }

   public AlarmSyncState.EventMsgHashAndType getEventType() {
      return eventType;
   }

   public int getMetricId() {
      return metricId;
   }

   @Override
   public boolean equals(final Object other) {
      // instanceof also rejects null, so equals(null) returns false.
      if (!(other instanceof AlarmIdentifiers)) {
         return false;
      }
      AlarmIdentifiers castOther = (AlarmIdentifiers) other;
      return new EqualsBuilder().append(startTime, castOther.startTime)
            .append(updateTime, castOther.updateTime)
            .append(cancelTime, castOther.cancelTime)
            .append(symptomDefId, castOther.symptomDefId)
            .append(type, castOther.type)
            .append(eventType, castOther.eventType)
            .append(metricId, castOther.metricId)
            .isEquals();
   }

   @Override
   public int hashCode() {
      // Appends the same fields as equals, so equal keys hash alike; the two odd constants are
      // HashCodeBuilder's initial value and multiplier.
      return new HashCodeBuilder(-971073015, -871262167)
         .append(startTime)
         .append(updateTime)
         .append(cancelTime)
         .append(symptomDefId)
         .append(type)
         .append(eventType)
         .append(metricId)
         .toHashCode();
   }

   @Override
   public int compareTo(AlarmIdentifiers o) {
      // The first field that differs decides, e.g. start times 100 and 200 give a negative result
      // whatever the later fields hold; CompareToBuilder ranks a null object field, such as the
      // symptomDefId of a DT key, before a non-null one.
      return new CompareToBuilder()
         .append(startTime, o.startTime)
         .append(cancelTime, o.cancelTime)
         .append(updateTime, o.updateTime)
         .append(type, o.type)
         .append(symptomDefId, o.symptomDefId)
         .append(eventType, o.eventType)
         .append(metricId, o.metricId)
         .toComparison();
   }

   @Override
   public String toString() {
      return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
         .append("startTime", startTime)
         .append("updateTime", updateTime)
         .append("cancelTime", cancelTime)
         .append("type", type)
         .append("symptomDefId", symptomDefId)
         .append("eventType", eventType)
         .append("metricId", metricId)
         .toString();
   }
}
