/*
 * Describes a symptom type by a classification and sub-classification pair, the same two numbers
 * that ISymptomTypeDataService.fetchByClassSubclass looks up by. Equality and hashing depend on
 * that pair alone, so the inherited id and the version are ignored. initFrom copies the id and the
 * pair from another instance. Serialization uses a Spring-managed XStream bean, and the static
 * getXStream methods build a fresh instance configured from this class's annotations.
 */
package com.vmware.statsplatform.persistence.symptom;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ObjectType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XStreamAlias("SymptomTypeData")
public class SymptomTypeData
    extends AbstractSerializableData
    implements IGlobalSerializable
{
    public static final String KEY = SymptomTypeData.class.getName();

    @XStreamAlias("Classification")
    private int classification;

    @XStreamAlias("SubClassification")
    private int subClassification;
    
    /**
     * Starts at 0, unlike SymptomData, which starts at 1.
     */
    private long version = 0;

    /**
     * Both parts of the pair stay 0 until set.
     */
    public SymptomTypeData() {
        this.classification = 0;
        this.subClassification = 0;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.SYMPTOM_TYPE;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("symptomTypeDataXStream",XStream.class);
    }

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(SymptomTypeData.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
    	// Throws ClassCastException if obj is not a SymptomTypeData; only the id and the pair are
    	// copied.
    	SymptomTypeData src = (SymptomTypeData)obj;
        this.setId(obj.getId());
        this.setClassification(src.getClassification());
        this.setSubClassification(src.getSubClassification());
    }

    /**
     * @return the classification
     */
    public int getClassification() {
        return classification;
    }

    /**
     * @param classification the classification to set
     */
    public void setClassification(int classification) {
        this.classification = classification;
    }

    /**
     * @return the subClassification
     */
    public int getSubClassification() {
        return subClassification;
    }

    /**
     * @param subClassification the subClassification to set
     */
    public void setSubClassification(int subClassification) {
        this.subClassification = subClassification;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so null compares unequal; subclasses pass the check and
        // are compared on the pair only.
        if (!(other instanceof SymptomTypeData)) {
        return false;
        }
        SymptomTypeData castOther = (SymptomTypeData)other;
        return new EqualsBuilder()
            .append(classification, castOther.classification)
            .append(subClassification, castOther.subClassification)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd seeds, and both of these are odd; equal pairs always hash
        // alike.
        return new HashCodeBuilder(-1940304967, -113557091)
            .append(classification)
            .append(subClassification)
            .toHashCode();
    }

    @Override
    public String toString() {
        // Multi-line output begins with the inherited toString, followed by both classification
        // fields.
        return new ToStringBuilder(this,ToStringStyle.MULTI_LINE_STYLE)
                .appendSuper(super.toString())
                .append("classification", classification)
                .append("subClassification", subClassification)
                .toString();
    }

    @Override
    public String getUniqueKey() {
        // Returns the UUID of the inherited id; throws NullPointerException if no id has been set.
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

}
