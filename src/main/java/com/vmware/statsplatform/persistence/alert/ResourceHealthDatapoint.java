/*
 * Holds one health reading that links a child resource to a parent resource, kept as an element of
 * ResourceHealthData's history list and written through XStream under the HealthDatapoint alias.
 * Equality rests on the health value and the two resource IDs only, while initFrom also copies the
 * id inherited from the base class.
 */
package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("HealthDatapoint")
public class ResourceHealthDatapoint extends AbstractSerializableData {

   @XStreamAlias("ChildResourceID")
   private XDBDocumentID resourceByChildResourceID;

   @XStreamAlias("ParentResourceID")
   private XDBDocumentID resourceByParentResourceID;

   /**
    * Boxed so a missing reading can stay null; addDatapoint sets it only when a health value is
    * given.
    */
   @XStreamAlias("Health")
   private Integer health;


    @Override
    public int hashCode() {
        // Leaves out the id, as equals does, so two datapoints with different ids but the same
        // health and resources are equal and hash alike. ResourceHealthData differs here, since
        // its equality includes the id.
        return new HashCodeBuilder(87, 83).
            append(this.health).
            append(this.resourceByChildResourceID).
            append(this.resourceByParentResourceID).
            toHashCode();
   }

    @Override
   public boolean equals(Object obj) {
       if (this == obj) {
           return true;
       }

       if (!(obj instanceof ResourceHealthDatapoint)) {
           return false;
       }

       ResourceHealthDatapoint o = (ResourceHealthDatapoint) obj;

       return new EqualsBuilder()
           .append(this.health, o.health)
           .append(this.resourceByChildResourceID, o.resourceByChildResourceID)
           .append(this.resourceByParentResourceID, o.resourceByParentResourceID)
           .isEquals();
   }


   @Override
   public ObjectType getObjectType() {
      return ObjectType.RESOURCE_HEALTH_DATAPOINT;
   }

   @Override
    protected XStream getXStreamObject() {
       return SpringService.getInstance().getBean("resourceHealthDatapointXStream",
                                                  XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // Unlike equals, this also carries over the id. Any other argument type fails the cast
        // with ClassCastException.
        ResourceHealthDatapoint src = (ResourceHealthDatapoint) obj;
        setId(src.getId());
        setHealth(src.getHealth());
        setResourceByChildResourceID(src.getResourceByChildResourceID());
        setResourceByParentResourceID(src.getResourceByParentResourceID());
    }

    public XDBDocumentID getResourceByChildResourceID() {
       return resourceByChildResourceID;
    }

    public void setResourceByChildResourceID(XDBDocumentID resourceByChildResourceID) {
       this.resourceByChildResourceID = resourceByChildResourceID;
    }

    public XDBDocumentID getResourceByParentResourceID() {
       return resourceByParentResourceID;
    }

    public void setResourceByParentResourceID(XDBDocumentID resourceByParentResourceID) {
       this.resourceByParentResourceID = resourceByParentResourceID;
    }

    public Integer getHealth() {
       return health;
    }

    public void setHealth(Integer health) {
       this.health = health;
    }

}
