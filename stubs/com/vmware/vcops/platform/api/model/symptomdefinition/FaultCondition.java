// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.util.Map;
import java.util.Set;

/**
 * Condition on a fault: its key and the fault events that raise it, with display names.
 */
public class FaultCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    private final String faultKey;

    private final Set<String> faultEvents;

    private String faultName;

    private Map<String, String> faultEventNames;

    public FaultCondition(String faultKey, Set<String> faultEvents) {
        super(Constants.ConditionTypeEnum.CONDITION_FAULT, 0, 0, 0, null);
        this.faultKey = faultKey;
        this.faultEvents = faultEvents;
    }

    public String getFaultKey() {
        return faultKey;
    }

    public Set<String> getFaultEvents() {
        return faultEvents;
    }

    public void setFaultName(String faultName) {
        this.faultName = faultName;
    }

    public void setFaultEventNames(Map<String, String> faultEventNames) {
        this.faultEventNames = faultEventNames;
    }

    @Override
    protected Object[] ownFields() {
        return new Object[] {faultKey, faultEvents};
    }
}
