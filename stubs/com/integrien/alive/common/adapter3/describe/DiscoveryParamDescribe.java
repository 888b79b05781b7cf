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
    public Integer getNameKey() { return nameKey; }
    public String getType() { return type; }
    public String getDefaultValue() { return defaultValue; }
    public String getValregexp() { return valregexp; }
    public Boolean getRequired() { return required; }
    public Integer getDisplayOrder() { return displayOrder; }
    public Boolean getPassword() { return password; }
    public Boolean isEnumarated() { return enumarated; }
    public Map<String, Integer> getEnumLocalizedValueMap() { return enumLocalizedValueMap; }
    public String getDefaultEnumValue() { return defaultEnumValue; }
}
