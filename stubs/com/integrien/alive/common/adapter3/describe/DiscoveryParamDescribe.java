// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** One parameter of a discovery kind; the type is a data type name. */
public class DiscoveryParamDescribe {

    private String key;
    private Integer nameKey;
    private String type;
    private String defaultValue;
    private String valregexp;
    private Boolean required;
    private Integer displayOrder;
    private Boolean password;
    private Boolean enumarated;
    private Map<String, Integer> enumLocalizedValueMap;
    private String defaultEnumValue;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public String getValregexp() { return valregexp; }
    public void setValregexp(String valregexp) { this.valregexp = valregexp; }
    public Boolean getRequired() { return required; }
    public void setRequired(Boolean required) { this.required = required; }
    public Integer getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }
    public Boolean getPassword() { return password; }
    public void setPassword(Boolean password) { this.password = password; }
    public Boolean isEnumarated() { return enumarated; }
    public void setEnumarated(Boolean enumarated) { this.enumarated = enumarated; }
    public Map<String, Integer> getEnumLocalizedValueMap() { return enumLocalizedValueMap; }
    public void setEnumLocalizedValueMap(Map<String, Integer> enumLocalizedValueMap) { this.enumLocalizedValueMap = enumLocalizedValueMap; }
    public String getDefaultEnumValue() { return defaultEnumValue; }
    public void setDefaultEnumValue(String defaultEnumValue) { this.defaultEnumValue = defaultEnumValue; }
}
