// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** One state of a symptom definition: a severity and its condition. */
public class SymptomStateDescribe {

    private String severity;
    private SymptomConditionDescribe condition;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "State");
        DescribeXml.attr(e, "severity", severity);
        if (condition != null) {
            condition.writeTo(e);
        }
    }

    public String getSeverity() { return severity; }
    public void setSeverity(String severity) { this.severity = severity; }
    public SymptomConditionDescribe getCondition() { return condition; }
    public void setCondition(SymptomConditionDescribe condition) { this.condition = condition; }
}
