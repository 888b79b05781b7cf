package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.exception.SymptomDefInUseException;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Syncs the symptom definitions imported during describe with the symptom
 * definitions existing for the associated adapter kind.
 * 
 * When a force content update is requested, existing symptom definitions are
 * updated from the new describe and the ones no longer present are deleted.
 * 
 * A new rule is a rule that was not present in the DB. A removed rule is a rule
 * that is in the DB, but was not imported. An updated is a rule that is in the
 * DB, and was imported in the new describe.
 * 
 */
public class SymptomDefinitionDescriber {
    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(SymptomDefinitionDescriber.class.getName());
    
    /**
     * Map for new symptom definitions.
     */
    private Map<String, SymptomDefinitionData> newItems = new TreeMap<String, SymptomDefinitionData>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Map for existing symptom definitions.
     */
    private Map<String, SymptomDefinitionData> existingItems = new TreeMap<String, SymptomDefinitionData>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Map for removed symptom definitions
     */
    private Map<String, SymptomDefinitionData> removedItems = new TreeMap<String, SymptomDefinitionData>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Map for new describe symptom definitions
     */
    private Map<String, SymptomDefinitionData> newDescribeItems = new TreeMap<String, SymptomDefinitionData>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * {@link ISymptomDefinitionDataService} implementation, must be instantiated through {@link SpringService}
     */
    private ISymptomDefinitionDataService symptomDefDataService;

    /**
     * Collection presented as new symptom definitions for the adapter kind.
     */
    private Collection<SymptomDefinitionData> symptomDefinitionDatas;

    /**
     * The adapter kind which provides the new symptom definitions.
     */
    private String akKey;
    
    /**
     * Flag to mark force content update for versioned describes
     */
    private boolean forceUpdate = false;

    /**
     * Constructor for Symptom Definition Describer takes a collection of symptom definitions which are
     * assumed to be have been imported in a describe cycle for the adapter kind represented.
     * @param symptomDefinitionDatas
     * @param akKey
     * @param forceUpdate 
     */
    public SymptomDefinitionDescriber(Collection<SymptomDefinitionData> symptomDefinitionDatas, String akKey, boolean forceUpdate) {
        // This check runs only when assertions are enabled, and an empty key passes it.
        assert akKey != null : "Adapter kind key cannot be null or empty";
        this.forceUpdate = forceUpdate;
        // A null collection counts as an empty describe, so every existing definition for the
        // adapter is classed as removed.
        this.symptomDefinitionDatas = symptomDefinitionDatas == null ? new ArrayList<SymptomDefinitionData>() : symptomDefinitionDatas;
        this.akKey = akKey;
        this.symptomDefDataService = (ISymptomDefinitionDataService) SpringService.getInstance().
                getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION);
        // Sorting into new, removed and updated happens once, here. Later changes in the database
        // are not seen by the update and delete methods.
        processDescribeChanges();
    }

    /**
     * Iterate over old and new describe symptom definitions. Find new and removed symptom definitions
     */
    private void processDescribeChanges() {
        // Get existing symptom definitions
        Set<SymptomDefinitionData> existingDefinitions = symptomDefDataService.getSymptomDefinitionsForAdapter(akKey);
        // build existing symptom definition items map
        for (SymptomDefinitionData def : existingDefinitions) {
            // The maps compare keys ignoring case. Keys that differ only in case collapse into one
            // entry, and the last one put wins.
            existingItems.put(def.getUniqueKey(), def);
        }
        logger.info("There are " + existingItems.size() + " existing symptom definitions defined by adapter " + akKey);
        
        // Find new and updated symptom definitions
        for (SymptomDefinitionData def : symptomDefinitionDatas) {
            // A duplicate key in the describe replaces the earlier entry.
            newDescribeItems.put(def.getUniqueKey(), def);
            if (!existingItems.containsKey(def.getUniqueKey())) {
                newItems.put(def.getUniqueKey(), def);
            }
        }
        logger.info("There are " + newItems.size() + " new symptom definitions in the new describe for " + akKey);
        if (logger.isDebugEnabled() && !newItems.isEmpty()) {
            logger.debug("List of new symptom definitions: " + newItems);
        }
        for (SymptomDefinitionData symptomDef : newItems.values()) {
            // A new definition is expected to be at version 0. A wrong version is only logged, and
            // the definition is still created.
            if (symptomDef.getVersion() != 0) {
                logger.error("New symptom definition " + symptomDef.getUniqueKey() + " has incorrect version " + symptomDef.getVersion());
            }
        }
        
        // Find removed symptom definitions
        for (String key : existingItems.keySet()) {
            SymptomDefinitionData def = existingItems.get(key);
            if (!newDescribeItems.containsKey(key)) {
                removedItems.put(key, def);
            }
        }
        
        // update existing items list
        existingItems.keySet().removeAll(removedItems.keySet());
        logger.info(removedItems.size() + " existing symptom definitions have been removed in the new describe for " + akKey);
        if (logger.isDebugEnabled() && !removedItems.isEmpty()) {
            logger.debug("List of removed symptom definitions:" + removedItems);
        }
        logger.info(existingItems.size() + " existing symptom definitions have been updated in the new describe for " + akKey);
        if (logger.isDebugEnabled() && !existingItems.isEmpty()) {
            logger.debug("List of symptom definitions updated: " + existingItems);
        }
    }
    
    /**
     * New symptom definitions obviously don't have user mods 
     */
    public void updateSymptomDefinitions() {
        // Without forceUpdate, new definitions use CREATE_OR_SKIP; with it they use
        // CREATE_OR_UPDATE.
        for (SymptomDefinitionData data : newItems.values()) {
            if (forceUpdate) {
                symptomDefDataService.createOrUpdateSymptomDefinition
                    (data, Constants.CreationFlag.CREATE_OR_UPDATE, false);
            }
            else {
                symptomDefDataService.createOrUpdateSymptomDefinition
                    (data, Constants.CreationFlag.CREATE_OR_SKIP, false);
            }
        }

        // Update existing if content update flag set
        if (forceUpdate) {
            logger.info("Force content update requested. Updating " + existingItems.size() + " symptom definitions");
            for (SymptomDefinitionData symptomDef : existingItems.values()) {
                // This lookup finds an entry because every key left in existingItems is also in
                // newDescribeItems, and both use the same case-insensitive comparator.
                SymptomDefinitionData newDef = newDescribeItems.get(symptomDef.getUniqueKey());
                try {
                    symptomDefDataService.createOrUpdateSymptomDefinition
                        (newDef, Constants.CreationFlag.CREATE_OR_UPDATE, false);
                    // The in-memory definition is refreshed only after the service call succeeds.
                    // A DefinitionModifiedException leaves it unchanged, and the loop moves on.
                    symptomDef.update(newDef);
                } catch (DefinitionModifiedException dme) {
                    logger.warn("**** " + dme.getMessage());
                }
            }
        }
    }

    /**
     * On a force content update, delete each removed symptom definition.
     */
    public void deleteRemovedSymptomDefinitions() {
        // Without forceUpdate, removed definitions stay in place.
        if (forceUpdate) {
            logger.info("Force content update requested. Removing " + removedItems.size() + " symptom definitions");
            for (Iterator<SymptomDefinitionData> iter = removedItems.values().iterator(); iter.hasNext();) {
                SymptomDefinitionData symptomDef = iter.next();
                // A user modification does not stop deletion; it only produces a warning.
                if (symptomDef.isModifiedByUser()) {
                    logger.warn("**** Symptom Definition " + symptomDef.getId() + " is modified by user but will be removed, " + "since it is removed from describe");
                }
                try {
                    // A definition still in use is logged and skipped, and the remaining deletions
                    // continue.
                    symptomDefDataService.deleteSymptomDefinition(symptomDef.getUniqueKey());
                } catch (SymptomDefInUseException sdiue) {
                    logger.error("Skipping deletion of Symptom definition " + symptomDef.getId(), sdiue);
                }
            }
        }
    }

}
