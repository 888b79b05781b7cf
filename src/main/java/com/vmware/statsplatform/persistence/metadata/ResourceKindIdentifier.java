package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resource Identifer as define in exmapel json given below. The resource is
 * uniquely identified in the system using these series of identifiers present
 * in ResourceKey of Resourcekind.
 * 
 * <pre>
 *       {
 *           "DataType": "STRING",
 *           "IsRequired": true,
 *           "ReadOnly": false,
 *           "IsPartOfUniqueness": true,
 *           "Key": "vCenterUuid",
 *           "Hidden": true
 *       },
 * </pre>
 * 
 * 
 */

public class ResourceKindIdentifier implements Serializable 
{
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long	serialVersionUID	= 2009897869995924525L;
	// Variables
	
    /** Attribute key*.  */
	@XStreamAlias("Key")
	private String key= null;

	@XStreamAlias("NameKey")
	private Integer nameKey = null;

	@XStreamAlias("DataType")
	private CommonConstants.DataType dataType=null;

	@XStreamAlias("Length")
	private Integer length = null;

    /** IsRequired *.  */
	@XStreamAlias("IsRequired")
	private Boolean required = null;

    /** IsReadOnly *.  */
	@XStreamAlias("IsReadOnly")
	private Boolean readOnly = null;

    /** IsHidden.  */
	@XStreamAlias("IsHidden")
	private Boolean hidden = null;

    /** IsAdvanced.  */
	@XStreamAlias("IsAdvanced")
	private Boolean advanced = null;
	/**
	 * Devs note: "It is used to sort the ui display of this attribute.".
	 */
	@XStreamAlias("DisplayOrder")
	private Integer displayOrder = null;

    /** Default value of the attribute.  */
	@XStreamAlias("DefaultValue")
	private String defaultValue;

	/**
	 * Unlike the other flags, this starts as false rather than null for instances created with
	 * new.
	 */
	@XStreamAlias("IsEnumerated")
	private Boolean enumerated=false;

	@XStreamImplicit(itemFieldName="EnumValue") 	
	private List<String> enumValueList;

	/**
	 * XStream stores this map inline, taking each entry's key from the value's enumValueKey field.
	 */
	@XStreamImplicit(keyFieldName="enumValueKey") 	
	private Map<String, EnumLocalizedValue> enumLocalizedValues = null;

	@XStreamAlias("DefaultEnumValue")
	private String defaultEnumValue = null;

    /** Attribute is of this type*.  */
	@XStreamAlias("IdentifierType")
	private CommonConstants.IdentifierType identType = null;

	
	/**
	 * @return true if ident type is null or identtype is IDENTIFYING.
	 */
	public boolean isPartOfUniqueness() {
		
		// A null identifier type counts as part of uniqueness. Otherwise only IDENTIFYING does.
		return (identType == null ? true : identType
				.equals(CommonConstants.IdentifierType.IDENTIFYING));
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(final Integer displayOrder) {
		this.displayOrder = displayOrder;
	}
	public String getKey() {
		return key;
	}
	public void setKey(final String key) {
		this.key = key;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(final Integer length) {
		this.length = length;
	}
	public Integer getNameKey() {
		return nameKey;
	}
	public void setNameKey(final Integer nameKey) {
		this.nameKey = nameKey;
	}
	public Boolean isRequired() {
		return required;
	}
	public void setRequired(final Boolean required) {
		this.required = required;
	}
	public Boolean isReadOnly() {
		return readOnly;
	}
	public void setReadOnly(final Boolean readOnly) {
		this.readOnly = readOnly;
	}
	public Boolean isHidden() {
		return hidden;
	}
	public void setHidden(final Boolean hidden) {
		this.hidden = hidden;
	}
	public Boolean isAdvanced() {
		return advanced;
	}
	public void setAdvanced(final Boolean advanced) {
		this.advanced = advanced;
	}
	public CommonConstants.DataType getType() {
		return dataType;
	}
	public void setType(final CommonConstants.DataType dataType) {
		this.dataType = dataType;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Boolean isEnumerated() {
		return enumerated;
	}
	public void setEnumerated(final Boolean enumerated) {
		this.enumerated = enumerated;
	}
	@Deprecated
	public List<String> getEnumValueList() {
		return enumValueList;
	}
	@Deprecated
	public void setEnumValueList(final List<String> enumValueList) {
		this.enumValueList = enumValueList;
	}
	
	/**
	 * Builds a new TreeMap sorted by enum value key on every call, so changes to the result are
	 * not written back. Returns an empty map when no localized values are set.
	 */
	public Map<String, Integer> getEnumLocalizedValueMap() {
		
		final Map<String, Integer> enumLocalizedValueMap = new TreeMap<String, Integer>();
		// iterating through the localized values and adding each enum value key
		// with its name key to the resultant map.

		if (enumLocalizedValues != null) {
			for (final EnumLocalizedValue entry : enumLocalizedValues.values()) {
				// The result is keyed by each value's own enumValueKey, not by the stored map key.
				// The two match when the map was filled through the setter below.
				enumLocalizedValueMap.put(entry.enumValueKey, entry.enumNameKey);
			}
		}

		return enumLocalizedValueMap;
	}
	
	/**
	 * Replaces the whole map. A null argument throws NullPointerException.
	 */
	public void setEnumLocalizedValueMap(final Map<String, Integer> enumLocalizedValueMap) {
		
		enumLocalizedValues = new TreeMap<String, EnumLocalizedValue>();
		// iterating through the given map and adding a localized value for
		// each entry.

		for (final Map.Entry<String, Integer> entry : enumLocalizedValueMap.entrySet()) {
			enumLocalizedValues.put(entry.getKey(),
					new EnumLocalizedValue(entry.getKey(), entry.getValue()));
		}
	}
	public String getDefaultEnumValue() {
		return defaultEnumValue;
	}
	public void setDefaultEnumValue(final String defaultEnumValue) {
		this.defaultEnumValue = defaultEnumValue;
	}
	public CommonConstants.IdentifierType getIdentType() {
		return identType;
	}
	public void setIdentType(final CommonConstants.IdentifierType identType) {
		this.identType = identType;
	}
	
    /**
     * returns the object's equality.
     * This is needed for HashMap and all
     *
     * @param obj
     *            the object to compare with this object.
     * @return true if this object is equal to the object.
     */
    @Override
    public boolean equals(Object obj) {
    	
    	boolean result = this == obj;

    	// Only the key is compared, ignoring case. A null key is equal only to the same instance.
    	if (!result && obj instanceof ResourceKindIdentifier) {
			final ResourceKindIdentifier other = (ResourceKindIdentifier) obj;
			result = this.key != null && this.key.equalsIgnoreCase(other.key);
		}
		return result;
    }

    /**
     * Case-insensitive hash of the key, consistent with equals.
     */
    @Override
    public int hashCode() {
    	return hashIgnoringCase(key);
    }

    /**
     * Hash of a key that agrees with equalsIgnoreCase; also used by the other kinds whose equals
     * compares keys ignoring case.
     */
    static int hashIgnoringCase(String key) {
    	int hash = 0;
    	if (key != null) {
    		for (int i = 0; i < key.length(); i++) {
    			// Each char is uppercased and then lowercased, as equalsIgnoreCase does, so keys
    			// it treats as equal hash alike. For example, "Ab" and "aB" both give 31*97+98 =
    			// 3105. A null key hashes to 0.
    			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
    		}
    	}
    	return hash;
    }
}
