/*
 * Holds one run book note: who wrote it, when it was created and last updated, a short
 * description, free-form notes and an active flag. It is written to XML under the XStream aliases
 * on its fields. Unlike the other records here it extends no persistence base class, so it defines
 * no id, object type or XStream handling of its own.
 */
package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("RunBookEntryData")
public class RunBookEntryData {

    @XStreamAlias("UserID")
    private XDBDocumentID userID;
    
    @XStreamAlias("CreateTimeUTC")
    private long createTimeUTC;
    
    @XStreamAlias("UpdateTimeUTC")
    private long updateTimeUTC;
    
    @XStreamAlias("ShortDescription")
    private String shortDescription;
    
    @XStreamAlias("Notes")
    private String notes;

    /**
     * XStream writes this field as IsActive, while bean-style code reaches it through isActive and
     * setActive.
     */
    @XStreamAlias("IsActive")
    private boolean isActive;
    
    /**
     * The no-argument constructor leaves the times at 0, the user and strings null and the flag
     * false, so callers fill the entry through setters.
     */
    public RunBookEntryData() {
       
    }
    
    @Override
    public int hashCode() {
        // Covers all six fields, as equals does, so any edit to the notes, times or flag changes
        // the hash. An entry must not be changed while it sits in a hash-based set or map.
        return new HashCodeBuilder(211, 135).
            append(this.userID).
            append(this.createTimeUTC).
            append(this.updateTimeUTC).
            append(this.shortDescription).
            append(this.notes).
            append(this.isActive).
            toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof RunBookEntryData)) {
            return false;
        }

        RunBookEntryData o = (RunBookEntryData) other;

        return new EqualsBuilder()
            .append(this.userID, o.userID)
            .append(this.createTimeUTC, o.createTimeUTC)
            .append(this.updateTimeUTC, o.updateTimeUTC)
            .append(this.shortDescription, o.shortDescription)
            .append(this.notes, o.notes)
            .append(this.isActive, o.isActive)
            .isEquals();
    }


    public XDBDocumentID getUserID() {
       return userID;
    }

    public void setUserID(XDBDocumentID userID) {
       this.userID = userID;
    }

    public long getCreateTimeUTC() {
       return createTimeUTC;
    }

    public void setCreateTimeUTC(long createTimeUTC) {
       this.createTimeUTC = createTimeUTC;
    }

    public long getUpdateTimeUTC() {
       return updateTimeUTC;
    }

    public void setUpdateTimeUTC(long updateTimeUTC) {
       this.updateTimeUTC = updateTimeUTC;
    }

    public String getShortDescription() {
       return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
       this.shortDescription = shortDescription;
    }

    public String getNotes() {
       return notes;
    }

    public void setNotes(String notes) {
       this.notes = notes;
    }

    public boolean isActive() {
       return isActive;
    }

    public void setActive(boolean isActive) {
       this.isActive = isActive;
    }

}
