/*
 * Runs a UUIDCollectorOnInfo search over resource descriptions with the given operator and
 * polarity, then turns the matching id strings into UUIDs.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.utility.resource.search.UUIDCollectorOnInfo;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDataServiceHelper {
   static Logger logger = LoggerFactory.getLogger(ResourceDataServiceHelper.class);

   public static Set<UUID> findResourcesWithDescription(String desc,
         StringValueCondition.StringConditionOperator operator, boolean isPositiveCheck) {
      Set<String> result = new UUIDCollectorOnInfo(desc, operator, isPositiveCheck)
            .getUUIDSet();
      // An empty match returns the shared immutable empty set; any other result is a new mutable
      // HashSet, so only non-empty results can be changed by the caller.
      if (result.isEmpty()) {
         return Collections.emptySet();
      }
      Set<UUID> uuids = new HashSet<UUID>();
      for (String id : result) {
         // UUID.fromString throws IllegalArgumentException for a string not in UUID form, which
         // ends the whole conversion.
         uuids.add(UUID.fromString(id));
      }
      return uuids;
   }
}
