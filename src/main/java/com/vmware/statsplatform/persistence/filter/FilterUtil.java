/*
 * Filters resource ids and data objects by the current user's allowed resources and by the
 * resources held on this node. Allowed ids come from UserSessionUtils.getAllAllowedResources, and
 * local ids come from the sharding function executor. When no allowed set exists, grant checks
 * allow every id, while the id filters fall back to local ids only. Id collections larger than
 * MAX_IDS_IN_QUERY are narrowed to active resources through the local caching service bean and are
 * cut to that size if they are still too large. Single objects are checked by mapping each data
 * type to the resource id it refers to.
 */
package com.vmware.statsplatform.persistence.filter;

import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.exception.PermissionException;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.auth.core.UserSessionDataService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtil {
   static Logger logger = LoggerFactory.getLogger(FilterUtil.class);

   static UserSessionDataService userSession = null;
   final static int RESOURCE_ID_THRESHOLD = 5000;
   /**
    * Size above which the id filters narrow a collection to active resources and may cut it.
    */
   public static final int MAX_IDS_IN_QUERY = 100000;

   /**
    * checks whether the current user has access to the resource the object refers to
    *
    * @param obj
    * @param exemptResourceData
    */
   public static boolean resourceAccessGranted(IXDBSerializable obj, boolean exemptResourceData)
   {
      // A null id counts as granted; a null object, an exempted ResourceData or an unmapped type
      // each yield null.
      return isResourceGranted(getResourceId(obj, exemptResourceData));
   }

   /**
    * filter any resource id that does not belong to this node
    */
   public static Set<Integer> getAllGrantedLocalResources() {
      Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();

      // Returns null rather than an empty set when there is no allowed set; filterResources and
      // filterResourcesList treat that null as meaning local ids only.
      if(allowedResources != null)
      {
         Set<Integer> localResIds = getLocalResources();

         return CollectionUtil.retainAll(localResIds, allowedResources);
      }
      return null;
   }

   public static Set<Integer> getLocalResources() {
      return ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor()
              .getLocalResources();
   }

   public static Set<Integer> filterResources(Collection<Integer> resourceIds) {
      if(resourceIds == null || resourceIds.size() == 0) {
         // Collections.emptySet is immutable, so callers must not add to the result of empty
         // input.
         return Collections.emptySet();
      }

      // Works on a HashSet copy, so duplicate ids collapse and the caller's collection is never
      // the one passed on.
      Set<Integer> resourceIdSet = new HashSet<Integer>(resourceIds);

      //filter any resource id that does not belong to this node
      Set<Integer> allowedResources = getAllGrantedLocalResources();
      // Example: input {1,2,3}, local {2,3,4} and allowed {3} give {3}; with no allowed set the
      // result is {2,3}.
      if(allowedResources != null)
      {
         resourceIdSet = CollectionUtil.retainAll(resourceIdSet, allowedResources);
      }
      else
      {
         // if no user session exists
         // return only local resources

         Set<Integer> localResIds = getLocalResources();
         resourceIdSet = CollectionUtil.retainAll(resourceIdSet, localResIds);
         logger.info("localResourceId size : " + localResIds.size() + " after filter, " +
                 "resource id size: " + resourceIdSet.size());
      }

      resourceIdSet = filterResourcesIfExceedMaximum(resourceIdSet);

      return resourceIdSet;
   }

   /**
    * Sets of at most MAX_IDS_IN_QUERY ids come back unchanged. Larger sets are first reduced to
    * active resources by the caching service, and if that is still too many, the ids are cut as
    * below.
    */
   public static Set<Integer> filterResourcesIfExceedMaximum(Set<Integer> resourceIdSet) {
      //too many ids: keep only active resources, then cut to the maximum if still too many
      if (resourceIdSet.size() > MAX_IDS_IN_QUERY) {
         final IResourceDataCachingService resourceCachingSrv =
                 SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
         resourceIdSet = resourceCachingSrv.filteredByActiveResources(resourceIdSet);
         
         if (logger.isDebugEnabled())
         {
        	 logger.debug("filteredByActiveResources size : " + resourceIdSet.size() );
         }

         if (resourceIdSet != null && resourceIdSet.size() > MAX_IDS_IN_QUERY)
         {
            logger.warn("resourceIdSet is too large (" + resourceIdSet.size() +
                    ") , return only first " + MAX_IDS_IN_QUERY + " resource ids");
            // Keeps the first MAX_IDS_IN_QUERY ids in HashSet iteration order, not numeric order;
            // for example, 150000 active ids become 100000.
            resourceIdSet = new HashSet<Integer>(Arrays.asList(Arrays.copyOfRange(resourceIdSet.toArray(new Integer[resourceIdSet.size()]), 0, MAX_IDS_IN_QUERY)));
         }
      }
      return resourceIdSet;
   }

   /**
    * List counterpart of filterResources: same allowed-or-local filtering, but the active-resource
    * narrowing and cut are done inline here; empty or null input gives a new mutable ArrayList.
    */
   public static List<Integer> filterResourcesList(Collection<Integer> resourceIds) {
      if (resourceIds == null || resourceIds.size() == 0) {
         return new ArrayList<Integer>();
      }

      List<Integer> resourceIdSet = null;

      //filter any resource id that does not belong to this node
      Set<Integer> allowedResources = getAllGrantedLocalResources();
      if(allowedResources != null) {
         // The ArrayList copy lets retainAll below edit the result in place.
         resourceIdSet = new ArrayList<Integer>(CollectionUtil.retainAll(resourceIds, allowedResources));
      }
      else {
         // if no user session exists
         // return only local resources

         Set<Integer> localResIds = getLocalResources();
         resourceIdSet = new ArrayList<Integer>(CollectionUtil.retainAll(resourceIds, localResIds));
         logger.info("localResourceId size : " + localResIds.size() + " after filter, " +
                 "resource id size: " + resourceIdSet.size());
      }

      //cut to the maximum only if there are still too many active resources
      if(resourceIdSet.size() > MAX_IDS_IN_QUERY) {
         final IResourceDataCachingService resourceCachingSrv =
                 SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
         // The service takes the list and returns a set of active ids; retainAll then reduces the
         // list to those ids and keeps the list's order.
         Set<Integer> tmpResourceIdSet = resourceCachingSrv.filteredByActiveResources(resourceIdSet);
         if (tmpResourceIdSet != null) {
            resourceIdSet.retainAll(tmpResourceIdSet);
         }

         // The cut depends on the size of the active-id set, not the list's size; a null set from
         // the service leaves the list uncut.
         if (tmpResourceIdSet != null && tmpResourceIdSet.size() > MAX_IDS_IN_QUERY) 
         {
	         // The size logged here is the caller's original input count, not the filtered one.
	         logger.warn("resourceIdSet is too large (" + resourceIds.size() + 
	                 ") , return only first " + MAX_IDS_IN_QUERY + " resource ids");
	         // Arrays.asList returns a fixed-size list, so on this path callers cannot add or
	         // remove, unlike the ArrayList returned otherwise.
	         return Arrays.asList(Arrays.copyOfRange(resourceIdSet.toArray(new Integer[resourceIdSet.size()]), 0, MAX_IDS_IN_QUERY));
         }
      }
      return resourceIdSet;
   }

   /**
    * Joins ids with ", " and no brackets: [4,7,9] gives "4, 7, 9", and an empty collection gives
    * "". A null element appears as "null", and a null collection throws NullPointerException.
    */
   public static String convertResourceIdCollectionToString(Collection<Integer> resourceIds) {
      StringBuilder strResourceIds = new StringBuilder(1000);
      boolean isFirst = true;
      for (Integer resourceId : resourceIds) {
         if (!isFirst) {
            strResourceIds.append(", ");
         }
         else {
            isFirst = false;
         }
         strResourceIds.append(resourceId);
      }
      return strResourceIds.toString();
   }

   /**
    * A null id is granted, and so is any id when no allowed set exists; otherwise membership in
    * the allowed set decides.
    */
   public static boolean isResourceGranted(Integer resourceId) {
      if (resourceId == null) {
         return true;
      }

      Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
      if(allowedResources != null) {
         return allowedResources.contains(resourceId);
      }
      return true;
   }

   /**
    * Same rule as the overload above, but against a set the caller already fetched, which avoids a
    * session lookup for each id.
    */
   public static boolean isResourceGranted(Integer resourceId, Set<Integer> allowedResources) {
      if (resourceId == null) {
         return true;
      }

      if(allowedResources != null) {
         return allowedResources.contains(resourceId);
      }
      return true;
   }

   /**
    * Unlike the Integer overloads, a null XDBDocumentID throws NullPointerException instead of
    * counting as granted.
    */
   public static boolean isResourceGranted(XDBDocumentID resourceId) {
      return isResourceGranted(resourceId.getInternalId());
   }

   public static void assertAccessGranted(XDBDocumentID resourceId, String errorMessage) {
      assertAccessGranted(resourceId.getInternalId(), errorMessage);
   }

   /**
    * Returns quietly when access is granted, including for a null id; otherwise it throws
    * PermissionException with the given message.
    */
   public static void assertAccessGranted(Integer resourceId, String errorMessage) {
      if (!isResourceGranted(resourceId)) {
         throw new PermissionException(errorMessage);
      }
   }

   /**
    * Resource, alarm, alert and root cause objects map to the resource they name, and the two
    * history types map to their alerting resource. With exemptResourceData a ResourceData matches
    * no branch, and any other type also returns null.
    */
   private static Integer getResourceId(IXDBSerializable object, boolean exemptResourceData) {
      Integer resourceId = null;

      if (object == null) {
         return null;
      }

      if (object.getObjectType() == ObjectType.RESOURCE && !exemptResourceData) {
         resourceId = getInternalIdForResourceDoc(((ResourceData) object).getId());
      }
      else if (object.getObjectType() == ObjectType.ALARM) {
         resourceId = getInternalIdForResourceDoc(((AlarmData) object).getResourceId());
      }
      else if (object.getObjectType() == ObjectType.ALERT) {
         resourceId = getInternalIdForResourceDoc(((AlertData) object).getResourceID());
      }
      else if (object.getObjectType() == ObjectType.METRIC_VIOLATION_HISTORY) {
         resourceId = getInternalIdForResourceDoc(((MetricViolationData) object).getAlertingResourceID());
      }
      else if (object.getObjectType() == ObjectType.ROOT_CAUSE) {
         resourceId = getInternalIdForResourceDoc(((RootCauseData) object).getResourceID());
      }
      else if (object.getObjectType() == ObjectType.RESOURCE_HEALTH_HISTORY) {
         resourceId = getInternalIdForResourceDoc(((ResourceHealthData) object).getAlertingResourceID());
      }
      return resourceId;
   }

   /**
    * A null document id maps to null, which the grant checks treat as allowed.
    */
   private static Integer getInternalIdForResourceDoc(XDBDocumentID xdbDoc){
      if(xdbDoc == null){
         return null;
      }
      return xdbDoc.getInternalId();
   }
}
