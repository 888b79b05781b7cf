// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** One identifier of a resource kind; the type is a data type name. */
public class ResourceIdentifierDescribe {

    private String key;
    private Integer nameKey;
    private String type;
    private Integer length;
    private Boolean required;
    private Boolean readOnly;
    private Boolean hidden;
    private Boolean advanced;
    private Integer displayOrder;
    private String defaultValue;
    private Boolean enumerated;
    private Map<String, Integer> enumLocalizedValueMap;
    private String defaultEnumValue;
    private int identType;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Integer getLength() { return length; }
    public void setLength(Integer length) { this.length = length; }
    public Boolean isRequired() { return required; }
    public void setRequired(Boolean required) { this.required = required; }
    public Boolean isReadOnly() { return readOnly; }
    public void setReadOnly(Boolean readOnly) { this.readOnly = readOnly; }
    public Boolean isHidden() { return hidden; }
    public void setHidden(Boolean hidden) { this.hidden = hidden; }
    public Boolean isAdvanced() { return advanced; }
    public void setAdvanced(Boolean advanced) { this.advanced = advanced; }
    public Integer getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public Boolean isEnumerated() { return enumerated; }
    public void setEnumerated(Boolean enumerated) { this.enumerated = enumerated; }
    public Map<String, Integer> getEnumLocalizedValueMap() { return enumLocalizedValueMap; }
    public void setEnumLocalizedValueMap(Map<String, Integer> enumLocalizedValueMap) { this.enumLocalizedValueMap = enumLocalizedValueMap; }
    public String getDefaultEnumValue() { return defaultEnumValue; }
    public void setDefaultEnumValue(String defaultEnumValue) { this.defaultEnumValue = defaultEnumValue; }
    public int getIdentType() { return identType; }
    public void setIdentType(int identType) { this.identType = identType; }
}
