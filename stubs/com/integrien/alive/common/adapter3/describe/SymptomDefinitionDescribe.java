// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;

/** A symptom definition and its states. */
public class SymptomDefinitionDescribe {

    private String symptomId;
    private String adapterKind;
    private String resourceKind;
    private String name;
    private Integer nameKey;
    private boolean disableInBasePolicy;
    private int waitCycle;
    private int cancelCycle;
    private List<SymptomStateDescribe> states;

    /** Builds this definition as a SymptomDefinition element of a new document. */
    public Element makeXMLElement() throws ParserConfigurationException {
        Element e = DescribeXml.newRoot("SymptomDefinition");
        DescribeXml.attr(e, "id", symptomId);
        DescribeXml.attr(e, "adapterKind", adapterKind);
        DescribeXml.attr(e, "resourceKind", resourceKind);
        DescribeXml.attr(e, "name", name);
        DescribeXml.attr(e, "nameKey", nameKey);
        DescribeXml.attr(e, "disableInBasePolicy", disableInBasePolicy);
        DescribeXml.attr(e, "waitCycles", waitCycle);
        DescribeXml.attr(e, "cancelCycles", cancelCycle);
        if (states != null) {
            for (SymptomStateDescribe state : states) {
                state.writeTo(e);
            }
        }
        return e;
    }

    public String getSymptomId() { return symptomId; }
    public void setSymptomId(String symptomId) { this.symptomId = symptomId; }
    public String getAdapterKind() { return adapterKind; }
    public void setAdapterKind(String adapterKind) { this.adapterKind = adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public void setResourceKind(String resourceKind) { this.resourceKind = resourceKind; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public boolean isDisableInBasePolicy() { return disableInBasePolicy; }
    public void setDisableInBasePolicy(boolean disableInBasePolicy) { this.disableInBasePolicy = disableInBasePolicy; }
    public int getWaitCycle() { return waitCycle; }
    public void setWaitCycle(int waitCycle) { this.waitCycle = waitCycle; }
    public int getCancelCycle() { return cancelCycle; }
    public void setCancelCycle(int cancelCycle) { this.cancelCycle = cancelCycle; }
    public List<SymptomStateDescribe> getStates() { return states; }
    public void setStates(List<SymptomStateDescribe> states) { this.states = states; }
}
