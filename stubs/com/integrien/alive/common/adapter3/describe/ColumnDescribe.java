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
    public Integer getNameKey() { return nameKey; }
    public String getComponent() { return component; }
    public Boolean getInput() { return input; }
    public Integer getDisplayOrder() { return displayOrder; }
    public String getParameter() { return parameter; }
    public Boolean getHidden() { return hidden; }
    public String getValue() { return value; }
}
