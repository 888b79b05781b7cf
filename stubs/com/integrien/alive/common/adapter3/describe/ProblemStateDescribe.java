// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** One state of an alert definition: a severity, its symptom set (simple or composite), impact and recommendations. */
public class ProblemStateDescribe {

    private String severity;
    private SymptomSetDescribe symptom;
    private CompositeSymptomSetDescribe symptoms;
    private ProblemImpactDescribe impact;
    private ProblemRecommendationsDescribe recommendations;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "State");
        DescribeXml.attr(e, "severity", severity);
        if (symptoms != null) {
            symptoms.writeTo(e);
        } else if (symptom != null) {
            symptom.writeTo(e);
        }
        if (impact != null) {
            impact.writeTo(e);
        }
        if (recommendations != null) {
            recommendations.writeTo(e);
        }
    }

    public String getSeverity() { return severity; }
    public void setSeverity(String severity) { this.severity = severity; }
    public SymptomSetDescribe getSymptom() { return symptom; }
    public void setSymptom(SymptomSetDescribe symptom) { this.symptom = symptom; }
    public CompositeSymptomSetDescribe getSymptoms() { return symptoms; }
    public void setSymptoms(CompositeSymptomSetDescribe symptoms) { this.symptoms = symptoms; }
    public ProblemImpactDescribe getImpact() { return impact; }
    public void setImpact(ProblemImpactDescribe impact) { this.impact = impact; }
    public ProblemRecommendationsDescribe getRecommendations() { return recommendations; }
    public void setRecommendations(ProblemRecommendationsDescribe recommendations) { this.recommendations = recommendations; }
}
