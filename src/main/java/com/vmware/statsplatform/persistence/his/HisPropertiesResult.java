/*
 * Holds the properties of one resource, identified by a ResourceKey, as a map from a string key to
 * a list of PropertyPeriod entries. Each entry pairs a string value with a start and an end date.
 * Both classes keep the references they are given rather than copies, and a period's end date is
 * the only field that can change after construction.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HisPropertiesResult implements Serializable {
    private static final long serialVersionUID = 2107791338947656892L;

    private ResourceKey resourceKey;
    private Map<String, List<PropertyPeriod>> properties;

    public HisPropertiesResult(ResourceKey resourceKey, Map<String, List<PropertyPeriod>> properties) {
        this.resourceKey = resourceKey;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "HisPropertiesResult{" +
                "resourceKey=" + resourceKey +
                ", properties=" + properties +
                '}';
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public Map<String, List<PropertyPeriod>> getProperties() {
        return properties;
    }

    /**
     * setEndDate is the only mutator, so the end date is the one field a holder of the period can
     * change in place; the value and start date stay as constructed.
     */
    public static class PropertyPeriod implements Serializable {
        private static final long serialVersionUID = -6985614205680013790L;

        private String value;
        private Date startDate;
        private Date endDate;

        public PropertyPeriod(String value, Date startDate, Date endDate) {
            this.value = value;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        public String toString() {
            return "PropertyPeriod{" +
                    "value='" + value + '\'' +
                    ", startDate=" + startDate +
                    ", endDate=" + endDate +
                    '}';
        }

        public String getValue() {
            return value;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }
    }
}
