/*
 * Converts UUID inputs to their string form: UUID.toString gives the hyphenated text, while
 * strings pass through unchanged. Both methods that convert UUID collections build a new list in
 * input order, keep null elements as null with an error log, and return an empty list rather than
 * null when given null.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUUIDConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts UUIDs to their string form, so calling clients don't need to know
 * which format the underlying store uses for UUIDs.
 */
public class UUIDToStringConverter implements IUUIDConverter {

    private static Logger logger = LoggerFactory.getLogger(UUIDToStringConverter.class);

    @Override
    public Object convert(String uuidString) {
        return uuidString;
    }

    @Override
    public Object convert(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // Gives the 36-character lowercase text in hex groups of 8, 4, 4, 4 and 12 digits joined
        // by hyphens.
        return uuid.toString();
    }

    @Override
    public Collection<?> convertToUUIDs(Collection<UUID> ids) {
    	// Created before the null check, so a null input yields an empty list.
    	Collection<String> rsList=new ArrayList<String>();
        if (ids != null) {
			for (UUID id : ids) {
				if (id == null) {
					logger.error("ids contains null element in the collection");
					rsList.add(null);
				} else {
					rsList.add(id.toString());
				}
			}
        }
		return rsList;
    }

    @Override
    public Collection<?> convertUuidStrings(Collection<String> uuidStrings) {
        // Strings are already the target form, so the collection is returned as given.
        return uuidStrings;
    }

    @Override
    public List<?> convertToUUIDList(List<UUID> uuids) {
        List<String> converted = new ArrayList<String>();
        if (uuids != null) {
            for (UUID id : uuids) {
                if (id == null) {
                    logger.error("uuids contains null element in the list");
                    converted.add(null);
                }else{
                    converted.add(id.toString());
                }
            }
        }
        return converted;
    }
}
