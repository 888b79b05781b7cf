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
    public Integer getNameKey() { return nameKey; }
    public String getType() { return type; }
    public Integer getLength() { return length; }
    public Boolean isRequired() { return required; }
    public Boolean isReadOnly() { return readOnly; }
    public Boolean isHidden() { return hidden; }
    public Boolean isAdvanced() { return advanced; }
    public Integer getDisplayOrder() { return displayOrder; }
    public String getDefaultValue() { return defaultValue; }
    public Boolean isEnumerated() { return enumerated; }
    public Map<String, Integer> getEnumLocalizedValueMap() { return enumLocalizedValueMap; }
    public String getDefaultEnumValue() { return defaultEnumValue; }
    public int getIdentType() { return identType; }
}
