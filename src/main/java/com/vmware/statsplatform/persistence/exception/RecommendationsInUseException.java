/*
 * Runtime exception that gathers recommendation-to-alert-definition pairs before it is thrown;
 * isActive becomes true once the first pair is added, so an instance without entries reports
 * inactive.
 */
package com.vmware.statsplatform.persistence.exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendationsInUseException extends RuntimeException {

   // recommendation id -> alert definition ids
   private Map<String, List<String>> recommendationAlertDefs = new HashMap<>();
   private boolean active = false;

   public void addRecommendationInUse(String recommendationId, String alertDefinitionId) {
      List<String> alertDefs = recommendationAlertDefs.get(recommendationId);
      if (alertDefs == null) {
         alertDefs = new ArrayList<>();
         recommendationAlertDefs.put(recommendationId, alertDefs);
      }
      // Duplicate pairs are not merged: adding the same alert id twice stores it twice.
      alertDefs.add(alertDefinitionId);
      active = true;
   }

   public boolean isActive() {
      return active;
   }

   public Set<String> getInUseRecommendations() {
      // Returns the map's live key set, so removing a key here also removes its map entry.
      return recommendationAlertDefs.keySet();
   }

   public Map<String, List<String>> getRecommendationAlertDefs() {
      return recommendationAlertDefs;
   }

}
