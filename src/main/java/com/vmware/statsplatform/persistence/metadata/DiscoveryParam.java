/*
 * Describes one parameter of a discovery kind as read from XML: key, data type, default value,
 * validating regular expression, display order, required and password flags, and enumerated
 * values. Enumerated values are stored as a map from value key to EnumLocalizedValue. They are
 * handed out as a plain value-key to name-key map, copied on read and rebuilt on write. Identity
 * rests on the key alone, compared case-sensitively.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DiscoveryParam implements Serializable{

    private static final long serialVersionUID = -4176404791534779834L;

    @XStreamAlias("Key")
    private String key = null;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    @XStreamAlias("DataType")
    private CommonConstants.DataType dataType = null;

    @XStreamAlias("DefaultValue")
    private String defaultValue = null;

    @XStreamAlias("ValidatingRegularExpression")
    private String valregexp = null;

    /**
     * Unlike the enumerated flag, required and password default to null, so a param whose XML
     * omits them reports null rather than false.
     */
    @XStreamAlias("IsRequired")
    private Boolean required = null;

    @XStreamAlias("DisplayOrder")
    private Integer displayOrder = null;

    @XStreamAlias("IsPassworded")
    private Boolean password = null;

    @XStreamAlias("IsEnumerated")
    private Boolean enumerated = false;

    @XStreamImplicit(itemFieldName = "EnumValue")
    private List<String> enumValueList;

    /**
     * XStream keys each implicit entry by its enumValueKey field.
     */
    @XStreamImplicit(keyFieldName = "enumValueKey")
    private Map<String, EnumLocalizedValue> enumLocalizedValues = null;
    
    @XStreamAlias("DefaultEnumValue")
    private String defaultEnumValue = null;

    

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public CommonConstants.DataType getDataType() {
        return dataType;
    }

    public void setDataType(CommonConstants.DataType dataType) {
        this.dataType = dataType;
    }

    public String getValregexp() {
        return valregexp;
    }

    public void setValregexp(String valregexp) {
        this.valregexp = valregexp;
    }

    public Boolean getPassword() {
        return password;
    }

    public void setPassword(Boolean password) {
        this.password = password;
    }

    public String getDefaultEnumValue() {
        return defaultEnumValue;
    }

    public void setDefaultEnumValue(String defaultEnumValue) {
        this.defaultEnumValue = defaultEnumValue;
    }

    public Boolean isEnumerated() {
        return enumerated;
    }

    public void setEnumerated(Boolean enumerated) {
        this.enumerated = enumerated;
    }

    /**
     * The flat list is kept apart from the localized map; setting one does not touch the other.
     */
    @Deprecated
    public List<String> getEnumValueList() {
        return enumValueList;
    }

    @Deprecated
    public void setEnumValueList(List<String> enumValueList) {
        this.enumValueList = enumValueList;
    }

    /**
     * Returns a new sorted map on each call, empty when nothing is stored, so callers can change
     * it without affecting this param; for example, stored entries for "LOW" and "HIGH" come back
     * ordered HIGH then LOW.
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

    /**
     * Discards earlier values and copies each entry into a sorted map keyed by the value key; a
     * null argument throws NullPointerException when its entry set is read.
     */
    public void setEnumLocalizedValueMap(Map<String, Integer> enumLocalizedValueMap) {
        enumLocalizedValues = new TreeMap<String, EnumLocalizedValue>();
        for (Map.Entry<String, Integer> e : enumLocalizedValueMap.entrySet()) {
            enumLocalizedValues.put(e.getKey(),
                    new EnumLocalizedValue(e.getKey(), e.getValue()));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiscoveryParam)) {
            return false;
        }
        DiscoveryParam oth = (DiscoveryParam) obj;
        EqualsBuilder builder = new EqualsBuilder();
        // Only the key is compared, with String.equals, so "Host" and "host" are different params,
        // and params that differ in any other setting are equal.
        builder.append(key, oth.key);
        return builder.isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the key alone with odd seeds, as HashCodeBuilder requires, matching equals.
        return new HashCodeBuilder(103, 203).append(key).toHashCode();
    }
}
