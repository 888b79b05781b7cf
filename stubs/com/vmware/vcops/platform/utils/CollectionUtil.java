// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** A new set of the elements of the first collection that the second one also holds. */
    public static <T> Set<T> retainAll(Collection<T> source, Collection<T> allowed) {
        Set<T> result = new LinkedHashSet<T>();
        if (source == null || allowed == null) {
            return result;
        }
        for (T item : source) {
            if (allowed.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
