// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import org.w3c.dom.Element;

/** The recommendations of an alert state. */
public class ProblemRecommendationsDescribe {

    private List<ProblemRecommendationDescribe> recommendations;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Recommendations");
        if (recommendations != null) {
            for (ProblemRecommendationDescribe recommendation : recommendations) {
                recommendation.writeTo(e);
            }
        }
    }

    public List<ProblemRecommendationDescribe> getRecommendations() { return recommendations; }
    public void setRecommendations(List<ProblemRecommendationDescribe> recommendations) { this.recommendations = recommendations; }
}
