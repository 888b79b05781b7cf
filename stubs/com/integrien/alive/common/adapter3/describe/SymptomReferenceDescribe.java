// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** A reference to a symptom definition within a symptom set. */
public class SymptomReferenceDescribe {

    private String ref;
    private String negateCondition;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Symptom");
        DescribeXml.attr(e, "ref", ref);
        DescribeXml.attr(e, "negateCondition", negateCondition);
    }

    public String getRef() { return ref; }
    public void setRef(String ref) { this.ref = ref; }
    public String getNegateCondition() { return negateCondition; }
    public void setNegateCondition(String negateCondition) { this.negateCondition = negateCondition; }
}
