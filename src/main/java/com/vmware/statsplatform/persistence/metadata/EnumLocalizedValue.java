package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Contains localization and integer value key to a metric enum for a specific range value.
 */
@XStreamAlias("EnumLocalizedValue")
public final class EnumLocalizedValue implements Serializable
{
    /**
     * Fixed value. Changing it breaks Java deserialization of instances stored earlier.
     */
    private static final long serialVersionUID = -5714246412978982425L;

    @XStreamAlias("enumValueKey")
    public final String       enumValueKey;
    @XStreamAlias("enumNameKey")
    public final Integer      enumNameKey;

    /**
     * Constructs a EnumLocalizedValue with the specified enum value key and enum name key.
     *
     * @param enumValueKey
     *            the string representation of an enum value key
     * @param enumNameKey
     *            the integer key of the enum's localized name
     */
    public EnumLocalizedValue(String enumValueKey, Integer enumNameKey)
    {
        // Checked only when assertions are enabled (-ea). Otherwise a null value key is stored as
        // given.
        assert enumValueKey != null;

        this.enumValueKey = enumValueKey;
        this.enumNameKey = enumNameKey;
    }
}
