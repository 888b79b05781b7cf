// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import org.w3c.dom.Element;

/** Symptom sets joined by a logical operator. */
public class CompositeSymptomSetDescribe extends AbstractSymptomSetDescribe {

    private String operator;
    private List<AbstractSymptomSetDescribe> symptoms;

    @Override
    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "CompositeSymptomSet");
        DescribeXml.attr(e, "operator", operator);
        if (symptoms != null) {
            for (AbstractSymptomSetDescribe set : symptoms) {
                set.writeTo(e);
            }
        }
    }

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public List<AbstractSymptomSetDescribe> getSymptoms() { return symptoms; }
    public void setSymptoms(List<AbstractSymptomSetDescribe> symptoms) { this.symptoms = symptoms; }
}
