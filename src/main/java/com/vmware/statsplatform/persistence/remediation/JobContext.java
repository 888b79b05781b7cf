package com.vmware.statsplatform.persistence.remediation;

import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;

import java.util.ArrayList;
import java.util.List;

/**
 * A remediation action's job, kept in the global store under "REMEDIATION-" plus the job id,
 * with the entries of its steps.
 */
public class JobContext extends AbstractGlobalData {
    private static final long serialVersionUID = 1L;

    public static final String KEY_PREFIX = "REMEDIATION-";

    private String jobId;
    private List<JobContextEntry> jobContextEntryList;

    public JobContext(String jobId, List<JobContextEntry> entries) {
        this.jobId = jobId;
        this.jobContextEntryList = entries == null ? null : new ArrayList<JobContextEntry>(entries);
    }

    @Override
    public String getUniqueKey() {
        return KEY_PREFIX + jobId;
    }

    public List<JobContextEntry> getJobContextEntryList() {
        return jobContextEntryList;
    }
}
