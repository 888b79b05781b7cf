// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import org.w3c.dom.Element;

/** A simple symptom set: one symptom in compact form, or a list of symptom references. */
public class SymptomSetDescribe extends AbstractSymptomSetDescribe {

    private String symptom;
    private String negateCondition;
    private List<SymptomReferenceDescribe> symptoms;
    private String operator;
    private String populationOperator;
    private String applyOn;
    private String value;
    private String tstName;
    private String aggregationType;

    /** True when the set names its single symptom in compact form rather than as a list. */
    public boolean getIsCompact() {
        return symptom != null;
    }

    @Override
    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "SymptomSet");
        DescribeXml.attr(e, "ref", symptom);
        DescribeXml.attr(e, "negateCondition", negateCondition);
        DescribeXml.attr(e, "operator", operator);
        DescribeXml.attr(e, "populationOperator", populationOperator);
        DescribeXml.attr(e, "applyOn", applyOn);
        DescribeXml.attr(e, "value", value);
        DescribeXml.attr(e, "tstName", tstName);
        DescribeXml.attr(e, "aggregation", aggregationType);
        if (symptoms != null) {
            for (SymptomReferenceDescribe ref : symptoms) {
                ref.writeTo(e);
            }
        }
    }

    public String getSymptom() { return symptom; }
    public void setSymptom(String symptom) { this.symptom = symptom; }
    public String getNegateCondition() { return negateCondition; }
    public void setNegateCondition(String negateCondition) { this.negateCondition = negateCondition; }
    public List<SymptomReferenceDescribe> getSymptoms() { return symptoms; }
    public void setSymptoms(List<SymptomReferenceDescribe> symptoms) { this.symptoms = symptoms; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getPopulationOperator() { return populationOperator; }
    public void setPopulationOperator(String populationOperator) { this.populationOperator = populationOperator; }
    public String getApplyOn() { return applyOn; }
    public void setApplyOn(String applyOn) { this.applyOn = applyOn; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getTstName() { return tstName; }
    public void setTstName(String tstName) { this.tstName = tstName; }
    public String getAggregationType() { return aggregationType; }
    public void setAggregationType(String aggregationType) { this.aggregationType = aggregationType; }
}
