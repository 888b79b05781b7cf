// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

/**
 * Kinds of alert notes, stored as their ordinal. The project's callers name no kind.
 */
public enum AlertNoteType {
    ;

    /** The note type stored as the given value, or null when there is none. */
    public static AlertNoteType getAlertNoteType(short value) {
        AlertNoteType[] types = values();
        return value >= 0 && value < types.length ? types[value] : null;
    }
}
