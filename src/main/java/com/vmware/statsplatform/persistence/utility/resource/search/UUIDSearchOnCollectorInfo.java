/*
 * Finds the resources whose adapter instances belong to selected collectors, chosen by internal id
 * and by name. After the setters run, getAdapterCollectorMap builds a map from each matching
 * adapter instance to its collector name, once, inside a read-only-preferred transaction, and
 * caches it. getUUIDSet then asks the local caching service for each adapter's resources and
 * returns their UUIDs. An unset or empty filter matches every collector, and a collector must pass
 * both filters.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class UUIDSearchOnCollectorInfo implements IResourceSearchUUIDCollector {
   /**
    * Stored lowercased so that checkCollectorName compares names case-insensitively.
    */
   private Set<String> collectorNames;
   private Set<Integer> collectorIds;

   /**
    * Lazily built and null until first use. Once it is set, later calls to setCollectorName or
    * setCollectorIds do not change it.
    */
   private Map<XDBDocumentID, String> adapterCollectorMap;

   public boolean hasAnySelections() {
      return (collectorNames != null && collectorNames.size() > 0)
         || (collectorIds != null && collectorIds.size() > 0);
   }

   /**
    * Replaces any earlier names with lowercased copies, so "Alpha" and "alpha" become one entry.
    */
   public void setCollectorName(Set<String> names) {
      this.collectorNames = new HashSet<>();
      for (String name : names) {
         this.collectorNames.add(name.toLowerCase());
      }
   }

   public void setCollectorIds(Set<Integer> ids) {
      this.collectorIds = ids;
   }

   public boolean checkCollectorIds(final Integer id) {
      // No id filter means every collector id passes.
      if (collectorIds == null || collectorIds.size() == 0) {
         return true;
      }
      return collectorIds.contains(id);
   }

   public boolean checkCollectorName(final String name) {
      if (collectorNames == null || collectorNames.size() == 0) {
         return true;
      }
      return collectorNames.contains(name.toLowerCase());
   }

   private void initAdapterIdCollectorNames() {

      if (adapterCollectorMap != null) {
         return;
      }

      Callable<Map<XDBDocumentID, String>> stmt = new Callable<Map<XDBDocumentID, String>>() {

         @Override
         public Map<XDBDocumentID, String> call() {

            Map<XDBDocumentID, String> adapterCollectorMap = new TreeMap<>();

            IResourceDataService resourceDataService = (IResourceDataService) SpringService.getInstance().getBean(
               SpringService.Beans.DataService.RESOURCE);
            Map<CollectorInfo, Collection<XDBDocumentID>> collectorAdapterInstanceMapping = resourceDataService
               .getCollectorAdapterInstanceMapping();

            for (Map.Entry<CollectorInfo, Collection<XDBDocumentID>> entry : collectorAdapterInstanceMapping.entrySet()) {
               CollectorInfo collectorInfo = entry.getKey();
               // A collector adds its adapters only when it passes both the id filter and the name
               // filter.
               if (checkCollectorIds(collectorInfo.getId().getInternalId()) && checkCollectorName(collectorInfo.getName())) {
                  for (XDBDocumentID adapterId : entry.getValue()) {
                     // If one adapter is listed under several matching collectors, the name put
                     // last wins.
                     adapterCollectorMap.put(adapterId, collectorInfo.getName());
                  }
               }
            }
            return adapterCollectorMap;
         }

      };

      // Runs the query through PersistenceService.executeInTransaction with READONLY_PREFERRED;
      // the map it returns becomes the cached result.
      adapterCollectorMap = PersistenceService.executeInTransaction(stmt, TransactionAttribute.READONLY_PREFERRED);

   }

   public Map<XDBDocumentID, String> getAdapterCollectorMap() {

      initAdapterIdCollectorNames();
      assert adapterCollectorMap != null;

      return adapterCollectorMap;
   }

   @Override
   public Set<String> getUUIDSet() {
      ResourceDataCachingService cacheService = SpringService.getBean(
         SpringService.Beans.DataService.LOCAL_CACHING,
         ResourceDataCachingService.class);
      // The TreeSet merges resources shared by several adapters before they are converted to UUID
      // strings.
      Set<XDBDocumentID> resourceSet = new TreeSet<>();

      Set<XDBDocumentID> adapterIds = getAdapterCollectorMap().keySet();
      for (XDBDocumentID adapterId : adapterIds) {
         Set<XDBDocumentID> resources = cacheService.getResourcesForAdapter(adapterId);
         resourceSet.addAll(resources);
      }
      Set<String> retVal = new HashSet<>(resourceSet.size());
      for (XDBDocumentID id : resourceSet) {
         retVal.add(id.getUUID());
      }
      return retVal;
   }

}
