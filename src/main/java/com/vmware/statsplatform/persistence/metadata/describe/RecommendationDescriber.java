/*
 * Compares the recommendations in a new describe for one adapter kind against those already stored
 * for it, and applies the difference. The constructor loads the stored recommendations through a
 * data service looked up from Spring. It sorts them by case-insensitive unique key into new, kept
 * and removed maps. updateRecommendations and deleteRemovedRecommendations then act on those maps
 * through the same service, and forceUpdate decides whether stored entries are overwritten and
 * deleted or left alone. Both methods also change the describe collection given to the constructor
 * in place.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that describes the recommendations from a content pack..
 * processing all the changes that are caused by the new package
 *
 * If forceUpdate is true, then updates existing recommendations, removes the deleted
 * recommendations
 */
public class RecommendationDescriber {

   private static final Logger logger = LoggerFactory.getLogger(RecommendationDescriber.class);
   /**
    * The describe items, kept as the caller's own collection so later additions and removals reach
    * the caller; it is a private empty list only when null was passed.
    */
   private Collection<RecommendationKVData> recommendationKVDatas;
   private String akKey;
   
   
   /**
    * All four maps use String.CASE_INSENSITIVE_ORDER, so keys "Disk" and "disk" are the same entry
    * and a later item with such a key replaces an earlier one.
    */
   private Map<String,RecommendationKVData> newItems = new TreeMap<String, RecommendationKVData>(String.CASE_INSENSITIVE_ORDER);
   /**
    * Filled with every stored recommendation; after processDescribeChanges it keeps only the
    * stored ones whose key is still in the describe.
    */
   private Map<String,RecommendationKVData> existingItems = new TreeMap<String, RecommendationKVData>(String.CASE_INSENSITIVE_ORDER);
   private Map<String,RecommendationKVData> removedItems = new TreeMap<String, RecommendationKVData>(String.CASE_INSENSITIVE_ORDER);
   /**
    * Every describe item by key, used by a forced update to find the replacement for a stored
    * recommendation.
    */
   private Map<String,RecommendationKVData> newDescribeItems = new TreeMap<String, RecommendationKVData>(String.CASE_INSENSITIVE_ORDER);
   
   private IRecommendationDataService recommendationDataService;
   
   private boolean forceUpdate = false;

   
   public RecommendationDescriber(
         final Collection<RecommendationKVData> recommendationKVDatas,
         final String akKey,
         final boolean forceUpdate) {
      // Only checked when assertions are enabled; otherwise a null key goes straight to the data
      // service.
      assert (akKey != null): "Adapter kind key cannot be null";
      
      this.forceUpdate = forceUpdate;
      
      SpringService.getInstance();
      recommendationDataService = SpringService.getBean( SpringService.Beans.DataService.RECOMMENDATION,
            IRecommendationDataService.class);
      
      // A null collection becomes an empty list so that addAll and removeAll in the later methods
      // always have a target.
      this.recommendationKVDatas = (recommendationKVDatas != null) ? recommendationKVDatas : new ArrayList<RecommendationKVData>();
      this.akKey = akKey;
      
      // All sorting happens here, so the later methods act on the store as it was when this object
      // was built.
      processDescribeChanges();
   }
   
   
   /**
    * Walks through the new elements, possibly modified elements and removed elements
    * from the content pack describe for the given adapter
    */
   private void processDescribeChanges() {			
      
      Collection<RecommendationKVData> existingDefinitions =  
                  recommendationDataService.getRecommendationsForAdapter(akKey);
      
      for (RecommendationKVData recommendation : existingDefinitions) {
         existingItems.put(recommendation.getUniqueKey(), recommendation);
      }
      
      logger.info("There are "+ existingItems.size() +" existing recommendations defined by adapter "+akKey);
      
      // Collect the describe items and pick out the new ones
      for (RecommendationKVData recommendation : recommendationKVDatas) {
         
    	  newDescribeItems.put(recommendation.getUniqueKey(), recommendation);
    	  
         // A describe item whose key matches a stored key in any letter case counts as existing,
         // not new.
         if (!existingItems.containsKey(recommendation.getUniqueKey())) {
            newItems.put(recommendation.getUniqueKey(), recommendation);
         }
      }
      
      logger.info("There are "+newItems.size()+" new recommendations in the new describe for adapter "+
         akKey);

      if (logger.isDebugEnabled() && !newItems.isEmpty() ) {
         logger.debug("List of new recommendations: "+ newItems);
      }

      // we will create these recommendations
      for (RecommendationKVData data : newItems.values()) {
         // These should be zero
         if (data.getVersion() != 0L ) {
            logger.error("New recommendation "+data.getUniqueKey()+" has incorrect version "
               +data.getVersion());
         }
      }
      
      // Process removed items
      for (String key : existingItems.keySet()) {
         RecommendationKVData data = existingItems.get(key);
         if (!newDescribeItems.containsKey(key)) {
            removedItems.put(key, data);
         }
      }    
      // Remove removed items from existing definitions
      existingItems.keySet().removeAll(removedItems.keySet());
      
      logger.info(removedItems.size() +
         " existing recommendations have been removed in the new describe for adapter "+akKey);
      
      if (logger.isDebugEnabled() && !removedItems.isEmpty() ) {
         logger.debug("List of removed recommendations:"+ removedItems);
      }
      
      
      // Logged whether or not forceUpdate later rewrites these entries.
      logger.info(existingItems.size() +
         " existing recommendations have been updated in the new describe for adapter "+akKey);

      if (logger.isDebugEnabled() && !existingItems.isEmpty() ) {
         logger.debug("List of recommendations updated: "+ existingItems);
      }
      
      
   }
   
  
   
   /**
    * New items go to the service with CREATE_OR_UPDATE when forced and CREATE_OR_SKIP otherwise.
    * Matched items are rewritten only when forced.
    */
   public void updateRecommendations() {
      //create/update new items
      for (RecommendationKVData data : newItems.values()) {
         if (forceUpdate) {
            recommendationDataService.createOrUpdateRecommendation(data,
                  Constants.CreationFlag.CREATE_OR_UPDATE, false);
         }
         else {
             recommendationDataService.createOrUpdateRecommendation(data,
                       Constants.CreationFlag.CREATE_OR_SKIP, false);
         }
      }
      recommendationKVDatas.addAll(newItems.values());
      
      // update existing items
      if (forceUpdate) {
         logger.info("Force content update requested. Updating "+
            existingItems.size()+ " recommendations");
         for (RecommendationKVData data : existingItems.values()) {
            // Take new describe item and set the version of existing item there and update
            RecommendationKVData newData = newDescribeItems.get(data.getUniqueKey());
            // The describe item takes over the stored item's version before it is written. A
            // DefinitionModifiedException is logged per item, so the loop goes on with the rest.
            newData.setVersion(data.getVersion()); 
            try {
               recommendationDataService.createOrUpdateRecommendation(newData,
                     Constants.CreationFlag.CREATE_OR_UPDATE, false);
            } catch (DefinitionModifiedException e) {
               logger.warn("**** "+e.getMessage());
            }
         }
      }
   }
   
   
   /**
    * Stored recommendations are deleted only when forceUpdate is true. The describe collection is
    * trimmed in either case.
    */
   public void deleteRemovedRecommendations() {
      // stored recommendations are deleted only on a forced update
      if (forceUpdate) {
         logger.info("Force content update requested. Removing "+
            removedItems.size()+ " recommendations");

         Iterator<RecommendationKVData> iter = removedItems.values().iterator();
         Set<String> idsToRemove = new HashSet<String>(removedItems.size());
         while (iter.hasNext()) {
            RecommendationKVData data = iter.next();
            // A user-modified recommendation still goes on the delete list; it only adds a
            // warning.
            if (data.isModifiedByUser()) {
               logger.warn("**** Recommendation "+data.getRecommendationId()+" is modified by user but will be removed, since it is removed from describe");
            }
            idsToRemove.add(data.getRecommendationId());     
         }
         // The service is not called when nothing is to be removed.
         if (!idsToRemove.isEmpty()) {
            recommendationDataService.deleteRecommendations(idsToRemove, false, true);
         }
      }
      
      //remove removed items from describe processor list
      recommendationKVDatas.removeAll(removedItems.values());

   }
   
       
}
