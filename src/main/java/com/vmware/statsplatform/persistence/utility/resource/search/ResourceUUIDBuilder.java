/*
 * Works out which resource UUID strings match a search from three kinds of sources. Plain
 * collectors' UUID sets are joined into a union. Filters are then tested against every entry of
 * the cached resource map, and the ones that pass are added to that union. The sets from
 * intersection collectors are intersected with each other and then with the union, when both
 * exist. Sources are registered through the setters and addIntersectionCollector before
 * getFilteredResources runs, and hasAnySelections must be true at that point.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUUIDBuilder
{
   private static Logger logger = LoggerFactory.getLogger(ResourceUUIDBuilder.class);

   /**
    * Start as empty lists; getFilteredResources calls size() on both, so the setters must not
    * leave them null.
    */
   private Collection<IResourceCriteriaFilter> filters = null;
   private Collection<IResourceSearchUUIDCollector> collectors = null;

   /**
    * Created on first add and keyed by the collector's runtime class, so adding a second collector
    * of the same class replaces the first.
    */
   private Map<Class<?>, IResourceSearchUUIDCollector> intersectionCollectors = null;

   public ResourceUUIDBuilder()
   {
      filters = new ArrayList<IResourceCriteriaFilter>();
      collectors = new ArrayList<IResourceSearchUUIDCollector>();
   }

   /**
    * True when any of the three sources holds at least one entry; getFilteredResources needs this
    * to produce a result.
    */
   public boolean hasAnySelections()
   {
      return (intersectionCollectors != null && intersectionCollectors.size() > 0
               || filters != null && filters.size() > 0 || collectors != null && collectors.size() > 0);
   }

   public void setResourceCollector(Collection<IResourceSearchUUIDCollector> collectors)
   {
      this.collectors = collectors;
   }

   public void setResourceFilter(Collection<IResourceCriteriaFilter> filters)
   {
      this.filters = filters;
   }

   public void addIntersectionCollector(IResourceSearchUUIDCollector collector)
   {
      if (collector != null)
      {
         if (intersectionCollectors == null)
         {
            intersectionCollectors = new HashMap<Class<?>, IResourceSearchUUIDCollector>();
         }
         intersectionCollectors.put(collector.getClass(), collector);
      }
   }

   public IResourceSearchUUIDCollector getIntersectionCollector(Class<?> collectorType)
   {
      return intersectionCollectors != null ? intersectionCollectors.get(collectorType) : null;
   }

   /**
    * Each call works from fresh collector sets and the current cache contents, and logs the result
    * count and elapsed time.
    */
   public Set<String> getFilteredResources()
   {
      long begin = System.currentTimeMillis();

      Set<String> uuidFromIntersectionCollectors = null;
      if (intersectionCollectors != null && intersectionCollectors.size() > 0)
      {
         for (IResourceSearchUUIDCollector oneCollector : intersectionCollectors.values())
         {
            if (uuidFromIntersectionCollectors == null)
            {
               // The first collector's set becomes the running result and is narrowed in place by
               // the later retainAll calls; the outcome does not depend on HashMap iteration
               // order.
               uuidFromIntersectionCollectors = oneCollector.getUUIDSet();
            }
            else
            {
               uuidFromIntersectionCollectors.retainAll(oneCollector.getUUIDSet());
            }
         }
      }

      Set<String> uuidFromSearchOnSearchKey = null;
      if (collectors.size() > 0)
      {
         if (uuidFromSearchOnSearchKey == null)
         {
            uuidFromSearchOnSearchKey = new HashSet<String>();
         }

         for (IResourceSearchUUIDCollector collector : collectors)
         {
            uuidFromSearchOnSearchKey.addAll(collector.getUUIDSet());
         }
      }

      if (filters.size() > 0)
      {
         if (uuidFromSearchOnSearchKey == null)
         {
            uuidFromSearchOnSearchKey = new HashSet<String>();
         }

         // The cache service is looked up from Spring on every call that has filters.
         final ResourceDataCachingService resourceCacheService = SpringService.getInstance()
                  .getBean("resourceDataCachingService", ResourceDataCachingService.class);
         final Map<XDBDocumentID, ResourceKey> docIdMap = resourceCacheService.getDocIdMap();

         for (Map.Entry<XDBDocumentID, ResourceKey> oneEntry : docIdMap.entrySet())
         {
            // Entries a collector already returned are not passed to the filters; for example, if
            // a collector yielded UUID u, no filter runs on u.
            boolean skipChecking = uuidFromSearchOnSearchKey.contains(oneEntry.getKey().getUUID());
            if (!skipChecking)
            {
               // a resource is kept as soon as any filter accepts it
               Iterator<IResourceCriteriaFilter> iter = filters.iterator();
               boolean isIn = false;
               while (!isIn && iter.hasNext())
               {
                  isIn = iter.next().filterResource(oneEntry.getKey(), oneEntry.getValue());
               }

               if (isIn)
               {
                  uuidFromSearchOnSearchKey.add(oneEntry.getKey().getUUID());
               }
            }
         }
      }

      // Both sets stay null only when there are no sources at all, which is why callers check
      // hasAnySelections first.
      assert (uuidFromSearchOnSearchKey != null || uuidFromIntersectionCollectors != null);

      Set<String> retVal = null;
      if (uuidFromSearchOnSearchKey == null)
      {
         retVal = uuidFromIntersectionCollectors;
      }
      else if (uuidFromIntersectionCollectors == null)
      {
         retVal = uuidFromSearchOnSearchKey;
      }
      // TODO see if we can remove the following checking,
      // since 0 size uuidFromSearchOnSearchKey or uuidFromIntersectionCollectors both result to 0 size retainAll
      else if (uuidFromSearchOnSearchKey.size() == 0 || uuidFromIntersectionCollectors.size() == 0)
      {
         // Returns an immutable empty set, while the other branches return sets that can be
         // modified.
         retVal = Collections.<String> emptySet();
      }
      else
      {
         // Example: a union of {a,b,c} and an intersection of {b,c,d} give {b,c}.
         uuidFromSearchOnSearchKey.retainAll(uuidFromIntersectionCollectors);
         retVal = uuidFromSearchOnSearchKey;
      }

      assert (retVal != null);

      long end = System.currentTimeMillis();

      logger.info("get FilteredResources count: " + retVal.size() + ", time taken: " + (end - begin) + " msec");

      return retVal;
   }
}
