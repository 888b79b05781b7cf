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
        // no rollback phase: a failed activity completes as ACTIVITY_FAILED_ROLLBACK_OK
        this.rollbackPhaseId = null;
        Map<String, ActivityPhase> p = new HashMap<String, ActivityPhase>();
        if (builder.startPhase != null) {
            p.put(startPhaseId, builder.startPhase);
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
