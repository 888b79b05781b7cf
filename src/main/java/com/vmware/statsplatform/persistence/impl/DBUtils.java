/*
 * Static helpers for the persistence layer: turning collections into lists or string lists,
 * rendering values as parenthesised SQL IN-list text, and capturing the current thread's stack as
 * text.
 */
package com.vmware.statsplatform.persistence.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

    static Logger logger = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Returns the argument itself, not a copy, when it is already a List, so later changes through
     * either reference are shared. Any other collection is copied into a new ArrayList, and null
     * gives a new empty list.
     */
    public static <T> List<T> collectionToList(Collection<T> collection) {
        List<T> result = null;
        if (collection instanceof List) {
            result = ((List<T>) collection);
        } else {
            result = new ArrayList<T>();
            if (collection != null && collection.size() > 0) {
                result.addAll(collection);
            }
        }
        return result;
    }

    /**
     * Maps each element to its toString, writing the literal text "null" for a null element. A
     * null collection returns null rather than an empty collection.
     */
    public static Collection<String> toStringCollection(Collection<?> collection) {
        Collection<String> result = null;
        if (collection != null) {
            result = new ArrayList<>(collection.size());
            for (Object oneObj : collection) {
                result.add(oneObj != null ? oneObj.toString() : "null");
            }
        }
        return result;
    }
    
    /**
     * Builds quoted IN-list text: [a, O'Neil] gives ('a', 'O''Neil') and a null element becomes
     * 'null'. A null collection returns null, and an empty one returns "()".
     */
    public static String getInListValues(Collection<?> values) {
        if (values == null) return null;
        StringBuilder conditionBuilder = new StringBuilder("(");
        boolean appendComma = false;
        for (Object value : values) {
            if (appendComma) conditionBuilder.append(", ");
            // double embedded single quotes so a value cannot end the SQL literal
            conditionBuilder.append("'" + String.valueOf(value).replace("'", "''") + "'");
            appendComma = true;
        }
        conditionBuilder.append(")");
        return conditionBuilder.toString();
    }
    /**
     * Unquoted variant for numeric values, so [1, 2, 3] gives (1, 2, 3), each element in its
     * string form. Null or empty input returns an empty string instead of "()".
     */
    public static String getInListValuesForInteger(Collection<?> values) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder conditionBuilder = new StringBuilder("(");
        boolean appendComma = false;
        for (Object value : values) {
            if (appendComma) conditionBuilder.append(", ");
            conditionBuilder.append(value);
            appendComma = true;
        }
        conditionBuilder.append(")");
        return conditionBuilder.toString();
    }

    /**
     * Joins every frame of the current thread's stack, one per line, each ending in a newline.
     */
    public static String getStackTrace() {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            sb.append(elem.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
