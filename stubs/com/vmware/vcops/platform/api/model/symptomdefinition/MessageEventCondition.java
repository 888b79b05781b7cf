// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

/**
 * Condition on message events whose text matches the event message by the operator.
 */
public class MessageEventCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    private final String eventMsg;

    private String localizedEventType;

    private String localizedEventSubType;

    public MessageEventCondition(int operator, int eventType, int eventSubType, String eventMsg) {
        super(Constants.ConditionTypeEnum.CONDITION_MSG_EVENT, operator, eventType, eventSubType, null);
        this.eventMsg = eventMsg;
    }

    public String getEventMsg() {
        return eventMsg;
    }

    /** Sets the display texts of the event type and subtype (their numbers). */
    public void setLocalizedEventTypeSubType() {
        this.localizedEventType = String.valueOf(getEventType());
        this.localizedEventSubType = String.valueOf(getEventSubType());
    }

    @Override
    protected Object[] ownFields() {
        return new Object[] {getEventType(), getEventSubType(), eventMsg};
    }
}
