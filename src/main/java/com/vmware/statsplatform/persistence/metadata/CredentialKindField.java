/*
 * Describes one field of a credential kind as read from XML: its key, data type, display order,
 * default value, required, password and enumerated flags, enum values and settings for
 * automatically managed passwords. Enumerated values are held internally as a map from value key
 * to EnumLocalizedValue. They are exposed as a plain value-key to name-key map through a copying
 * getter and a rebuilding setter. Equality and hashing go by the key alone, compared ignoring
 * case.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CredentialKindField implements Serializable {

    private static final long serialVersionUID = -589316288090603840L;

    @XStreamAlias("Key")
    private String key = null;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    @XStreamAlias("DataType")
    private CommonConstants.DataType type = null;

    /**
     * These three flags default to false, so a field whose XML omits them reads as not passworded,
     * not required and not enumerated; isPasswordAutoManaged instead defaults to null.
     */
    @XStreamAlias("IsPassworded")
    private Boolean passworded = false;

    @XStreamAlias("IsRequired")
    private Boolean required = false;

    @XStreamAlias("IsEnumerated")
    private Boolean enumarated = false;

    @XStreamAlias("DisplayOrder")
    private Integer displayOrder = null;

    /** List of enum values if the field is enumerated. */
    @XStreamImplicit(itemFieldName = "EnumValue")
    private List<String> enumValueList;

    /**
     * XStream reads each implicit entry and keys it in the map by that entry's enumValueKey field.
     */
    @XStreamImplicit(keyFieldName = "enumValueKey")
    private Map<String, EnumLocalizedValue> enumLocalizedValues = null;

    @XStreamAlias("DefaultValue")
    private String defaultValue = null;

    @XStreamAlias("IsPasswordAutoManaged")
    private Boolean isPasswordAutoManaged = null;

    @XStreamAlias("PasswordAlphabet")
    private String passwordAlphabet;

    @XStreamAlias("PasswordLength")
    private Integer passwordLength;

    /**
     * Returns the boxed value, which is null when the XML left it out, so callers must test for
     * null before unboxing.
     */
    public Boolean isPasswordAutoManaged() {
        return isPasswordAutoManaged;
    }

    public void setPasswordAutoManaged(Boolean isPasswordAutoManaged) {
        this.isPasswordAutoManaged = isPasswordAutoManaged;
    }

    public String getPasswordAlphabet() {
        return passwordAlphabet;
    }

    public void setPasswordAlphabet(String passwordAlphabet) {
        this.passwordAlphabet = passwordAlphabet;
    }

    public Integer getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(Integer passwordLength) {
        this.passwordLength = passwordLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public Boolean isEnumarated() {
        return enumarated;
    }

    @Deprecated
    public List<String> getEnumValueList() {
        return enumValueList;
    }

    @Deprecated
    public void setEnumValueList(List<String> enumValueList) {
        this.enumValueList = enumValueList;
    }

    /**
     * Builds a fresh sorted copy on each call; for example, stored entries "B" and "A" come back
     * as A then B. Changes to the returned map do not reach this field, and with no stored values
     * the result is empty rather than null.
     */
    public Map<String, Integer> getEnumLocalizedValueMap() {
        Map<String, Integer> enumLocalizedValueMap = new TreeMap<String, Integer>();
        if (enumLocalizedValues != null) {
            for (EnumLocalizedValue eim : enumLocalizedValues.values()) {
                enumLocalizedValueMap
                        .put(eim.enumValueKey, eim.enumNameKey);
            }
        }
        return enumLocalizedValueMap;
    }

    public String getKey() {
        return key;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public Boolean isPassworded() {
        return passworded;
    }

    public CommonConstants.DataType getType() {
        return type;
    }

    public void setEnumarated(Boolean enumarated) {
        this.enumarated = enumarated;
    }

    public void setPassworded(Boolean passworded) {
        this.passworded = passworded;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Replaces any earlier values with a new sorted map and stores each value key both as the map
     * key and inside its EnumLocalizedValue; for example, {"LOW"=12} becomes "LOW" mapped to
     * EnumLocalizedValue("LOW", 12). The argument must not be null, since its entry set is
     * iterated.
     */
    public void setEnumLocalizedValueMap(Map<String, Integer> enumLocalizedValueMap) {
        enumLocalizedValues = new TreeMap<String, EnumLocalizedValue>();
        for (Map.Entry<String, Integer> e : enumLocalizedValueMap.entrySet()) {
            enumLocalizedValues.put(e.getKey(),
                    new EnumLocalizedValue(e.getKey(), e.getValue()));
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    public void setType(CommonConstants.DataType type) {
        this.type = type;
    }

    public Boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        if ((!result) && (obj instanceof CredentialKindField)) {
            CredentialKindField other = (CredentialKindField) obj;
            // A field without a key is equal only to itself.
            result = key != null && key.equalsIgnoreCase(other.key);
        }
        return result;
    }

    /**
     * Consistent with equals: the key's characters are folded as equalsIgnoreCase compares them.
     */
    @Override
    public int hashCode() {
        if (key == null) {
            // A keyless field equals only itself, so its identity hash keeps it apart from other
            // keyless fields instead of sharing one hash.
            return System.identityHashCode(this);
        }
        return ResourceKindIdentifier.hashIgnoringCase(key);
    }

}
