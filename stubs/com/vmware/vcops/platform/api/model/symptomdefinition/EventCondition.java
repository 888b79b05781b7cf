// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Condition on events of a type and subtype.
 */
public abstract class EventCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final int eventType;

    private final int eventSubType;

    protected EventCondition(Constants.ConditionTypeEnum type, int operator, int eventType, int eventSubType,
            MetricKey key) {
        super(type, operator, key, null, false);
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    @Override
    protected Object[] ownFields() {
        return new Object[] {eventType, eventSubType};
    }
}
