/*
 * Diffs the alert definitions stored for one adapter kind against those in a new describe, keyed
 * by case-insensitive unique key. The diff is computed eagerly in the constructor and sorted into
 * new, still-present and removed maps. updateProblemDefinitions always writes the new definitions,
 * but rewrites still-present ones only under forceUpdate. deleteRemovedProblemDefinitions deletes
 * only under forceUpdate. Before any batch is written, each definition's recommendation references
 * are checked against the recommendation store.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.google.common.collect.Sets;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * During describe update, updates problem definitions in the KV Store (Alert
 * Definitions)
 */
public class ProblemDefinitionDescriber {

   private static final Logger logger = Logger
         .getLogger(ProblemDefinitionDescriber.class.getName());

   /**
    * Holds every definition of the new describe. Keys differing only in case collide, and the
    * later definition wins.
    */
   private Map<String, AlertDefinitionData> describeItems = new TreeMap<String, AlertDefinitionData>(
         String.CASE_INSENSITIVE_ORDER);
   /**
    * Definitions present in the describe but not yet stored.
    */
   private Map<String, AlertDefinitionData> newItems = new TreeMap<String, AlertDefinitionData>(
         String.CASE_INSENSITIVE_ORDER);
   /**
    * Starts as all stored definitions and is trimmed to those also present in the describe. Its
    * values are the stored objects, not the describe's.
    */
   private Map<String, AlertDefinitionData> existingItems = new TreeMap<String, AlertDefinitionData>(
         String.CASE_INSENSITIVE_ORDER);
   /**
    * Definitions stored for the adapter kind that the new describe no longer contains.
    */
   private Map<String, AlertDefinitionData> removedItems = new TreeMap<String, AlertDefinitionData>(
         String.CASE_INSENSITIVE_ORDER);

   private IUserDataService userDataService;
   private IRecommendationDataService recommendationDataService;
   private Collection<AlertDefinitionData> alertDefinitionDatas;
   private String akKey;
   private boolean forceUpdate = false;

   public ProblemDefinitionDescriber(
         Collection<AlertDefinitionData> alertDefinitionDatas, String akKey,
         boolean forceUpdate) {
      assert akKey != null : "Adapter kind key cannot be null";
      this.forceUpdate = forceUpdate;
      // Problem Definition Describe could have null object
      this.alertDefinitionDatas = (alertDefinitionDatas == null) ? new ArrayList<AlertDefinitionData>()
            : alertDefinitionDatas;
      this.akKey = akKey;
      // Both services are looked up from SpringService during construction, so building a
      // describer already queries the store.
      userDataService = (IUserDataService) SpringService.getInstance().getBean(
            SpringService.Beans.DataService.USER_DATA);
      recommendationDataService = SpringService.getInstance().getBean(
            SpringService.Beans.DataService.RECOMMENDATION,
            IRecommendationDataService.class);
      // The diff reflects store contents at construction time; later store changes are not seen by
      // this instance.
      processDescribeChanges();
   }

   private void processDescribeChanges() {
      Set<AlertDefinitionData> existingDefinitions = userDataService
            .getAlertDefinitionsForAdapter(akKey);
      for (AlertDefinitionData definition : existingDefinitions) {
         existingItems.put(definition.getUniqueKey(), definition);
      }
      logger.info("There are " + existingItems.size()
            + " existing Alert Definitions defined by adapter " + akKey);
      for (AlertDefinitionData definition : alertDefinitionDatas) {
         describeItems.put(definition.getUniqueKey(), definition);
         // Example: stored {A, B} and describe {b, C} give new {C}. The key b matches B because
         // the maps ignore case.
         if (!existingItems.containsKey(definition.getUniqueKey())) {
            newItems.put(definition.getUniqueKey(), definition);
         }
      }
      logger.info("There are " + newItems.size()
            + " new Alert Definitions in the new describe for " + akKey);
      // Continuing the example: A is not in the describe, so it moves to removedItems, leaving
      // existingItems as {B}.
      for (String key : existingItems.keySet()) {
         AlertDefinitionData definition = existingItems.get(key);
         if (!describeItems.containsKey(key)) {
            removedItems.put(key, definition);
         }
      }
      // The removal happens after the loop because removing inside the keySet iteration would
      // break the iterator.
      existingItems.keySet().removeAll(removedItems.keySet());
      logger.info(removedItems.size()
            + " existing Alert Definitions have been removed in the new describe for "
            + akKey);
      logger.info(existingItems.size()
            + " existing Alert Definitions have been updated in the new describe for "
            + akKey);
   }

   /**
    * Builds a map of known recommendations by unique key. Default fault recommendation ids are
    * added with empty placeholder objects so references to them pass. Every definition must carry
    * exactly one alert state. Any bad definition throws and aborts the batch before anything is
    * written, because callers validate first.
    */
   private void validateRecommendations(
         Collection<AlertDefinitionData> allDefs) {
      if (allDefs == null || allDefs.size() == 0) {
         return;
      }
      Collection<RecommendationKVData> definedRecommendations = recommendationDataService
            .getAllRecommendations();
      Map<String, RecommendationKVData> definedReccMap = new HashMap<String, RecommendationKVData>();
      for (RecommendationKVData data : definedRecommendations) {
         definedReccMap.put(data.getUniqueKey(), data);
      }
      for (String recommendationId : RecommendationKVData.defaultFaultRecommendations
            .keySet()) {
         // Add the default fault recommendations to the map
         definedReccMap.put(recommendationId, new RecommendationKVData());
      }
      String errMsg = "Recommendation id %s contains an Action on %s, which is incompatible with the Problem object type %s.";
      for (AlertDefinitionData data : allDefs) {
         Set<AlertState> states = data.getAlertStates();
         if (states != null && states.size() == 1) {
            Collection<String> recommendationIds = states.iterator().next()
                  .getRecommendationIds();
            if (recommendationIds != null && !recommendationIds.isEmpty()) {
               for (String id : recommendationIds) {
                  // Null ids in the recommendation list are ignored rather than treated as
                  // missing.
                  if (id == null) {
                     continue;
                  }
                  RecommendationKVData kvData = definedReccMap.get(id);
                  // A map miss is not final. The map is dumped to the error log, then the store is
                  // queried directly by id before failing.
                  if (kvData == null) {
                     // Dump maps for debugging purpose
                     StringBuilder sb = new StringBuilder();
                     sb.append(
                           "Dumping definedReccMap and definedRecommendations for debugging purpose as recommendation: ")
                           .append(id)
                           .append(" is not found in kv store")
                           .append("\n");
                     sb.append("definedReccMap.size(): ")
                           .append(definedReccMap.size()).append("\n");
                     sb.append("definedReccMap keys:").append("\n");
                     for (String key : definedReccMap.keySet()) {
                        sb.append(key).append("\n");
                     }
                     sb.append("\n");
                     sb.append("definedRecommendations.size(): ")
                           .append(definedRecommendations.size()).append("\n");
                     sb.append("definedRecommendations keys:")
                           .append("\n");
                     for (RecommendationKVData tmpKvData : definedRecommendations) {
                        sb.append(tmpKvData.getRecommendationId()).append("\n");
                     }
                     logger.error("Recommendation Maps from kv store dump: "
                           + sb.toString());

                     // Try querying Recommendation by Id in KV store
                     RecommendationKVData recData = recommendationDataService
                           .getRecommendation(id);
                     if (recData == null) {
                        logger.error("Recommendation: "
                              + id
                              + " not found by query by id from kvstore");
                        // One unresolved reference fails the entire describe update for this
                        // adapter kind.
                        throw new RuntimeException("Error in describe for "
                              + akKey + ". " + "Problem "
                              + data.getAlertDefinitionId()
                              + " contains a non-existing recommendation reference "
                              + id);
                     } else {
                        logger.info("Recommendation: "
                              + id
                              + " found by query by id from kvstore. Adding it to the definedReccMap");
                        // The found record is cached so later definitions with the same id skip
                        // the dump and the query.
                        definedReccMap.put(id, recData);
                     }
                  }
               }
            }
         } else {
            // Thrown for a null state set, for zero states, and for more than one state.
            throw new RuntimeException(
                  "Problem Definition should contain one state");
         }
      }
   }

   /**
    * New definitions use CREATE_OR_SKIP normally and CREATE_OR_UPDATE under force. Still-present
    * definitions are touched only under force.
    */
   public void updateProblemDefinitions() {
      addProblemDefinitions(userDataService, newItems.values());
      if (forceUpdate) {
         logger.info("Force content update requested. Updating "
               + existingItems.size() + " alert definitions");
         for (AlertDefinitionData definition : existingItems.values()) {
            // The lookup is never null, because existingItems was trimmed to keys present in
            // describeItems. The stored object is updated in place with the describe's content
            // before it is written.
            AlertDefinitionData newDef = describeItems.get(definition
                  .getUniqueKey());
            definition.update(newDef);
         }
         updateProblemDefinitions(userDataService, existingItems.values());
      }
   }

   /**
    * This is a no-op unless forceUpdate is set, because the check lives in
    * removeProblemDefinitions.
    */
   public void deleteRemovedProblemDefinitions() {
      removeProblemDefinitions(userDataService, removedItems.values());
   }

   private void addProblemDefinitions(IUserDataService userDataService,
         Collection<AlertDefinitionData> problemDefinitions) {
      if (problemDefinitions.size() == 0) {
         return;
      }
      validateRecommendations(problemDefinitions);
      for (AlertDefinitionData data : problemDefinitions) {
         // Under force, a definition that already exists under the same key is overwritten;
         // otherwise it is left as it is.
         if (forceUpdate) {
            userDataService.createOrUpdateAlertDefinition(data,
                  Constants.CreationFlag.CREATE_OR_UPDATE, false, false);
         } else {
            userDataService.createOrUpdateAlertDefinition(data,
                  Constants.CreationFlag.CREATE_OR_SKIP, false, false);
         }
      }
   }

   private void updateProblemDefinitions(IUserDataService userDataService,
         Collection<AlertDefinitionData> problemDefinitions) {
      if (problemDefinitions.size() == 0) {
         return;
      }
      validateRecommendations(problemDefinitions);
      for (AlertDefinitionData definition : problemDefinitions) {
         // A DefinitionModifiedException only logs a warning and the loop continues with the next
         // definition. The add path has no such catch, so there it propagates.
         try {
            userDataService.createOrUpdateAlertDefinition(definition,
                  Constants.CreationFlag.CREATE_OR_UPDATE, false, false);
         } catch (DefinitionModifiedException e) {
            logger.warn(e.getMessage());
         }
      }
   }

   private void removeProblemDefinitions(IUserDataService userDataService,
         Collection<AlertDefinitionData> problemDefinitions) {
      if (problemDefinitions.size() == 0) {
         return;
      }
      // Without forceUpdate, definitions removed from the describe stay in the store.
      if (forceUpdate) {
         logger.info("Force content update requested. Removing "
               + problemDefinitions.size() + " alert definitions");
         // This loop only logs. User-modified definitions are still deleted.
         Iterator<AlertDefinitionData> iter = problemDefinitions.iterator();
         while (iter.hasNext()) {
            AlertDefinitionData ad = iter.next();
            if (ad.isModifiedByUser()) {
               logger.warn("**** Alert Definition " + ad.getAlertDefinitionId()
                     + " is modified by user but will be removed, "
                     + "since it is removed from describe");
            }
         }
         // The values are copied into a HashSet because the service takes a Set. Entries equal
         // under AlertDefinitionData.equals collapse into one.
         Set<AlertDefinitionData> problems = Sets.newHashSet(problemDefinitions);
         userDataService.deleteAlertDefinitions(problems, true);
      }
   }
}
