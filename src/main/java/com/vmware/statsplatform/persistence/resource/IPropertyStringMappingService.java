package com.vmware.statsplatform.persistence.resource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * API for getting ids for string properties. Mapping will return unique ids for
 * any input string, duplicate strings may be treated as same or could be given
 * unique string depending on implementation. This is used to reduce heap cost
 * on app servers of holding large strings.
 */
public interface IPropertyStringMappingService {

    /**
     * Gets the ids corresponding to the Property Strings
     *
     * NOTE: This method synchronizes all calls when it must create a new id, so
     * concurrency will be impacted when creating large numbers of new ids.
     *
     * @param stringProperties properties to get ids for
     * @return ids corresponding to the strings
     */
    Map<String, Integer> getIntegersForStrings(Set<String> stringProperties);

    /**
     * Gets a string back for the provided int.
     *
     *
     * @param integerProperty id to lookup
     * @return the corresponding string or null if none exist
     */
    String getStringForInteger(Integer integerProperty);

    /**
     * Gets all string ids matching a string element. Useful for searching.
     *
     *
     * @param stringProperty string to use in search
     * @return
     */
    Map<Integer, String> getStringIds(Integer stringProperty);

    /**
     * Gets the ids matching a new set of strings. Duplicates may be stored
     * unless there is an existing mapping.
     *
     * NOTE: This method synchronizes all calls when it must create a new id, so
     * concurrency will be impacted when creating large numbers of new ids.
     *
     * @param stringProperties properties to create ids for
     * @return map of input metrics keys to ids
     */
    PropertyStringCreationResult createIntegersForStrings(ArrayList<String> stringProperties);

    /**
     * Inserts string id mappings for a known input Map<Integer,String>. This is
     * used for migrating mappings when generating a migration package.
     *
     * @param propertyStrings mappings to insert
     */
    void insertStringPropertiesForMigration(
            Map<Integer, String> propertyStrings);

}
