package com.vmware.statsplatform.persistence.remediation;

import java.io.Serializable;
import java.util.Date;

/**
 * One step of a remediation job: its state and when it entered that state.
 */
public class JobContextEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private RemediationState entryState;
    private Date entryDate;

    public JobContextEntry(RemediationState entryState, Date entryDate) {
        this.entryState = entryState;
        this.entryDate = entryDate;
    }

    public RemediationState getEntryState() {
        return entryState;
    }

    public Date getEntryDate() {
        return entryDate;
    }
}
