/*
 * Holds one stored metric violation record: when it was stored, the alert it belongs to, the
 * resource that raised it and a set of violation datapoints. It is written to XML through XStream
 * under the class and field aliases. The static getXStream builds an XStream that knows those
 * aliases and converts XDBDocumentID with its own converter, while getXStreamObject fetches a
 * named XStream bean from SpringService. addViolation grows the history one point at a time,
 * initFrom copies another record into this one, and newer ranks two records by storedTimeUTC.
 */
package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("MetricViolationHistoryData")
public class MetricViolationData extends EmbeddedAbstractSerializableData<MetricViolationData> {

   @XStreamAlias("StoredTimeUTC")
   private long storedTimeUTC;

   @XStreamAlias("AlertID")
   private XDBDocumentID alertID;

   @XStreamAlias("AlertingResourceID")
   private XDBDocumentID alertingResourceID;

   @XStreamAlias("ViolationHistory")
   private Set<ViolationDatapoint> violationHistory;

    @Override
    public ObjectType getObjectType() {
        return ObjectType.METRIC_VIOLATION_HISTORY;
    }

    public static XStream getXStream() {
        XStream xstream =  new XStream(new StaxDriver());

        // Both classes must be processed, or XStream would fall back to plain class and field
        // names instead of the aliases.
        xstream.processAnnotations(new Class[] {MetricViolationData.class, ViolationDatapoint.class});

        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

   @Override
   protected XStream getXStreamObject() {
      return SpringService.getInstance().getBean("metricViolationDataXStream",
                                                 XStream.class);
   }

  
    @Override
    protected void initFrom(IXDBSerializable obj) {
        // The cast throws ClassCastException for any other type. The history set is assigned by
        // reference, so both records share one set afterward.
        MetricViolationData src = (MetricViolationData) obj;
        setId(src.getId());
        setStoredTimeUTC(src.getStoredTimeUTC());
        setAlertID(src.getAlertID());
        setViolationHistory(src.getViolationHistory());
        this.setAlertingResourceID(src.getAlertingResourceID());
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, id included, so equal records hash alike.
        // HashCodeBuilder rejects even seed numbers, so both seeds must stay odd.
        return new HashCodeBuilder(75, 71).
            append(this.getId()).
            append(storedTimeUTC).
            append(alertID).
            append(violationHistory).
            append(alertingResourceID).
            toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MetricViolationData)) {
            return false;
        }

        MetricViolationData o = (MetricViolationData) obj;

        return new EqualsBuilder()
            .append(this.getId(), o.getId())
            .append(this.storedTimeUTC, o.storedTimeUTC)
            .append(this.alertID, o.alertID)
            .append(this.violationHistory, o.violationHistory)
            .append(this.alertingResourceID, o.alertingResourceID)
            .isEquals();
    }

    public void addViolation(ViolationDatapoint violation) {
        // The history is created on first use as a synchronized HashSet. The second null check
        // under the instance lock stops two threads adding first points from each making a set and
        // losing the other's point.
        if (violationHistory == null) {
           synchronized (this) {
              if (violationHistory == null) {
                 violationHistory = Collections.synchronizedSet(new HashSet<ViolationDatapoint>());
              }
           }
        }
        // Being a set, a point equal to one already held is not stored twice.
        violationHistory.add(violation);
    }
    
    public long getStoredTimeUTC() {
      return storedTimeUTC;
   }

   public void setStoredTimeUTC(long storedTimeUTC) {
      this.storedTimeUTC = storedTimeUTC;
   }

   public XDBDocumentID getAlertID() {
      return alertID;
   }

   public void setAlertID(XDBDocumentID alertId) {
      this.alertID = alertId;
   }

   public Set<ViolationDatapoint> getViolationHistory() {
      return violationHistory;
   }

   /**
    * The given set replaces the lazily created synchronized set as is, so later addViolation calls
    * are only as thread-safe as the set passed here.
    */
   public void setViolationHistory(Set<ViolationDatapoint> violationHistory) {
      this.violationHistory = violationHistory;
   }

   public XDBDocumentID getAlertingResourceID() {
      return alertingResourceID;
   }

   public void setAlertingResourceID(XDBDocumentID alertingResourceID) {
      this.alertingResourceID = alertingResourceID;
   }

   @Override
   public boolean newer(MetricViolationData other) {
      // True only when this record was stored strictly later. Example: 2000 against 1500 gives
      // true, and 1500 against 1500 gives false.
      return new CompareToBuilder().append(this.storedTimeUTC, other.storedTimeUTC).toComparison() > 0;
   }
}
