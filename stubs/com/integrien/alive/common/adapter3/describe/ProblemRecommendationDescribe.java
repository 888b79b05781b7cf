// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** A recommendation reference of an alert state with its priority. */
public class ProblemRecommendationDescribe {

    private String recRef;
    private String priority;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Recommendation");
        DescribeXml.attr(e, "ref", recRef);
        DescribeXml.attr(e, "priority", priority);
    }

    public String getRecRef() { return recRef; }
    public void setRecRef(String recRef) { this.recRef = recRef; }
    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }
}
