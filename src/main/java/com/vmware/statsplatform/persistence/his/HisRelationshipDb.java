/*
 * Stores, for one resource key, its relationships to other resources as an XML document written
 * and read with XStream. Each Relationship names a related resource and holds Period entries with
 * string start and end times, and these nested types map to the Relationship and Period XML
 * elements. A single static XStream instance, built from the annotations here, is handed to the
 * base class through getXStreamObject. initFrom copies state from another instance of this class.
 * Equality and hashing use the resource key and relationships but not the document id.
 */
package com.vmware.statsplatform.persistence.his;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@XStreamAlias("HisRelationshipDb")
public class HisRelationshipDb extends AbstractSerializableData {

    private static final long serialVersionUID = 6277080206475478853L;
    /**
     * Built once by getXStream during class initialization and shared by all instances, so any
     * change to its configuration affects every object.
     */
    private static final XStream xstream = getXStream();

    private static final ObjectType thisObjectType = ObjectType.HISTORICAL_RELATIONSHIP;
    
    @XStreamAlias("ResourceKey")
    private ResourceKey resourceKey;
    /**
     * Implicit collection: each Relationship is written as a direct child element, with no
     * wrapping list element.
     */
    @XStreamImplicit
    private List<Relationship> relationships;
    
    @XStreamAlias("Relationship")
    public static class Relationship implements Serializable {
        private static final long serialVersionUID = -7661107332887628195L;
        @XStreamAlias("RelationResourceId")
        private RelationResourceId relationResourceId;
        /**
         * Written as Period child elements directly under the Relationship element, with no
         * wrapper.
         */
        @XStreamImplicit
        private List<Period> periods;

        public Relationship(RelationResourceId relationResourceId) {
            this.relationResourceId = relationResourceId;
        }

        public Relationship(RelationResourceId relationResourceId, List<Period> periods) {
            this.relationResourceId = relationResourceId;
            this.periods = periods;
        }

        @Override
        public String toString() {
            return "Relationship{" +
                    "relationResourceId=" + relationResourceId +
                    ", periods=" + periods +
                    '}';
        }

        /**
         * Two relationships are equal when their periods lists are equal and their related
         * resources have the same UUID, read through getResourceId().getUUID(); other parts of the
         * RelationResourceId are ignored. hashCode uses the same UUID, so equal objects hash
         * alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Relationship that = (Relationship) o;

            if (periods != null ? !periods.equals(that.periods) : that.periods != null) return false;
            if (relationResourceId != null ? (that.relationResourceId == null || !relationResourceId.getResourceId().getUUID().equals(that.relationResourceId.getResourceId().getUUID())) : that.relationResourceId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = relationResourceId != null ? relationResourceId.getResourceId().getUUID().hashCode() : 0;
            result = 31 * result + (periods != null ? periods.hashCode() : 0);
            return result;
        }

        public RelationResourceId getRelationResourceId() {
            return relationResourceId;
        }

        public void setRelationResourceId(RelationResourceId relationResourceId) {
            this.relationResourceId = relationResourceId;
        }

        /**
         * Returns an immutable empty list instead of null, so callers can iterate without a null
         * check but cannot add to the result.
         */
        public List<Period> getPeriods() {
            return periods != null ? periods : Collections.<Period> emptyList();
        }

        public void setPeriods(List<Period> periods) {
            this.periods = periods;
        }
    }

    @XStreamAlias("Period")
    public static class Period implements Serializable, Comparable<Period> {
        private static final long serialVersionUID = 4593317679695192111L;

        /**
         * Written as StartTime and EndTime attributes on the Period element rather than as child
         * elements.
         */
        @XStreamAsAttribute
        @XStreamAlias("StartTime")
        private String startTime;
        
        @XStreamAsAttribute
        @XStreamAlias("EndTime")
        private String endTime;

        public Period() {
        }

        public Period(String startTime, String endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            return "RelationshipPeriod{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Period period = (Period) o;

            if (endTime != null ? !endTime.equals(period.endTime) : period.endTime != null) return false;
            if (startTime != null ? !startTime.equals(period.startTime) : period.startTime != null) return false;

            return true;
        }

        /**
         * First orders by start time using a plain string comparison. A period with no end time
         * then sorts after one that has an end time, and otherwise the end times are compared as
         * strings. For example ("a","b") sorts before ("a",null), and two periods with the same
         * start and no end compare as 0, in line with equals.
         */
        @Override
        public int compareTo(Period other) {
            if (this == other) {
                return 0;
            }

            int rc = getStartTime().compareTo(other.getStartTime());
            if (rc != 0) {
                return rc;
            }
            if (getEndTime() == null && other.getEndTime() != null) {
                return 1; // open-ended goes last
            }
            if (getEndTime() != null && other.getEndTime() == null) {
                return -1; // open-ended goes last
            }
            if (getEndTime() == null && other.getEndTime() == null) {
                return 0;
            }
            return getEndTime().compareTo(other.getEndTime());
        }

        @Override
        public int hashCode() {
            int result = startTime != null ? startTime.hashCode() : 0;
            result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
            return result;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }
    }

    public HisRelationshipDb() {
    }

    public HisRelationshipDb(XDBDocumentID id, ResourceKey resourceKey) {
        this(id, resourceKey, null);
    }

    public HisRelationshipDb(XDBDocumentID id, ResourceKey resourceKey, List<Relationship> relationships) {
        this.resourceKey = resourceKey;
        this.id = id;
        this.relationships = relationships;
    }

    @Override
    protected XStream getXStreamObject() {
        return xstream;
    }

    /**
     * Copies the id, resource key and relationships from another HisRelationshipDb, and the cast
     * throws ClassCastException for any other type. A null relationships list in the source
     * arrives here as the immutable empty list from getRelationships.
     */
    @Override
    protected void initFrom(IXDBSerializable data) {
        HisRelationshipDb obj = (HisRelationshipDb) data;
        setId(obj.getId());
        setResourceKey(obj.getResourceKey());
        setRelationships(obj.getRelationships());
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    @Override
    public String toString() {
        return "HisRelationshipDb{" +
                "relationships=" + relationships +
                '}';
    }

    /**
     * The document id is left out, so documents with the same resource key and relationships are
     * equal even when their ids differ; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HisRelationshipDb that = (HisRelationshipDb) o;

        if (relationships != null ? !relationships.equals(that.relationships) : that.relationships != null)
            return false;
        if (resourceKey != null ? !resourceKey.equals(that.resourceKey) : that.resourceKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = resourceKey != null ? resourceKey.hashCode() : 0;
        result = 31 * result + (relationships != null ? relationships.hashCode() : 0);
        return result;
    }

    /**
     * Sets up a StAX-based XML driver, a converter for XDBDocumentID values, and the aliases and
     * attribute mappings declared by the annotations. NO_REFERENCES makes repeated objects be
     * written out in full rather than as XStream references.
     */
    private static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver());
        xstream.registerConverter(new XDBDocumentIDConverter());
        xstream.processAnnotations(HisRelationshipDb.class);
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream;
    }


    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    /**
     * Never returns null; a missing list reads as an immutable empty list.
     */
    public List<Relationship> getRelationships() {
        return relationships != null ? relationships : Collections.<Relationship> emptyList();
    }

    public void setRelationships(List<Relationship> relationships) {
        this.relationships = relationships;
    }
}
