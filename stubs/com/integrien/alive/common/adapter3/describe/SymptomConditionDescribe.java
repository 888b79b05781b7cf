// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Set;
import org.w3c.dom.Element;

/** The condition of a symptom state; its type names which of the fields apply. */
public class SymptomConditionDescribe {

    private String type;
    private String key;
    private String operator;
    private String value;
    private String valueType;
    private String thresholdType;
    private String instancegroup;
    private String settingValue;
    private String targetKey;
    private int eventType;
    private int eventSubtype;
    private String eventMsg;
    private Set<String> faultEvents;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Condition");
        DescribeXml.attr(e, "type", type);
        DescribeXml.attr(e, "key", key);
        DescribeXml.attr(e, "operator", operator);
        DescribeXml.attr(e, "value", value);
        DescribeXml.attr(e, "valueType", valueType);
        DescribeXml.attr(e, "thresholdType", thresholdType);
        DescribeXml.attr(e, "instanced", instancegroup);
        DescribeXml.attr(e, "settingValue", settingValue);
        DescribeXml.attr(e, "targetKey", targetKey);
        if (eventType != 0 || eventSubtype != 0) {
            DescribeXml.attr(e, "eventType", eventType);
            DescribeXml.attr(e, "eventSubType", eventSubtype);
        }
        DescribeXml.attr(e, "eventMsg", eventMsg);
        if (faultEvents != null) {
            for (String faultEvent : faultEvents) {
                DescribeXml.text(e, "FaultEvent", faultEvent);
            }
        }
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getThresholdType() { return thresholdType; }
    public void setThresholdType(String thresholdType) { this.thresholdType = thresholdType; }
    public String getInstanced() { return instancegroup; }
    public void setInstancegroup(String instancegroup) { this.instancegroup = instancegroup; }
    public String getSettingValue() { return settingValue; }
    public void setSettingValue(String settingValue) { this.settingValue = settingValue; }
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public int getEventType() { return eventType; }
    public void setEventType(int eventType) { this.eventType = eventType; }
    public int getEventSubtype() { return eventSubtype; }
    public void setEventSubtype(int eventSubtype) { this.eventSubtype = eventSubtype; }
    public String getEventMsg() { return eventMsg; }
    public void setEventMsg(String eventMsg) { this.eventMsg = eventMsg; }
    public Set<String> getFaultEvents() { return faultEvents; }
    public void setFaultEvents(Set<String> faultEvents) { this.faultEvents = faultEvents; }
}
