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
    public Integer getNameKey() { return nameKey; }
    public String getHelpId() { return helpId; }
    public int getOrder() { return order; }
    public String getMethodKey() { return methodKey; }
    public Boolean getUseCachedAdapter() { return useCachedAdapter; }
    public String getAutomationPolicy() { return automationPolicy; }
    public String getSelectionModel() { return selectionModel; }
    public List<ActionContextFieldDescribe> getFieldCollection() { return fieldCollection; }
}
