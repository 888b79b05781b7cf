package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.dt.DTSubtype;
import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.InstanceType;
import com.vmware.vcops.platform.common.RollUpType;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents the resource attributes
 * 
 * This object is defined in the ResourceKinds xml file and 
 * hold the metadata of the resource attributes defined on
 * that particular resourcekind.
 */
@XStreamAlias("ResourceAttributeDescribe")
public class ResourceKindAttribute extends BaseUnitAttributes {

    /**
     * Changing this value makes attributes written earlier with Java serialization unreadable.
     */
    private static final long serialVersionUID = 1636973085260387694L;

    @XStreamAlias("Key")
    // fully qualified attribute name
    private String key = null;

    @XStreamAlias("NameKey")
    // attribute name Id
    private Integer nameKey = null;

    @XStreamAlias("DataType")
    // data type attribute
    private CommonConstants.DataType dataType = null;

    @XStreamAlias("MinValue")
    // minimum value for the attribute
    private Double minValue = null;

    @XStreamAlias("MaxValue")
    // maximum value for the attribute
    private Double maxValue = null;

    @XStreamAlias("DefaultHighThreshold")
    // default high threshold for the attribute.
    private Double defaultHighThreshold = null;

    @XStreamAlias("DefaultLowThreshold")
    // default low threshold for the attribute.
    private Double defaultLowThreshold = null;

    @XStreamAlias("IsRated")
    // indicates if this attribute is a rate
    private Boolean rated = null;

    @XStreamAlias("IsMonitoredByDefault")
    private Boolean defaultMonitored;

    @XStreamAlias("DashboardOrder")
    private Integer dashboardOrder = null;

    @XStreamAlias("CriticalityLevel")
    private MetadataConstants.CriticalityLevel defaultAlertLevel = null;

    /**
     * Starts false, as does impact. Most other Boolean flags here start null, and their getters
     * pass that null through.
     */
    @XStreamAlias("IsDiscrete")
    private Boolean discrete = false;

    @XStreamAlias("IsImpact")
    private Boolean impact = false;

    @XStreamAlias("DTSubtype")
    private DTSubtype dtSubtype = null;

    @XStreamAlias("IsProperty")
    private Boolean isProperty;

    /**
     * Primitive, so unlike the Boolean flags it has no unset state and reads false until set.
     */
    @XStreamAlias("IsDynamic")
    private boolean isDynamic = false;

    /**
     * AVG applies whenever no other roll-up type has been set.
     */
    @XStreamAlias("RollUpType")
    private RollUpType rollUpType = RollUpType.AVG;

    /**
     * INSTANCED applies whenever no other instance type has been set.
     */
    @XStreamAlias("InstanceType")
    private InstanceType instanceType = InstanceType.INSTANCED;

    @XStreamAlias("Unit")
    private String unit = null;

    /**
     * Implicit collection: each FavoriteGroup or FavoriteInstances element sits directly in the
     * attribute with no wrapper. Either list may be null.
     */
    @XStreamImplicit(itemFieldName = "FavoriteGroup")
    private List<String> favoriteGroups;

    @XStreamImplicit(itemFieldName = "FavoriteInstances")
    private List<String> favoriteInstances;

    @XStreamAlias("KeyAttribute")
    private Boolean keyAttribute;
    
    @XStreamAlias("IsDerived")
    private Boolean isDerived;
    
    @XStreamAlias("Expression")
    private String expression;
    
    @XStreamAlias("Hidden")
    private Boolean hidden;
    
    @XStreamAlias("IsKpi")
    private Boolean isKpi;
    
    @XStreamAlias("DtEnabled")
    private Boolean dtEnabled;

    public ResourceKindAttribute() {

    }

    /**
     * @return the dashboardOrder
     */
    public Integer getDashboardOrder() {
        return dashboardOrder;
    }

    /**
     * @param dashboardOrder
     *            the dashboardOrder to set
     */
    public void setDashboardOrder(Integer dashboardOrder) {
        this.dashboardOrder = dashboardOrder;
    }

    /**
     * @return the dataType
     */
    public CommonConstants.DataType getDataType() {
        return dataType;
    }

    /**
     * @param dataType
     *            the dataType to set
     */
    public void setDataType(CommonConstants.DataType dataType) {
        this.dataType = dataType;
    }

    public MetadataConstants.CriticalityLevel getDefaultAlertLevel() {
        return defaultAlertLevel;
    }

    public void setDefaultAlertLevel(MetadataConstants.CriticalityLevel defaultAlertLevel) {
        this.defaultAlertLevel = defaultAlertLevel;
    }

    /**
     * @return the defaultHighThreshold
     */
    public Double getDefaultHighThreshold() {
        return defaultHighThreshold;
    }

    /**
     * @param defaultHighThreshold
     *            the defaultHighThreshold to set
     */
    public void setDefaultHighThreshold(Double defaultHighThreshold) {
        this.defaultHighThreshold = defaultHighThreshold;
    }

    /**
     * @return the defaultLowThreshold
     */
    public Double getDefaultLowThreshold() {
        return defaultLowThreshold;
    }

    /**
     * @param defaultLowThreshold
     *            the defaultLowThreshold to set
     */
    public void setDefaultLowThreshold(Double defaultLowThreshold) {
        this.defaultLowThreshold = defaultLowThreshold;
    }

    /**
     * @return true unless defaultMonitored is explicitly set to false
     */
    public boolean isDefaultMonitored() {
        // This has the opposite default from isProperty, isKeyAttribute and isDerived. A missing
        // flag means monitored, and only an explicit FALSE turns monitoring off.
        return ((this.defaultMonitored == null) || (this.defaultMonitored));
    }

    /**
     * @param defaultMonitored
     *            the defaultMonitored to set
     */
    public void setDefaultMonitored(Boolean defaultMonitored) {
        this.defaultMonitored = defaultMonitored;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the maxValue
     */
    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * @param maxValue
     *            the maxValue to set
     */
    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * @return the minValue
     */
    public Double getMinValue() {
        return minValue;
    }

    /**
     * @param minValue
     *            the minValue to set
     */
    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    /**
     * @return the nameKey
     */
    public Integer getNameKey() {
        return nameKey;
    }

    /**
     * @param nameKey
     *            the nameKey to set
     */
    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    /**
     * @return the rated
     */
    public Boolean isRated() {
        // Returns null when the flag was never given, and unboxing that in a condition throws
        // NullPointerException. The same applies to isHidden, isKpi and isDtEnabled.
        return rated;
    }

    /**
     * @param rated
     *            the rated to set
     */
    public void setRated(Boolean rated) {
        this.rated = rated;
    }

    /**
     * @return the discrete
     */
    public Boolean isDiscrete() {
        return discrete;
    }

    /**
     * @param discrete
     *            the discrete to set
     */
    public void setDiscrete(Boolean discrete) {
        this.discrete = discrete;
    }

    /**
     * @return the IsProperty
     */
    public boolean isProperty() {
        // A null flag counts as false, so the attribute is a property only when TRUE was given.
        return isProperty != null && isProperty;
    }

    /**
     * @param isProperty
     *            the isProperty to set
     */
    public void setProperty(Boolean isProperty) {
        this.isProperty = isProperty;
    }

    /**
     * @return the keyAttribute
     */
    public boolean isKeyAttribute() {
        return keyAttribute != null && keyAttribute;
    }

    /**
     * @param keyAttribute
     *            the keyAttribute to set
     */
    public void setKeyAttribute(Boolean keyAttribute) {
        this.keyAttribute = keyAttribute;
    }

    /**
     * @return the isDerived
     */
    public boolean isDerived() {
        // A null flag counts as false. The expression field is separate and is not checked against
        // this flag.
        return isDerived != null && isDerived;
    }

    /**
     * @param derived
     *            the isDerived to set
     */
    public void setDerived(Boolean derived) {
        this.isDerived = derived;
    }
    
    
    public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
     * @return the isHidden
     */
    public Boolean isHidden() {
        return hidden;
    }

    /**
     * @param hidden
     *            the isHidden to set
     */
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }
    

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        boolean result = (this == obj);
        if (!result && obj instanceof ResourceKindAttribute) {
            ResourceKindAttribute tmpRKA = (ResourceKindAttribute) obj;
            // Equality is by key alone, ignoring case. Thresholds, type and every other field are
            // not compared, so attributes keyed "cpu|usage" and "CPU|Usage" are equal. A null key
            // equals only the same object.
            result = (this.key != null && this.key.equalsIgnoreCase(tmpRKA.key));
        }
        return result;
    }

    public int hashCode() {
        // Lower-cased so that keys equal under equalsIgnoreCase hash alike. A null key hashes to
        // 0.
        return (key != null ? key.toLowerCase().hashCode() : 0);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new ToStringBuilder(this).append("key", key).toString();
    }

    public Boolean isImpact() {
        return impact;
    }

    public void setImpact(Boolean impact) {
        this.impact = impact;
    }

    public DTSubtype getDtSubtype() {
        return dtSubtype;
    }

    public void setDtSubtype(DTSubtype dtSubtype) {
        this.dtSubtype = dtSubtype;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean dynamic) {
        isDynamic = dynamic;
    }

    public RollUpType getRollUpType() {
        return rollUpType;
    }

    public void setRollUpType(RollUpType rollUpType) {
        this.rollUpType = rollUpType;
    }

    public InstanceType getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns the stored list, not a copy, so edits through it change this attribute.
     */
    public List<String> getFavoriteGroups() {
        return favoriteGroups;
    }

    public void setFavoriteGroups(List<String> favoriteGroups) {
        this.favoriteGroups = favoriteGroups;
    }

    public List<String> getFavoriteInstances() {
        return favoriteInstances;
    }

    public void setFavoriteInstances(List<String> favoriteInstances) {
        this.favoriteInstances = favoriteInstances;
    }

	/**
	 * @return the isKpi
	 */
	public Boolean isKpi() {
		return this.isKpi;
	}

	/**
	 * @param isKpi the isKpi to set
	 */
	public void setIsKpi(Boolean isKpi) {
		this.isKpi = isKpi;
	}

	/**
	 * @return the dtEnabled
	 */
	public Boolean isDtEnabled() {
		return this.dtEnabled;
	}

	/**
	 * @param dtEnabled the dtEnabled to set
	 */
	public void setDtEnabled(Boolean dtEnabled) {
		this.dtEnabled = dtEnabled;
	}
}
