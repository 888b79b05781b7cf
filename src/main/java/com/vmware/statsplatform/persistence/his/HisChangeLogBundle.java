/*
 * Plain serializable carrier for a batch of changes to one resource: a ChangeLogInfo with the
 * change-log id, evaluation time, resource key and adapter instance, plus a list of ChangeLogEntry
 * objects. Each entry records a change type and metric key, the previous and current XPath and
 * Value, an attribute map and a resource document string. A Value pairs a text with two flags.
 * Nothing here validates or copies its input: constructors and setters store references as passed.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A bundle of changelog info and changelog entries.
 */
public class HisChangeLogBundle implements Serializable {
    private static final long serialVersionUID = -4902036265928117008L;

    /**
     * An object to describe the overall change fields of the changelog object.
     */
    public static class ChangeLogInfo implements Serializable {
        private static final long serialVersionUID = -7130730195722337814L;

        /**
         * Only resourceKey has a setter. No constructor assigns id, evaluationTime or
         * adapterInstance and they have getters only, so within this class they start as null.
         */
        private UUID id;
        private Date evaluationTime;
        private ResourceKey resourceKey;
        private ResourceKey adapterInstance;

        public UUID getId() {
            return id;
        }

        public Date getEvaluationTime() {
            return evaluationTime;
        }

        public ResourceKey getResourceKey() {
            return resourceKey;
        }

        public void setResourceKey(ResourceKey resourceKey) {
            this.resourceKey = resourceKey;
        }

        public ResourceKey getAdapterInstance() {
            return adapterInstance;
        }
    }

    /**
     * A ChangeLogEntry value, with flags marking combined XML values and property sets.
     */
    public static class Value implements Serializable {
        private static final long serialVersionUID = -6074331960880033041L;

        /**
         * Primitive flags, so they default to false. The one-argument constructor's explicit false
         * assignments therefore match the default, and the three-argument constructor is the only
         * way to set either flag to true.
         */
        private boolean isCombinedXmlValue;
        private boolean isPropertySet;
        private String value;

        public Value(boolean combinedXmlValue, boolean propertySet, String value) {
            this.isCombinedXmlValue = combinedXmlValue;
            this.isPropertySet = propertySet;
            this.value = value;
        }

        public Value(String value) {
            this.value = value;
            this.isCombinedXmlValue = false;
            this.isPropertySet = false;
        }
    }

    /**
     * An object to describe a changelog entry change.
     */
    public static class ChangeLogEntry implements Serializable {
        private static final long serialVersionUID = -6217623554278150856L;

        /**
         * Same constant names as HisChangeLogDb.ChangeType, but the two enums are distinct types,
         * so a value of one is not a value of the other.
         */
        public enum ChangeType {
            ADD,
            DELETE,
            MODIFY,
            RESOURCE_DISCOVER,
            RESOURCE_CREATE,
            RESOURCE_DELETE
        }

        private UUID id;
        private ChangeType changeType;
        private String metricKey;
        private String previousXpath;
        private Value previousValue;

        private String currentXpath;
        private Value currentValue;

        private Map<String, String> xmlAttributes;
        private String resourceDocument;

        /**
         * Nothing checks the arguments, so any of them may be null. The attribute map is kept by
         * reference, so later changes to the caller's map show through getXmlAttributes.
         */
        public ChangeLogEntry(UUID id, ChangeType changeType, String metricKey, String previousXpath, Value previousValue, String currentXpath,
                Value currentValue, Map<String, String> xmlAttributes, String resourceDocument) {
            this.id = id;
            this.changeType = changeType;
            this.metricKey = metricKey;
            this.previousXpath = previousXpath;
            this.previousValue = previousValue;
            this.currentXpath = currentXpath;
            this.currentValue = currentValue;
            this.xmlAttributes = xmlAttributes;
            this.resourceDocument = resourceDocument;
        }

        public UUID getId() {
            return id;
        }

        public void setId(UUID id) {
            this.id = id;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public void setChangeType(ChangeType changeType) {
            this.changeType = changeType;
        }

        public String getMetricKey() {
            return metricKey;
        }

        public void setMetricKey(String metricKey) {
            this.metricKey = metricKey;
        }

        public String getPreviousXpath() {
            return previousXpath;
        }

        public void setPreviousXpath(String previousXpath) {
            this.previousXpath = previousXpath;
        }

        public Value getPreviousValue() {
            return previousValue;
        }

        public void setPreviousValue(Value previousValue) {
            this.previousValue = previousValue;
        }

        public String getCurrentXpath() {
            return currentXpath;
        }

        public void setCurrentXpath(String currentXpath) {
            this.currentXpath = currentXpath;
        }

        public Value getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(Value currentValue) {
            this.currentValue = currentValue;
        }

        public Map<String, String> getXmlAttributes() {
            return xmlAttributes;
        }

        public void setXmlAttributes(Map<String, String> xmlAttributes) {
            this.xmlAttributes = xmlAttributes;
        }

        public String getResourceDocument() {
            return resourceDocument;
        }

        public void setResourceDocument(String resourceDocument) {
            this.resourceDocument = resourceDocument;
        }
    }

    private ChangeLogInfo changeLogInfo;
    /**
     * Starts as the immutable Collections.emptyList(), so a new bundle returns an empty list
     * rather than null. Adding to that list throws UnsupportedOperationException, so give
     * setChangeLogEntries a mutable list before adding entries.
     */
    private List<ChangeLogEntry> changeLogEntries = Collections.emptyList();

    public ChangeLogInfo getChangeLogInfo() {
        return changeLogInfo;
    }

    public void setChangeLogInfo(ChangeLogInfo changeLogInfo) {
        this.changeLogInfo = changeLogInfo;
    }

    public List<ChangeLogEntry> getChangeLogEntries() {
        return changeLogEntries;
    }

    /**
     * Keeps the caller's list itself, not a copy. Passing null makes getChangeLogEntries return
     * null from then on.
     */
    public void setChangeLogEntries(List<ChangeLogEntry> changeLogEntries) {
        this.changeLogEntries = changeLogEntries;
    }
}
