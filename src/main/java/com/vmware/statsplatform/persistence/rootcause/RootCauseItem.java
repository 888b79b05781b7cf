/*
 * Holds one root-cause group: a resource id, a rank, a leading time and a lazily created set of
 * RootCauseItemEntry datapoints, each mapped to an XML element by its XStream alias. Value
 * equality and hashing cover all four fields.
 */
package com.vmware.statsplatform.persistence.rootcause;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("RootCauseItem")
public class RootCauseItem implements Serializable {
    private static final long serialVersionUID = -4579576196952756027L;

    @XStreamAlias("ResourceID")
    XDBDocumentID resourceID;

    @XStreamAlias("Rank")
    private double rank;

    @XStreamAlias("LeadingTime")
    private long leadingTime;

    @XStreamAlias("Datapoints")
    private Set<RootCauseItemEntry> datapoints;

    public RootCauseItem() {
    }

    /**
     * Includes the datapoints set, so the hash changes whenever entries are added. An item already
     * stored in a HashSet, as RootCauseData stores it, should not be modified.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(37, 25)
                .append(resourceID)
                .append(rank)
                .append(leadingTime)
                .append(datapoints)
                .toHashCode();
    }

    /**
     * Compares rank as a double through EqualsBuilder, which matches on bit patterns, so 0.0 and
     * -0.0 differ and NaN equals NaN. The datapoints sets are compared with Set.equals, and two
     * nulls count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RootCauseItem)) {
            return false;
        }
        RootCauseItem o = (RootCauseItem)other;
        return new EqualsBuilder()
                .append(resourceID, o.resourceID)
                .append(rank, o.rank)
                .append(leadingTime, o.leadingTime)
                .append(datapoints, o.datapoints)
                .isEquals();
    }

    public XDBDocumentID getResourceID() {
        return resourceID;
    }

    public void setResourceID(XDBDocumentID resourceID) {
        this.resourceID = resourceID;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public long getLeadingTime() {
        return leadingTime;
    }

    public void setLeadingTime(long leadingTime) {
        this.leadingTime = leadingTime;
    }

    /**
     * Creates the set on first use. An entry equal to one already present is not added a second
     * time.
     */
    public void addDatapoint(RootCauseItemEntry entry) {
        if (datapoints == null) {
            datapoints = new HashSet<>();
        }
        datapoints.add(entry);
    }

    public Set<RootCauseItemEntry> getDatapoints() {
        return datapoints;
    }

    public void setDatapoints(Set<RootCauseItemEntry> datapoints) {
        this.datapoints = datapoints;
    }
}
