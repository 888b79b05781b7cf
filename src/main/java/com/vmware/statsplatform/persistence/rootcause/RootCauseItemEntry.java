/*
 * Holds one datapoint of a root cause: a symptom id with its affect size and text, and the
 * resource-kind attribute group and resource kind it falls under, with their names. It also holds
 * a group-level affect size and text, and a minimum alarm start time in UTC. Every field carries
 * an XStream alias that fixes its XML element name, and equals and hashCode both use all ten
 * fields.
 */
package com.vmware.statsplatform.persistence.rootcause;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("RootCauseItemEntry")
public class RootCauseItemEntry implements Serializable {
    private static final long serialVersionUID = -5978683193950716034L;

    @XStreamAlias("SymptomID")
    private XDBDocumentID symptomID;

    @XStreamAlias("AffectSize")
    private double affectSize;

    @XStreamAlias("AffectInfo")
    private String affectInfo;

    /**
     * The alias spelling differs from the field name. XStream reads and writes only the alias, so
     * it must stay as written for existing XML to map back to this field.
     */
    @XStreamAlias("ResourceKindAttributGroupID")
    private Integer resourceKindAttributeGroupID;

    @XStreamAlias("GroupName")
    private String groupName;

    @XStreamAlias("ResourceKindID")
    private Integer resourceKindID;

    /**
     * As with the group id, the alias as spelled is the stored element name, and changing it would
     * leave documents written earlier unmatched.
     */
    @XStreamAlias("ResoureKindName")
    private String resourceKindName;

    @XStreamAlias("GroupAffectSize")
    private double groupAffectSize;

    @XStreamAlias("GroupAffectInfo")
    private String groupAffectInfo;

    /**
     * This is a primitive long, so it reads 0 when the element is absent from deserialized XML.
     */
    @XStreamAlias("AlarmMinimumStartTimeUTC")
    private long alarmMinimumStartTimeUTC;

    public RootCauseItemEntry() {
    }

    /**
     * Hashes the same ten fields that equals compares, keeping the two consistent for use in the
     * HashSets held by RootCauseItem and RootCauseData.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(55, 59)
                .append(symptomID)
                .append(affectSize)
                .append(affectInfo)
                .append(resourceKindAttributeGroupID)
                .append(groupName)
                .append(resourceKindID)
                .append(resourceKindName)
                .append(groupAffectSize)
                .append(groupAffectInfo)
                .append(alarmMinimumStartTimeUTC)
                .toHashCode();
    }

    /**
     * Doubles are compared by bit pattern through EqualsBuilder, so two entries with affectSize
     * 0.0 and -0.0 are unequal. String and Integer fields use equals, and two nulls count as
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RootCauseItemEntry)) {
            return false;
        }
        RootCauseItemEntry o = (RootCauseItemEntry)other;
        return new EqualsBuilder()
                .append(symptomID, o.symptomID)
                .append(affectSize, o.affectSize)
                .append(affectInfo, o.affectInfo)
                .append(resourceKindAttributeGroupID, o.resourceKindAttributeGroupID)
                .append(groupName, o.groupName)
                .append(resourceKindID, o.resourceKindID)
                .append(resourceKindName, o.resourceKindName)
                .append(groupAffectSize, o.groupAffectSize)
                .append(groupAffectInfo, o.groupAffectInfo)
                .append(alarmMinimumStartTimeUTC, o.alarmMinimumStartTimeUTC)
                .isEquals();
    }

    public XDBDocumentID getSymptomID() {
        return symptomID;
    }

    public void setSymptomID(XDBDocumentID symptomID) {
        this.symptomID = symptomID;
    }

    public double getAffectSize() {
        return affectSize;
    }

    public void setAffectSize(double affectSize) {
        this.affectSize = affectSize;
    }

    public String getAffectInfo() {
        return affectInfo;
    }

    public void setAffectInfo(String affectInfo) {
        this.affectInfo = affectInfo;
    }

    /**
     * This is a boxed Integer, so it returns null when no group id was set.
     */
    public Integer getResourceKindAttributeGroupID() {
        return resourceKindAttributeGroupID;
    }

    public void setResourceKindAttributeGroupID(Integer resourceKindAttributeGroupID) {
        this.resourceKindAttributeGroupID = resourceKindAttributeGroupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getResourceKindID() {
        return resourceKindID;
    }

    public void setResourceKindID(Integer resourceKindID) {
        this.resourceKindID = resourceKindID;
    }

    public String getResourceKindName() {
        return resourceKindName;
    }

    public void setResourceKindName(String resourceKindName) {
        this.resourceKindName = resourceKindName;
    }

    public double getGroupAffectSize() {
        return groupAffectSize;
    }

    public void setGroupAffectSize(double groupAffectSize) {
        this.groupAffectSize = groupAffectSize;
    }

    public String getGroupAffectInfo() {
        return groupAffectInfo;
    }

    public void setGroupAffectInfo(String groupAffectInfo) {
        this.groupAffectInfo = groupAffectInfo;
    }

    public long getAlarmMinimumStartTimeUTC() {
        return alarmMinimumStartTimeUTC;
    }

    public void setAlarmMinimumStartTimeUTC(long alarmMinimumStartTimeUTC) {
        this.alarmMinimumStartTimeUTC = alarmMinimumStartTimeUTC;
    }
}
