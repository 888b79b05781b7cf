/*
 * Converts UUID inputs to java.util.UUID objects: strings are parsed with UUID.fromString, UUID
 * values pass through unchanged, and a null string or null string collection gives null.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUUIDConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UUIDToObjectConverter implements IUUIDConverter {

    private static Logger logger = LoggerFactory.getLogger(UUIDToObjectConverter.class);

    @Override
    public Object convert(String uuidString) {
        if (uuidString == null) {
            return null;
        }
        // Throws IllegalArgumentException for a string not in UUID form.
        return UUID.fromString(uuidString);
    }

    @Override
    public Object convert(UUID uuid) {
        return uuid;
    }

    @Override
    public Collection<?> convertUuidStrings(Collection<String> uuidStrings) {
        if (uuidStrings == null) {
            return null;
        }
        // Output keeps the input's size and order; a null element is logged and kept as null
        // instead of failing the whole conversion.
        Collection<UUID> converted = new ArrayList<UUID>(uuidStrings.size());
        for (String uuidString : uuidStrings) {
            if (uuidString == null) {
                logger.error("uuidStrings contains null element in the collection");
                converted.add(null);
            } else {
                converted.add(UUID.fromString(uuidString));
            }
        }
        return converted;
    }

    @Override
    public Collection<?> convertToUUIDs(Collection<UUID> ids) {
        // Already UUIDs, so the collection or list is returned as given, not copied.
        return ids;
    }

    @Override
    public List<?> convertToUUIDList(List<UUID> uuids) {
        return uuids;
    }
}
