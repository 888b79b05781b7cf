/*
 * Carries one resource search request as public, mutable fields: match criteria, relation and
 * runtime data, paging and sorting choices, and which fields to fetch. Three nested holders check
 * their constructor arguments and throw IllegalArgumentException on bad input.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ResourceSearchQueryParam
{

   /**
    * The set is kept by reference, so changes the caller makes to it later show through this
    * holder.
    */
   public static class UuidSet
   {
      public final Set<UUID> uuids;

      public UuidSet(final Set<UUID> uuids)
      {
         if (uuids == null)
         {
            throw new IllegalArgumentException("uuids cannot be null.");
         }
         this.uuids = uuids;
      }
   }

   /**
    * Per-resource runtime values keyed by resource UUID, together with a doFilter flag set by the
    * caller; the map may not be null.
    */
   public static class ResourceRuntimeInfo<T>
   {
      public final boolean doFilter;
      public final Map<UUID, T> runtimeInfo;

      public ResourceRuntimeInfo(final Map<UUID, T> runtimeInfo, final boolean doFilter)
      {
         if (runtimeInfo == null)
         {
            throw new IllegalArgumentException("runtimeInfo cannot be null.");
         }
         this.runtimeInfo = runtimeInfo;
         this.doFilter = doFilter;
      }
   }

   /**
    * Relation criterion around given parent or child resources; depth is checked first, so an
    * out-of-range depth is reported even when both sets are empty.
    */
   public static class RelationResources
   {
      public final int depth;
      public final boolean isInclusive;
      public final Set<UUID> parentResources;
      public final Set<UUID> childResources;

      public RelationResources(final int depth, final boolean isInclusive, final Set<UUID> parentResources,
                               final Set<UUID> childResources)
      {
         // Accepts depth 1 to 10 inclusive; for example 0 or 11 throws.
         if (depth < 1 || depth > 10)
         {
            throw new IllegalArgumentException("depth should be in range [1, 10].");
         }
         this.depth = depth;
         this.isInclusive = isInclusive;
         // At least one of the two sets must be non-empty; the other may still be null, so readers
         // must null-check both fields.
         if ((parentResources == null || parentResources.isEmpty()) &&
                  (childResources == null || childResources.isEmpty()))
         {
            throw new IllegalArgumentException("Either parents or children should be specified.");
         }
         this.parentResources = parentResources;
         this.childResources = childResources;
      }
   }

   public ResourceSearchParam.SearchKeys searchKeys;
   public Set<String> collectorNames;
   public Set<Integer> collectorIds;
   public Set<String> adapterKinds;
   public Set<String> resourceKinds;
   public Set<UUID> attributePackageUuids;
   public Set<UUID> superMetricPackageIds;
   public Set<UUID> credentialIds;
   public List<UuidSet> adapterInstances;
   public Long recentlyAdded;
   public Set<CommonConstants.ResourceKindType> resourceTypes;
   public Set<CommonConstants.ResourceKindSubtype> resourceSubTypes;
   public Set<UUID> resourceUuids;
   public Set<CommonConstants.ResourceStateEnum> resourceStates;
   public List<RelationResources> relationResources;
   public ResourceProperty resourceProperty;

   /**
    * Defaults to false, and retrieveLight defaults to true; every other field starts as null or
    * zero.
    */
   public boolean includeInactiveResources = false;

   // <Ident Name, <Adapter Key, <Display Order, Ident Value>>>
   public Map<String, Map<String, Map<Integer, String>>> identsDisplayOrder;

   public ResourceRuntimeInfo<Double> resUuidHealths;
   public ResourceRuntimeInfo<List<CommonConstants.ResourceStatusEnum>> resUuidStatuses;

   public Integer maxCount;
   public List<PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField>> sortCriterias;
   public boolean retrieveLight = true;

   /**
    * Specify fields need to be fetched.
    */
   public Set<ResourceSearchParam.SelectiveFieldsEnum> fieldsToFetch;

   /**
    * Specify advanced field need to be fetched.
    */
   public Set<ResourceSearchParam.AdvancedFieldEnum> advancedFields;
}
