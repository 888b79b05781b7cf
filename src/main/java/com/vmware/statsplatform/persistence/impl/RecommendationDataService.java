/*
 * Stores recommendations in the global persistence store under the "SymptomProblemDefinition" key.
 * Each one carries an "ActionStatus" metadata value that records whether it has an action. The
 * constructor registers that metadata key before the service is used. Writes compare the incoming
 * recommendation with the stored copy according to a creation flag. Reads go through batchGet, a
 * "Recommendation-" prefix query or a metadata query, and are converted to sets. Removal and
 * deletion load alert definitions from the user data service obtained through SpringService, strip
 * recommendation references from their alert states, and persist the changed definitions in one
 * batchAction call.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Sets;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.exception.RecommendationsInUseException;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class RecommendationDataService implements IRecommendationDataService {

    private static Logger logger = LoggerFactory.getLogger(RecommendationDataService.class);

    private IGlobalPersistence globalPersistence;

    public RecommendationDataService(IGlobalPersistence globalPersistence) {
        this.globalPersistence = globalPersistence;
        // Registers the "ActionStatus" key that createMetaData writes and
        // getActionableRecommendations queries.
        Set<String> metadataKeys = Sets.newHashSet(new String[]{"ActionStatus"});
        globalPersistence.addMetadata("SymptomProblemDefinition", metadataKeys);
    }


    @Override
    public void createOrUpdateRecommendation(RecommendationKVData recommendation, Constants.CreationFlag creationFlag) {
        // The two-argument form always asks for the version check.
        createOrUpdateRecommendation(recommendation, creationFlag, true);
    }

    @Override
    public void createOrUpdateRecommendation(RecommendationKVData recommendationKVData, Constants.CreationFlag creationFlag, boolean doVersionCheck) {

        // getRecommendation returns null unless exactly one stored match exists, so null here
        // means "treat as absent" for every flag below.
        RecommendationKVData existingRecommendation = getRecommendation(recommendationKVData.getRecommendationId());

        switch (creationFlag) {
            // CREATE_ONLY refuses to overwrite. The error names the description, abbreviated to at
            // most 53 characters, or the id when the description is blank.
            case CREATE_ONLY:
                if (existingRecommendation != null) {
                    throw new LocalizedRuntimeException(LocalizedMsg._tr("Recommendation '%1' already exists and cannot be created.",
                                                                         new Object[]{StringUtils.isBlank(recommendationKVData.getDescription()) ?
                                                                                      recommendationKVData.getRecommendationId() : StringUtils.abbreviate(recommendationKVData.getDescription(), 53)}));
                }
                globalPersistence.putWithMetadata("SymptomProblemDefinition", recommendationKVData, createMetaData(recommendationKVData), doVersionCheck);
                break;
            case UPDATE_ONLY:
            case UPDATE_IF_NOT_DIRTY:
                if (existingRecommendation == null) {
                    throw new LocalizedRuntimeException(LocalizedMsg._tr("Recommendation with id %1 does not exist.", new Object[]{recommendationKVData.getRecommendationId()}));
                }
                // Only UPDATE_IF_NOT_DIRTY protects user edits, and only on recommendations that
                // are not user-defined. A user-defined recommendation, or any recommendation under
                // UPDATE_ONLY, is overwritten, with the warning below.
                if (!existingRecommendation.isUserDefined() && existingRecommendation.isModifiedByUser() && (creationFlag == Constants.CreationFlag.UPDATE_IF_NOT_DIRTY)) {
                    throw new DefinitionModifiedException(LocalizedMsg._tr("Recommendation '%1' is modified by user and will not be updated",
                                                                           new Object[]{StringUtils.isBlank(existingRecommendation.getDescription()) ?
                                                                                        existingRecommendation.getRecommendationId() : StringUtils.abbreviate(existingRecommendation.getDescription(), 53)}));
                }
                if (existingRecommendation.isModifiedByUser()) {
                    logger.warn("Clobbering the user modified definition " + existingRecommendation.getRecommendationId() + " with a pristine one");
                }
                globalPersistence.putWithMetadata("SymptomProblemDefinition", recommendationKVData, createMetaData(recommendationKVData), doVersionCheck);
                break;
            case CREATE_OR_UPDATE:
                if (existingRecommendation != null) {
                    // The stored version is copied onto the caller's object before writing, so the
                    // version check compares against what is stored and does not reject an
                    // incoming object whose version is stale. This changes the argument.
                    recommendationKVData.setVersion(existingRecommendation.getVersion());
                }
                globalPersistence.putWithMetadata("SymptomProblemDefinition", recommendationKVData, createMetaData(recommendationKVData), doVersionCheck);
                break;
            // CREATE_OR_SKIP writes only when nothing is stored, then falls into default, which
            // only breaks.
            case CREATE_OR_SKIP:
                if (existingRecommendation == null) {
                    globalPersistence.putWithMetadata("SymptomProblemDefinition", recommendationKVData, createMetaData(recommendationKVData), doVersionCheck);
                }
            // Any other flag writes nothing.
            default:
                break;
        }
    }


    @Override
    public Collection<RecommendationKVData> getAllRecommendations() {
        // Lists every entry whose name starts with "Recommendation-". A null or empty result
        // becomes an immutable empty list.
        Map<String, IGlobalSerializable> queryResults = this.globalPersistence.queryStartsWith("SymptomProblemDefinition",RecommendationKVData.class.getSimpleName(),  "Recommendation-");
        if (queryResults == null || queryResults.isEmpty()) {
            return Collections.emptyList();
        }
        return convertToType(queryResults);
    }

    @Override
    public RecommendationKVData getRecommendation(String recommendationId) {
        // A one-element set reuses the batch lookup. Zero matches and multiple matches both come
        // back as null.
        Collection<RecommendationKVData> result = getRecommendations(Sets.newHashSet(recommendationId));
        if (result == null || result.size() != 1) return null;
        return result.iterator().next();
    }

    @Override
    public Collection<RecommendationKVData> getRecommendations(Set<String> recommendationIds) {
        Map<String, IGlobalSerializable> queryResults = this.globalPersistence.batchGet("SymptomProblemDefinition", recommendationIds);
        if (queryResults == null || queryResults.isEmpty()) {
            return Collections.emptyList();
        }
        return convertToType(queryResults);
    }


    @Override
    public Collection<RecommendationKVData> getRecommendationsByMetadata(String metadataKey, String metadataValue) {
        Map<String, IGlobalSerializable> queryResults = this.globalPersistence.queryByMetadata("SymptomProblemDefinition", metadataKey, metadataValue);
        if (queryResults == null || queryResults.isEmpty()) {
            return Collections.emptyList();
        }
        return convertToType(queryResults);
    }

    @Override
    public Collection<RecommendationKVData> getRecommendationsForAdapter(String adapterKind) {
        // Scans every prefixed entry and keeps those whose adapter source equals adapterKind.
        // adapterKind must be non-null, because equals is called on it.
        Map<String, IGlobalSerializable> queryResults = this.globalPersistence.queryStartsWith("SymptomProblemDefinition",RecommendationKVData.class.getSimpleName(),  "Recommendation-");
        Set<RecommendationKVData> result = new HashSet<>();
        for (IGlobalSerializable data : queryResults.values()) {
            RecommendationKVData d = (RecommendationKVData) data;
            if (adapterKind.equals(d.getAdapterSource())) {
                result.add(d);
            }
        }
        return result;
    }

    @Override
    public Collection<RecommendationKVData> getActionableRecommendations() {
        // "ActionExist" is the value createMetaData stores when the recommendation has a non-null
        // action.
        return getRecommendationsByMetadata("ActionStatus", "ActionExist");
    }

    /**
     * Loads only the named alert definitions and removes recommendationId from each alert state
     * that lists it. A definition is rewritten only if at least one of its states changed.
     */
    @Override
    public void removeRecommendationFromAlertDefinitions(String recommendationId, Collection<String> alertDefIds) {

        Set<IGlobalSerializable> updateAlertDefinitions = new HashSet<>();

        SpringService.getInstance();
        IUserDataService userDataService = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
        Set<AlertDefinitionData> alertDefinitionDatas = userDataService.getAlertDefinitions(new HashSet<String>(alertDefIds));

        for (AlertDefinitionData alertDefinitionData : alertDefinitionDatas) {
            Set<AlertState> alertStates = alertDefinitionData.getAlertStates();
            if (alertStates != null) {
                for (AlertState alertState : alertStates) {
                    Collection<String> alertRecommendationsIds = alertState.getRecommendationIds();
                    for (String alertRecommendationsId : alertRecommendationsIds) {
                        if (recommendationId.equals(alertRecommendationsId)) {
                            alertState.removeRecommendation(alertRecommendationsId);
                            updateAlertDefinitions.add(alertDefinitionData);
                        }
                    }
                }
            }
        }
        // The batch write is skipped when no definition referenced the recommendation.
        if (!updateAlertDefinitions.isEmpty()) {
            globalPersistence.batchAction("SymptomProblemDefinition", updateAlertDefinitions, null, null, true);
        }

    }

    /**
     * Scans all alert definitions for references to the ids being deleted. A reference is removed
     * when force is set or the definition has deleted status. Otherwise the reference is recorded
     * as in use, and that id is kept.
     */
    @Override
    public void deleteRecommendations(Set<String> recommendationIds, boolean force, boolean noThrow) {
        Set<IGlobalSerializable> updateAlertDefinitions = new HashSet<>();

        IUserDataService userDataService = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
        Set<AlertDefinitionData> alertDefinitionDatas = userDataService.getAllAlertDefinitions();
        RecommendationsInUseException inUseException = new RecommendationsInUseException();
        for (AlertDefinitionData alertDefinitionData : alertDefinitionDatas) {
            boolean doUpdate = false;
            Set<AlertState> alertStates = alertDefinitionData.getAlertStates();
            if (alertStates != null) {
                for (AlertState alertState : alertStates) {
                    Collection<String> alertRecommendationsIds = alertState.getRecommendationIds();
                    for (String alertRecommendationsId : alertRecommendationsIds) {
                        if (recommendationIds.contains(alertRecommendationsId)) {
                            if (force || alertDefinitionData.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
                                logger.warn("Updating Alert Definition " + alertDefinitionData.getId() + " to remove Recommendation " + alertRecommendationsId);
                                alertState.removeRecommendation(alertRecommendationsId);
                                doUpdate = true;
                            } else {
                                logger.error("Recommendation " + alertRecommendationsId + " is referenced by Alert Definition " + alertDefinitionData.getId() + " and will not be deleted");
                                inUseException.addRecommendationInUse(alertRecommendationsId, alertDefinitionData.getAlertDefinitionId());
                            }
                        }
                    }
                }
            }
            if (doUpdate) {
                updateAlertDefinitions.add(alertDefinitionData);
            }
        }
        if (inUseException.isActive()) {
            // In-use ids are taken out of the caller's set, which therefore must be mutable and is
            // changed by this call.
            recommendationIds.removeAll(inUseException.getInUseRecommendations());
        }
        // The changed definitions and the remaining ids go to batchAction together, even when some
        // ids were blocked.
        globalPersistence.batchAction("SymptomProblemDefinition", updateAlertDefinitions, null, recommendationIds, true);
        // The in-use exception is thrown only after the batch write, so the deletions that were
        // allowed are already persisted. noThrow turns the exception into a logged-only outcome.
        if (inUseException.isActive() && !noThrow) {
            throw inUseException;
        }
    }

    @Override
    public Node exportRecommendations(Collection<String> recommendations) {
        // Copying into a set removes repeated ids before the lookup. Ids with no stored
        // recommendation are left out of the XML.
        Collection<RecommendationKVData> data = getRecommendations(new HashSet<>(recommendations));

        return DescribeConversionUtil.makeRecommendationXMLElement(data);
    }


    private Map<String, String> createMetaData(RecommendationKVData recommendationKVData) {
        Map<String, String> metadata = new HashMap<>();
        // For example, a recommendation with a non-null action gets
        // {"ActionStatus"→"ActionExist"}, and one with a null action gets "ActionNotExist".
        String status = recommendationKVData.getAction() != null ? "ActionExist" : "ActionNotExist";
        metadata.put("ActionStatus", status);
        return metadata;
    }

    @SuppressWarnings("unchecked")
    private static <T> Set<T> convertToType(Map<String, IGlobalSerializable> resultMap) {
        Set<T> resultSet = new HashSet<>(resultMap.size());

        for (IGlobalSerializable value : resultMap.values()) {
            T ad = (T) value;
            if (ad != null) {
                resultSet.add(ad);
            }
        }
        return resultSet;
    }
}
