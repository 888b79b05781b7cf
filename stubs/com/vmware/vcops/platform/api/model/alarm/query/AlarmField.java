// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import com.integrien.alive.common.adapter3.events.EventConstants;

import java.util.UUID;

/**
 * The fields of an alarm that alarm queries filter and sort on.
 */
public class AlarmField<T> extends QueryField<T> {

    private static final long serialVersionUID = 1L;

    public static final AlarmField<UUID> alarmID = new AlarmField<UUID>("id/@UUID", UUID.class);

    public static final AlarmField<UUID> resourceId = new AlarmField<UUID>("ResourceId/@UUID", UUID.class);

    public static final AlarmField<String> symptomDefinitionId =
            new AlarmField<String>("SymptomDefinitionId", String.class);

    public static final AlarmField<Long> start_time = new AlarmField<Long>("StartTimeUTC", Long.class);

    public static final AlarmField<Long> update_time = new AlarmField<Long>("UpdateTimeUTC", Long.class);

    public static final AlarmField<Long> cancel_time = new AlarmField<Long>("CancelTimeUTC", Long.class);

    public static final AlarmField<String> metric_key = new AlarmField<String>("Condition/AttributeKey", String.class);

    public static final AlarmField<Integer> alarm_type = new AlarmField<Integer>("AlarmType", Integer.class);

    public static final AlarmField<EventConstants.AlertCriticalityEnum> alarm_level =
            new AlarmField<EventConstants.AlertCriticalityEnum>("AlarmLevel", EventConstants.AlertCriticalityEnum.class);

    public static final AlarmField<String> resource_name = new AlarmField<String>("ResourceName", String.class);

    public static final AlarmField<String> symptom_name = new AlarmField<String>("SymptomName", String.class);

    public static final AlarmField<String> resource_kind = new AlarmField<String>("ResourceKindName", String.class);

    protected AlarmField(String fieldName, Class<?> klass) {
        super(fieldName, klass);
    }
}
