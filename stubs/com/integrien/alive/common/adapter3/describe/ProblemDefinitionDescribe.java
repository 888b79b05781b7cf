// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;

/** An alert (problem) definition and its states. */
public class ProblemDefinitionDescribe {

    private String problemId;
    private String adapterKind;
    private String resourceKind;
    private String name;
    private Integer nameKey;
    private String description;
    private Integer alertType;
    private Integer alertSubType;
    private int waitCycle;
    private int cancelCycle;
    private boolean disableInBasePolicy;
    private boolean allowMultipleAlertsPerResource;
    private List<ProblemStateDescribe> states;

    /** Builds this definition as an AlertDefinition element of a new document. */
    public Element makeXMLElement() throws ParserConfigurationException {
        Element e = DescribeXml.newRoot("AlertDefinition");
        DescribeXml.attr(e, "id", problemId);
        DescribeXml.attr(e, "adapterKind", adapterKind);
        DescribeXml.attr(e, "resourceKind", resourceKind);
        DescribeXml.attr(e, "name", name);
        DescribeXml.attr(e, "nameKey", nameKey);
        DescribeXml.attr(e, "type", alertType);
        DescribeXml.attr(e, "subType", alertSubType);
        DescribeXml.attr(e, "waitCycles", waitCycle);
        DescribeXml.attr(e, "cancelCycles", cancelCycle);
        DescribeXml.attr(e, "disableInBasePolicy", disableInBasePolicy);
        DescribeXml.attr(e, "allowMultipleAlertsPerResource", allowMultipleAlertsPerResource);
        DescribeXml.text(e, "Description", description);
        if (states != null) {
            for (ProblemStateDescribe state : states) {
                state.writeTo(e);
            }
        }
        return e;
    }

    public String getProblemId() { return problemId; }
    public void setProblemId(String problemId) { this.problemId = problemId; }
    public String getAdapterKind() { return adapterKind; }
    public void setAdapterKind(String adapterKind) { this.adapterKind = adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public void setResourceKind(String resourceKind) { this.resourceKind = resourceKind; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getAlertType() { return alertType; }
    public void setAlertType(Integer alertType) { this.alertType = alertType; }
    public Integer getAlertSubType() { return alertSubType; }
    public void setAlertSubType(Integer alertSubType) { this.alertSubType = alertSubType; }
    public int getWaitCycle() { return waitCycle; }
    public void setWaitCycle(int waitCycle) { this.waitCycle = waitCycle; }
    public int getCancelCycle() { return cancelCycle; }
    public void setCancelCycle(int cancelCycle) { this.cancelCycle = cancelCycle; }
    public boolean isDisableInBasePolicy() { return disableInBasePolicy; }
    public void setDisableInBasePolicy(boolean disableInBasePolicy) { this.disableInBasePolicy = disableInBasePolicy; }
    public boolean isAllowMultipleAlertsPerResource() { return allowMultipleAlertsPerResource; }
    public List<ProblemStateDescribe> getStates() { return states; }
    public void setStates(List<ProblemStateDescribe> states) { this.states = states; }
}
