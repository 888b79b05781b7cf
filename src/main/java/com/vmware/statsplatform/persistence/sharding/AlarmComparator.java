/*
 * Orders AlarmData objects by a list of sort criteria, trying each criterion in turn until one
 * tells two alarms apart, and flipping the sign for descending criteria. The list either comes
 * straight from the caller or is built from a single simple sort field, which also brings a map of
 * symptom names. Times, type, level and ids are read from the alarm itself. Resource name and
 * resource kind are looked up on every comparison through the local resource caching service
 * fetched from Spring at construction. Resource kind names are loaded once, on first need, and
 * then kept for the comparator's lifetime.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmSortCriteria;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmSortField;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Comparator for alarm data objects, which considers alarm sort criteria.
 *
 */
public class AlarmComparator implements Comparator<AlarmData> {

   /**
    * Criteria in priority order; when null, every pair of distinct non-null alarms compares as 0.
    */
   private final List<SortCriteria<AlarmField<?>>> criterias;
   /**
    * Maps symptom definition id to display name for the symptom_name field; only the
    * simple-criteria constructor sets it, so with the list constructor every symptom name is null
    * and that field compares as equal.
    */
   private final Map<String, String> symptomNames;

   /**
    * Filled lazily by getResourceKindName on first use and then reused by all later comparisons of
    * this instance.
    */
   private ResourceKindNames resourceKindNames;

   /**
    * Resolved once per comparator in the constructor; every resource name or kind lookup during
    * sorting goes through it.
    */
   private IResourceDataCachingService resourceDataCachingService;

   /**
    * Creates a comparator which compares by the given sort criteria, in
    * order.
    *
    */
   public AlarmComparator(List<SortCriteria<AlarmField<?>>> criterias ) {
      this.criterias = criterias;
      this.symptomNames = null;
      SpringService.getInstance();
      resourceDataCachingService = SpringService.getBean(
            SpringService.Beans.DataService.LOCAL_CACHING,
            ResourceDataCachingService.class);
   }

   /**
    * Creates a comparator which compares the field specified in
    * simpleCriteria{@link SimpleAlarmSortCriteria}. If the field is not
    * recognized, all alarms compare as equal.
    *
    */
   public AlarmComparator(SimpleAlarmSortCriteria<SimpleAlarmSortField<?>> simpleCriteria, Map<String, String> symptomNames ) {
      // Only six simple fields are mapped (start_time, cancel_time, alarmLevel, resourceName,
      // metric_key, resourceKindName), and any other name leaves criteria null; for example
      // alarmLevel descending becomes the single criterion [alarm_level, descending].
      String sortField = simpleCriteria.getSortBy().getFieldName();
      boolean isAscending = simpleCriteria.isAscending();
      SortCriteria<AlarmField<?>> criteria = null;
      if(sortField.equals(SimpleAlarmSortField.start_time.getFieldName())){
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.start_time, isAscending);
      } else if(sortField.equals(SimpleAlarmSortField.cancel_time.getFieldName())){
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.cancel_time, isAscending);
      } else if(sortField.equals(SimpleAlarmSortField.alarmLevel.getFieldName())){
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.alarm_level, isAscending);
      } else if (sortField.equals(SimpleAlarmSortField.resourceName.getFieldName())) {
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.resource_name,
               isAscending);
      } else if (sortField.equals(SimpleAlarmSortField.metric_key.getFieldName())) {
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.metric_key,
               isAscending);
      } else if (sortField.equals(SimpleAlarmSortField.resourceKindName.getFieldName())) {
         criteria = new SortCriteria<AlarmField<?>>(AlarmField.resource_kind,
               isAscending);
         // resourceKindNames is loaded by getResourceKindName when the sort first needs it.
      }
      // Arrays.asList gives a fixed-size one-element list, so the criteria list of this
      // constructor cannot be added to.
      if (criteria != null) {
         this.criterias = Arrays.asList(criteria);
      } else {
         this.criterias = null;
      }
      this.symptomNames = symptomNames;
      SpringService.getInstance();
      resourceDataCachingService = SpringService.getBean(
            SpringService.Beans.DataService.LOCAL_CACHING,
            ResourceDataCachingService.class);
   }

  

   @Override
   public int compare(AlarmData o1, AlarmData o2) {
      int rtn;
      // The identity check also covers two null alarms; a null alarm then sorts before a non-null
      // one, and this outer null order is never reversed by a descending criterion.
      if (o1 == o2) {
         rtn = 0;
      } else if (o1 == null) {
         rtn = -1;
      } else if (o2 == null) {
         rtn = 1;
      } else {
         // Ids and resource ids must be non-null; these asserts only check that when JVM
         // assertions are enabled.
         assert o1.getId() != null;
         assert o2.getId() != null;

         assert o1.getResourceId() != null;
         assert o2.getResourceId() != null;

         rtn = 0;

         if (criterias != null) {
            for (SortCriteria<AlarmField<?>> sort : criterias) {
               final AlarmField<?> field = sort.getSortBy();
               // An empty name matches none of the branches below, so a criterion with a null
               // field leaves rtn at 0 and the next criterion is tried; the same holds for names
               // with no branch here, such as metric_key.
               String sortBy = "";
               if (field != null) {
                  sortBy = field.getFieldName();
               }
               // Ids are parsed into UUID so ordering follows UUID.compareTo rather than string
               // order; UUID.fromString throws IllegalArgumentException on a malformed id.
               if (sortBy.equals(AlarmField.alarmID.getFieldName())) {
                  rtn = compare(getUUID(o1.getId().getUUID()),
                        getUUID(o2.getId().getUUID()));
               } else if (sortBy.equals(AlarmField.resourceId.getFieldName())) {
                  /*
                   * Compares the resources' UUIDs, not their names.
                   */
                  rtn = compare(getUUID(o1.getResourceId().getUUID()),
                        getUUID(o2.getResourceId().getUUID()));
               } else if (sortBy.equals(AlarmField.start_time.getFieldName())) {
                  // The compareValues overload used is picked by the type each getter returns.
                  rtn = compareValues(o1.getStartTimeUTC(), o2.getStartTimeUTC());
               } else if (sortBy.equals(AlarmField.update_time.getFieldName())) {
                  rtn = compareValues(o1.getUpdateTimeUTC(), o2.getUpdateTimeUTC());
               } else if (sortBy.equals(AlarmField.cancel_time.getFieldName())) {
                  rtn = compareValues(o1.getCancelTimeUTC(), o2.getCancelTimeUTC());
               } else if (sortBy.equals(AlarmField.alarm_type.getFieldName())) {
                  rtn = compareValues(o1.getAlarmType(), o2.getAlarmType());
               } else if (sortBy.equals(AlarmField.alarm_level.getFieldName())) {
                  // Levels compare by their numeric getLevel value; a null level sorts after any
                  // set level before the descending flip is applied.
                  rtn = compare(getCriticality(o1.getAlarmLevel()),
                        getCriticality(o2.getAlarmLevel()));
               } else if (sortBy.equals(AlarmField.symptomDefinitionId.getFieldName())) {
                  rtn = compareIgnoreCase(o1.getSymptomDefinitionId(),
                        o2.getSymptomDefinitionId());
               } else if (sortBy.equals(AlarmField.resource_name.getFieldName())) {
                  // Names come from the resource cache on each call, so every comparison costs two
                  // lookups; a resource missing from the cache yields a null name that sorts last
                  // when ascending.
                  rtn = compareIgnoreCase(getResourceName(o1.getResourceId()),
                        getResourceName(o2.getResourceId()));
               } else if (sortBy.equals(AlarmField.symptom_name.getFieldName())) {
                  rtn = compareIgnoreCase(getSymptomName(o1.getSymptomDefinitionId()), getSymptomName(o2.getSymptomDefinitionId()));
               } else if (sortBy.equals(AlarmField.resource_kind.getFieldName())) {
                  rtn = compareIgnoreCase(getResourceKindName(o1.getResourceId()), getResourceKindName(o2.getResourceId()));
               }

               /*
                * The first criterion that tells the alarms apart decides
                * the order; otherwise the next criterion is tried.
                */
               if (rtn != 0) {
                  // Example with criteria [alarm_level descending, start_time ascending]: levels 2
                  // and 4 give -1, flipped to 1, so the level-4 alarm comes first; equal levels
                  // give 0, the loop moves on, and start times 100 and 200 give -1, which ends the
                  // loop.
                  if (!sort.isAscending()) {
                     rtn *= -1;
                  }
                  break;
               }
            }
         }
      }
      return rtn;
   }

   /**
    * Returns the value of criterias.
    *
    * @return the criterias.
    */
   public List<SortCriteria<AlarmField<?>>> getCriterias() {
      return this.criterias;
   }


   /**
    * Null stays null so the null-aware compare can place it.
    */
   private UUID getUUID(String id) {
      UUID rtn;
      if (id == null) {
         rtn = null;
      } else {
         rtn = UUID.fromString(id);
      }
      return rtn;
   }


   private Integer getCriticality(EventConstants.AlertCriticalityEnum alarmLevel) {
      Integer rtn;
      if (alarmLevel == null) {
         rtn = null;
      } else {
         rtn = alarmLevel.getLevel();
      }
      return rtn;
   }

   private String getResourceName(XDBDocumentID id) {
      String rtn = null;
      if (id != null) {
         final ResourceKey resourceKey = resourceDataCachingService
               .getResourceKey(id);
         if (resourceKey != null) {
            rtn = resourceKey.getResourceName();
         }
      }
      return rtn;
   }

   private String getResourceKindName(XDBDocumentID id) {
      String rtn = null;
      if (id != null) {
         final ResourceKey resourceKey = resourceDataCachingService
               .getResourceKey(id);
         if (resourceKey != null) {
            ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
            // Kind names for all adapters are fetched once with null filters and kept in the
            // field; the fetch only happens once some resource key resolves, so a sort in which
            // none resolve never loads them.
            if (resourceKindNames == null) {
               resourceKindNames = SpringService
                     .getBean(SpringService.Beans.DataService.DESCRIBE,
                           IAdapterKindDescribeDataService.class)
                     .getResourceKindNames(null, null, (ICondition) null);
            }
            rtn = resourceKindNames.getResourceKindName(resourceKindKey);
         }
      }
      return rtn;
   }

   /**
    * A null map or id, or an id missing from the map, gives null, which sorts last when ascending.
    */
   private String getSymptomName(String id) {
      String rtn = null;
      if (symptomNames != null && id != null) {
         rtn = symptomNames.get(id);

      }
      return rtn;
   }

   /**
    * Null-aware natural order: identical references, including two nulls, give 0, and a null ranks
    * after any non-null value, e.g. compare(5, null) is -1 and compare(null, 5) is 1.
    */
   private <T extends Comparable<T>> int compare(T v1, T v2) {
      int rtn;
      if (v1 == v2) {
         rtn = 0;
      } else if (v1 != null) {
         if (v2 != null) {
            rtn = v1.compareTo(v2);
         } else {
            rtn = -1;
         }
      } else {
         rtn = 1;
      }
      return rtn;
   }

   /**
    * Same null rule as compare, but with case ignored, so "abc" and "ABC" give 0.
    */
   private int compareIgnoreCase(final String v1, final String v2) {
      int rtn;
      if (v1 == v2) {
         rtn = 0;
      } else if (v1 != null) {
         if (v2 != null) {
            rtn = v1.compareToIgnoreCase(v2);
         } else {
            rtn = -1;
         }
      } else {
         rtn = 1;
      }
      return rtn;
   }

   /**
    * Uses explicit comparisons rather than subtraction, so widely separated values such as
    * Long.MIN_VALUE and 1 cannot overflow into the wrong sign.
    */
   private int compareValues(long v1, long v2) {
      return (v1 < v2 ? -1 : (v1 == v2 ? 0 : 1));
  }

   private int compareValues(int v1, int v2) {
      return (v1 < v2 ? -1 : (v1 == v2 ? 0 : 1));
   }
}
