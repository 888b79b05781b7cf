// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** One field of a credential kind; the type is a data type name. */
public class CredentialFieldDescribe {

    /**
     * Holds a credential field's values. Only key, name key, type, passworded flag and enum map
     * have setters, so the other fields stay null here.
     */
    private String key;
    private Integer nameKey;
    private String type;
    private Boolean passworded;
    private Boolean required;
    private Boolean enumarated;
    private Integer displayOrder;
    private Map<String, Integer> enumLocalizedValueMap;
    private String defaultValue;
    private Boolean passwordAutomaticallyManaged;
    private String passwordAlphabet;
    private Integer passwordLength;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Boolean isPassworded() { return passworded; }
    public void setPassworded(Boolean passworded) { this.passworded = passworded; }
    public Boolean isRequired() { return required; }
    public Boolean isEnumarated() { return enumarated; }
    public Integer getDisplayOrder() { return displayOrder; }
    public Map<String, Integer> getEnumLocalizedValueMap() { return enumLocalizedValueMap; }
    public void setEnumLocalizedValueMap(Map<String, Integer> enumLocalizedValueMap) { this.enumLocalizedValueMap = enumLocalizedValueMap; }
    public String getDefaultValue() { return defaultValue; }
    public Boolean isPasswordAutomaticallyManaged() { return passwordAutomaticallyManaged; }
    public String getPasswordAlphabet() { return passwordAlphabet; }
    public Integer getPasswordLength() { return passwordLength; }
}
