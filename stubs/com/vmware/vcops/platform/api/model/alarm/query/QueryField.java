// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

/**
 * A named field that queries filter and sort on, with the type of its values. Two fields are equal
 * when name and type are equal.
 */
public class QueryField<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final Class<?> klass;

    protected QueryField(String fieldName, Class<?> klass) {
        if (fieldName == null) {
            throw new IllegalArgumentException("fieldName is null");
        }
        this.fieldName = fieldName;
        this.klass = klass;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The type of the field's values. */
    public Class<?> getKlass() {
        return klass;
    }

    /** True when the other field has the same name, whatever the type of its values. */
    public boolean isEquivalent(QueryField<?> other) {
        return other != null && fieldName.equals(other.fieldName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueryField)) {
            return false;
        }
        QueryField<?> other = (QueryField<?>) obj;
        return fieldName.equals(other.fieldName) && (klass == null ? other.klass == null : klass.equals(other.klass));
    }

    @Override
    public int hashCode() {
        return fieldName.hashCode();
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
