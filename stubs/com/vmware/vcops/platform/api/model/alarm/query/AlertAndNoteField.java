// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * A field of an alert or of an alert note; alert note queries may name both.
 */
public class AlertAndNoteField<T> extends QueryField<T> {

    private static final long serialVersionUID = 1L;

    protected AlertAndNoteField(String fieldName, Class<?> klass) {
        super(fieldName, klass);
    }
}
