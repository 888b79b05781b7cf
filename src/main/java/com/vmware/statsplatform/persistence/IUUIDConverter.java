package com.vmware.statsplatform.persistence;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * @category UUID Converter Interface.
 * 
 * Specifies the operations required for a class that supports conversion of UUIDs (udentified by a string) 
 * into objects for use in a database query or document internally.
 *
 */
public interface IUUIDConverter {
   /**
    * Converts a UUID string into an object that can be used inside a Mongo DBObject representing a document
    * or a DBObject representing a database query.
    */
   Object convert(String uuid);
   
   /**
    * Converts a UUID uuid into an object that can be used inside a Mongo DBObject representing a document
    * or a DBObject representing a database query.
    */
   Object convert(UUID uuid);
   
   /**
    * Converts a collection of UUID objects into a collection of objects that can be used inside a Mongo 
    * DBObject representing a document or a DBObject representing a database query.
    */
   Collection<?> convertToUUIDs(Collection<UUID> uuids);
   
   
   /**
    * Converts a collection of UUID strings into a collection of objects that can be used inside a Mongo 
    * DBObject representing a document or a DBObject representing a database query.
    */
   Collection<?> convertUuidStrings(Collection<String> uuidStrings);
   
   /**
    * Converts a collection of UUID objects into a List of objects that can be used inside a Mongo 
    * DBObject representing a document or a DBObject representing a database query.
    */
   List<?> convertToUUIDList(List<UUID> uuids);
}
