// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** One metric or property of a resource kind or attribute group. */
public class ResourceAttributeDescribe {

    private String key;
    private Integer nameKey;
    private String dataType;
    private Double minValue;
    private Double maxValue;
    private Double defaultHighThreshold;
    private Double defaultLowThreshold;
    private Boolean rated;
    private Boolean defaultMonitored;
    private Integer dashboardOrder;
    private Integer defaultAlertLevel;
    private Boolean discrete;
    private Boolean impact;
    private String dtType;
    private Boolean property;
    private Boolean keyAttribute;
    private Boolean derived;
    private String expression;
    private Boolean hidden;
    private String unitId;
    private Integer unitNameKey;
    private List<String> favoriteGroups;
    private List<String> favoriteInstances;
    private Boolean kpi;
    private Boolean dtEnabled;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public Double getMinValue() { return minValue; }
    public void setMinValue(Double minValue) { this.minValue = minValue; }
    public Double getMaxValue() { return maxValue; }
    public void setMaxValue(Double maxValue) { this.maxValue = maxValue; }
    public Double getDefaultHighThreshold() { return defaultHighThreshold; }
    public void setDefaultHighThreshold(Double defaultHighThreshold) { this.defaultHighThreshold = defaultHighThreshold; }
    public Double getDefaultLowThreshold() { return defaultLowThreshold; }
    public void setDefaultLowThreshold(Double defaultLowThreshold) { this.defaultLowThreshold = defaultLowThreshold; }
    public Boolean isRated() { return rated; }
    public void setRated(Boolean rated) { this.rated = rated; }
    public Boolean isDefaultMonitored() { return defaultMonitored; }
    public void setDefaultMonitored(Boolean defaultMonitored) { this.defaultMonitored = defaultMonitored; }
    public Integer getDashboardOrder() { return dashboardOrder; }
    public void setDashboardOrder(Integer dashboardOrder) { this.dashboardOrder = dashboardOrder; }
    public Integer getDefaultAlertLevel() { return defaultAlertLevel; }
    public void setDefaultAlertLevel(Integer defaultAlertLevel) { this.defaultAlertLevel = defaultAlertLevel; }
    public Boolean isDiscrete() { return discrete; }
    public void setDiscrete(Boolean discrete) { this.discrete = discrete; }
    public Boolean isImpact() { return impact; }
    public void setImpact(Boolean impact) { this.impact = impact; }
    public String getDtType() { return dtType; }
    public void setDtType(String dtType) { this.dtType = dtType; }
    public Boolean isProperty() { return property; }
    public void setProperty(Boolean property) { this.property = property; }
    public Boolean isKeyAttribute() { return keyAttribute; }
    public void setKeyAttribute(Boolean keyAttribute) { this.keyAttribute = keyAttribute; }
    public Boolean isDerived() { return derived; }
    public void setDerived(Boolean derived) { this.derived = derived; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public Boolean isHidden() { return hidden; }
    public void setHidden(Boolean hidden) { this.hidden = hidden; }
    public String getUnitId() { return unitId; }
    public void setUnitId(String unitId) { this.unitId = unitId; }
    public Integer getUnitNameKey() { return unitNameKey; }
    public void setUnitNameKey(Integer unitNameKey) { this.unitNameKey = unitNameKey; }
    public List<String> getFavoriteGroups() { return favoriteGroups; }
    public void setFavoriteGroups(List<String> favoriteGroups) { this.favoriteGroups = favoriteGroups; }
    public List<String> getFavoriteInstances() { return favoriteInstances; }
    public void setFavoriteInstances(List<String> favoriteInstances) { this.favoriteInstances = favoriteInstances; }
    public Boolean isKpi() { return kpi; }
    public void setKpi(Boolean kpi) { this.kpi = kpi; }
    public Boolean isDtEnabled() { return dtEnabled; }
    public void setDtEnabled(Boolean dtEnabled) { this.dtEnabled = dtEnabled; }
}
