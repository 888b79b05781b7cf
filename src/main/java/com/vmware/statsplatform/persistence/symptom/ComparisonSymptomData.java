/*
 * Extends the base symptom record with a target metric key and its numeric id, for symptoms that
 * compare one metric against another. Both target fields are serialized under their XStream
 * aliases. initFrom copies them after the base fields, and hashCode folds them in together with
 * the base hash. Serialization goes through a Spring-managed XStream bean, while the static
 * getXStream methods build a fresh instance configured from this class's annotations.
 */
package com.vmware.statsplatform.persistence.symptom;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;

import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ComparisonSymptomData")
public class ComparisonSymptomData extends SymptomData {
     public static final String KEY = ComparisonSymptomData.class.getName();

    @XStreamAlias("TargetMetricKey")
    String targetMetricKey = null;
    @XStreamAlias("TargetAttributeKeyID")
    Integer targetMetricKeyId = null;

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        return hashCode() == other.hashCode();
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 37 with the SymptomData hash appended first, so the four base fields and
        // both target fields all affect the result; the builder accepts null targets.
        return new HashCodeBuilder(17, 37).
            appendSuper(super.hashCode()).
            append(targetMetricKey).
            append(targetMetricKeyId).
            toHashCode();
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("comparisonSymptomDataXStream",XStream.class);
    }

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(ComparisonSymptomData.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
    	// The cast throws ClassCastException for any other type. The base fields are copied as in
    	// SymptomData.initFrom, and setSymptomTypeID clears the cached symptom type unless the id
    	// is unchanged.
    	ComparisonSymptomData src = (ComparisonSymptomData)obj;
        this.setId(obj.getId());
        this.setSymptomTypeID(src.getSymptomTypeID());
        this.setAttributeKeyID(src.getAttributeKeyID());
        this.setResourceKindAttributeKey(src.getResourceKindAttributeKey());
        this.setIsComparisonSymptom(src.getIsComparisonSymptom());


        this.setTargetMetricKey(src.getTargetMetricKey());
        this.setTargetMetricKeyId(src.getTargetMetricKeyId());

    }


    /**
     * @return the targetMetricKey
     */
    public String getTargetMetricKey() {
        return targetMetricKey;
    }

    /**
     * @param targetMetricKey the targetMetricKey to set
     */
    public void setTargetMetricKey(String targetMetricKey) {
        this.targetMetricKey = targetMetricKey;
    }

    /**
     * @return the targetMetricKeyId
     */
    public Integer getTargetMetricKeyId() {
        return targetMetricKeyId;
    }

    /**
     * @param targetMetricKeyId the targetMetricKeyId to set
     */
    public void setTargetMetricKeyId(Integer targetMetricKeyId) {
        this.targetMetricKeyId = targetMetricKeyId;
    }

    /**
     * getSymptomType() fetches the symptom type through the service when none is cached yet, so
     * printing can trigger a lookup; the other fields are read directly.
     */
    public String toString() {
        return "ComparisonSymptomData [symptomTypeID=" + getSymptomTypeID()
                + ", symptomType=" + getSymptomType()
                + ", resourceKindAttributeKey=" + resourceKindAttributeKey
                + ", attributeKeyID=" + attributeKeyID
                + ", isComparisonSymptom=" + isComparisonSymptom
                + ", targetMetricKey=" + targetMetricKey
                + ", targetMetricKeyId=" + targetMetricKeyId + "]";
    }

}
