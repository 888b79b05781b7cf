/*
 * Holds one symptom record: the id of its symptom type, a resource kind key, an attribute key id,
 * a comparison flag and a version. The matching SymptomTypeData is not stored in XML.
 * getSymptomType loads it on demand through the symptom type service and caches it, and
 * setSymptomTypeID drops that cache when the id changes; both work under the object's own lock.
 * equals and hashCode rely on the four data fields alone, and serialization goes through a
 * Spring-managed XStream bean.
 */
package com.vmware.statsplatform.persistence.symptom;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * First level class regarding symptoms, for details of different types, see {@link ComparisonSymptomData}
 *
 */
@XStreamAlias("SymptomData")
public class SymptomData
    extends AbstractSerializableData
    implements IGlobalSerializable
{
    public static final String KEY = SymptomData.class.getName();

    @XStreamAlias("SymptomTypeID")
    private XDBDocumentID symptomTypeID;

    /**
     * Cached type resolved from symptomTypeID; it is omitted from XML, so it is null after
     * deserialization and reloaded on first use.
     */
    @XStreamOmitField
    private SymptomTypeData symptomType;

    @XStreamAlias("ResourceKind")
    String resourceKindAttributeKey;

    @XStreamAlias("AttributeKeyID")
    Integer attributeKeyID;

    @XStreamAlias("isComparisonSymptom")
    Boolean isComparisonSymptom;

    /**
     * New records start at version 1, while SymptomTypeData starts at 0.
     */
    private long version = 1;

    public SymptomData() {
        symptomTypeID = null;
        attributeKeyID = null;
        resourceKindAttributeKey = null;
        isComparisonSymptom = null;
    }

    /**
     * The same instance is equal at once. Otherwise any SymptomData, subclasses included, matches
     * on type id, attribute key id, resource kind and comparison flag, ignoring id, version and
     * the cached type.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof SymptomData) {
            final SymptomData sd = (SymptomData) other;
            return new EqualsBuilder()
                    .append(this.symptomTypeID, sd.symptomTypeID)
                    .append(this.attributeKeyID, sd.attributeKeyID)
                    .append(this.resourceKindAttributeKey, sd.resourceKindAttributeKey)
                    .append(this.isComparisonSymptom, sd.isComparisonSymptom)
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so records that are equal produce equal hashes.
        return new HashCodeBuilder().
                append(this.symptomTypeID).
                append(this.attributeKeyID).
                append(this.resourceKindAttributeKey).
                append(this.isComparisonSymptom).
                toHashCode();
    }


    @Override
    public ObjectType getObjectType() {
        return ObjectType.SYMPTOM;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("symptomDataXStream",XStream.class);
    }

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(SymptomData.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
    	// Throws ClassCastException if obj is not a SymptomData. Going through setSymptomTypeID
    	// keeps the cached type only when the id is unchanged.
    	SymptomData src = (SymptomData)obj;
        this.setId(obj.getId());
        this.setSymptomTypeID(src.getSymptomTypeID());
        this.setAttributeKeyID(src.getAttributeKeyID());
        this.setResourceKindAttributeKey(src.getResourceKindAttributeKey());
        this.setIsComparisonSymptom(src.getIsComparisonSymptom());
    }

    /**
     * @return the SymptomTypeId
     */
    public XDBDocumentID getSymptomTypeID() {
        return symptomTypeID;
    }

    /**
     * Fetches the type only when nothing is cached and an id is set; with a null id it returns
     * null. A null result from fetchById is not cached, so the next call fetches again. Holding
     * the lock keeps this in step with setSymptomTypeID.
     */
    public SymptomTypeData getSymptomType() {
        synchronized (this){
            if (null == this.symptomType && null != symptomTypeID) {
                this.symptomType =
                    SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_TYPE,ISymptomTypeDataService.class).fetchById(symptomTypeID);
            }
            return symptomType;
        }
    }

    /**
     * @param symptomTypeID the SymptomTypeId to set
     */
    public void setSymptomTypeID(XDBDocumentID symptomTypeID) {
        // Setting the same non-null id returns early and keeps the cache. Any other value, null
        // included, replaces the id and clears the cache, so the next getSymptomType fetches for
        // the new id.
        synchronized (this){
            if(this.symptomTypeID != null && this.symptomTypeID.equals(symptomTypeID)){
                return;
            }
            this.symptomTypeID = symptomTypeID;
            symptomType = null;
        }

    }

    /**
     * @return the resourceKindAttributeKey
     */
    public String getResourceKindAttributeKey() {
        return resourceKindAttributeKey;
    }

    /**
     * @param resourceKind the resourceKind to set
     */
    public void setResourceKindAttributeKey(String resourceKind) {
        this.resourceKindAttributeKey = resourceKind;
    }

    /**
     * @return the attributeKeyID
     */
    public Integer getAttributeKeyID() {
        return attributeKeyID;
    }

    /**
     * @param attributeKeyID the attributeKeyID to set
     */
    public void setAttributeKeyID(Integer attributeKeyID) {
        this.attributeKeyID = attributeKeyID;
    }

    /**
     * @return the isComparisonSymptom
     */
    public Boolean getIsComparisonSymptom() {
        return isComparisonSymptom;
    }

    public void setIsComparisonSymptom(Boolean iscomparisonSymptom) {
        this.isComparisonSymptom = iscomparisonSymptom;
    }

    @Override
    public String getUniqueKey() {
        // Uses the UUID of the inherited id; with no id set this throws NullPointerException.
        return id.getUUID();
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }
    
    /**
     * Prints the cached symptomType field as it stands, so unlike getSymptomType it never triggers
     * a fetch; it shows null until the type has been loaded.
     */
    public String toString() {
        return "SymptomData [symptomTypeID=" + symptomTypeID
                + ", symptomType=" + symptomType
                + ", resourceKindAttributeKey=" + resourceKindAttributeKey
                + ", attributeKeyID=" + attributeKeyID
                + ", isComparisonSymptom=" + isComparisonSymptom
                + ", version=" + version + "]";
    }

}
