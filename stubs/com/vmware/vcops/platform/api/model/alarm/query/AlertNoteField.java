// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.UUID;

/**
 * The fields of an alert note that alert note queries filter and sort on.
 */
public class AlertNoteField<T> extends AlertAndNoteField<T> {

    private static final long serialVersionUID = 1L;

    public static final AlertNoteField<UUID> alertNoteId = new AlertNoteField<UUID>("AlertNoteID", UUID.class);

    /** The note's alert; named as {@link AlertField#alertID}. */
    public static final AlertNoteField<UUID> alertId = new AlertNoteField<UUID>("AlertID", UUID.class);

    public static final AlertNoteField<Long> creationTime = new AlertNoteField<Long>("CreationTimeUTC", Long.class);

    public static final AlertNoteField<Short> alertNoteType = new AlertNoteField<Short>("AlertNoteType", Short.class);

    public static final AlertNoteField<UUID> userId = new AlertNoteField<UUID>("UserID", UUID.class);

    public static final AlertNoteField<String> userName = new AlertNoteField<String>("UserName", String.class);

    /** Matches text contained in the note. */
    public static final AlertNoteField<String> noteContentMatch = new AlertNoteField<String>("NoteContent", String.class);

    protected AlertNoteField(String fieldName, Class<?> klass) {
        super(fieldName, klass);
    }
}
