/*
 * Picks the UUIDs of the first N cached resources under an ordered list of sort criteria, each on
 * a string field listed in supportedSortFields. getUUIDSet() reads the resource key map from the
 * caching service bean and hands it to the package-level overload. That overload streams the
 * entries through a bounded PriorityQueue ordered by ResourceKeyComparator. The comparator walks
 * the criteria in list order and uses an inverted StringComparator, so the heap head is the kept
 * entry that would sort last, and it is the one evicted. The surviving entries are mapped to UUIDs
 * in an unordered HashSet.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator.SortCriteria;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam.ResourceField;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopNMultiSortUUIDCollector implements IResourceSearchUUIDCollector {
   static final Logger logger = LoggerFactory.getLogger(TopNMultiSortUUIDCollector.class);

   /**
    * Fields the comparator knows how to read; the constructor rejects any criterion outside this
    * set. Adding a field here also needs a matching case in compareInternal, or compare throws.
    */
   final static Set<ResourceField> supportedSortFields = new HashSet<>();

   static {
      supportedSortFields.add(ResourceField.RESOURCE_UUID);
      supportedSortFields.add(ResourceField.RESOURCE_NAME);
      supportedSortFields.add(ResourceField.ADAPTER_KIND);
      supportedSortFields.add(ResourceField.RESOURCE_KIND);
      supportedSortFields.add(ResourceField.RESOURCE_IDENTIFIER1);
      supportedSortFields.add(ResourceField.RESOURCE_IDENTIFIER2);
      supportedSortFields.add(ResourceField.RESOURCE_IDENTIFIER3);
      supportedSortFields.add(ResourceField.RESOURCE_IDENTIFIER4);
      supportedSortFields.add(ResourceField.RESOURCE_IDENTIFIER5);
   }

   /**
    * Applied in list order, so later criteria only break ties left by earlier ones; the caller's
    * list is stored by reference.
    */
   private final List<SortCriteria<ResourceSearchParam.ResourceField>> sortCriteriaList;
   /**
    * Used both as the heap's initial capacity and as its size limit. It is unboxed there, so null
    * fails with a NullPointerException, and PriorityQueue rejects values below one with
    * IllegalArgumentException.
    */
   private final Integer topN;

   /** It only makes sense if the sortBy fields are supported.
    * caller should check with the isSupportedSortField() before constructing this instance.
    * @param topN
    *           - take the maximum number of items after sorting. Should be not null.
    * @param sortCriteriaList
    */
   public TopNMultiSortUUIDCollector(Integer topN, final List<SortCriteria<ResourceField>> sortCriteriaList) {
      // Checks every criterion up front, so compareInternal's default branch is not reached for
      // criteria accepted here; the first unsupported field is logged and aborts construction.
      for (SortCriteria<ResourceSearchParam.ResourceField> sortCriteria : sortCriteriaList) {
         final ResourceSearchParam.ResourceField sortField = sortCriteria.getSortBy();
         if (!supportedSortFields.contains(sortField)) {
            final String errMsg = "unsupported sort field" + sortField;
            logger.error(errMsg);
            throw new RuntimeException(errMsg);
         }
      }

      this.sortCriteriaList = sortCriteriaList;
      this.topN = topN;
   }

   /** Check if all of the passed fields are supported or not */
   public static boolean isSupportedSortField(Collection<ResourceSearchParam.ResourceField> fields) {
      // Returns true for an empty collection, since containsAll of nothing holds.
      return supportedSortFields.containsAll(fields);
   }

   /**
    * @return reverse ordering if ascending is true or ascending order is ascending is false
    */
   private class StringComparator implements Comparator<String> {
      /**
       * When true, compare inverts case-insensitive order: compare("a", "B") gives
       * "B".compareToIgnoreCase("a"), which is positive, so "B" ranks ahead of "a" and becomes the
       * heap head.
       */
      final boolean isAscending;

      StringComparator(boolean isAscending) {
         this.isAscending = isAscending;
      }

      @Override
      public int compare(String one, String two) {
         assert one != null && two != null;

         if (isAscending) {
            return two.compareToIgnoreCase(one);
         } else {
            return one.compareToIgnoreCase(two);
         }

      }
   }

   /**
    * Takes the identifier at position idx. It substitutes an empty string when the list is null,
    * shorter than idx + 1, or holds null at that position.
    */
   private String getResourceIdentifier(int idx, ResourceKey key) {
      final List<ResourceIdentifier> resourceIds = key.getResourceIds();
      ResourceIdentifier id = (resourceIds != null && resourceIds.size() > idx) ? key.getResourceIds().get(idx) : null;
      if (id == null) {
         return "";
      } else {
         return id.getValue();
      }
   }

   /**
    * Compares heap entries by sortCriteriaList, picking one of two shared StringComparator
    * instances per criterion by its direction.
    */
   private class ResourceKeyComparator implements Comparator<Map.Entry<ResourceKey, XDBDocumentID>> {
      final StringComparator ascending = new StringComparator(true);
      final StringComparator descending = new StringComparator(false);

      private int compareInternal(SortCriteria<ResourceSearchParam.ResourceField> sortCriteria,
         Map.Entry<ResourceKey, XDBDocumentID> one, Map.Entry<ResourceKey, XDBDocumentID> two) {

         final ResourceSearchParam.ResourceField sortField = sortCriteria.getSortBy();
         final StringComparator stringComparator = sortCriteria.isAscending() ? ascending : descending;
         switch (sortField) {
            case RESOURCE_UUID:
               return stringComparator.compare(one.getValue().getUUID(), two.getValue().getUUID());
            case RESOURCE_NAME:
               return stringComparator.compare(one.getKey().getResourceName(), two.getKey().getResourceName());
            case RESOURCE_KIND:
               return stringComparator.compare(one.getKey().getResourceKind(), two.getKey().getResourceKind());
            case ADAPTER_KIND:
               return stringComparator.compare(one.getKey().getAdapterKind(), two.getKey().getAdapterKind());
            case RESOURCE_IDENTIFIER1:
               return stringComparator.compare(getResourceIdentifier(0, one.getKey()),
                  getResourceIdentifier(0, two.getKey()));
            case RESOURCE_IDENTIFIER2:
               return stringComparator.compare(getResourceIdentifier(1, one.getKey()),
                  getResourceIdentifier(1, two.getKey()));
            case RESOURCE_IDENTIFIER3:
               return stringComparator.compare(getResourceIdentifier(2, one.getKey()),
                  getResourceIdentifier(2, two.getKey()));
            case RESOURCE_IDENTIFIER4:
               return stringComparator.compare(getResourceIdentifier(3, one.getKey()),
                  getResourceIdentifier(3, two.getKey()));
            case RESOURCE_IDENTIFIER5:
               return stringComparator.compare(getResourceIdentifier(4, one.getKey()),
                  getResourceIdentifier(4, two.getKey()));
            default:
               throw new RuntimeException("not supported ResourceField");
         }
      }

      @Override
      public int compare(Map.Entry<ResourceKey, XDBDocumentID> one, Map.Entry<ResourceKey, XDBDocumentID> two) {
         int retVal = 0;
         // The first criterion that gives a nonzero result decides the order. If every criterion
         // ties, or the list is empty, the result is 0.
         for (SortCriteria<ResourceSearchParam.ResourceField> sortCriteria : sortCriteriaList) {
            int result = compareInternal(sortCriteria, one, two);
            if (result != 0) {
               return result;
            }
            retVal = result;
         }

         return retVal;
      }
   }

   /**
    * Maps a heap entry to its document UUID for CollectionUtils.collect; the unchecked cast relies
    * on the heap holding only map entries.
    */
   private static class ResourceKeyToUUIDTransformer implements Transformer {

      @Override
      public Object transform(Object o) {
         @SuppressWarnings("unchecked")
         Map.Entry<ResourceKey, XDBDocumentID> entry = (Map.Entry<ResourceKey, XDBDocumentID>) o;
         return entry.getValue().getUUID();
      }
   }

   /**
    * Sorts the given entries and keeps the top N of them.
    * 
    * @param resourceKeyMap
    * @return top uuids after sorting
    */
   Set<String> getUUIDSet(Map<ResourceKey, XDBDocumentID> resourceKeyMap) {
      // comparator that sorts by up multiple criterias
      ResourceKeyComparator comparator = new ResourceKeyComparator();

      // The heap that will maintain the top N objects
      PriorityQueue<Map.Entry<ResourceKey, XDBDocumentID>> heap = new PriorityQueue<>(topN, comparator);

      for (Map.Entry<ResourceKey, XDBDocumentID> entry : resourceKeyMap.entrySet()) {
         // Fill phase: the first topN entries go straight into the heap.
         if (heap.size() < topN) {
            heap.add(entry);
         } else {
            Map.Entry<ResourceKey, XDBDocumentID> largest = heap.peek();
            // A negative result means the entry sorts before the worst kept entry, so it replaces
            // that entry; on a tie the existing entry stays. Example with topN 2, ascending by
            // name, and names b, a, c: b and a fill the heap and b is the head. compare(b, c) is
            // positive, so c is dropped and a and b are kept.
            if (comparator.compare(largest, entry) < 0) {
               heap.poll(); // remove the heap top
               heap.add(entry); // add the smaller one
            }
         }
      }

      // convert from resourceKey map to set of uuids
      Set<String> retVal = new HashSet<>();
      // Heap iteration order is unspecified and the target is a HashSet, so callers get the top N
      // as membership only, not in sorted order.
      CollectionUtils.collect(heap, new ResourceKeyToUUIDTransformer(), retVal);

      return retVal;
   }

   /**
    * Loads the key map from the caching service with getResourceKeyMap(true) and ranks all of its
    * entries.
    */
   @Override
   public Set<String> getUUIDSet() {
      ResourceDataCachingService cacheService = SpringService.getInstance().getBean(
         "resourceDataCachingService", ResourceDataCachingService.class);

      Map<ResourceKey, XDBDocumentID> resourceKeyMap = cacheService.getResourceKeyMap(true);

      // sort and get top N uuid set
      return getUUIDSet(resourceKeyMap);
   }
}
