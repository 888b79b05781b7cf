/*
 * Holds one persisted root-cause record: the resource and alert it belongs to, a UTC creation
 * time, a set of ranked RootCauseItem groups and a flat set of RootCauseItemEntry datapoints.
 * XStream annotations map each field to an XML element, and getXStream registers those aliases for
 * all three classes plus an id converter. initFrom copies the persisted fields from another
 * instance. equals, hashCode and toString cover those same fields but leave out the metric
 * violation data, and newer orders records by creation time alone.
 */
package com.vmware.statsplatform.persistence.rootcause;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Java bean for Root Cause.
 */
@XStreamAlias("RootCauseData")
public class RootCauseData extends EmbeddedAbstractSerializableData<RootCauseData> {

    @XStreamAlias("ResourceID")
    private XDBDocumentID resourceID;

    @XStreamAlias("CreationTimeUTC")
    private long creationTimeUTC;

    @XStreamAlias("AlertID")
    private XDBDocumentID alertID;

    /**
     * Stored under the element RootCauseItems although the field is named rootCauseGroups. The XML
     * name comes only from the alias, so changing it would stop existing documents from mapping
     * back to this field.
     */
    @XStreamAlias("RootCauseItems")
    private Set<RootCauseItem> rootCauseGroups;

    /**
     * Null until addRootCauseDatapoint or setRootCauseDatapoints is called, so callers reading it
     * must allow for null.
     */
    @XStreamAlias("Datapoints")
    private Set<RootCauseItemEntry> rootCauseDatapoints;

    // note that the metric violation data field will not be initialized unless explicitly allocated
    // by the code extracting the root cause data
    @XStreamOmitField
    private MetricViolationData metricViolationData;

    public RootCauseData() {
    }

    /**
     * startTime is unboxed into the primitive field, so it must not be null.
     */
    public RootCauseData(Long startTime) {
        creationTimeUTC = startTime;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.ROOT_CAUSE;
    }

    /**
     * Builds a new XStream with a StAX driver on each call. Processing annotations on all three
     * classes is what makes the aliases apply to nested items and entries as well as the top
     * object, and the registered converter handles the XDBDocumentID fields.
     */
    public static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(new Class[]{
                RootCauseData.class,
                RootCauseItem.class,
                RootCauseItemEntry.class
        });
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected XStream getXStreamObject() {
        // Instance serialization uses an XStream looked up by bean name from the Spring context,
        // not a fresh one from getXStream.
        return SpringService.getInstance().getBean("rootCauseDataXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable iSrc) {
        // The cast throws ClassCastException for any other IXDBSerializable type. The two sets are
        // assigned by reference, so afterwards both objects share the same sets and see each
        // other's changes. metricViolationData is not copied.
        RootCauseData src = (RootCauseData) iSrc;
        this.setId(src.getId());
        this.setResourceID(src.getResourceID());
        this.setCreationTimeUTC(src.getCreationTimeUTC());
        this.setAlertID(src.getAlertID());
        this.setRootCauseGroups(src.getRootCauseGroups());
        this.setRootCauseDatapoints(src.getRootCauseDatapoints());
    }

    @Override
    public int hashCode() {
        // Covers the id and every XStream-mapped field, matching equals. metricViolationData is
        // left out, so records that differ only there hash and compare equal.
        return new HashCodeBuilder(67, 73)
                .append(getId())
                .append(resourceID)
                .append(creationTimeUTC)
                .append(alertID)
                .append(rootCauseGroups)
                .append(rootCauseDatapoints)
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RootCauseData)) {
            return false;
        }
        RootCauseData o = (RootCauseData) other;
        return new EqualsBuilder()
                .append(getId(), o.getId())
                .append(resourceID, o.resourceID)
                .append(creationTimeUTC, o.creationTimeUTC)
                .append(alertID, o.alertID)
                .append(rootCauseGroups, o.rootCauseGroups)
                .append(rootCauseDatapoints, o.rootCauseDatapoints)
                .isEquals();
    }

    public XDBDocumentID getResourceID() {
        return resourceID;
    }

    public void setResourceID(XDBDocumentID resourceID) {
        this.resourceID = resourceID;
    }

    public long getCreationTimeUTC() {
        return creationTimeUTC;
    }

    public void setCreationTimeUTC(long creationTimeUTC) {
        this.creationTimeUTC = creationTimeUTC;
    }

    public XDBDocumentID getAlertID() {
        return alertID;
    }

    public void setAlertID(XDBDocumentID alertID) {
        this.alertID = alertID;
    }

    public Set<RootCauseItem> getRootCauseGroups() {
        return rootCauseGroups;
    }

    public void setRootCauseGroups(Set<RootCauseItem> rootCauseItems) {
        this.rootCauseGroups = rootCauseItems;
    }

    /**
     * Creates the set on first use. Items that are equal by RootCauseItem.equals are kept once. An
     * item should not be changed after it is added, because its hash covers all its fields.
     */
    public void addRootCauseGroup(RootCauseItem item) {
        if (rootCauseGroups == null) {
            rootCauseGroups = new HashSet<>();
        }

        rootCauseGroups.add(item);
    }

    public Set<RootCauseItemEntry> getRootCauseDatapoints() {
        return rootCauseDatapoints;
    }

    public void setRootCauseDatapoints(Set<RootCauseItemEntry> rootCauseDatapoints) {
        this.rootCauseDatapoints = rootCauseDatapoints;
    }

    public void addRootCauseDatapoint(RootCauseItemEntry rcie) {
        if (rootCauseDatapoints == null) {
            rootCauseDatapoints = new HashSet<>();
        }

        rootCauseDatapoints.add(rcie);
    }

    public void setMetricViolationData(MetricViolationData metricViolationData) {
        this.metricViolationData = metricViolationData;
    }

    public MetricViolationData getMetricViolationData() {
        return metricViolationData;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("resourceID", resourceID)
                .append("creationTimeUTC", creationTimeUTC)
                .append("alertID", alertID)
                .append("rootCauseGroups", rootCauseGroups)
                .append("rootCauseDatapoints", rootCauseDatapoints)
                .toString();
    }

    @Override
    public boolean newer(RootCauseData other) {
        // Only creationTimeUTC decides the result. For 200 against 100 the comparison is 1, so
        // this returns true; equal times return false.
        int compare = new CompareToBuilder().append(creationTimeUTC, other.creationTimeUTC).toComparison();
        return compare > 0;
    }
}
