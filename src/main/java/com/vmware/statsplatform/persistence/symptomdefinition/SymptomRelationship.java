package com.vmware.statsplatform.persistence.symptomdefinition;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ObjectType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Symptom relationship. Stores symptom id - problem id information.
 */
@SuppressWarnings("serial")
public class SymptomRelationship extends AbstractSerializableData implements IGlobalSerializable, Serializable {

    // Type
    public static final String SYMPTOM_RELATIONSHIP = "SymptomRelationship";

    // Key
    public static final String KEY_DELIMITER = "-";

    // Symptom ID
    @XStreamAlias("SymptomID")
    private String symptomId;

    // Set of problem IDs this symptom is related with
    @XStreamAlias("ProblemIds")
    private Set<String> problemIds;

    // Version
    @XStreamAlias("Version")
    private long version = 0;

    /**
     * Starts with an empty mutable set so that addProblemId and removeProblemId work at once.
     * setProblemIds replaces this set with the caller's set as given.
     */
    public SymptomRelationship(String symptomId) {
        this.symptomId = symptomId;
        this.problemIds = new HashSet<String>();
    }

    public String getSymptomId() {
        return symptomId;
    }

    public void setSymptomId(String symptomId) {
        this.symptomId = symptomId;
    }

    /**
     * Returns the live set, so changes by the caller alter this relationship.
     */
    public Set<String> getProblemIds() {
        return problemIds;
    }

    public void setProblemIds(Set<String> problemIds) {
        this.problemIds = problemIds;
    }

    public void addProblemId(String id) {
        problemIds.add(id);
    }

    public void removeProblemId(String id) {
        problemIds.remove(id);
    }

    public void SymptomRelationShip(String symptomId) {
        this.symptomId = symptomId;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.SYMPTOM_RELATIONSHIP;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(symptomId);
    }

    /**
     * The key is the type prefix, a dash and the id. For example, "abc" gives
     * "SymptomRelationship-abc" and a null id gives "SymptomRelationship-null".
     */
    public static String constructUniqueKey(final String symptomId) {
        return SYMPTOM_RELATIONSHIP + KEY_DELIMITER + symptomId;
    }

    public static XStream getXStream() {
        // This builds a fresh instance with XDBDocumentIDConverter. Serialization through
        // getXStreamObject uses the Spring bean instead.
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(SymptomRelationship.class);
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    /**
     * version is left out of hashCode and equals, so copies of one relationship at different
     * versions compare equal.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.symptomId)
                .append(this.problemIds)
                .toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if(!(obj instanceof SymptomRelationship)) {
            return false;
        }
        if(this == obj) {
            return true;
        }
        SymptomRelationship other = (SymptomRelationship) obj;
        return new EqualsBuilder()
                .append(
                        this.symptomId,
                        other.symptomId)
                        .append(this.problemIds, other.problemIds)
                        .isEquals();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
        .append("id", symptomId)
        .append("Problem ids", problemIds)
        .toString();
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long v) {
        version = v;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("symptomRelationshipXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // obj must be a SymptomRelationship, otherwise the cast throws ClassCastException. The
        // problem-id set is taken by reference, not copied.
        SymptomRelationship other = (SymptomRelationship) obj;
        this.setId(other.getId());
        this.setProblemIds(other.getProblemIds());
    }

}
