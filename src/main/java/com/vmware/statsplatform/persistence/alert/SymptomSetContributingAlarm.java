/*
 * Groups, for one symptom set named by a UUID string, the contributing alarms and the symptoms
 * that did not trigger, plus statistics and an active flag. The result can go out as XML through
 * XStream or through Java serialization. The add methods create both collections lazily, and the
 * getters return an empty set while a collection is unset, so callers can iterate without null
 * checks. The UUID string starts as UNKNOWN and the setter turns null back into UNKNOWN.
 */
package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NonTriggeredSymptom;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ContributingAlarms")
public class SymptomSetContributingAlarm implements Serializable {

   /**
    * Fixed so serialized instances stay readable across builds as long as the field layout stays
    * compatible.
    */
   private static final long serialVersionUID = 6191912679975509355L;

   /**
    * Starts as UNKNOWN so a new instance has a usable UUID string before any setter runs.
    */
   @XStreamAlias("SymptomSetUUID")
   private String symptomSetUUID = "UNKNOWN";

   /**
    * Implicit collection: each element is written directly under this object as
    * ContributingAlarmData, with no wrapping collection element.
    */
   @XStreamImplicit(itemFieldName="ContributingAlarmData")
   private Set<ContributingAlarmData> contributingAlarms;

   /**
    * Written the same way, each element as its own NonTriggeredSymptom element.
    */
   @XStreamImplicit(itemFieldName="NonTriggeredSymptom")
   private Set<NonTriggeredSymptom> nonTriggeredSymptoms;

   @XStreamAlias("Statistics")
   private Statistics statistics;

   /**
    * Left out of equals and hashCode, so two groups that differ only in this flag are equal.
    */
   @XStreamAlias("isActive")
   private boolean isActive;

   /**
    * Uses four of the five fields, matching equals, and leaves isActive out of both.
    */
   @Override
    public int hashCode() {
        return new HashCodeBuilder(37, 47).
            append(this.symptomSetUUID).
            append(this.contributingAlarms).
            append(this.nonTriggeredSymptoms).
            append(this.statistics).
            toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SymptomSetContributingAlarm)) {
            return false;
        }

        SymptomSetContributingAlarm o = (SymptomSetContributingAlarm) other;

        return new EqualsBuilder()
            .append(this.symptomSetUUID, o.symptomSetUUID)
            .append(this.contributingAlarms, o.contributingAlarms)
            .append(this.nonTriggeredSymptoms, o.nonTriggeredSymptoms)
            .append(this.statistics, o.statistics)
            .isEquals();
    }

    public String getSymptomSetUUID() {
       return symptomSetUUID;
    }

    public void setSymptomSetUUID(String symptomSetUUID) {
       // Turning null into UNKNOWN keeps the field non-null and matches the default of a fresh
       // instance.
       if (symptomSetUUID == null) {
          this.symptomSetUUID = "UNKNOWN";
       } else {
          this.symptomSetUUID = symptomSetUUID;
       }
    }

    public Set<NonTriggeredSymptom> getNonTriggeredSymptoms() {
       // While unset, this returns the shared immutable empty set, and adding to it throws
       // UnsupportedOperationException, so new symptoms must go through addNonTriggeredSymptom.
       // Once set, the live set is returned and changes made through it affect this object.
       if (this.nonTriggeredSymptoms == null) {
          return Collections.emptySet();
       } else {
          return this.nonTriggeredSymptoms;
       }
    }

    public void setNonTriggeredSymptoms(
          Set<NonTriggeredSymptom> nonTriggeredSymptoms) {
       this.nonTriggeredSymptoms = nonTriggeredSymptoms;
    }
    
    public void addNonTriggeredSymptom(NonTriggeredSymptom symptom) {
       // A plain HashSet is created on the first add, and a symptom equal to one already held is
       // not added again.
       if (this.nonTriggeredSymptoms == null) {
          this.nonTriggeredSymptoms = new HashSet<NonTriggeredSymptom>();
       }
       this.nonTriggeredSymptoms.add(symptom);
    }

    public Set<ContributingAlarmData> getContributingAlarms() {
       // Same rule as for non-triggered symptoms: the immutable empty set while unset, the live
       // set afterward.
       if (this.contributingAlarms == null) {
          return Collections.<ContributingAlarmData>emptySet();
       } else {
          return contributingAlarms;
       }
    }

    /**
     * Null is accepted and makes the getter fall back to the empty set again.
     */
    public void setContributingAlarms(Set<ContributingAlarmData> contributingAlarms) {
       this.contributingAlarms = contributingAlarms;
    }

    public void addContributingAlarm(ContributingAlarmData alarmData) {
       if (this.contributingAlarms == null) {
          this.contributingAlarms = new HashSet<ContributingAlarmData>();
       }

       this.contributingAlarms.add(alarmData);
    }

    public Statistics getStatistics() {
       return statistics;
    }

    public void setStatistics(Statistics statistics) {
       this.statistics = statistics;
    }

    public boolean isActive() {
       return isActive;
   }

   public void setActive(boolean isActive){
      this.isActive = isActive;
   }

    @Override
    public String toString() {
       // The text leaves out nonTriggeredSymptoms.
       return "SymptomSetContributingAlarm [symptomSetUUID=" + symptomSetUUID
             + ", contributingAlarms=" + contributingAlarms + ", statistics="
             + statistics + ",isActive=" + isActive + "]";
    }
}
