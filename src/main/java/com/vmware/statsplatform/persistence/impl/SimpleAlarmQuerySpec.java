/*
 * Holds a validated, flattened form of an AlarmQuerySpec: the resource UUIDs from its single
 * resourceId filter, the other filters converted to SimpleAlarmFilter, an optional sort criterion
 * and a row range. convert is the entry point. It runs validateQuerySpec first, then walks the
 * filter group, and it builds the sort and the start/end range only when exactly one sort
 * criterion is given. The getters expose this state to query code, and getAllSearchFields reports
 * which query fields a query touches, always adding resourceId to those from the filters.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAlarmQuerySpec implements Serializable {

   static final Logger logger = LoggerFactory.getLogger(SimpleAlarmQuerySpec.class);

   /**
    * Upper bound on the end of the row range when sorting; convert applies it when the request
    * gives no count or a count of at least this value.
    */
   static final Integer MAX_ALARM_RETURN_SIZE_WITH_SORT = 500000;

   // single resource. MultiResource is currently not supported.
   private final List<UUID> resourceIdSet;

   // filterGroup, essentially conjuction of filters.
   private final List<SimpleAlarmFilter<?>> filters;

   // sort criteria
   private SimpleAlarmSortCriteria sortCriteria = null;

   // start/end number
   private Pair<Integer, Integer> startEnd = null;

   // fetch count
   private boolean fetchCount = true;

   /**
    * Appends every part to one builder: the resource UUIDs comma-separated, then each filter and
    * the sort criteria writing themselves, and start/end only when a range was set.
    */
   public String writeToString() {
      StringBuilder builder = new StringBuilder("SimpleAlarmQuerySpec: \n");

      builder.append("resourceIdSet: \n");
      for (UUID uuid : resourceIdSet) {
         builder.append(uuid.toString() + ", ");
      }

      builder.append("filters: \n");
      for (SimpleAlarmFilter filter : filters) {
         filter.writeToString(builder);
      }

      if (sortCriteria != null) {
         sortCriteria.writeToString(builder);
      }

      if (startEnd != null) {
         builder.append("start:" + startEnd.getfirst());
         builder.append(", end:" + startEnd.getsecond());
      }

      return builder.toString();
   }

   public SimpleAlarmQuerySpec(List<UUID> resourceIdSet,
      List<SimpleAlarmFilter<?>> filters) {
      this.resourceIdSet = resourceIdSet;
      // A null filter list is replaced with the shared immutable empty list, so later iteration
      // needs no null check, but adding to the list returned by getFilters then throws.
      if (filters == null) {
         this.filters = Collections.EMPTY_LIST;
      } else {
         this.filters = filters;
      }
   }

   /**
    * Applies the same null handling to filters as the two-argument constructor; a null
    * sortCriteria or startEnd means no sort or no range.
    */
   public SimpleAlarmQuerySpec(List<UUID> resourceIdSet,
      List<SimpleAlarmFilter<?>> filters, SimpleAlarmSortCriteria sortCriteria,
      Pair<Integer, Integer> startEnd, boolean fetchCount) {
      this.resourceIdSet = resourceIdSet;
      if (filters == null) {
         this.filters = Collections.EMPTY_LIST;
      } else {
         this.filters = filters;
      }
      this.sortCriteria = sortCriteria;
      this.startEnd = startEnd;
      this.fetchCount = fetchCount;
   }

   public Set<SimpleAlarmQueryField> getAllSearchFields() {
      Set<SimpleAlarmQueryField> retVal =
         new HashSet<SimpleAlarmQueryField>();
      // Each filter's field is cast to SimpleAlarmQueryField, so filters must be built with these
      // constants. The set collapses duplicates, and resourceId is added because the resource
      // condition is kept apart from the filters.
      for (SimpleAlarmFilter filter : filters) {
         retVal.add((SimpleAlarmQueryField) filter.getField());
      }
      retVal.add(SimpleAlarmQueryField.resourceId);
      return retVal;
   }

   public SimpleAlarmSortField getSortField() {
      if (sortCriteria != null) {
         // Cast to SimpleAlarmSortField, which holds when the criteria came from
         // SimpleAlarmSortCriteria.convert.
         return (SimpleAlarmSortField) sortCriteria.getSortBy();
      }
      return null;
   }

   public List<UUID> getResourceIdSet() {
      return resourceIdSet;
   }

   /**
    * UUID has a overhead when we do serialization.
    * better to compare with String
    */
   public List<String> getResourceUUIDListInString() {
      // Converts each UUID to its string form, keeping the list order.
      List<String> retVal = new ArrayList<String>(resourceIdSet.size());
      for (UUID uuid : resourceIdSet) {
         retVal.add(uuid.toString());
      }
      return retVal;
   }

   public boolean hasSortCriteria() {
      return this.sortCriteria != null;
   }

   public boolean hasStartEnd() {
      return this.startEnd != null;
   }

   public Integer getStart() {
      if (startEnd == null) {
         return null;
      } else {
         return startEnd.getfirst();
      }
   }

   public Integer getEnd() {
      if (startEnd == null) {
         return null;
      } else {
         return startEnd.getsecond();
      }
   }

   public void setStartEnd(Pair<Integer, Integer> startEnd) {
      this.startEnd = startEnd;
   }

   public List<SimpleAlarmFilter<?>> getFilters() {
      return filters;
   }

   public SimpleAlarmSortCriteria getSortCriteria() {
      return sortCriteria;
   }

   public boolean isSingleResource() {
      // True only for exactly one UUID; an empty list gives false.
      return resourceIdSet.size() == 1;
   }

   public void setFetchCount(boolean fetchCount) {
      this.fetchCount = fetchCount;
   }

   public boolean getFetchCount() {
      return this.fetchCount;
   }

   /**
    * validate input QuerySpec. If there is one catch, we throw an
    * Exception.
    * 
    * @throws RuntimeException
    *         all filters must be connected with AND
    *         one and only one filter for resourceId
    *         only simple filter, no nested FilterGroup
    * 
    * @param spec
    */
   public static void validateQuerySpec(AlarmQuerySpec spec) {
      // Checks run in a fixed order. An OR operator throws at once. The loop then stops at the
      // first nested FilterGroup or at the second resourceId filter, and afterwards the
      // missing-resource error wins over the other two. For example, a group whose first member is
      // a nested group breaks the loop before any resourceId filter is seen, so the message
      // reports no resource condition rather than the nesting.
      boolean noResourceCondition = true;
      boolean foundNestedQueryCondition = false;
      boolean multipleResourceCondition = false;

      StringBuilder errorString = new StringBuilder("Unsupported AlarmQuerySpec input:");
      // check 1. FilterGroup::CompoundOperator
      FilterGroup<AlarmField<?>> filterGroup = spec.getFilterGroup();
      if (filterGroup.getOperator().equals(FilterGroup.CompoundOperator.OR)) {
         String errMsg = "compound operator must be AND";
         logger.error(errMsg);
         throw new RuntimeException(errMsg);
      }

      for (IFilter ft : filterGroup.getFilters()) {

         // check 3. there should not be nested query condition.
         if (ft instanceof FilterGroup) {
            foundNestedQueryCondition = true;
            FilterGroup<AlarmField<?>> fg = (FilterGroup<AlarmField<?>>) ft;
            errorString.append("nested FilterGroup. its compound operator:"
                  + ((FilterGroup) ft).getOperator());
            break;
         }

         Filter filter = (Filter) ft;
         AlarmField field = (AlarmField) filter.getField();

         // check 2. resourceId field is one and only one.
         if (field.getFieldName().equals(AlarmField.resourceId.getFieldName())) {
            if (noResourceCondition) {
               noResourceCondition = false;
            } else {
               multipleResourceCondition = true;
               errorString.append(", multiple resource condition:");
               // Only UUID values are added to the message; values of other types are skipped.
               for (Object uuid : filter.getValues()) {
                  if (uuid instanceof UUID) {
                     errorString.append(((UUID) uuid).toString());
                  }
               }
               break;
            }
         }
      }

      if (noResourceCondition) {
         String errMsg = "Unsupported AlarmQuerySpec input, no resource condition";
         logger.error(errMsg);
         throw new RuntimeException(errMsg);
      }

      if (multipleResourceCondition) {
         logger.error(errorString.toString());
         throw new RuntimeException(errorString.toString());
      }

      if (foundNestedQueryCondition) {
         logger.error(errorString.toString());
         throw new RuntimeException(errorString.toString());
      }
   }

   /*
    * 1. resource Filters, values
    * 2. filters
    * 3. sort/page
    */
   public static SimpleAlarmQuerySpec convert(AlarmQuerySpec spec) {

      // Validation must run first. It casts every member to Filter and rejects nested groups, so
      // once it passes, the cast in the loop below holds and exactly one filter carries
      // resourceId.
      validateQuerySpec(spec);

      List<UUID> resourceIdList = null;
      List<SimpleAlarmFilter<?>> filters = null;
      SimpleAlarmSortCriteria sortCriteria = null;
      Pair<Integer, Integer> startEnd = null;

      FilterGroup<AlarmField<?>> filterGroup = spec.getFilterGroup();

      for (IFilter ft : filterGroup.getFilters()) {

         Filter filter = (Filter) ft;
         QueryField<AlarmField> field = (AlarmField) filter.getField();

         if (field.getFieldName().equals(AlarmField.resourceId.getFieldName())) {
            // The list returned by getValues becomes the resource list directly, with no check of
            // its element types.
            resourceIdList = filter.getValues();

         } else {
            // filters stays null when resourceId is the only filter, and the constructor then
            // substitutes an empty list.
            if (filters == null) {
               filters = new ArrayList<SimpleAlarmFilter<?>>();
            }
            filters.add(SimpleAlarmFilter.convert(filter));
         }
      }

      // Sorting and paging apply only when there is exactly one sort criterion; with none or
      // several, both stay unset, so no sort and no range are passed on.
      if (spec.getSortCriterias() != null
            && spec.getSortCriterias().size() == 1) {
         SortCriteria origSort = spec.getSortCriterias().get(0);
         sortCriteria = SimpleAlarmSortCriteria.convert(origSort);

         int pageSize = MAX_ALARM_RETURN_SIZE_WITH_SORT;
         int from = spec.getFrom();
         if (from == -1) {
            from = 0; // the first record. So from=0
         }
         if (spec.getCount() == -1) {
            // no constraints given
         } else {
            if (spec.getCount() < MAX_ALARM_RETURN_SIZE_WITH_SORT) {
               pageSize = spec.getCount();
            }
         }

         // The range always starts at 1 and ends at from plus the page size. For example, from 20
         // and count 10 give (1, 30); from -1 and count -1 give (1, 500000); count 600000 is
         // capped, so with from 0 it gives (1, 500000).
         int count = from + pageSize;

         startEnd = new Pair(1, count);
      }

      // The fetch-count flag is passed on whether or not a sort was given.
      return new SimpleAlarmQuerySpec(resourceIdList, filters, sortCriteria, startEnd,
         spec.getFetchCount());

   }

}
