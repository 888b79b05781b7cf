package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.vcops.platform.common.LDUID;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the UUIDs of resources related to every group in the list, keeping only those common to
 * all groups.
 */
public class UUIDSearchOnParentInfo implements IResourceSearchUUIDCollector
{
   private static Logger logger = LoggerFactory.getLogger(UUIDSearchOnParentInfo.class);
   
   private List<ResourceSearchQueryParam.RelationResources> relationResourcesList = null;
   
   public UUIDSearchOnParentInfo(List<ResourceSearchQueryParam.RelationResources> relationResourcesList)
   {
      this.relationResourcesList = relationResourcesList;
   }
   
   /**
    * 
    * the caller gets an empty set if no result is found.
    * 
    * @return Set<String> 
    */
   @Override
   public Set<String> getUUIDSet()
   {
      long startTime = System.currentTimeMillis();
      
      Set<String> relationUuids = new TreeSet<String>();
      
      // Relations are looked up only within this node's own LDU; without one no lookup is
      // possible, so an empty set is returned.
      IGlobalResourceDataService globalCaching = SpringService.getBean(SpringService.Beans.DataService.GLOBAL_CACHING, IGlobalResourceDataService.class);
      LDUID thisLDUId = globalCaching.getThisLDUId();
      
      if (thisLDUId == null) {
         logger.error("thisLDUId is null.");
         return relationUuids;
      }
      
      // let local relatedResource be same as current local ldu id for now.
      Set<LDUID> lduIds = Collections.singleton(thisLDUId);
      
      // Groups are combined with AND: each group's matches narrow the running result.
      for(ResourceSearchQueryParam.RelationResources relationResources : relationResourcesList)
      {
         // one of the two should be available for fetching relation.
         assert (relationResources.parentResources != null && !relationResources.parentResources.isEmpty())
               || (relationResources.childResources != null && !relationResources.childResources.isEmpty());
         
            // Parents and children of one group are unioned into the same set before intersecting.
            Set<String> relationUuidsGroup = new TreeSet<String>();
            
            fillRelationResources(lduIds, relationResources.parentResources, relationResources.depth, relationResources.isInclusive, true, relationUuidsGroup);
            fillRelationResources(lduIds, relationResources.childResources, relationResources.depth, relationResources.isInclusive, false, relationUuidsGroup);
            
            if (relationUuidsGroup.isEmpty()) {
               return Collections.emptySet();
            }
            
            // intersection of relationUuids with relationUuidsGroup 
            if(relationUuids.isEmpty())
            {
               relationUuids.addAll(relationUuidsGroup);
            }
            else
            {
               relationUuids.retainAll(relationUuidsGroup);
               
               if(relationUuids.isEmpty())
               {
                  // for multiple group of relation search conditions, as long as one of them 
                  // returns empty result set, the insection will be empty.
                  return Collections.emptySet();
               }
            }
      }
      
      logger.info("getValues took " + (System.currentTimeMillis() - startTime) + " ms.");
      
      // we should not have returned an empty set 
      assert !relationUuids.isEmpty();
       
      return relationUuids;
      
   }
   
   /**
    * Fills the relationUuidsGroup with the relation (parent/child) resource satisfying below. 1) In any one of the lduIds, 2) satisfying depth, 3) satiifying isInclusive
    * @param lduIds
    * @param relationResourceUuids
    * @param depth
    * @param isInclusive
    * @param searchChildren true to collect the descendants of relationResourceUuids, false to collect their ancestors
    * @param relationUuidsGroup returned set. The set keeps increasing with more relation resources added during the method execution 
    */
   private static void fillRelationResources(Set<LDUID> lduIds, Set<UUID> relationResourceUuids, int depth, boolean isInclusive, boolean searchChildren, Set<String> relationUuidsGroup)
   {
      if(relationResourceUuids == null)
      {
         return;
      }      
      // A null set of UUIDs adds nothing, so a group may name only parents or only children.
      IGlobalResourceDataService globalCaching = SpringService.getBean(SpringService.Beans.DataService.GLOBAL_CACHING, IGlobalResourceDataService.class);
      
      for (UUID parentResourceUUID : relationResourceUuids)
      {
         // Each lookup result is added to the group set; a null result is skipped.
         Set<String> relationResourcesFetched = globalCaching.getParentChildResources(lduIds, parentResourceUUID, isInclusive, searchChildren, depth, null, null);
         if (relationResourcesFetched != null)
         {
            relationUuidsGroup.addAll(relationResourcesFetched);
         }
      }
   }
}
