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
    public Double getMaxValue() { return maxValue; }
    public Double getDefaultHighThreshold() { return defaultHighThreshold; }
    public Double getDefaultLowThreshold() { return defaultLowThreshold; }
    public Boolean isRated() { return rated; }
    public Boolean isDefaultMonitored() { return defaultMonitored; }
    public Integer getDashboardOrder() { return dashboardOrder; }
    public Integer getDefaultAlertLevel() { return defaultAlertLevel; }
    public Boolean isDiscrete() { return discrete; }
    public Boolean isImpact() { return impact; }
    public String getDtType() { return dtType; }
    public Boolean isProperty() { return property; }
    public void setProperty(Boolean property) { this.property = property; }
    public Boolean isKeyAttribute() { return keyAttribute; }
    public Boolean isDerived() { return derived; }
    public void setDerived(Boolean derived) { this.derived = derived; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public Boolean isHidden() { return hidden; }
    public String getUnitId() { return unitId; }
    public Integer getUnitNameKey() { return unitNameKey; }
    public List<String> getFavoriteGroups() { return favoriteGroups; }
    public List<String> getFavoriteInstances() { return favoriteInstances; }
    public Boolean isKpi() { return kpi; }
    public Boolean isDtEnabled() { return dtEnabled; }
}
