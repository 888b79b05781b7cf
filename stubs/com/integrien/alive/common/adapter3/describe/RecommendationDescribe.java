// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;

/** A recommendation: a description and an optional action. */
public class RecommendationDescribe {

    private String recommendationId;
    private Integer descriptionNameKey;
    private String description;
    private RecommendedActionDescribe action;

    /** Builds this recommendation as a Recommendation element of a new document. */
    public Element makeXMLElement() throws ParserConfigurationException {
        Element e = DescribeXml.newRoot("Recommendation");
        DescribeXml.attr(e, "key", recommendationId);
        DescribeXml.attr(e, "descriptionNameKey", descriptionNameKey);
        DescribeXml.text(e, "Description", description);
        if (action != null) {
            action.writeTo(e);
        }
        return e;
    }

    public String getRecommendationId() { return recommendationId; }
    public void setRecommendationId(String recommendationId) { this.recommendationId = recommendationId; }
    public Integer getDescriptionNameKey() { return descriptionNameKey; }
    public void setDescriptionNameKey(Integer descriptionNameKey) { this.descriptionNameKey = descriptionNameKey; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public RecommendedActionDescribe getAction() { return action; }
    public void setAction(RecommendedActionDescribe action) { this.action = action; }
}
