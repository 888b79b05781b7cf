/*
 * Checks the out-of-the-box policies of one adapter kind against the alert and symptom definitions
 * stored for that adapter. It removes package entries that refer to unknown definitions,
 * definitions of another resource kind, or thresholds of the wrong type. validate loops over the
 * policies and returns whether any entry was removed. validateOnePolicyPackageEntries handles a
 * policy's problem section and then its symptom section. Each section loads definitions from a
 * Spring-provided service keyed by id. Removals are made in place on the policies' settings maps,
 * so the AdapterKind itself carries the cleaned policies.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterPolicyValidator {

	private static Logger logger = LoggerFactory.getLogger(AdapterPolicyValidator.class);
	
	private AdapterKind adapterKind;
	
	public AdapterPolicyValidator(AdapterKind adapterKind) {
		// Rejects null at construction so validate can use adapterKind without checks.
		if (adapterKind == null)
			throw new IllegalArgumentException("adapterKind is null");
		this.adapterKind = adapterKind;
	}
	
	/**
	 * Validates policies of the adapter kind
	 * @return true - if cleaning up was done
	 */
	public boolean validate() {
		long now = System.currentTimeMillis();

		List<Policy> ootbPolicies = adapterKind.getOotbPolicies();
		// Returns false before timing is logged, so the info log appears only when there are
		// policies.
		if (ootbPolicies == null || ootbPolicies.isEmpty()) {
			// nothing to validate
			return false;
		}
		
		boolean adapterKindChanged = false;
		for (Policy ootbPolicy : ootbPolicies) {
			// The |= operator does not short-circuit, so every policy is validated even after an
			// earlier one has already changed.
			adapterKindChanged |= validateOnePolicyPackageEntries(adapterKind.getKey(), ootbPolicy);
		}
		
		logger.info("validation took {} ms", System.currentTimeMillis() - now);
		return adapterKindChanged;
	}
	
	private boolean validateOnePolicyPackageEntries(String adapterKindKey, Policy policy) {
	    // Unchecked cast of the package settings stored under
	    // VMConstants.PACKAGE_RESOURCE_KIND_KEY; a policy without them counts as unchanged.
	    Map<PolicyElementType, PolicyElementBase> packageMap = (Map<PolicyElementType, PolicyElementBase>) policy.getSettings().get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
	    if (packageMap == null) 
	        return false;
	    
	    boolean adapterChanged = false;
        PackageSettings problemSettings = (PackageSettings) packageMap.get(PolicyElementType.PROBLEM);
        if (problemSettings != null && !problemSettings.isEmpty()) {
            // Alert definitions are indexed by id and loaded only when the problem section has
            // entries.
            Map<String, AlertDefinitionData> problemDataMap = new HashMap<String, AlertDefinitionData>();
            IUserDataService userDataService = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
            for (AlertDefinitionData data : userDataService.getAlertDefinitionsForAdapter(adapterKindKey)) {
                problemDataMap.put(data.getAlertDefinitionId(), data);
            }
            for (Map.Entry<ResourceKindKey, PackageElement> resourceKindMapEntry : problemSettings.getSettings().entrySet()) {
                ResourceKindKey resourceKindKey = resourceKindMapEntry.getKey();
                PackageElement packageElement = resourceKindMapEntry.getValue();

                // Ids are collected first and removed after the loop, so the settings map is not
                // changed while its keys are being iterated.
                Set<String> removeCandidateIds = new HashSet<String>();
                for (String id : packageElement.getSettings().keySet()) {
                    // ids with the alert definition prefix are not checked
                    if (id.startsWith("AlertDefinition-")) {
                        continue;
                    }
                    
                    AlertDefinitionData data = problemDataMap.get(id);
                    // An entry is invalid when no definition has its id, or when the definition's
                    // resource kind differs, ignoring case, from the package entry's resource
                    // kind.
                    if (data == null || !data.getResourceKind().equalsIgnoreCase(resourceKindKey.resourceKind)) {
                        logger.error("Invalid problem specified in policy, id={}", id);
                        removeCandidateIds.add(id);
                    }
                }
                
                if (!removeCandidateIds.isEmpty()) {
                    // Any removal in any resource kind marks the policy as changed.
                    adapterChanged = true;   
                    // some of the problems were invalid, remove them from the package settings
                    for (String removeCandidateId : removeCandidateIds) {
                        packageElement.getSettings().remove(removeCandidateId);
                    }
                }
            }  
        }
        
        PackageSettings symptomSettings = (PackageSettings) packageMap.get(PolicyElementType.SYMPTOM);
        if (symptomSettings != null && !symptomSettings.isEmpty()) {
            Map<String, SymptomDefinitionData> symptomDataMap = new HashMap<String, SymptomDefinitionData>();
            ISymptomDefinitionDataService symptomDefinitionDataService = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION, ISymptomDefinitionDataService.class);
            for (SymptomDefinitionData data : symptomDefinitionDataService.getSymptomDefinitionsForAdapter(adapterKindKey)) {
                // Symptom definitions are keyed by internal id, which is what symptom package
                // entries use as their id.
                symptomDataMap.put(data.getInternalId(), data);
            }
            for (Map.Entry<ResourceKindKey, PackageElement> resourceKindMapEntry : symptomSettings.getSettings().entrySet()) {
                ResourceKindKey resourceKindKey = resourceKindMapEntry.getKey();
                PackageElement packageElement = resourceKindMapEntry.getValue();

                Set<String> removeCandidateIds = new HashSet<String>();
                for (Map.Entry<String, PackageEntry> entry : packageElement.getSettings().entrySet()) {
                    String id = entry.getKey();
                    //badge symptoms are not validated, so skip them
                    if (SymptomData.isBadgeSymptom(id)) {
                        continue;
                    }
                    // Cast placed after the badge check, because badge entries are skipped without
                    // ever being cast.
                    SymptomData symptomData = (SymptomData) entry.getValue();
                    SymptomDefinitionData data = symptomDataMap.get(id);
                    if (data == null) {
                        logger.error("Symptom not defined, id={}", id);
                        removeCandidateIds.add(id);
                        continue;
                    }
                    
                    if (!data.getResourceKind().equalsIgnoreCase(resourceKindKey.resourceKind)) {
                        logger.error("Incorrect symptom resource kind, id={}", id);
                        removeCandidateIds.add(id);
                        continue;
                    }

                    // only validate threshold specified symptoms
                    if (symptomData.getThreshold() != null) {
                        SymptomThreshold symptomThreshold = symptomData.getThreshold();
                        // Only the condition of the first symptom state returned by the iterator
                        // decides the expected threshold type.
                        SymptomState symptomState = data.getSymptomStates().iterator().next();
                        Condition baseCondition = symptomState.getCondition();
                        Constants.ConditionTypeEnum conditionType = baseCondition.getType();
                        // HT and HT_SUPER conditions need a double threshold, FAULT needs a string
                        // threshold, and PROPERTY needs a double threshold for NUMERIC values and
                        // a string threshold otherwise. A threshold on any other condition type is
                        // removed.
                        if (conditionType == Constants.ConditionTypeEnum.CONDITION_HT || conditionType == Constants.ConditionTypeEnum.CONDITION_HT_SUPER) {
                            if (!(symptomThreshold instanceof SymptomDoubleThreshold)) {
                                logger.error("Invalid HT threshold specified in policy, id={}", id);
                                removeCandidateIds.add(id);
                            }
                        } else if (conditionType == Constants.ConditionTypeEnum.CONDITION_FAULT) {
                            if (!(symptomThreshold instanceof SymptomStringThreshold)) {
                                logger.error("Invalid fault threshold specified in policy, id={}", id);
                                removeCandidateIds.add(id);
                            }
                        } else if(conditionType == Constants.ConditionTypeEnum.CONDITION_PROPERTY) {
                            // The cast relies on a PROPERTY-type condition being a
                            // PropertyCondition.
                            PropertyCondition condition = (PropertyCondition) baseCondition;
                            if (condition.getValueType() == Constants.ValueTypeEnum.NUMERIC) {
                                if (!(symptomThreshold instanceof SymptomDoubleThreshold)) {
                                    logger.error("Invalid double property threshold specified in policy, id={}", id);
                                    removeCandidateIds.add(id);
                                }
                            } else {
                                if (!(symptomThreshold instanceof SymptomStringThreshold)) {
                                    logger.error("Invalid string property threshold specified in policy, id={}", id);
                                    removeCandidateIds.add(id);
                                }
                            }
                        } else {
                            logger.error("Invalid threshold specified in policy, id={}", id);
                            removeCandidateIds.add(id);
                        }
                    }
                }
                
                if (!removeCandidateIds.isEmpty()) {
                    // Same handling as the problem section: remove the collected ids and report a
                    // change.
                    adapterChanged = true;   
                    // some of the symptoms were invalid, remove them from the package settings
                    for (String removeCandidateId : removeCandidateIds) {
                        packageElement.getSettings().remove(removeCandidateId);
                    }
                }
            }   
        }

	    return adapterChanged;
	}
}
