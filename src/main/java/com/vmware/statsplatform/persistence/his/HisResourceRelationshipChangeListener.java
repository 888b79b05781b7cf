/*
 * Receives relationship changes (set, add and remove) for a resource and forwards each one to the
 * historical adapter. Each change is wrapped in a ResourceData with the matching
 * RelationshipAction and the caller's update time. The handlers do nothing useful until initialize
 * has run: before that they validate and log, then drop the update. In historical view mode every
 * handler returns at once. Each forwarded change first resolves the resource key through the
 * caching service, and an unknown resource is logged and skipped. The instance is a Spring bean
 * obtained through getInstance.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceRelationshipChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceToHistoricalResourceAdapter;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class HisResourceRelationshipChangeListener implements IResourceRelationshipChangeListener {

   private static final Logger logger = Logger.getLogger(HisResourceRelationshipChangeListener.class);

   private static final String BEAN_NAME = "hisResourceRelationshipChangeListener";

   private IResourceToHistoricalResourceAdapter hisResourceAdapter;

   private IResourceDataCachingService resourceDataService;

   /**
    * Set to true only by initialize; a handler that reads false drops the update without error.
    */
   private AtomicBoolean isInitialized = new AtomicBoolean(false);

   /**
    * When true, every handler returns before validating, so even null arguments do not throw.
    */
   private boolean isInHistoricalViewMode = false;

   /**
    * Sentinel time: an update whose Date.getTime() equals this value, as in new
    * Date(Long.MIN_VALUE), is logged at debug level and dropped.
    */
   public static final long MIGRATION_IGNORE_UPDATE_TIME = Long.MIN_VALUE; 

   /**
    * Initialization of the His Relationship Rcv Listener
    * @param hisResourceAdapter
    * @param resourceDataService
    * @param isInHistoricalViewMode
    */
   public synchronized void initialize(IResourceToHistoricalResourceAdapter hisResourceAdapter,
         IResourceDataCachingService resourceDataService, boolean isInHistoricalViewMode) {
      this.isInHistoricalViewMode = isInHistoricalViewMode;
      // In historical view mode the adapter and caching service are not stored. This is harmless
      // only because every handler returns before using them in that mode.
      if (!this.isInHistoricalViewMode) {
         this.hisResourceAdapter = hisResourceAdapter;
         this.resourceDataService = resourceDataService;
      }
      isInitialized.set(true);
   }

   /**
    * Looks the bean up by its fixed name and throws NoSuchElementException when the context
    * returns null.
    */
   public static HisResourceRelationshipChangeListener getInstance() {
      HisResourceRelationshipChangeListener changeListener =
            SpringService.getInstance().getBean(BEAN_NAME,
                  HisResourceRelationshipChangeListener.class);
      if (changeListener == null) {
         throw new NoSuchElementException("Spring bean " + BEAN_NAME + " is not defined in spring context.");
      }
      return changeListener;
   }

   @Override
   public void handleSetRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relationIds, Date updateTime) {
      if (isInHistoricalViewMode) { //No Update necessary
         return;
      }
      Validate.notNull(resourceId, "resourceId");
      Validate.notNull(relationIds, "relationIds");
      Validate.notNull(updateTime, "updateTime");
      if (logger.isDebugEnabled()) {
         logger.debug("SET: [resourceId=" + resourceId + "][relationIds=" + relationIds + "][updateTime="
               + updateTime + "]");
      }
      
      // The check comes after the debug log, so a dropped update still shows its arguments in the
      // log.
      if (updateTime.getTime() == MIGRATION_IGNORE_UPDATE_TIME) {
         if (logger.isDebugEnabled()) {
            logger.debug("Relationship update ignored");
         }
         return;
      }
      // Unlike add and remove, set has no empty check: an empty relationIds still builds and
      // forwards a resource with an empty relation list.
      if (isInitialized.get()) {
         // The collection is copied into a new ArrayList because ResourceData takes a List, and
         // the copy keeps it apart from the caller's collection.
         ResourceData resource = buildResource(resourceId, new ArrayList<RelationResourceId>(relationIds));
         if (resource != null) {
            hisResourceAdapter.handleRelationshipAction(resource, IHistoricalDataService.RelationshipAction.SET, updateTime);
         }
      }
   }

   @Override
   public void handleAddRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relationIds, Date updateTime) {
      if (isInHistoricalViewMode) { //No Update necessary
         return;
      }
      Validate.notNull(resourceId, "resourceId");
      Validate.notNull(relationIds, "relationIds");
      Validate.notNull(updateTime, "updateTime");
      if (logger.isDebugEnabled()) {
         logger.debug("ADD: [resourceId=" + resourceId + "][relationIds=" + relationIds + "][updateTime="
               + updateTime + "]");
      }
      
      if (updateTime.getTime() == MIGRATION_IGNORE_UPDATE_TIME) {
         if (logger.isDebugEnabled()) {
            logger.debug("Relationship update ignored");
         }
         return;
      }
      if (isInitialized.get() && !relationIds.isEmpty()) {
         ResourceData resource = buildResource(resourceId, new ArrayList<RelationResourceId>(relationIds));
         if (resource != null) {
            hisResourceAdapter.handleRelationshipAction(resource, IHistoricalDataService.RelationshipAction.ADD, updateTime);
         }
      }
   }

   @Override
   public void handleAddRelations(Map<XDBDocumentID, List<RelationResourceId>> relations, Date updateTime) {
      if (isInHistoricalViewMode) { //No Update necessary
         return;
      }
      Validate.notNull(relations, "relations");
      Validate.notNull(updateTime, "updateTime");
      if (logger.isDebugEnabled()) {
         logger.debug("ADD: [relations=" + relations + "][updateTime=" + updateTime + "]");
      }
      
      if (updateTime.getTime() == MIGRATION_IGNORE_UPDATE_TIME) {
         if (logger.isDebugEnabled()) {
            logger.debug("Relationship update ignored");
         }
         return;
      }
      if (isInitialized.get() && !relations.isEmpty()) {
         // Each entry becomes a separate ADD call with the same updateTime; for example, a map of
         // three resources with one empty list yields two adapter calls.
         for (Map.Entry<XDBDocumentID, List<RelationResourceId>> relation : relations.entrySet()) {
            if (!relation.getValue().isEmpty()) {
               // Unlike the single-resource handlers, this passes the entry's list without
               // copying, so the ResourceData shares the caller's list.
               ResourceData resource = buildResource(relation.getKey(), relation.getValue());
               if (resource != null) {
                  hisResourceAdapter.handleRelationshipAction(resource, IHistoricalDataService.RelationshipAction.ADD, updateTime);
               }
            }
         }
      }
   }

   @Override
   public void handleRemoveRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relationIds, Date updateTime) {
      if (isInHistoricalViewMode) { //No Update necessary
         return;
      }
      Validate.notNull(resourceId, "resourceId");
      Validate.notNull(relationIds, "relationIds");
      Validate.notNull(updateTime, "updateTime");
      if (logger.isDebugEnabled()) {
         logger.debug("DELETE: [resourceId=" + resourceId + "][relationIds=" + relationIds + "][updateTime=" + updateTime + "]");
      }
      
      if (updateTime.getTime() == MIGRATION_IGNORE_UPDATE_TIME) {
         if (logger.isDebugEnabled()) {
            logger.debug("Relationship update ignored");
         }
         return;
      }
      // An empty removal is skipped entirely, so no adapter call is made.
      if (isInitialized.get() && !relationIds.isEmpty()) {
         ResourceData resource = buildResource(resourceId, new ArrayList<RelationResourceId>(relationIds));
         if (resource != null) {
            hisResourceAdapter.handleRelationshipAction(resource, IHistoricalDataService.RelationshipAction.DELETE, updateTime);
         }
      }
   }

   /**
    * Returns null when the caching service yields no key for the id, after logging an error; every
    * caller checks for null and skips the adapter call. It relies on resourceDataService, which is
    * only set when not in historical view mode.
    */
   private ResourceData buildResource(XDBDocumentID resourceId, List<RelationResourceId> relationIds) {
      ResourceKey key = resourceDataService.getResourceKey(resourceId);
      if (key != null) {
         ResourceData resource = new ResourceData();
         resource.setId(resourceId);
         resource.setResourceKey(key);
         resource.setRelationResourceIds(relationIds);
         return resource;
      } else {
         logger.error("Resource not found or access denied. [resourceId=" + resourceId + "]");
      }
      return null;
   }
}
