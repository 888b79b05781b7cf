// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.comparator;

import java.util.Comparator;
import java.util.UUID;

/**
 * Orders UUIDs by value; null sorts first.
 */
public class UUIDComparator implements Comparator<UUID> {

    public static int compareValues(UUID o1, UUID o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        return o1.compareTo(o2);
    }

    @Override
    public int compare(UUID o1, UUID o2) {
        return compareValues(o1, o2);
    }
}
