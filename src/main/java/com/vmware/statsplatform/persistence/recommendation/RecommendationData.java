/*
 * Serializable bean holding a recommendation's id, description name key and action, with XStream
 * aliases giving the XML element name of each field. Equality, hashing and the string form all use
 * exactly these three fields, so instances with equal values behave as the same key in hashed
 * collections. A static map of default fault recommendations is built once when the class loads.
 */
package com.vmware.statsplatform.persistence.recommendation;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Deprecated
public class RecommendationData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The alias sets the element name XStream reads and writes for this field, so changing it
     * changes which XML maps here.
     */
    @XStreamAlias("RecommendationId")
    private String recommendationId;

    @XStreamAlias("DescriptionNameKey")
    private Integer descriptionNameKey;
    @XStreamAlias("Action")
    private RecommendedActionData action;

    /** Default recommendations for fault symptoms. */
    public static final Map<String, Integer> defaultFaultRecommendations =
                                                     getDefaultFaultRecommendations();

    /**
     * @return the recommendationId
     */
    public String getRecommendationId() {
        return recommendationId;
    }

    /**
     * @param recommendationId
     *            the recommendationId to set
     */
    public void setRecommendationId(String recommendationId) {
        this.recommendationId = recommendationId;
    }

    /**
     * @return the descriptionNameKey
     */
    public Integer getDescriptionNameKey() {
        return descriptionNameKey;
    }

    /**
     * @param descriptionNameKey
     *            the descriptionNameKey to set
     */
    public void setDescriptionNameKey(Integer descriptionNameKey) {
        this.descriptionNameKey = descriptionNameKey;
    }

    /**
     * @return the action
     */
    public RecommendedActionData getAction() {
        return action;
    }

    /**
     * @param action
     *            the action to set
     */
    public void setAction(RecommendedActionData action) {
        this.action = action;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals to keep the hashCode contract; a field added to one
        // has to be added to the other.
        return new HashCodeBuilder(37, 11).append(recommendationId)
                .append(descriptionNameKey).append(action).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false, and it admits subclass
        // instances.
        if (!(obj instanceof RecommendationData)) {
            return false;
        }
        RecommendationData rhs = (RecommendationData) obj;
        return new EqualsBuilder().append(recommendationId, rhs.recommendationId)
                .append(descriptionNameKey, rhs.descriptionNameKey).append(action, rhs.action)
                .isEquals();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("recommendationId", recommendationId)
                .append("descriptionNameKey", descriptionNameKey)
                .append("action", action).toString();
    }

    /**
     * Creates a Map containing the default recommendations for fault symptoms.
     */
    private static Map<String, Integer> getDefaultFaultRecommendations() {
        // Holds a single entry: the default recommendation id, built by
        // Recommendation.constructAdapterDefinedId from an adapter name and a local id, mapped to
        // 1.
        Map<String, Integer> result = new HashMap<String, Integer>();
        String defaultRecId = Recommendation.constructAdapterDefinedId(
                        "vCenter Operations Adapter", "DefaultFaultRecommendation");
        result.put(defaultRecId, 1);
        return result;
    }

}
