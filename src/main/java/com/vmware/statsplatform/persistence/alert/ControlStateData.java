/*
 * One entry of an alert's control-state history: who set which AlertStateEnum, when it started and
 * ended, and notes. Equality and hashing cover all five fields, while ordering looks at the end
 * time only. As a result, the TreeSet that AlertDataSqlImpl builds sorts entries by end time and
 * treats any two with the same end time as duplicates. Instances travel as JSON through
 * AlertDataJsonHelper and carry XStream aliases for XML.
 */
package com.vmware.statsplatform.persistence.alert;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ControlStateData")
public class ControlStateData implements Comparable<ControlStateData>,
        Serializable {

    @XStreamAlias("UserID")
    private String userID;

    @XStreamAlias("ControlState")
    private CommonConstants.AlertStateEnum controlState;

    @XStreamAlias("StartTimeUTC")
    private long startTimeUTC;

    /**
     * XStream writes this field as StopTimeUTC; Jackson ignores XStream annotations and uses the
     * bean property name instead.
     */
    @XStreamAlias("StopTimeUTC")
    private long endTimeUTC;

    @XStreamAlias("Notes")
    private String notes;

    public ControlStateData() {
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes.
        return new HashCodeBuilder(15, 27).append(this.userID)
                .append(this.controlState).append(this.startTimeUTC)
                .append(this.endTimeUTC).append(this.notes).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ControlStateData)) {
            return false;
        }
        ControlStateData o = (ControlStateData) other;
        return new EqualsBuilder().append(this.userID, o.userID)
                .append(this.controlState, o.controlState)
                .append(this.startTimeUTC, o.startTimeUTC)
                .append(this.endTimeUTC, o.endTimeUTC).append(this.notes, o.notes).isEquals();
    }

    /**
     * An end time of 0 sorts after every nonzero one; otherwise smaller end times come first, so
     * end times 300, 0 and 100 sort as 100, 300, 0. Equal end times return 0 even when other
     * fields differ, unlike equals.
     */
    @Override
    public int compareTo(ControlStateData o) {
        if (this.endTimeUTC == o.endTimeUTC) {
            return 0;
        }
        // Reached only when the end times differ, so at most one side is 0.
        if (this.endTimeUTC == 0) {
            return 1;
        } else if (o.endTimeUTC == 0) {
            return -1;
        }
        return this.endTimeUTC < o.endTimeUTC ? -1 : 1;
    }

    /**
     * @return the userID
     */
    public String getUserID() {
        return this.userID;
    }

    /**
     * @param userID
     *            the userID to set
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * @return the controlState
     */
    public CommonConstants.AlertStateEnum getControlState() {
        return this.controlState;
    }

    /**
     * @param controlState
     *            the controlState to set
     */
    public void setControlState(CommonConstants.AlertStateEnum controlState) {
        this.controlState = controlState;
    }

    /**
     * @return the startTimeUTC
     */
    public long getStartTimeUTC() {
        return this.startTimeUTC;
    }

    /**
     * @param startTimeUTC
     *            the startTimeUTC to set
     */
    public void setStartTimeUTC(long startTimeUTC) {
        this.startTimeUTC = startTimeUTC;
    }

    /**
     * @return the endTimeUTC
     */
    public long getEndTimeUTC() {
        return this.endTimeUTC;
    }

    /**
     * @param endTimeUTC
     *            the endTimeUTC to set
     */
    public void setEndTimeUTC(long endTimeUTC) {
        this.endTimeUTC = endTimeUTC;
    }

    /**
     * @return the notes
     */
    public String getNotes() {
        return this.notes;
    }

    /**
     * @param notes
     *            the notes to set
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

}
