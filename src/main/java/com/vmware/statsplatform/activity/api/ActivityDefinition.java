package com.vmware.statsplatform.activity.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An activity: its name, its class (which with the entity id names its queue) and its phases,
 * starting with the start phase. Built with {@link Builder}.
 */
public class ActivityDefinition {
    private final String activityName;
    private final String activityClass;
    private final String startPhaseId;
    private final String rollbackPhaseId;
    private final Map<String, ActivityPhase> phases;

    private ActivityDefinition(Builder builder) {
        this.activityName = builder.activityName;
        this.activityClass = builder.activityClass;
        this.startPhaseId = builder.startPhase == null ? null : builder.startPhase.getId();
        // without a rollback phase a failed activity completes as ACTIVITY_FAILED_ROLLBACK_OK
        this.rollbackPhaseId = builder.rollbackPhase == null ? null : builder.rollbackPhase.getId();
        Map<String, ActivityPhase> p = new HashMap<String, ActivityPhase>(builder.phases);
        if (builder.startPhase != null) {
            p.put(startPhaseId, builder.startPhase);
        }
        if (builder.rollbackPhase != null) {
            p.put(rollbackPhaseId, builder.rollbackPhase);
        }
        this.phases = Collections.unmodifiableMap(p);
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityClass() {
        return activityClass;
    }

    public String getStartPhaseId() {
        return startPhaseId;
    }

    public String getRollbackPhaseId() {
        return rollbackPhaseId;
    }

    /** Returns the phase with the given id, or null. */
    public ActivityPhase getPhase(String phaseId) {
        return phases.get(phaseId);
    }

    @Override
    public String toString() {
        return "activity:" + activityName + "|class:" + activityClass + "|start:" + startPhaseId;
    }

    public static class Builder {
        private String activityName;
        private String activityClass;
        private ActivityPhase startPhase;
        private ActivityPhase rollbackPhase;
        private final Map<String, ActivityPhase> phases = new HashMap<String, ActivityPhase>();

        public Builder setActivityName(String activityName) {
            this.activityName = activityName;
            return this;
        }

        public Builder setActivityClass(String activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public Builder setStartPhase(ActivityPhase startPhase) {
            this.startPhase = startPhase;
            return this;
        }

        /** Adds a phase that a phase can name as the next one to run. */
        public Builder addPhase(ActivityPhase phase) {
            phases.put(phase.getId(), phase);
            return this;
        }

        /** The phase run when a phase fails and is not retried. */
        public Builder setRollbackPhase(ActivityPhase rollbackPhase) {
            this.rollbackPhase = rollbackPhase;
            return this;
        }

        /**
         * Name, class and start phase are required.
         */
        public ActivityDefinition build() {
            if (activityName == null || activityClass == null || startPhase == null) {
                throw new IllegalStateException("Activity name, class and start phase are required");
            }
            return new ActivityDefinition(this);
        }
    }
}
