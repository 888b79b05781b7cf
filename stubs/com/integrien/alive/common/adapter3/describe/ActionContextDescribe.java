// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A context in which an action is offered, with its input fields. */
public class ActionContextDescribe {

    private String key;
    private Integer nameKey;
    private String helpId;
    private int order;
    private String methodKey;
    private Boolean useCachedAdapter;
    private String automationPolicy;
    private String selectionModel;
    private List<ActionContextFieldDescribe> fieldCollection;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getHelpId() { return helpId; }
    public void setHelpId(String helpId) { this.helpId = helpId; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getMethodKey() { return methodKey; }
    public void setMethodKey(String methodKey) { this.methodKey = methodKey; }
    public Boolean getUseCachedAdapter() { return useCachedAdapter; }
    public void setUseCachedAdapter(Boolean useCachedAdapter) { this.useCachedAdapter = useCachedAdapter; }
    public String getAutomationPolicy() { return automationPolicy; }
    public void setAutomationPolicy(String automationPolicy) { this.automationPolicy = automationPolicy; }
    public String getSelectionModel() { return selectionModel; }
    public void setSelectionModel(String selectionModel) { this.selectionModel = selectionModel; }
    public List<ActionContextFieldDescribe> getFieldCollection() { return fieldCollection; }
    public void setFieldCollection(List<ActionContextFieldDescribe> fieldCollection) { this.fieldCollection = fieldCollection; }
}
