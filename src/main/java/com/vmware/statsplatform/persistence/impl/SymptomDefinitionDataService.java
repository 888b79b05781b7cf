/*
 * Wraps a user data store of symptom definitions with create, update, delete, lookup and export
 * operations, plus static helpers that turn an API symptom definition into its stored data and
 * relationship forms. Every create and update entry point funnels into one batch routine that
 * validates each definition, compares it with the stored copy, decides by a creation flag whether
 * to create, skip, overwrite or reject it, and then saves the whole batch in one call. Deletion
 * first checks the definition's relationship record and refuses while any problem ids reference
 * it. Lookups come either by id or by adapter kind and resource kind metadata, optionally adding
 * the "ALL"/"All" wildcard definitions.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Sets;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.exception.SymptomDefInUseException;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * This class provides the services required to interact with the symptom
 * definitions kept in the user data.
 *
 */
public class SymptomDefinitionDataService implements ISymptomDefinitionDataService {

    static Logger logger = LoggerFactory.getLogger(SymptomDefinitionDataService.class);

    /**
     * Backing store for definitions and their relationship records; every read and write in this
     * class goes through it.
     */
    private IUserDataService userDataService;

    public SymptomDefinitionDataService(IGlobalPersistence globalPersistence, IUserDataService userDataService) {
        this.userDataService = userDataService;
    }

    /**
     * Construct symptom definition data object from symptom.
     *
     * @param symptomDefinition the symptom
     * @return symptom definition data object
     */
    public static SymptomDefinitionData constructSymptomDefnitionData(SymptomDefinition symptomDefinition) {
        // A null input yields null rather than an exception; otherwise the definition is validated
        // by CommonUtils before being wrapped.
        if (symptomDefinition == null) {
            return null;
        }
        CommonUtils.validateObject(symptomDefinition);
        return new SymptomDefinitionData((symptomDefinition));
    }

    /**
     * Construct symptom relationship from symptom
     *
     * @param symptomDefinition SymptomDefinition
     * @return SymptomRelationship
     */
    public static SymptomRelationship constructSympmtomRelationship(SymptomDefinition symptomDefinition) {
        // The relationship is keyed by the definition's unique key, the same key the batch routine
        // uses when creating a relationship for a new definition.
        if (symptomDefinition == null) {
            return null;
        }
        return new SymptomRelationship(symptomDefinition.getUniqueKey());
    }

    @Override
    public SymptomDefinitionData createSymptomDefinition(SymptomDefinitionData symptomDefinitionData) {
        return createOrUpdateSymptomDefinition(symptomDefinitionData, Constants.CreationFlag.CREATE_ONLY);
    }

    @Override
    public Set<SymptomDefinitionData> createSymptomDefinitions(Set<SymptomDefinitionData> symptomDefinitionDataSet) {
        return createOrUpdateSymptomDefinitions(symptomDefinitionDataSet, Constants.CreationFlag.CREATE_ONLY);
    }

    /**
     * Rejects a null definition or a null or empty internal id, and enforces that the wildcard
     * adapter kind "ALL" and the wildcard resource kind "All" appear only together. For example
     * adapter "ALL" with resource "VirtualMachine" fails, and so does adapter "VMWARE" with
     * resource "All", while "ALL"/"All" and two concrete kinds both pass.
     */
    private void validateSymptomDefinition(SymptomDefinitionData symptomDefinitionData) {
        if (symptomDefinitionData == null) {
            throw new RuntimeException("Symptom cannot be null");
        }
        String id = symptomDefinitionData.getInternalId();
        if (id == null || id.isEmpty()) {
            throw new RuntimeException("Invalid symptom definition, missing id");
        }
        if (symptomDefinitionData.getAdapterKind().equals("ALL") &&
                !symptomDefinitionData.getResourceKind().equals(("All")) ||
                !symptomDefinitionData.getAdapterKind().equals(("ALL")) &&
                        symptomDefinitionData.getResourceKind().equals("All")) {
            throw new IllegalArgumentException(String.format("Resourcekind should be \"%s\" when adapterkind is \"%s\"",
                    "All", "ALL"));
        }
    }

    @Override
    public SymptomDefinitionData deleteSymptomDefinition(String symptomId) {
        return deleteSymptomDefinition(symptomId, true);
    }

    /**
     * This method is to delete a symptom definition from user storage.
     *
     * @param symptomId The ID of the symptom
     * @param markAsDeleted passed on to the user data service when deleting
     * @return SymptomDefinitionData that was deleted
     */
    @Override
    public SymptomDefinitionData deleteSymptomDefinition(String symptomId, boolean markAsDeleted) {
        // A missing definition is logged and returns null without error, whereas a null id throws.
        if (symptomId == null) {
            throw new RuntimeException("Invalid symptom definition Id");
        }
        SymptomDefinitionData symptomDefinitionData = null;
        try {
            symptomDefinitionData = userDataService.getSymptomDefinition(symptomId);
            if (symptomDefinitionData == null) {
                logger.error("Unable to find symptom definition with id " + symptomId);
                return null;
            }

            // Check and make sure the symptom definition is not used anywhere
            Set<String> relations = Sets.newHashSet(SymptomRelationship.constructUniqueKey(symptomId));
            Set<SymptomRelationship> symptomRelationships = userDataService.getSymptomRelationships(relations);
            SymptomRelationship symptomRelationship = null;
            // Only the first relationship returned is examined; if it lists any problem ids,
            // deletion is refused with those ids attached.
            if (symptomRelationships != null && symptomRelationships.iterator().hasNext()) {
                symptomRelationship = symptomRelationships.iterator().next();
                if (symptomRelationship != null && symptomRelationship.getProblemIds().size() > 0) {
                    throw new SymptomDefInUseException(symptomId, symptomRelationship.getProblemIds());
                }
            }

            // The status is set to deleted on the loaded object before it is handed to the store,
            // so the returned object also carries the deleted status.
            symptomDefinitionData.setStatus(Constants.DefinitionStatusEnum.STATUS_DELETED);
            userDataService.deleteSymptomDefinition(symptomDefinitionData, symptomRelationship, markAsDeleted);
        } catch (SymptomDefInUseException e) {
            logger.error("Symptom definition " + symptomId + " is used by alert definitions "
                    + e.getAlertDefinitions() + " and cannot be deleted");
            throw (e);
        } catch (Exception e) {
            logger.error(" Cannot delete Symptom definition : " + symptomId, e);
            throw new RuntimeException(e);
        }
        return symptomDefinitionData;
    }

    @Override
    public SymptomDefinitionData getSymptomDefinition(String symptomId) {
        // A null id is logged at info level and answered with null; store failures are wrapped in
        // RuntimeException, and a definition that is not found also yields null.
        if (symptomId == null) {
            logger.info("null symptomId requested");
            return null;
        }

        SymptomDefinitionData symptomDefinitionData = null;
        try {
            symptomDefinitionData = userDataService.getSymptomDefinition(symptomId);
        } catch (Exception e) {
            logger.error("UserDataService request failed", e);
            throw new RuntimeException(e);
        }

        if (symptomDefinitionData == null) {
            logger.info("Symptom definition cannot be found: " + symptomId);
            return null;
        }
        return symptomDefinitionData;
    }

    @Override
    public Collection<SymptomDefinitionData> getAllSymptomDefinitions() {
        Collection<SymptomDefinitionData> allSymptomDefinitions = null;
        try {
            allSymptomDefinitions = userDataService.getAllSymptomDefinitions();
        } catch (Exception e) {
            logger.error("UserDataService request failed", e);
            throw new RuntimeException(e);
        }
        // Null or empty store results are normalised to an immutable empty list, so callers need
        // not check for null.
        if (allSymptomDefinitions == null || allSymptomDefinitions.isEmpty()) {
            return Collections.emptyList();
        }
        return allSymptomDefinitions;
    }

    /**
     * This method is to update symptom definition
     *
     * @param symptomDefinitionData A symptom definition to update
     * @return SymptomDefinition after getting updated
     */
    @Override
    public SymptomDefinitionData updateSymptomDefinition(SymptomDefinitionData symptomDefinitionData) {
        return createOrUpdateSymptomDefinition(symptomDefinitionData, Constants.CreationFlag.UPDATE_ONLY);
    }

    @Override
    public Set<SymptomDefinitionData> createOrUpdateSymptomDefinitions(Set<SymptomDefinitionData> symptomDefinitionDataSet,
                                                                       Constants.CreationFlag createFlag) {
        return createOrUpdateSymptomDefinitionInt(symptomDefinitionDataSet, createFlag, true);
    }

    @Override
    public SymptomDefinitionData createOrUpdateSymptomDefinition(SymptomDefinitionData symptomDefinitionData,
                                                                 Constants.CreationFlag createFlag) {
        // The single definition is run as a one-element batch with the version check on; the
        // result holds either the newly saved definition or, under CREATE_OR_SKIP, the existing
        // stored copy.
        Set<SymptomDefinitionData> result = createOrUpdateSymptomDefinitionInt(Collections.singleton(symptomDefinitionData), createFlag, true);
        return result.iterator().hasNext() ? result.iterator().next() : null;
    }

    @Override
    public SymptomDefinitionData createOrUpdateSymptomDefinition(SymptomDefinitionData symptomDefinitionData,
                                                                 Constants.CreationFlag createFlag, boolean doVersionCheck) {
        // Same as the two-argument form but lets the caller disable the version check passed to
        // the store on save.
        Set<SymptomDefinitionData> result = createOrUpdateSymptomDefinitionInt(Collections.singleton(symptomDefinitionData), createFlag, doVersionCheck);
        return result.iterator().hasNext() ? result.iterator().next() : null;

    }

    /**
     * Processes the batch in two phases: the loop decides per definition and fills a map of
     * definition to relationship, and only after the loop is the map saved in one store call.
     * Because any rejection throws from inside the loop before that call, a failure on one
     * definition means nothing in the batch is saved.
     */
    private Set<SymptomDefinitionData> createOrUpdateSymptomDefinitionInt(Set<SymptomDefinitionData> symptomDefinitionDataSet,
                                                                          Constants.CreationFlag createFlag, boolean doVersionCheck) {
        Set<SymptomDefinitionData> result = new HashSet<>();
        Map<SymptomDefinitionData, SymptomRelationship> symptomDefMap = new HashMap<>();
        for (SymptomDefinitionData symptomDefinitionData : symptomDefinitionDataSet) {
            validateSymptomDefinition(symptomDefinitionData);
            // The stored copy is found by the incoming definition's unique key, so the presence or
            // absence of this copy drives every flag decision below.
            SymptomDefinitionData oldData = userDataService.getSymptomDefinition(symptomDefinitionData.getUniqueKey());
            SymptomRelationship symptomRelationship = null;
            if (oldData == null) {
                // Update-style flags require an existing definition; for example UPDATE_ONLY with
                // an unknown key throws.
                if (createFlag == Constants.CreationFlag.UPDATE_ONLY || createFlag == Constants.CreationFlag.UPDATE_IF_NOT_DIRTY) {
                    throw new RuntimeException("Cannot update Symptom Definition " + symptomDefinitionData.getId() + " because it does not exist in the system");
                }
                symptomRelationship = new SymptomRelationship(symptomDefinitionData.getUniqueKey());
                // A new definition starts at version 0 and gets a fresh, empty relationship record
                // keyed by its unique key.
                symptomDefinitionData.setVersion(0L);
            } else {
                // CREATE_OR_SKIP returns the stored copy, not the incoming one, and leaves it out
                // of the save map, so it is not rewritten.
                if (createFlag == Constants.CreationFlag.CREATE_OR_SKIP) {
                    logger.warn("Skipping creating symptom definition " + oldData.getId() + " since it already exists.");
                    result.add(oldData);
                    continue;
                } else if (createFlag == Constants.CreationFlag.CREATE_ONLY) {
                    // The message names the definition by its name, falling back to the id when
                    // the name is blank.
                    throw new LocalizedRuntimeException(LocalizedMsg._tr("Symptom definition %1 already exists",
                            StringUtils.isBlank(symptomDefinitionData.getName()) ?
                                    symptomDefinitionData.getId() : symptomDefinitionData.getName()));
                } else if (oldData.isModifiedByUser() && createFlag == Constants.CreationFlag.UPDATE_IF_NOT_DIRTY) {
                    throw new DefinitionModifiedException(LocalizedMsg._tr("Symptom Definition %1 is modified by user and will not be updated",
                            StringUtils.isBlank(symptomDefinitionData.getName()) ? symptomDefinitionData.getId() : symptomDefinitionData.getName()));
                } else if (oldData.isModifiedByUser()) {
                    logger.warn("Clobbering the user modified definition " + oldData.getId() + " with a pristine one");
                }
                // Copying the stored version onto the incoming definition lets the store's version
                // check detect a concurrent change between this read and the save.
                symptomDefinitionData.setVersion(oldData.getVersion());
                Set<String> relations = Sets.newHashSet(SymptomRelationship.constructUniqueKey(symptomDefinitionData.getUniqueKey()));
                Set<SymptomRelationship> symptomRelationships = userDataService.getSymptomRelationships(relations);
                // The existing relationship is carried over so saving does not drop its links;
                // this expects the store to return at least one relationship for an existing
                // definition, and an empty set makes next() throw NoSuchElementException.
                symptomRelationship = symptomRelationships.iterator().next();
            }
            symptomDefMap.put(symptomDefinitionData, symptomRelationship);
        }
        // An all-skipped batch makes no store call and returns only the skipped stored copies.
        if (!symptomDefMap.isEmpty()) {
            userDataService.saveSymptomDefinitions(symptomDefMap, doVersionCheck);
            result.addAll(symptomDefMap.keySet());
        }
        return result;
    }

    /**
     * Get the SymptomDefinitionData objects corresponding to input symptom ids.
     *
     * @param symptomIds - List of SymptomDefinition Ids
     * @return SymptomDefinitionData
     */
    @Override
    public Collection<SymptomDefinitionData> getSymptomDefinitions(Collection<String> symptomIds) {

        // Null or empty input gives an immutable empty list; otherwise results go into a HashSet,
        // so order is lost and equal definitions collapse.
        if (symptomIds == null || symptomIds.isEmpty()) {
            logger.info("null or empty set of symptom definition ids requested");
            return Collections.emptyList();
        }

        Set<SymptomDefinitionData> results = new HashSet<SymptomDefinitionData>();
        for (String symptomId : symptomIds) {
            SymptomDefinitionData symptomDefinitionData = null;

            try {
                symptomDefinitionData = userDataService.getSymptomDefinition(symptomId);
            } catch (Exception e) {
                logger.error("UserDataService request failed", e);
                throw new RuntimeException(e);
            }
            // Unknown ids are logged and skipped, so the result can be smaller than the input; for
            // example three ids with one missing yield two definitions.
            if (symptomDefinitionData == null) {
                logger.warn("Symptom Definition not found: " + symptomId);
            } else {
                results.add(symptomDefinitionData);
            }
        }
        return results;
    }

    @Override
    public Collection<SymptomDefinitionData> getSymptomDefinitions(Collection<ResourceKindKey> resourceKinds,
                                                                   boolean includeWildcards) {
        // With no resource kinds given, every stored definition is returned and the wildcard flag
        // is ignored.
        if (resourceKinds == null || resourceKinds.isEmpty()) {
            // To return all the symptoms when no resource info provided.
            Collection<SymptomDefinitionData> allSymptoms = userDataService.getAllSymptomDefinitions();
            if (allSymptoms == null || allSymptoms.isEmpty()) {
                return Collections.emptyList();
            }
            return allSymptoms;
        }

        Collection<SymptomDefinitionData> results = new HashSet<>();
        // The same map is reused for each query; both keys are overwritten every iteration, so
        // each query uses only the current adapter and resource kind pair.
        Map<String, String> metadataMap = new HashMap<>();
        for (ResourceKindKey resourceKindKey: resourceKinds) {
            metadataMap.put("AdapterKind", resourceKindKey.adapterKind);
            metadataMap.put("ResourceKind", resourceKindKey.resourceKind);
            results.addAll(userDataService.getSymptomDefinitionByMetadata(metadataMap));
        }
        // Wildcard definitions are those stored with adapter kind "ALL" and resource kind "All",
        // the pairing enforced by validateSymptomDefinition; they are merged into the HashSet, so
        // a definition found twice appears once.
        if (includeWildcards) {
            metadataMap.put("AdapterKind", "ALL");
            metadataMap.put("ResourceKind", "All");
            results.addAll(userDataService.getSymptomDefinitionByMetadata(metadataMap));
        }
        return results;
    }

    @Override
    public Collection<SymptomDefinitionData> getSymptomDefinitionsForBadge(String adapterKind, String resourceKind, Badge badge) {

        Map<String, String> metadataMap = new HashMap<>();
        metadataMap.put("AdapterKind", adapterKind);
        metadataMap.put("ResourceKind", resourceKind);
        metadataMap.put("Badge", badge.getName());
        // The store is queried by adapter kind, resource kind and badge name, and the loop below
        // then keeps only entries whose adapter and resource kind equal the arguments exactly.
        Collection<SymptomDefinitionData> result = userDataService.getSymptomDefinitionByMetadata(metadataMap);
        List<SymptomDefinitionData> badgeSymptoms = new LinkedList<>();
        // Wildcard "ALL"/"All" definitions are dropped here unless the caller passed those exact
        // values.
        for (SymptomDefinitionData sd : result) {
            if (sd.getAdapterKind().equals(adapterKind) &&
                    sd.getResourceKind().equals(resourceKind)) {
                badgeSymptoms.add(sd);
            }
        }
        return badgeSymptoms;
    }

    @Override
    public Set<SymptomDefinitionData> getSymptomDefinitionsForAdapter(String adapterKind) {
        // Entries are removed in place through the iterator from the collection the store
        // returned, keeping only those whose adapter source equals the given kind; a null adapter
        // source never matches.
        Collection<SymptomDefinitionData> result = userDataService.getAllSymptomDefinitions();
        Iterator<SymptomDefinitionData> iter = result.iterator();
        while (iter.hasNext()) {
            SymptomDefinitionData sd = iter.next();
            if ((sd.getAdapterSource() == null) || !sd.getAdapterSource().equals(adapterKind)) {
                iter.remove();
            }
        }
        // Copying into a HashSet satisfies the Set return type and removes duplicates.
        return new HashSet<SymptomDefinitionData>(result);
    }

    @Override
    public Node exportSymptomDefinitions(Collection<String> symptomIds) {
        // Reuses the id lookup, so unknown ids are skipped and null or empty input produces XML
        // for an empty collection.
        Collection<SymptomDefinitionData> symptoms = getSymptomDefinitions(symptomIds);
        return DescribeConversionUtil.makeSymptomDefinitionXMLElement(symptoms);
    }

}
