// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;

import java.util.UUID;

/**
 * The fields of an alert that alert queries filter, sort and group on.
 */
public class AlertField<T> extends AlertAndNoteField<T> {

    private static final long serialVersionUID = 1L;

    public static final AlertField<UUID> alertID = new AlertField<UUID>("AlertID", UUID.class);

    public static final AlertField<UUID> resourceId = new AlertField<UUID>("ResourceID", UUID.class);

    public static final AlertField<EventConstants.AlertCriticalityEnum> alert_level =
            new AlertField<EventConstants.AlertCriticalityEnum>("AlertLevel", EventConstants.AlertCriticalityEnum.class);

    public static final AlertField<Long> start_time = new AlertField<Long>("StartTimeUTC", Long.class);

    public static final AlertField<Long> update_time = new AlertField<Long>("UpdateTimeUTC", Long.class);

    public static final AlertField<Long> cancel_time = new AlertField<Long>("CancelTimeUTC", Long.class);

    public static final AlertField<Integer> alert_type = new AlertField<Integer>("Type", Integer.class);

    public static final AlertField<Integer> alert_subType = new AlertField<Integer>("SubType", Integer.class);

    public static final AlertField<String> alertDefinitionId = new AlertField<String>("AlertDefinitionID", String.class);

    public static final AlertField<String> impact = new AlertField<String>("Impact", String.class);

    public static final AlertField<CommonConstants.AlertStateEnum> control_state =
            new AlertField<CommonConstants.AlertStateEnum>("ControlState", CommonConstants.AlertStateEnum.class);

    public static final AlertField<Integer> status = new AlertField<Integer>("Status", Integer.class);

    public static final AlertField<UUID> owner = new AlertField<UUID>("Owner", UUID.class);

    public static final AlertField<Long> suspend_util = new AlertField<Long>("SuspendUntilUTC", Long.class);

    public static final AlertField<Integer> attributeId = new AlertField<Integer>("AttributeKeyID", Integer.class);

    public static final AlertField<String> problem_name = new AlertField<String>("ProblemName", String.class);

    public static final AlertField<String> resource_name = new AlertField<String>("ResourceName", String.class);

    public static final AlertField<String> resource_kind = new AlertField<String>("ResourceKindName", String.class);

    public static final AlertField<Integer> alert_count = new AlertField<Integer>("AlertCount", Integer.class);

    protected AlertField(String fieldName, Class<?> klass) {
        super(fieldName, klass);
    }
}
