package com.vmware.statsplatform.persistence.recommendation;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.Collection;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Data service related to CRUD operations on a <code>Recommendation</code> object.
 * 
 *
 */
public interface IRecommendationDataService {

		
    /**
     * Insert or update a <code>Recommendation</code> data.
     * 
     * @param recommendationData
     * @param creationMode mode with which to create objects:FORCE, UPDATE, CREATE_UPDATE
     */
    void createOrUpdateRecommendation(RecommendationKVData recommendationData, Constants.CreationFlag creationMode);
    
    /**
     * Insert or update a <code>Recommendation</code> data.
     * 
     * @param recommendationData
     * @param creationMode mode with which to create objects:FORCE, UPDATE, CREATE_UPDATE
     * @param checkAdapterSource if true, the adapter currently set in recommendation with UDID will be checked against the source 
     *        of the recommendation from the persistence. If true the method will throw invalid argument exception if the two 
     *        adapter sources differ.
     * @throws IllegalArgumentException if recommendation is null or recommendation source is invalid
     *                                  (that is, doesn't exist (in the case of UPDATE and CREATE_UPDATE)
     *                                  or already exists (in the case of CREATE)) 
     */
    void createOrUpdateRecommendation(RecommendationKVData recommendationData, Constants.CreationFlag creationMode, boolean checkAdapterSource);
    
    /**
     * Returns all recommendations.
     */
    Collection<RecommendationKVData> getAllRecommendations();
    
    /**
     * Returns the recommendation for a id.
     * 
     * @param recommendationId
     * @return recommendation with given ID if it exists; null otherwise
     */
    RecommendationKVData getRecommendation(String recommendationId);
    
    /**
     * Returns the recommendations for a set of recommendation IDs.
     * If some of the recommendations do not currently exist in the system, it is omitted from the collection.
     * 
     * @param recommendationIds
     *            Non-null.
     * @return empty collection if none of the recommendations in the set is
     *         found.
     */
    Collection<RecommendationKVData> getRecommendations(
            Set<String> recommendationIds);
    
    /**
     * Returns all recommendations that match the specified metadata key/value pair. If {@code metaValue}
     * is {@code null}, all recommendations that contain any value for the metadata key {@code metaKey}
     * are returned. Returns an empty {@code Collection} if none match.
     *
     * @param metaKey
     * @param metaValue
     */
    Collection<RecommendationKVData> getRecommendationsByMetadata(String metaKey, String metaValue);

   /**
    * Returns all recommendations that can be executed against the resources
    * belonging to the given adapter kind.
    *
    * @param adapterKind
    */
    Collection<RecommendationKVData> getRecommendationsForAdapter(String adapterKind);
           
    /**
     * Returns only the actionable recommendations.
     */
    Collection<RecommendationKVData> getActionableRecommendations();
    
    /**
     * Delete a set of recommendations.
     *
     * @param recommendationIds
     * @param removeFromAlertDefinitions true if we should delete the recommendations from existing alert definitions
     * @param removeFromStore true if we should delete the recommendations from the store
     */
    void deleteRecommendations(Set<String> recommendationIds, boolean removeFromAlertDefinitions, boolean removeFromStore);

    /**
     * Remove Recommendation from alert definitions. 
     * 
     * @param recommendationId the id of the recommendation to be removed from the alert definitions
     * @param alertDefinitionIds alert definitions to be updated. If null, all alert definitions are checked
     */
    void removeRecommendationFromAlertDefinitions(String recommendationId, Collection<String> alertDefinitionIds);
    
    /**
     * Given a collection of recommendations, method should generate a Node that represents the XML of their
     * contents   
     * @param recommendationIds recommendations to export. Null or empty list means that all the 
     * recommendations are exported.
     * @return XML node. If an error occurs in the export process, null is returned.
     */        
    Node exportRecommendations(Collection<String> recommendationIds);
}
