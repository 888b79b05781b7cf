/*
 * Static helpers for set difference and lenient String-to-UUID conversion.
 */
package com.vmware.statsplatform.persistence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiscUtils {
   
   public static <T> Set<T> setDifference(Set<T> setA, Set<T> setB) {
      // Works on a copy, so neither argument changes; for example, {a,b,c} minus {b} gives {a,c}.
      Set<T> tmp = new HashSet<T>(setA);
      tmp.removeAll(setB);
      return tmp;
   }
   
   public static UUID convertStringToUuid(String string) {
      if(string == null) return null;
      try {
         return UUID.fromString(string);
      } catch(Exception ex) {
         return null;
      }
   }
   

   @SuppressWarnings("unchecked")
   public static Collection<UUID> convertStringsToUuids(Collection<String> uuidStrings) {
      if(uuidStrings == null) return null;
      // Empty input returns the shared immutable empty set. Otherwise unparsable entries are
      // dropped and duplicates merge, so two copies of one valid string plus one bad string give a
      // set of size one.
      if(uuidStrings.isEmpty()) return Collections.EMPTY_SET;
      Set<UUID> uuids = new HashSet<UUID>(uuidStrings.size());
      for(String uuidString : uuidStrings) {
         UUID uuid = convertStringToUuid(uuidString);
         if(uuid != null) {
            uuids.add(uuid);
         }
      }
       return uuids;      
   }   
}
