// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** The action a recommendation proposes. */
public class RecommendedActionDescribe {

    private String actionAdapterKey;
    private String targetAdapterKey;
    private String targetResourceKind;
    private String methodName;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Action");
        DescribeXml.attr(e, "actionAdapterKind", actionAdapterKey);
        DescribeXml.attr(e, "targetAdapterKind", targetAdapterKey);
        DescribeXml.attr(e, "targetResourceKind", targetResourceKind);
        DescribeXml.attr(e, "methodName", methodName);
    }

    public String getActionAdapterKey() { return actionAdapterKey; }
    public void setActionAdapterKey(String actionAdapterKey) { this.actionAdapterKey = actionAdapterKey; }
    public String getTargetAdapterKey() { return targetAdapterKey; }
    public void setTargetAdapterKey(String targetAdapterKey) { this.targetAdapterKey = targetAdapterKey; }
    public String getTargetResourceKind() { return targetResourceKind; }
    public void setTargetResourceKind(String targetResourceKind) { this.targetResourceKind = targetResourceKind; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
}
