/*
 * Renumbers the name keys of each adapter kind that are larger than the largest English name key
 * in that adapter's freshly generated describe, then rewrites every metadata object of the kind
 * that refers to a renumbered key, and saves the kind. upgrade drives the flow: it loads all
 * adapter kinds from the describe data service, builds describes by loading and describing every
 * installed adapter, and pairs kinds with describes by key. For each pair,
 * adjustRuntimeGeneratedNameKeys renumbers the English language names, copies the change into the
 * other languages and returns an old-to-new key map. The adjust helpers then walk each metadata
 * tree and swap any name key found in that map, leaving all other keys as they are. That map is
 * the only state passed between steps; apart from the logger, no fields hold state.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.integrien.alive.common.adapter3.AdapterInterface3;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.NameDescribe;
import com.integrien.alive.common.adapters.AdapterLoader;
import com.integrien.alive.common.util.CustomLogLevel;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.Action;
import com.vmware.statsplatform.persistence.metadata.ActionContext;
import com.vmware.statsplatform.persistence.metadata.ActionKind;
import com.vmware.statsplatform.persistence.metadata.ActionKindMethod;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.ClearEvent;
import com.vmware.statsplatform.persistence.metadata.ConfigurationProperty;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyList;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertySet;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.metadata.CredentialKindField;
import com.vmware.statsplatform.persistence.metadata.CustomGroupMetrics;
import com.vmware.statsplatform.persistence.metadata.Discovery;
import com.vmware.statsplatform.persistence.metadata.DiscoveryParam;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LaunchConfiguration;
import com.vmware.statsplatform.persistence.metadata.LaunchConfigurations;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.MethodColumn;
import com.vmware.statsplatform.persistence.metadata.MethodParameter;
import com.vmware.statsplatform.persistence.metadata.ProblemEvent;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.metadata.ResourceContext;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.ResourceKindIdentifier;
import com.vmware.statsplatform.persistence.metadata.ResourceReference;
import com.vmware.statsplatform.persistence.metadata.StructKind;
import com.vmware.statsplatform.persistence.metadata.StructReference;
import com.vmware.statsplatform.persistence.metadata.StructReferenceList;
import com.vmware.statsplatform.persistence.metadata.StructReferenceSet;
import com.vmware.statsplatform.persistence.metadata.UnitDefinitionDesc;
import com.vmware.statsplatform.persistence.metadata.UnitTypeDesc;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Re-keys the runtime-generated name keys of each adapter kind's LanguageNames that are greater than
 * the largest name key of the adapter's describe, and updates every object of the adapter kind
 * referring to those name keys.
 */
public class DescribeNameKeysAdjuster implements ICentralDBJavaUpgrader {

	private final Logger logger = Logger.getLogger(DescribeNameKeysAdjuster.class
			.getName());

	@Override
	public void setUpgradeApplicationContext(ApplicationContext context) {
		// The context argument is neither stored nor used. upgrade looks up its data service
		// through the SpringService singleton instead.
		logger.info("DescribeNameKeysAdjuster setSessionProvider ...");
	}

	@Override
	public void upgrade() {
		logger.info("DescribeNameKeysAdjuster starting upgrade process ...");
		
		try {
		    // Any exception from here to the end of the loop, including the RuntimeException
		    // thrown below, is caught and rethrown as a new RuntimeException, so callers see a
		    // single failure type.
		    IAdapterKindDescribeDataService akddService = (IAdapterKindDescribeDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.DESCRIBE);
		    List<AdapterKind> adKinds = akddService.fetchAllForMigration();
		    
		    // Describes are built once, before the loop, by loading and describing every installed
		    // adapter; that is the costly step, and all adapter kinds share its result. A null map
		    // means no adapter home path could be resolved; an empty map is allowed and makes
		    // every kind take the skip branch.
		    Map<String, AdapterDescribe> adDescribeMap = constructAdapterDescribes();		    		    
		    if (adDescribeMap == null) {
		    	throw new RuntimeException("Failed to read describe configurations for " + adKinds.size() + " adapters");
		    }
		    
		    logger.info("There are " + adKinds.size() + " adapters to adjust name keys.");
		    
		    for (AdapterKind adKind : adKinds) {
		    	logger.info("Adjusting: " + adKind.getKey() + " adapterkind's name keys");
                // Kinds are matched to describes by string key, so a kind whose key has no entry
                // in the loader's adapter map is skipped and never saved.
                AdapterDescribe adDescribe = adDescribeMap.get(adKind.getKey());
                if (adDescribe == null) {
                    logger.info("skipping " + adKind.getKey() + " adapterkind's name keys adjusting");
                    continue;
                }
                // Renaming must come first, because each helper below rewrites references by
                // looking them up in the map it returns. Any referring object not visited by one
                // of these helpers keeps its old key, while the English name it pointed to now
                // sits under the new key.
                Map<Integer, Integer> adjustedNameKeys = adjustRuntimeGeneratedNameKeys(adKind, adDescribe);
                if(adjustedNameKeys != null && !adjustedNameKeys.isEmpty()) {
					adjustCredentialKindNameKeys(adKind, adjustedNameKeys);
					adjustResourceKindNameKeys(adKind, adjustedNameKeys);
					adjustStructKindNameKeys(adKind, adjustedNameKeys);
					adjustActionsNameKeys(adKind, adjustedNameKeys);
					// The adapter kind's own method list goes through the same helper that
					// adjustActionKindNameKeys uses for each action kind's methods.
					adjustActionKindMethodNameKeys(adKind.getMethods(),
							adjustedNameKeys);
					adjustActionKindNameKeys(adKind, adjustedNameKeys);
					adjustDiscoveryDescribesNameKeys(adKind, adjustedNameKeys);
					adjustFaultsNameKeys(adKind, adjustedNameKeys);
					adjustCapacityDefinitionNameKeys(adKind, adjustedNameKeys);
					adjustPolicy(adKind, adjustedNameKeys);
					adjustOotbPolicies(adKind, adjustedNameKeys);
					adjustLaunchConfigurationsNameKeys(adKind, adjustedNameKeys);
					adjustCustomGroupMetricsNameKeys(adKind, adjustedNameKeys);
					adjustUnitTypeDesc(adKind, adjustedNameKeys);
                }
                else {
                	// Reached when the describe has no usable English names, the kind has no
                	// English names, or no name key exceeds the describe maximum.
                	adKind.getLangNamesUtil().setDynamicNameKeysTreshold();
                }
                // Each matched kind is saved whether or not any keys changed. If a later kind
                // fails, the kinds handled before it have already been passed to insertOrUpdate.
                akddService.insertOrUpdate(adKind);
            }   
		}
		catch (Exception ex) {
			String errMsg = "DescribeNameKeysAdjuster failed to upgrade...";
            // The full stack trace is logged here, because the rethrown exception carries only the
            // message text.
            logger.error(errMsg, ex);
            throw new RuntimeException(errMsg + " The exeption message is: " + ex.getMessage());
		}
        logger.info("DescribeNameKeysAdjuster upgrade process finished Successfully...");
	}
	
	/**
	 * Only the name keys of the unit definitions inside each unit type are looked up; the unit
	 * type entries themselves are not changed.
	 */
	private void adjustUnitTypeDesc(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<UnitTypeDesc> unitTypeDescList=adKind.getUnitTypeDescribe();
		
		if(unitTypeDescList==null){
			return;
		}
		
		Integer adjustedNameKey = 0;
		
		for(UnitTypeDesc unitTypeDesc:unitTypeDescList){
			List<UnitDefinitionDesc> unitDefDescList = unitTypeDesc.getUnitDefinitions();
			
			// A unit type with no definitions list is skipped, and the remaining types are still
			// processed.
			if(unitDefDescList==null){
				continue;
			}
			
			for(UnitDefinitionDesc unitDefDesc:unitDefDescList) {
				// A key missing from the map, such as one that lies within the describe range,
				// gives null and stays as it is.
				adjustedNameKey = adjustedNameKeys.get(unitDefDesc.getNameKey());
				if (adjustedNameKey != null) {
					unitDefDesc.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Custom group metrics reuse the same group and attribute helpers as resource kinds, so nested
	 * groups are handled recursively here too.
	 */
	private void adjustCustomGroupMetricsNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		CustomGroupMetrics cgm = adKind.getCustomGroupMetrics();
		if (cgm == null) {
			return;
		}
		adjustResourceKindAttrGroupNameKeys(cgm.getResourceGroups(), adjustedNameKeys);
		adjustResourceKindAttributeNameKeys(cgm.getResourceAttributes(), adjustedNameKeys);
	}

	/**
	 * Returns early when the container or its list is null or empty. Otherwise each launch
	 * configuration's key is swapped only if it was renumbered.
	 */
	private void adjustLaunchConfigurationsNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		LaunchConfigurations lConfigs = adKind.getLaunchConfigurations();
		if(lConfigs == null) {
			return;
		}
		Integer adjustedNameKey = 0;
		List<LaunchConfiguration> launchConfigurationList = lConfigs.getLaunchConfigurations();
		if(launchConfigurationList == null || launchConfigurationList.isEmpty()){
			return;
		}

		for(LaunchConfiguration lConfig : launchConfigurationList) {
			adjustedNameKey = adjustedNameKeys.get(lConfig.getNameKey());
			if(adjustedNameKey != null){
				lConfig.setNameKey(adjustedNameKey);
			}
		}
	}

	/**
	 * Handles the list of out-of-the-box policies. adjustPolicy handles the single policy held
	 * directly on the kind.
	 */
	private void adjustOotbPolicies(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<Policy> ootbPoliciesList = adKind.getOotbPolicies();
		if(ootbPoliciesList == null || ootbPoliciesList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;

		for(Policy ootbPolicy : ootbPoliciesList) {
			adjustedNameKey = adjustedNameKeys.get(ootbPolicy.getNameKey());
			if(adjustedNameKey != null){
				ootbPolicy.setNameKey(adjustedNameKey);
			}
		}
	}

	/**
	 * Example: if the map is {130 -> 201} and the policy's key is 130, the policy ends up with
	 * 201; a key of 5 gives a null lookup and is left unchanged.
	 */
	private void adjustPolicy(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		Policy policy = adKind.getPolicy();
		if(policy == null){
			return;
		}
		Integer adjustedNameKey = adjustedNameKeys.get(policy.getNameKey());
		if(adjustedNameKey != null){
			policy.setNameKey(adjustedNameKey);
		}
	}

	/**
	 * Only the resource containers inside each capacity definition carry keys here; a definition
	 * with no containers is skipped.
	 */
	private void adjustCapacityDefinitionNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<CapacityDefinition> capDefList = adKind.getCapacityDefinitions();
		if(capDefList == null || capDefList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;
		for(CapacityDefinition capDef : capDefList) {
			List<ResourceContainer> resContList = capDef.getResourceContainers();
			if(resContList == null || resContList.isEmpty()){
				continue;
			}
			for(ResourceContainer resCont: resContList){
				adjustedNameKey = adjustedNameKeys.get(resCont.getNameKey());
				if(adjustedNameKey != null){
					resCont.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Handles each fault's own key together with the keys of its problem events and clear events.
	 * A null or empty event set is skipped without ending the loop, so the next fault is still
	 * processed.
	 */
	private void adjustFaultsNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<Fault> faultList = adKind.getFaults();
		if(faultList == null || faultList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;
		for(Fault fault : faultList) {
			adjustedNameKey = adjustedNameKeys.get(fault.getNameKey());
			if(adjustedNameKey != null){
				fault.setNameKey(adjustedNameKey);
			}

			Set<ProblemEvent> probEventList = fault.getProblemEvents();
			if(probEventList != null && !probEventList.isEmpty()){
				for(ProblemEvent probEvent: probEventList){
					adjustedNameKey = adjustedNameKeys.get(probEvent.getNameKey());
					if(adjustedNameKey != null){
						probEvent.setNameKey(adjustedNameKey);
					}
				}
			}

			Set<ClearEvent> clearEventList = fault.getClearEvents();
			if(clearEventList != null && !clearEventList.isEmpty()){
				for(ClearEvent clearEvent: clearEventList){
					adjustedNameKey = adjustedNameKeys.get(clearEvent.getNameKey());
					if(adjustedNameKey != null){
						clearEvent.setNameKey(adjustedNameKey);
					}
				}
			}
		}
	}

	/**
	 * Handles each discovery's own key and then its parameters. A discovery with no parameters
	 * still has its own key adjusted before the loop moves on.
	 */
	private void adjustDiscoveryDescribesNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<Discovery> discoveryList = adKind.getDiscoveryDescribes();
		if(discoveryList == null || discoveryList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;
		for(Discovery discovery : discoveryList) {
			adjustedNameKey = adjustedNameKeys.get(discovery.getNameKey());
			if(adjustedNameKey != null){
				discovery.setNameKey(adjustedNameKey);
			}

			List<DiscoveryParam> discParamList = discovery.getDiscoveryKindParams();
			if(discParamList == null || discParamList.isEmpty()){
				continue;
			}

			for(DiscoveryParam discParam : discParamList){
				adjustedNameKey = adjustedNameKeys.get(discParam.getNameKey());
				if(adjustedNameKey != null){
					discParam.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Action kinds have no key of their own in this pass; only their methods and everything under
	 * those methods are remapped.
	 */
	private void adjustActionKindNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<ActionKind> actionKindList = adKind.getActionKinds();
		if(actionKindList == null || actionKindList.isEmpty()){
			return;
		}
		for(ActionKind actionKind: actionKindList){
			adjustActionKindMethodNameKeys(actionKind.getActionMethods(), adjustedNameKeys);
		}
	}

	/**
	 * For each method: the method key, then its parameters, then its columns. The continue
	 * statement skips only the columns of the current method, so the following methods are still
	 * processed.
	 */
	private void adjustActionKindMethodNameKeys(List<ActionKindMethod> actionKindMethods, Map<Integer, Integer> adjustedNameKeys) {
		Integer adjustedNameKey = 0;
		if(actionKindMethods == null || actionKindMethods.isEmpty()){
			return;
		}
		for(ActionKindMethod actionKindMethod: actionKindMethods){
			adjustedNameKey = adjustedNameKeys.get(actionKindMethod.getNameKey());
			if(adjustedNameKey != null){
				actionKindMethod.setNameKey(adjustedNameKey);
			}

			List<MethodParameter> methodParameterList = actionKindMethod.getParameterCollection();
			if(methodParameterList != null && !methodParameterList.isEmpty()){
				for(MethodParameter mParam: methodParameterList){
					adjustedNameKey = adjustedNameKeys.get(mParam.getNameKey());
					if(adjustedNameKey != null){
						mParam.setNameKey(adjustedNameKey);
					}
				}
			}

            List<MethodColumn> methodCollumnList = actionKindMethod.getColumnCollection();
            if(methodCollumnList == null || methodCollumnList.isEmpty()){
                continue;
            }
            for(MethodColumn mColumn: methodCollumnList){
                adjustedNameKey = adjustedNameKeys.get(mColumn.getNameKey());
                if(adjustedNameKey != null){
                    mColumn.setNameKey(adjustedNameKey);
                }
            }
		}
	}

	/**
	 * The Action objects themselves are not remapped; only their action contexts and resource
	 * contexts are.
	 */
	private void adjustActionsNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<Action> actionList = adKind.getActions();
		if(actionList == null || actionList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;
		for(Action action : actionList) {
			List<ActionContext> actionContextList = action.getActionContextCollection();
			if(actionContextList != null && !actionContextList.isEmpty()){
				for(ActionContext ac : actionContextList){
					adjustedNameKey = adjustedNameKeys.get(ac.getNameKey());
					if(adjustedNameKey != null){
						ac.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ResourceContext> resContextList = action.getResourceContextCollection();
			if(resContextList == null || resContextList.isEmpty()){
				continue;
			}
			for(ResourceContext rc : resContextList){
				adjustedNameKey = adjustedNameKeys.get(rc.getNameKey());
				if(adjustedNameKey != null){
					rc.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Covers the seven configuration and reference collections of each struct kind, not the struct
	 * kind's own key. The same seven collections appear again, in the same order, in
	 * adjustResourceKindNameKeys.
	 */
	private void adjustStructKindNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<StructKind> structKindList = adKind.getStructKinds();
		if(structKindList == null || structKindList.isEmpty()){
			return;
		}
		Integer adjustedNameKey = 0;
		for(StructKind structKind : structKindList) {
			List<ConfigurationProperty> confPropList = structKind.getConfigurationPropertyCollection();
			if(confPropList != null && !confPropList.isEmpty()){
				for(ConfigurationProperty rkConfProp : confPropList){
					adjustedNameKey = adjustedNameKeys.get(rkConfProp.getNameKey());
					if(adjustedNameKey != null){
						rkConfProp.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ConfigurationPropertyList> confPropListColl = structKind.getConfigurationPropertyListCollection();
			if(confPropListColl != null && !confPropListColl.isEmpty()){
				for(ConfigurationPropertyList rkConfPropList : confPropListColl){
					adjustedNameKey = adjustedNameKeys.get(rkConfPropList.getNameKey());
					if(adjustedNameKey != null){
						rkConfPropList.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ConfigurationPropertySet> confPropSet = structKind.getConfigurationPropertySetCollection();
			if(confPropSet != null && !confPropSet.isEmpty()){
				for(ConfigurationPropertySet rkConfPropSet : confPropSet){
					adjustedNameKey = adjustedNameKeys.get(rkConfPropSet.getNameKey());
					if(adjustedNameKey != null){
						rkConfPropSet.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ResourceReference> resRefList = structKind.getResourceReferenceCollection();
			if(resRefList != null && !resRefList.isEmpty()){
				for(ResourceReference rkreference : resRefList){
					adjustedNameKey = adjustedNameKeys.get(rkreference.getNameKey());
					if(adjustedNameKey != null){
						rkreference.setNameKey(adjustedNameKey);
					}
				}
			}

			List<StructReference> structRefList = structKind.getStructReferenceCollection();
			if(structRefList != null && !structRefList.isEmpty()){
				for(StructReference rkStructRef : structRefList){
					adjustedNameKey = adjustedNameKeys.get(rkStructRef.getNameKey());
					if(adjustedNameKey != null){
						rkStructRef.setNameKey(adjustedNameKey);
					}
				}
			}

			List<StructReferenceList> structLefListColl = structKind.getStructReferenceListCollection();
			if(structLefListColl != null && !structLefListColl.isEmpty()){
				for(StructReferenceList rkStructRefList : structLefListColl){
					adjustedNameKey = adjustedNameKeys.get(rkStructRefList.getNameKey());
					if(adjustedNameKey != null){
						rkStructRefList.setNameKey(adjustedNameKey);
					}
				}
			}

			// The continue statement ends only this struct kind's pass, because the set collection
			// is the last one handled.
			List<StructReferenceSet> structRefSet = structKind.getStructReferenceSetCollection();
			if(structRefSet == null || structRefSet.isEmpty()){
				continue;
			}
			for(StructReferenceSet rkStructRefSet : structRefSet){
				adjustedNameKey = adjustedNameKeys.get(rkStructRefSet.getNameKey());
				if(adjustedNameKey != null){
					rkStructRefSet.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * For each resource kind: its own key, its identifiers, its attribute groups (recursively) and
	 * top-level attributes, and then the same seven configuration and reference collections as
	 * struct kinds.
	 */
	private void adjustResourceKindNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<ResourceKind> resourceKindList = adKind.getResourceKinds();
		if(resourceKindList == null || resourceKindList.isEmpty()){
			return;
		}

		for(ResourceKind resKind : resourceKindList) {
			Integer adjustedNameKey = adjustedNameKeys.get(resKind.getNameKey());
			if(adjustedNameKey != null){
				resKind.setNameKey(adjustedNameKey);
			}

			List<ResourceKindIdentifier> resKindIdentifierList = resKind.getResourceIdentifiers();
			if(resKindIdentifierList != null && !resKindIdentifierList.isEmpty()){
				for(ResourceKindIdentifier rkIdentifier : resKindIdentifierList){
					adjustedNameKey = adjustedNameKeys.get(rkIdentifier.getNameKey());
					if(adjustedNameKey != null){
						rkIdentifier.setNameKey(adjustedNameKey);
					}
				}
			}

			// Groups may nest, so this call descends into every child group and its child
			// attributes.
			adjustResourceKindAttrGroupNameKeys(resKind.getResourceGroups(), adjustedNameKeys);

			adjustResourceKindAttributeNameKeys(resKind.getResourceAttributes(), adjustedNameKeys);

			List<ConfigurationProperty> confPropList = resKind.getConfigurationPropertyCollection();
			if(confPropList != null && !confPropList.isEmpty()){
				for(ConfigurationProperty rkConfProp : confPropList){
					adjustedNameKey = adjustedNameKeys.get(rkConfProp.getNameKey());
					if(adjustedNameKey != null){
						rkConfProp.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ConfigurationPropertyList> confPropListColl = resKind.getConfigurationPropertyListCollection();
			if(confPropListColl != null && !confPropListColl.isEmpty()){
				for(ConfigurationPropertyList rkConfPropList : confPropListColl){
					adjustedNameKey = adjustedNameKeys.get(rkConfPropList.getNameKey());
					if(adjustedNameKey != null){
						rkConfPropList.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ConfigurationPropertySet> confPropSet = resKind.getConfigurationPropertySetCollection();
			if(confPropSet != null && !confPropSet.isEmpty()){
				for(ConfigurationPropertySet rkConfPropSet : confPropSet){
					adjustedNameKey = adjustedNameKeys.get(rkConfPropSet.getNameKey());
					if(adjustedNameKey != null){
						rkConfPropSet.setNameKey(adjustedNameKey);
					}
				}
			}

			List<ResourceReference> resRefList = resKind.getResourceReferenceCollection();
			if(resRefList != null && !resRefList.isEmpty()){
				for(ResourceReference rkreference : resRefList){
					adjustedNameKey = adjustedNameKeys.get(rkreference.getNameKey());
					if(adjustedNameKey != null){
						rkreference.setNameKey(adjustedNameKey);
					}
				}
			}

			List<StructReference> structRefList = resKind.getStructReferenceCollection();
			if(structRefList != null && !structRefList.isEmpty()){
				for(StructReference rkStructRef : structRefList){
					adjustedNameKey = adjustedNameKeys.get(rkStructRef.getNameKey());
					if(adjustedNameKey != null){
						rkStructRef.setNameKey(adjustedNameKey);
					}
				}
			}

			List<StructReferenceList> structLefListColl = resKind.getStructReferenceListCollection();
			if(structLefListColl != null && !structLefListColl.isEmpty()){
				for(StructReferenceList rkStructRefList : structLefListColl){
					adjustedNameKey = adjustedNameKeys.get(rkStructRefList.getNameKey());
					if(adjustedNameKey != null){
						rkStructRefList.setNameKey(adjustedNameKey);
					}
				}
			}

			List<StructReferenceSet> structRefSet = resKind.getStructReferenceSetCollection();
			if(structRefSet == null || structRefSet.isEmpty()){
				continue;
			}
			for(StructReferenceSet rkStructRefSet : structRefSet){
				adjustedNameKey = adjustedNameKeys.get(rkStructRefSet.getNameKey());
				if(adjustedNameKey != null){
					rkStructRefSet.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Flat list only; attributes nested under groups are reached through
	 * adjustResourceKindAttrGroupNameKeys.
	 */
	private void adjustResourceKindAttributeNameKeys(List<ResourceKindAttribute> resourceAttributes,
			Map<Integer, Integer> adjustedNameKeys) {
		Integer adjustedNameKey = 0;
		if(resourceAttributes == null
				|| resourceAttributes.isEmpty()){
			return;
		}
		for(ResourceKindAttribute rkAttribute : resourceAttributes){
			adjustedNameKey = adjustedNameKeys.get(rkAttribute.getNameKey());
			if(adjustedNameKey != null){
				rkAttribute.setNameKey(adjustedNameKey);
			}
		}
	}

	/**
	 * Depth-first recursion: each group is remapped, then its child groups, then its child
	 * attributes. The recursion stops at any null or empty child list, so its depth equals how
	 * deeply the groups are nested.
	 */
	private void adjustResourceKindAttrGroupNameKeys(List<ResourceKindAttrGroup> resourceGroups,
			Map<Integer, Integer> adjustedNameKeys) {
		Integer adjustedNameKey = 0;
		if(resourceGroups == null || resourceGroups.isEmpty()){
			return;
		}
		for(ResourceKindAttrGroup rkGroup : resourceGroups){
			adjustedNameKey = adjustedNameKeys.get(rkGroup.getNameKey());
			if(adjustedNameKey != null){
				rkGroup.setNameKey(adjustedNameKey);
			}
			adjustResourceKindAttrGroupNameKeys(rkGroup.getChildGroups(), adjustedNameKeys);
			adjustResourceKindAttributeNameKeys(rkGroup.getChildAttributes(), adjustedNameKeys);
		}
	}

	/**
	 * Handles each credential kind's key and then its fields; a kind with no fields still has its
	 * own key remapped.
	 */
	private void adjustCredentialKindNameKeys(AdapterKind adKind, Map<Integer, Integer> adjustedNameKeys) {
		List<CredentialKind> credKindList = adKind.getCredentialKinds();
		if(credKindList == null || credKindList.isEmpty()){
			return;
		}

		for(CredentialKind credKind : credKindList) {
			Integer adjustedNameKey = adjustedNameKeys.get(credKind.getNameKey());
			if(adjustedNameKey != null){
				credKind.setNameKey(adjustedNameKey);
			}
			List<CredentialKindField> credKindFieldList = credKind.getCredentialFields();
			if(credKindFieldList == null || credKindFieldList.isEmpty()){
				continue;
			}
			for(CredentialKindField credKindField : credKindFieldList) {
				adjustedNameKey = adjustedNameKeys.get(credKindField.getNameKey());
				if(adjustedNameKey != null){
					credKindField.setNameKey(adjustedNameKey);
				}
			}
		}
	}

	/**
	 * Returns null when there is nothing to compare against, or an old-to-new map otherwise, which
	 * may be empty. Example: describe maximum 120 and English keys 5, 120, 121 and 130. Keys 5 and
	 * 120 stay. If generateNameKey returns 200 and then 201, the map becomes {121 -> 200, 130 ->
	 * 201}, and the two English names take the new keys.
	 */
	private Map<Integer, Integer> adjustRuntimeGeneratedNameKeys(AdapterKind adKind, AdapterDescribe adDescribe) {
		int maxDescribeNameKey = getMaxDescribeNameKey(adDescribe, "en");
		// A result of 0 means the describe has no English names, or none with a positive key, so
		// no kind key is treated as generated at run time.
		if(maxDescribeNameKey == 0) {
			return null;
		}
		// Called before the loop, so new keys are handed out while walking the names in whatever
		// order this call leaves them.
		adKind.sortAllLanguageNames();
		LanguageNames langNames = adKind.getLanguageNames("en");
		if(langNames == null) {
			return null;
		}
		Map<Integer, Integer> adjustedNameKeys = new HashMap<Integer, Integer>(1000);

		for(LocalizedName name: langNames.getNames()){
			// The comparison is strict, so a key equal to the describe maximum is treated as a
			// describe key and kept.
			if(name.getKey()>maxDescribeNameKey){
			    int newNameKey = adKind.getLangNamesUtil().generateNameKey("en");
				// The old key is recorded before setKey overwrites it; the map is the only
				// remaining record of the old key.
				adjustedNameKeys.put(name.getKey(), newNameKey);
				name.setKey(newNameKey);
			}
		}

		// Only English names produce new keys. Other languages are remapped only for keys that
		// also appeared in English above the maximum, and their other keys are left unchanged.
		if(!adjustedNameKeys.isEmpty()){
			List<LanguageNames> langNamesMap = adKind.getNamesMap();
			for(LanguageNames langNames1 : langNamesMap){
				// English was already renumbered in the loop above, so it is skipped here.
				if(langNames1.getLang().equals("en")){
					continue;
				}
				boolean adjusted = false;
				for(LocalizedName name: langNames1.getNames()){
					if(name.getKey()>maxDescribeNameKey){
						// Example with the map above: a German name with key 121 becomes 200. A
						// German key of 140 that had no English counterpart above the maximum
						// finds no entry and stays 140.
						Integer adjustedNameKey = adjustedNameKeys.get(name.getKey());
						if(adjustedNameKey != null) {
							name.setKey(adjustedNameKey);
							adjusted = true;
						}
					}
				}
				// adjusted becomes true if any one name in this language was remapped;
				// addThreshold is called only for languages where none were.
				if(!adjusted) {
					adKind.getLangNamesUtil().addThreshold(langNames1);
				}
			}
		}
		
		return adjustedNameKeys;
	}

	/**
	 * Returns 0 when the language has no describe or no names; otherwise returns the largest key,
	 * found with Collections.max and an integer comparator. Example: keys {3, 17, 9} give 17.
	 * Because of the Math.max with 0, keys that are all negative also give 0.
	 */
	private int getMaxDescribeNameKey(AdapterDescribe adDescribe, String langCode) {
		int maxName = 0;
		MultiLanguageDescriptionsDescribe multiLanguageDescribe = adDescribe.getMultiLanguageDescriptionsDescribe(langCode);
		if(multiLanguageDescribe==null){
			return maxName;
		}
		if(multiLanguageDescribe.getNames().isEmpty()){
			return maxName;
		}
		NameDescribe maxNameDescribe = Collections.max(multiLanguageDescribe.getNames(), new Comparator<NameDescribe>(){
			@Override
			public int compare(NameDescribe o1, NameDescribe o2) {
				return Integer.compare(o1.getKey(), o2.getKey());
			}
		});
		maxName = Math.max(maxName, maxNameDescribe.getKey());
		return maxName;
	}

    /**
     * Returns null only when neither ADAPTER_HOME nor ALIVE_BASE can be found; otherwise returns a
     * map, possibly empty, from each loaded adapter's key to its describe. Adapters that fail or
     * yield no describe are logged and left out.
     */
    public Map<String, AdapterDescribe> constructAdapterDescribes() {
        String adapterHome = System.getProperty("ADAPTER_HOME");
        if (adapterHome == null) {
            // ALIVE_BASE is looked for first as a system property, then as an environment
            // variable.
            String aliveBase = System.getProperty("ALIVE_BASE");
            if (aliveBase == null) {
                aliveBase = System.getenv("ALIVE_BASE");
                if (aliveBase == null) {
                	logger.error("Failed to get ALIVE_BASE path...");
                    return null;
                }
            }
            adapterHome = aliveBase+File.separator+"user"+File.separator+"plugins"+File.separator+"inbound";
            // Setting the system property lasts for the rest of the JVM, so later calls and other
            // code in the process see the derived path.
            System.setProperty("ADAPTER_HOME", adapterHome);
            logger.info("ADAPTER_HOME was set to: " + adapterHome);
        } else {
        	logger.info("ADAPTER_HOME = " + adapterHome);
        }

        boolean loadInternalAdapters = true;
        boolean loadOpenAPIAdapter = true;
        Map<String, AdapterDescribe> adapterDescribes = new HashMap<String, AdapterDescribe>();
        logger.log(CustomLogLevel.information, "Beginning Describe ...");

        // Load Adapters
        AdapterLoader adapterLoader = new AdapterLoader();
        adapterLoader.loadAdapters(adapterHome, null, true, loadInternalAdapters);

        // Describe each adapter
        for (String key : adapterLoader.getAdapters().keySet()) {
            // getAdapters is read again by key, and each value is cast to AdapterInfo.
            AdapterLoader.AdapterInfo adapterInfo = (AdapterLoader.AdapterInfo) adapterLoader.getAdapters().get(key);
            logger.log(CustomLogLevel.information, "Describing " + adapterInfo.loadedClass.getCanonicalName());
            AdapterDescribe conf = null;
            String errMsg = null;
            try {
                // Only adapter3-type adapters yield a describe. Any other type logs an error,
                // leaves conf null, and so also reaches the null-configuration log below, with a
                // null error message.
                switch (adapterInfo.type) {
                    case adapter3:
                    {
                        Class<?> loadedClass = adapterInfo.loadedClass;
                        ClassLoader new_loader = loadedClass.getClassLoader();
                        ClassLoader old_loader = Thread.currentThread().getContextClassLoader();
                        AdapterInterface3 ad3 = null;
                        try {
                            // The adapter's own class loader becomes the thread context loader
                            // while it is created and described, so lookups made through the
                            // context loader during describe resolve against the adapter's
                            // classes.
                            Thread.currentThread().setContextClassLoader(new_loader);
                            // Reflective creation requires a public no-argument constructor; any
                            // failure here is caught by the Throwable handler below.
                            ad3 = (AdapterInterface3)loadedClass.newInstance();
                            conf = ad3.describe();
                        }
                        finally {
                            // discard and the restoring of the previous context loader run only
                            // when an instance was created. The nested finally puts the old loader
                            // back even if discard throws.
                            if (ad3 != null) {
                                try {
                                    ad3.discard();
                                }
                                finally {
                                    Thread.currentThread().setContextClassLoader(old_loader);
                                }
                            }
                        }
                        if (conf != null) {
                            // The build version recorded by the loader is copied onto the
                            // describe.
                            conf.setBuildVersion(adapterInfo.adapterBuildVersion);
                        }
                        break;
                    }
                    default:
                        LocalizedMsg message = LocalizedMsg._tr("Unknown type of adapter: %1", new Object[] {adapterInfo.type.toString()});
                        logger.error(message);
                }
            } catch (Throwable e) {
            	LocalizedMsg localizedMsg = LocalizedMsg._tr("Error generating describe for %1", new Object[] {adapterInfo.loadedClass.getCanonicalName()});
                errMsg = localizedMsg + ": " + ExceptionUtils.getMessage(e);
                logger.error(errMsg, e);
            }

            if (conf != null) {
                // The describe is stored under the loader's map key, which upgrade compares with
                // each adapter kind's key.
                adapterDescribes.put(key, conf);
            }
            else {
            	LocalizedMsg localizedMsg = LocalizedMsg._tr("Null configuration from adapter describe on %1 : %2", new Object[] {adapterInfo.loadedClass.getCanonicalName(), errMsg});
                logger.error(localizedMsg);
            }
        }
        // Unload adapters
        adapterLoader.unloadAdapters(null, true);
        // An empty map is still returned rather than null, so upgrade carries on and skips every
        // kind.
        if (adapterDescribes.size() == 0) {
        	logger.warn("No pluggable adapters loaded.");
        }
		return adapterDescribes;
	}
}
