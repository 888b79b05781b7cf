/*
 * Maps groups of adapter instance UUIDs to the resources those adapters own, using the local
 * resource cache. Within a group the resources are unioned; across groups they are intersected, so
 * a resource is returned only if every group yields it. Any group that yields no resources, or an
 * intersection that becomes empty, ends the search with an empty set.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UUIDSearchOnInputAIUuids implements IResourceSearchUUIDCollector {

   private static Logger logger = LoggerFactory.getLogger(UUIDSearchOnInputAIUuids.class);

   private List<ResourceSearchQueryParam.UuidSet> aiUuids;

   public UUIDSearchOnInputAIUuids(List<ResourceSearchQueryParam.UuidSet> aiUuids) {
      // Rejecting an empty list keeps getUUIDSet's loop running at least once, which the final
      // non-empty assertion relies on.
      if (aiUuids == null || aiUuids.isEmpty()) {
         throw new IllegalArgumentException("aiUuids cannot be null or empty.");
      }
      this.aiUuids = aiUuids;
   }

   @Override
   public Set<String> getUUIDSet() {
      long startTime = System.currentTimeMillis();

      Set<String> slaveUuids = new TreeSet<>();
      for (ResourceSearchQueryParam.UuidSet aiUuid : aiUuids) {
         assert aiUuid.uuids != null;
         Set<String> slaveGroup = getResourcesForAdapters(aiUuid.uuids);
         assert slaveGroup != null;
         if (slaveGroup.isEmpty()) {
            return Collections.emptySet();
         }
         // slaveUuids is empty only before the first group merges, because every empty result
         // returns early. This branch seeds the set and later groups narrow it. Example: groups
         // giving {r1, r2} and {r2, r3} leave {r2}.
         if (slaveUuids.isEmpty()) {
            slaveUuids.addAll(slaveGroup);
         } else {
            slaveUuids.retainAll(slaveGroup);
            if (slaveUuids.isEmpty()) {
               return Collections.emptySet();
            }
         }
      }

      logger.debug("getValues took " + (System.currentTimeMillis() - startTime) + " ms.");

      assert !slaveUuids.isEmpty();
      return slaveUuids;
   }

   private Set<String> getResourcesForAdapters(Set<UUID> aiUuids) {
      assert aiUuids != null;
      Set<String> result = new TreeSet<>();

      IResourceDataCachingService localCaching = SpringService.getBean(
         SpringService.Beans.DataService.LOCAL_CACHING,
         IResourceDataCachingService.class);
      ResourceCache resourceCache = localCaching.getResourceCache();
      for (UUID aiUuid : aiUuids) {
         // Adapter UUIDs the cache cannot resolve are skipped instead of failing the search.
         XDBDocumentID aiDocId = resourceCache.getDocIdFromResourceUUID(aiUuid.toString(), false);
         if (aiDocId == null) {
            continue;
         }
         Set<XDBDocumentID> resourcesForAdapter = resourceCache.getResourcesForAdapter(aiDocId, true);
         if (resourcesForAdapter != null) {
            for (XDBDocumentID resource : resourcesForAdapter) {
               result.add(resource.getUUID());
            }
         }
      }

      return result;
   }
}
