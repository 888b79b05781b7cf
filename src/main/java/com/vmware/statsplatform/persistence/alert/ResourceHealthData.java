/*
 * Holds one stored resource health record for an alert: store time, the alert, the alerting
 * resource and a list of datapoints, each pairing a parent and a child resource with a health
 * value. Persistence goes through XStream using the class and field aliases. getXStream builds
 * such an instance with XDBDocumentID handled by its own converter, and getXStreamObject fetches a
 * named XStream bean from SpringService. addDatapoint turns raw values into datapoints, initFrom
 * copies another record in, and newer ranks records by storedTimeUTC.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XStreamAlias("ResourceHealthHistoryData")
public class ResourceHealthData extends EmbeddedAbstractSerializableData<ResourceHealthData> {

   @XStreamAlias("StoredTimeUTC")
   private long storedTimeUTC;

   @XStreamAlias("AlertID")
   private XDBDocumentID alert;

   @XStreamAlias("AlertingResourceID")
   private XDBDocumentID alertingResourceID;

   @XStreamAlias("HealthHistory")
   private List<ResourceHealthDatapoint> historyDatapoint;

    @Override
    public ObjectType getObjectType() {
        return ObjectType.RESOURCE_HEALTH_HISTORY;
    }

    public static XStream getXStream() {
        XStream xstream =  new XStream(new StaxDriver());

        // Without processing both classes, XStream would ignore the aliases and use plain class
        // and field names.
        xstream.processAnnotations(new Class[] {ResourceHealthData.class, ResourceHealthDatapoint.class});

        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    public int hashCode() {
       // Uses the same fields as equals, id included. The list compares element by element in
       // order, so the same datapoints in another order give a different hash and unequal records.
       return new HashCodeBuilder(213, 89).
             append(this.getId()).
             append(storedTimeUTC).
             append(alert).
             append(historyDatapoint).
             append(alertingResourceID).
          toHashCode();
   }

   @Override
   public boolean equals(Object obj) {
       if (this == obj) {
           return true;
       }

       if (!(obj instanceof ResourceHealthData)) {
           return false;
       }

       ResourceHealthData rhd = (ResourceHealthData) obj;

       return new EqualsBuilder()
           .append(this.getId(), rhd.getId())
           .append(this.storedTimeUTC, rhd.storedTimeUTC)
           .append(this.alert, rhd.alert)
           .append(this.historyDatapoint, rhd.historyDatapoint)
           .append(this.alertingResourceID, rhd.alertingResourceID)
           .isEquals(); 
   }   
   
   @Override
   protected XStream getXStreamObject() {
      return SpringService.getInstance().getBean("resourceHealthDataXStream",
                                                 XStream.class);
   }

   @Override
    protected void initFrom(IXDBSerializable obj) {
        // The cast throws ClassCastException for any other type. The datapoint list is shared by
        // reference, not copied.
        ResourceHealthData src = (ResourceHealthData) obj;
        setId(src.getId());
        setStoredTimeUTC(src.getStoredTimeUTC());
        setAlertID(src.getAlertID());
        setHistoryDatapoint(src.getHistoryDatapoint());
        this.setAlertingResourceID(src.alertingResourceID);
    }

    public void addDatapoint(XDBDocumentID parentResourceId, XDBDocumentID childResourceId, Double dblHealth) {
       // The list is created lazily and, unlike the violation set in MetricViolationData, it is a
       // plain ArrayList with no locking that keeps duplicates.
       if (historyDatapoint == null) {
            historyDatapoint = new ArrayList<ResourceHealthDatapoint>();
        }
       
       ResourceHealthDatapoint rhData = new ResourceHealthDatapoint();
       // A null health leaves the datapoint's health null rather than zero.
       if(dblHealth != null) {
          // Math.round rounds half up to a long, which is then narrowed to int. Example: 72.5
          // gives 73, 72.49 gives 72 and -0.5 gives 0.
          int health = new Long(Math.round(dblHealth)).intValue();
          rhData.setHealth(health);
       }
       rhData.setResourceByChildResourceID(childResourceId);
       rhData.setResourceByParentResourceID(parentResourceId);
       
        historyDatapoint.add(rhData);
    }
    
   public long getStoredTimeUTC() {
      return storedTimeUTC;
   }

   public void setStoredTimeUTC(long storedTimeUTC) {
      this.storedTimeUTC = storedTimeUTC;
   }

   public XDBDocumentID getAlertID() {
      return alert;
   }

   public void setAlertID(XDBDocumentID alertId) {
      this.alert = alertId;
   }

   public List<ResourceHealthDatapoint> getHistoryDatapoint() {
      return historyDatapoint;
   }

   public void setHistoryDatapoint(List<ResourceHealthDatapoint> historyDatapoint) {
      this.historyDatapoint = historyDatapoint;
   }

   public XDBDocumentID getAlertingResourceID() {
      return alertingResourceID;
   }

   public void setAlertingResourceID(XDBDocumentID alertingResourceID) {
      this.alertingResourceID = alertingResourceID;
   }

   @Override
   public String toString() {
      // Lists every field but the id, one per line.
      return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
         .append("storedTimeUTC", storedTimeUTC)
         .append("alert", alert)
         .append("alertingResourceID", alertingResourceID)
         .append("historyDatapoint", historyDatapoint)
         .toString();
   }

   @Override
   public boolean newer(ResourceHealthData other) {
      // True only when this record was stored strictly later; equal store times give false.
      return new CompareToBuilder().append(this.storedTimeUTC, other.storedTimeUTC).toComparison() > 0;
   }

}
