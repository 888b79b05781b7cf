// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One column shown for a method's result. */
public class ColumnDescribe {

    private String key;
    private Integer nameKey;
    private String component;
    private Boolean input;
    private Integer displayOrder;
    private String parameter;
    private Boolean hidden;
    private String value;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getComponent() { return component; }
    public void setComponent(String component) { this.component = component; }
    public Boolean getInput() { return input; }
    public void setInput(Boolean input) { this.input = input; }
    public Integer getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    public Boolean getHidden() { return hidden; }
    public void setHidden(Boolean hidden) { this.hidden = hidden; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
