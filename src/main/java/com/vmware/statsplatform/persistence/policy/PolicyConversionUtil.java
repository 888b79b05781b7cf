package com.vmware.statsplatform.persistence.policy;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The utility to convert the data between REST API model object and persistence data object
 *
 */
public class PolicyConversionUtil {

	/**
	 * Convert a collection of policy data objects to a collection of REST API model objects
	 * 
	 * @param policyDataCollection - The collection of policy data objects
	 * @return A collection of REST API model objects
	 */
	public static Collection<com.vmware.vcops.platform.api.model.policy.Policy> convertToPolicyCollection(Collection<PolicyData> policyDataCollection){
		// A null collection yields null, not an empty list; an empty collection yields an empty
		// list.
		if(policyDataCollection!=null){
			Collection<com.vmware.vcops.platform.api.model.policy.Policy> policyCollection = new ArrayList<com.vmware.vcops.platform.api.model.policy.Policy>();
			// Order follows the input's iteration order, and a null element becomes a null entry.
			for(PolicyData policyData:policyDataCollection){
				policyCollection.add(convertToPolicy(policyData));
			}
			return policyCollection;
		}
		return null;
	}

	/**
	 * Convert a policy object to a policy data object
	 * 
	 * @param policy - The policy object
	 * @return The policy data object
	 */
	public static PolicyData convertToPolicyData(com.vmware.vcops.platform.api.model.policy.Policy policy){
		if(policy!=null){
			PolicyData result = new PolicyData();
			// Only the scalar fields cross over. lastModifiedByUser and the object type setting
			// map stay null in the result.
			result.setId(policy.getId());
			result.setName(policy.getName());
			result.setDescription(policy.getDescription());
			result.setDefaultPolicy(policy.isDefaultPolicy());
			// Cast to int to match the PolicyData field; a model value outside the int range does
			// not survive the cast intact.
			result.setPriority((int)policy.getPriority());
			result.setParentPolicyId(policy.getParentPolicyId());
			result.setLastModifiedTime(policy.getLastModifiedTime());
			return result;
		}
		return null;
	}

	/**
	 * Convert a policy data object to a policy object
	 * 
	 * @param policyData - The policy data object
	 * @return The policy object
	 */
	public static com.vmware.vcops.platform.api.model.policy.Policy convertToPolicy(PolicyData policyData){
		if(policyData!=null){
			// The name goes in through the model's constructor. As in the other direction,
			// lastModifiedByUser and the object type settings are not carried over.
			com.vmware.vcops.platform.api.model.policy.Policy result = 
					new com.vmware.vcops.platform.api.model.policy.Policy(policyData.getName());
			result.setId(policyData.getId());
			result.setDescription(policyData.getDescription());
			result.setDefaultPolicy(policyData.isDefaultPolicy());
			result.setPriority(policyData.getPriority());
			result.setParentPolicyId(policyData.getParentPolicyId());
			result.setLastModifiedTime(policyData.getLastModifiedTime());
			return result;
		}
		return null;
	}

	/**
	 * Convert a persistable policy id to UUID
	 * 
	 * @param policyDataId The persistable policy id
	 * @return The converted UUID
	 */
	public static UUID convertToPolicyId(String policyDataId){
		if(policyDataId!=null){
			// UUID.fromString throws IllegalArgumentException for a string not in UUID form; only
			// null maps to null.
			return UUID.fromString(policyDataId);
		}
		return null;
	}

	/**
	 * Convert a policy id to a persistable policy id
	 * 
	 * @param policyUUID - The policy id
	 * @return The persistable policy id
	 */
	public static String convertToPolicyDataId(UUID policyUUID){
		if(policyUUID!=null){
			// Gives the 36-character hyphenated form, which convertToPolicyId reads back as an
			// equal UUID.
			return policyUUID.toString();
		}
		return null;
	}

	/**
	 *  Convert a map of object type settings from REST API model object to persistence data object
	 * 
	 * @param objectTypeSettingMap - The map of object type settings, the key is resource object type
	 * @return Always null; object type settings are not converted
	 */
	private static Map<ResourceKindKey,ObjectTypeSettings> convertToObjectTypeSettingMapData(Map<ResourceKindKey,com.vmware.vcops.platform.api.model.policy.ObjectTypeSettings> objectTypeSettingMap){
		return null;
	}

	/**
	 * Convert a powered off settings data object from REST API model object to persistence data object
	 * 
	 * @param poweredOffSettings - The REST API model object of the powered off settings
	 * @return The persistence object of the powered off settings
	 */
	private static PoweredOffSettings convertToPoweredOffSettingsData(com.vmware.vcops.platform.api.model.policy.PoweredOffSettings poweredOffSettings){
		// The filter threshold is the only field on either side, so copying it is the whole
		// conversion.
		if(poweredOffSettings!=null){
			return new PoweredOffSettings(poweredOffSettings.getFilterThreshold());
		}
		return null;
	}

	/**
	 * Convert a powered off settings REST API model object from persistence data object
	 * 
	 * @param poweredOffSettings - The persistence object of the powered off settings
	 * @return The REST API model object of the powered off settings
	 */
	private static com.vmware.vcops.platform.api.model.policy.PoweredOffSettings convertToPoweredOffSettings(PoweredOffSettings poweredOffSettings){
		if(poweredOffSettings!=null){
			com.vmware.vcops.platform.api.model.policy.PoweredOffSettings result = new com.vmware.vcops.platform.api.model.policy.PoweredOffSettings();
			result.setFilterThreshold(poweredOffSettings.getFilterThreshold());
			return result;
		}
		return null;
	}

	/**
	 * Convert a logic operator from REST API model object to persistence data object
	 * 
	 * @param logicOperator - The REST API model object of the logic operator
	 * @return The persistence object of the logic operator
	 */
	private static LogicOperator convertToLogicOperatorData(com.vmware.vcops.platform.api.model.policy.LogicOperator logicOperator){
		if(logicOperator!=null){
			// The default branch runs only if the model enum gains a constant that has no case
			// here. It throws rather than return null, because null would read as "no operator".
			switch(logicOperator){
			case OR:
				return LogicOperator.OR;
			case AND:
				return LogicOperator.AND;
			default:
				throw new RuntimeException("Unknown logic operator:"+logicOperator);
			}
		}
		return null;
	}
	
	/**
	 * Convert a logic operator REST API model object from persistence data object
	 * 
	 * @param logicOperator - The persistence object of the logic operator
	 * @return The REST API model object of the logic operator
	 */
	private static com.vmware.vcops.platform.api.model.policy.LogicOperator convertToLogicOperator(LogicOperator logicOperator){
		if(logicOperator!=null){
			// The same one-to-one mapping in reverse; a constant added to LogicOperator without a
			// case here throws.
			switch(logicOperator){
			case OR:
				return com.vmware.vcops.platform.api.model.policy.LogicOperator.OR;
			case AND:
				return com.vmware.vcops.platform.api.model.policy.LogicOperator.AND;
			default:
				throw new RuntimeException("Unknown logic operator:"+logicOperator);
			}
		}
		return null;
	}

	/**
	 * Convert a capacity determination from REST API model object to persistence data object
	 * 
	 * @param capacityDetermination - The REST API model object of the capacity determination
	 * @return The persistence object of the capacity determination
	 */
	private static CapacityDetermination convertToCapacityDeterminationData(com.vmware.vcops.platform.api.model.policy.CapacityDetermination capacityDetermination){
		if(capacityDetermination!=null){
			// Constants map by name. A model constant without a case here throws rather than being
			// dropped.
			switch(capacityDetermination){
			case TOTAL:
				return CapacityDetermination.TOTAL;
			case USABLE:
				return CapacityDetermination.USABLE;
			default:
				throw new RuntimeException("Unknown capacity determination:"+capacityDetermination);
			}
		}
		return null;
	}
	
	/**
	 * Convert a capacity determination REST API model object from persistence data object
	 * 
	 * @param capacityDetermination - The persistence object of the capacity determination
	 * @return The REST API model object of the capacity determination
	 */
	private static com.vmware.vcops.platform.api.model.policy.CapacityDetermination convertToCapacityDetermination(CapacityDetermination capacityDetermination){
		if(capacityDetermination!=null){
			// Reverse of the mapping above; both switches must list the same constants.
			switch(capacityDetermination){
			case TOTAL:
				return com.vmware.vcops.platform.api.model.policy.CapacityDetermination.TOTAL;
			case USABLE:
				return com.vmware.vcops.platform.api.model.policy.CapacityDetermination.USABLE;
			default:
				throw new RuntimeException("Unknown capacity determination:"+capacityDetermination);
			}
		}
		return null;
	}

	/**
	 * Convert a resource container setting map from REST API model object to persistence data object
	 * 
	 * @param resourceContainerSettingMap - The REST API model object of the resource container setting map
	 * @return The persistence object of the resource container setting map
	 */
	private static Map<String,EnabledThresholdPair> convertToResourceContainerSettingMapData(Map<String,com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair> resourceContainerSettingMap){
		// A null map yields null; an empty map yields a new empty map.
		if(resourceContainerSettingMap!=null){
			// The result is a new HashMap, so it shares no structure with the input but does not
			// keep its iteration order.
			Map<String,EnabledThresholdPair> result = new HashMap<String,EnabledThresholdPair>();
			for(Map.Entry<String,com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair> entry:resourceContainerSettingMap.entrySet()){
				String resourceContainer = entry.getKey();
				com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair value = entry.getValue();
				
				// Keys are copied unchanged, and a null value stays a null value instead of being
				// skipped.
				result.put(resourceContainer, convertToEnabledThresholdPairData(value));
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Convert a resource container setting map REST API model object from persistence data object
	 *
	 * @param resourceContainerSettingMap - The persistence object of the resource container setting map
	 * @return The REST API model object of the resource container setting map
	 */
	private static Map<String,com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair> convertToResourceContainerSettingMap(Map<String,EnabledThresholdPair> resourceContainerSettingMap){
		// Mirrors convertToResourceContainerSettingMapData: null stays null, and a new HashMap is
		// returned otherwise.
		if(resourceContainerSettingMap!=null){
			Map<String,com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair> result =
					new HashMap<String,com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair>();
			for(Map.Entry<String,EnabledThresholdPair> entry:resourceContainerSettingMap.entrySet()){
				String resourceContainer = entry.getKey();
				EnabledThresholdPair value = entry.getValue();
				
				// A null value in the source becomes a null value under the same key.
				result.put(resourceContainer, convertToEnabledThresholdPair(value));
			}
			return result;
		}
		return null;
	}

	/**
	 * Convert a enabled threshold pair from REST API model object to persistence data object
	 * 
	 * @param enabledThresholdPair - The REST API model object of the enabled threshold pair
	 * @return The persistence object of the enabled threshold pair
	 */
	private static EnabledThresholdPair convertToEnabledThresholdPairData(com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair enabledThresholdPair){
		if(enabledThresholdPair!=null){
			// Both fields are copied unchanged; the threshold is not range-checked.
			return new EnabledThresholdPair(enabledThresholdPair.isEnabled(), enabledThresholdPair.getThreshold());
		}
		return null;
	}
	
	/**
	 * Convert a enabled threshold pair REST API model object from persistence data object
	 *
	 * @param enabledThresholdPair - The persistence object of the enabled threshold pair
	 * @return The REST API model object of the enabled threshold pair
	 */
	private static com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair convertToEnabledThresholdPair(EnabledThresholdPair enabledThresholdPair){
		if(enabledThresholdPair!=null){
			// The model pair is built empty and then filled through its setters.
			com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair result = new com.vmware.vcops.platform.api.model.policy.EnabledThresholdPair();
			result.setEnabled(enabledThresholdPair.isEnabled());
			result.setThreshold(enabledThresholdPair.getThreshold());
			return result;
		}
		return null;
	}
	
}
