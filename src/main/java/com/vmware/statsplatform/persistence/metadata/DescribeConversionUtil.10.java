package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.describe.CapacityCalculationRuleDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityDeterminationDescribe;
import com.integrien.alive.common.adapter3.describe.DensityResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.DensitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.LogicOperatorDescribe;
import com.integrien.alive.common.adapter3.describe.OotbPolicyDescribe;
import com.integrien.alive.common.adapter3.describe.OverCommitKindDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyPackageDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyPackageEntryDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindKeyDescribe;
import com.integrien.alive.common.adapter3.describe.UnUsedResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UnUsedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WasteResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WasteSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationChangeSecondaryProviderSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationConsolidationSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationConsumerSelectionSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationMinimumHeadroomSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationRebalanceSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationSecondaryProviderSettingsDescribe;
import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.vmware.vcops.platform.api.model.policy.CapacityCalculationRule;
import com.vmware.vcops.platform.api.model.policy.CapacityDetermination;
import com.vmware.vcops.platform.api.model.policy.DensityResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.DensitySettings;
import com.vmware.vcops.platform.api.model.policy.LogicOperator;
import com.vmware.vcops.platform.api.model.policy.OverCommitKind;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.UnUsedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedSettings;
import com.vmware.vcops.platform.api.model.policy.WasteResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WasteSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationChangeSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsolidationSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsumerSelectionSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationMinimumHeadroomSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationRebalanceSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DescribeConversionUtil {

	
	/**
	 * Holds a resource container model together with the keys of its sub resource containers.
	 */
	public static class ModelSubResourceContainerKeyModel {
		String model;
		/**
		 * These are String arrays, so the set compares them by identity. Two arrays with equal
		 * contents are both kept, and a lookup with a fresh array never matches.
		 */
		Set<String[]> subResourceContainerKeyModelSet;
		public ModelSubResourceContainerKeyModel(String rcModel, Set<String[]> subResourceContainerKeyModelSet) {
			super();
			this.model = rcModel;
			this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
		}
		
	}
	
	/**
	 * Every resource container from capacityDefinition starts out with a default entry. Only the
	 * containers named in the describe are then overwritten, so a null describe returns the
	 * defaults alone.
	 */
	private static UnUsedSettings convertUnUsedSettings(
			UnUsedSettingsDescribe unUsedSettingsDescribe,
			Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
			CapacityDefinition capacityDefinition) {
		
		List<UnUsedResourceContainerSettings> unUsedResultList = new ArrayList<>();
		UnUsedResourceContainerSettings unUsedDefaultValue = new UnUsedResourceContainerSettings();
		
		// Build list with default value and then replace with the values from the describe.
		buildPolicyResourceContainerSettingListWithDefaultValue(unUsedResultList, unUsedDefaultValue, capacityDefinition);
		
		if (unUsedSettingsDescribe != null) {
			Map<String, UnUsedResourceContainerSettings> unUsedResourceContainerMap = convertUnUsedResourceContainerSettings(unUsedSettingsDescribe);
			// Must run after the default list is built, because it overwrites entries in
			// unUsedResultList rather than appending to it.
			popolateResourceContainerSettingList(unUsedResourceContainerMap, unUsedResultList, resourceContainerSubResourceContainerMap);
			
			return new UnUsedSettings(unUsedResultList);
		}
		else {
			return new UnUsedSettings(unUsedResultList);
		}
	}

	/**
	 * Copies hidden, enabled and the unused threshold for each container and keeps the describe's
	 * keys unchanged. A null describe map gives an empty result, which leaves every default
	 * untouched.
	 */
	private static Map<String, UnUsedResourceContainerSettings> convertUnUsedResourceContainerSettings(
			UnUsedSettingsDescribe unUsedSettingsDescribe) {
		Map<String, UnUsedResourceContainerSettings> result = new HashMap<>();
		Map<String, UnUsedResourceContainerSettingsDescribe> srcResourceContainerMap = unUsedSettingsDescribe
				.getResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Map.Entry<String, UnUsedResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap
					.entrySet()) {
				UnUsedResourceContainerSettings resultValue = new UnUsedResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				resultValue.setUnUsedThreshold(srcResourceContainerEntry.getValue().getUnUsedThreshold());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}

	/**
	 * Starts from the defaults taken from capacityDefinition, then applies whatever the describe
	 * gives for each container.
	 */
	private static WasteSettings convertWasteSettings(
			WasteSettingsDescribe wasteSettingsDescribe,
			Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
			CapacityDefinition capacityDefinition) {
		List<WasteResourceContainerSettings> wasteResultList = new ArrayList<>();
		WasteResourceContainerSettings wasteDefaultValue = new WasteResourceContainerSettings();
		
		// Build list with default value and then replace with the values from the describe.
		buildPolicyResourceContainerSettingListWithDefaultValue(wasteResultList, wasteDefaultValue, capacityDefinition);
		if (wasteSettingsDescribe != null) {
			Map<String, WasteResourceContainerSettings> wasteResourceContainerMap = convertWasteResourceContainerSettings(wasteSettingsDescribe);
			popolateResourceContainerSettingList(wasteResourceContainerMap, wasteResultList, resourceContainerSubResourceContainerMap);
			return new WasteSettings(wasteResultList);
		}
		else {
			return new WasteSettings(wasteResultList);
		}
	}

	/**
	 * Same as the unused conversion, but only hidden and enabled are copied; a waste entry has no
	 * threshold.
	 */
	private static Map<String, WasteResourceContainerSettings> convertWasteResourceContainerSettings(
			WasteSettingsDescribe wasteSettingsDescribe) {
		Map<String, WasteResourceContainerSettings> result = new HashMap<>();
		Map<String, WasteResourceContainerSettingsDescribe> srcResourceContainerMap = wasteSettingsDescribe
				.getResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Map.Entry<String, WasteResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap
					.entrySet()) {
				WasteResourceContainerSettings resultValue = new WasteResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}

	/**
	 * Starts from the defaults taken from capacityDefinition, then applies whatever the describe
	 * gives for each container.
	 */
	private static DensitySettings convertDensitySettings(DensitySettingsDescribe densitySettingsDescribe,
			Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
			CapacityDefinition capacityDefinition) {
		List<DensityResourceContainerSettings> resultList = new ArrayList<>();
		DensityResourceContainerSettings defaultValue = new DensityResourceContainerSettings();
		
		// Build list with default value and then replace with the values from the describe.
		buildPolicyResourceContainerSettingListWithDefaultValue(resultList, defaultValue, capacityDefinition);
		if (densitySettingsDescribe != null) {
			Map<String, DensityResourceContainerSettings> resourceContainerMap = convertDensityResourceContainerSettings(densitySettingsDescribe);
			popolateResourceContainerSettingList(resourceContainerMap, resultList, resourceContainerSubResourceContainerMap);
			
			return new DensitySettings(resultList);
		}
		else {
			return new DensitySettings(resultList);
		}
	}

	/**
	 * Same as the waste conversion: only hidden and enabled are copied, and a null map gives an
	 * empty result.
	 */
	private static Map<String, DensityResourceContainerSettings> convertDensityResourceContainerSettings(
			DensitySettingsDescribe densitySettingsDescribe) {
		Map<String, DensityResourceContainerSettings> result = new HashMap<>();
		Map<String, DensityResourceContainerSettingsDescribe> srcResourceContainerMap = densitySettingsDescribe
				.getResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Map.Entry<String, DensityResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap
					.entrySet()) {
				DensityResourceContainerSettings resultValue = new DensityResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}

	/**
	 * A missing describe means no consolidation (DO_NOT_CONSOLIDATE). A describe that is present
	 * must carry a non-null setting, because switching on a null enum throws NullPointerException.
	 */
	public static WorkloadAutomationConsolidationSettings convertWorkloadAutomationConsolidatedSettings(
			WorkloadAutomationConsolidationSettingsDescribe consolidationSettingsDescribe) {
		if (consolidationSettingsDescribe != null) {
			return new WorkloadAutomationConsolidationSettings(
					convertDefaultProviderSelection(consolidationSettingsDescribe.getConsolidationSetting()));
		}
		else {
			return new WorkloadAutomationConsolidationSettings(
					WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings.DO_NOT_CONSOLIDATE);
		}
	}

	private static WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings convertDefaultProviderSelection(
			WorkloadAutomationConsolidationSettingsDescribe.DefaultProviderSelectionSettingsDescribe defaultProviderSelectionSettingsDescribe) {
		// Each describe constant maps to the model constant of the same name. A constant added to
		// the describe enum without a case here fails at runtime through the default branch.
		switch (defaultProviderSelectionSettingsDescribe) {
			case FULL_CONSOLIDATE:
				return WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings.FULL_CONSOLIDATE;
			case CONSOLDATE_WITH_BUFFER:
				return WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings.CONSOLDATE_WITH_BUFFER;
			case DO_NOT_CONSOLIDATE:
				return WorkloadAutomationConsolidationSettings.DefaultProviderSelectionSettings.DO_NOT_CONSOLIDATE;
			default:
				throw new RuntimeException("Unknown provider selection setting: "+defaultProviderSelectionSettingsDescribe);
		}
	}

	/**
	 * A missing describe defaults to CONTENTION_FREE. A present describe with a null threshold
	 * throws NullPointerException in the switch.
	 */
	public static WorkloadAutomationRebalanceSettings convertWorkloadAutomationRebalanceSettings(
			WorkloadAutomationRebalanceSettingsDescribe rebalanceSettingsDescribe) {
		if (rebalanceSettingsDescribe != null) {
			return new WorkloadAutomationRebalanceSettings(
					convertRebalanceThreshold(rebalanceSettingsDescribe.getRebalanceThresholdSettings()));
		}
		else {
			return new WorkloadAutomationRebalanceSettings(
					WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings.CONTENTION_FREE);
		}		
	}

	private static WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings convertRebalanceThreshold(
			WorkloadAutomationRebalanceSettingsDescribe.RebalanceThresholdSettingsDescribe rebalanceThresholdSettingsDescribe) {
		switch (rebalanceThresholdSettingsDescribe) {
			case FULL_BALANCE:
				return WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings.FULL_BALANCE;
			case CONSERVATIVE_BALANCE:
				return WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings.CONSERVATIVE_BALANCE;
			case CONTENTION_FREE:
				return WorkloadAutomationRebalanceSettings.RebalanceThresholdSettings.CONTENTION_FREE;
			default:
				throw new RuntimeException("Unknown rebalance threshold setting: "+rebalanceThresholdSettingsDescribe);
		}
	}

	/**
	 * A missing describe defaults to true, so the secondary provider may be changed unless the
	 * describe turns it off.
	 */
	public static WorkloadAutomationChangeSecondaryProviderSettings convertWorkloadAutomationChangeSecondaryProviderSettings(
			WorkloadAutomationChangeSecondaryProviderSettingsDescribe changeSecondaryDescribe) {
		if (changeSecondaryDescribe != null) {
			return new WorkloadAutomationChangeSecondaryProviderSettings(
					changeSecondaryDescribe.isChangeSecondaryProvider());
		}
		else {
			return new WorkloadAutomationChangeSecondaryProviderSettings(true);
		}
	}

	public static WorkloadAutomationSecondaryProviderSettings convertWorkloadAutomationSecondaryProviderSelectionSettings(
			WorkloadAutomationSecondaryProviderSettingsDescribe secondaryProviderSelectionDescribe) {
		if (secondaryProviderSelectionDescribe != null) {
			return new WorkloadAutomationSecondaryProviderSettings(
					secondaryProviderSelectionDescribe.isNotUseLocalSecondaryProvider(), 
					secondaryProviderSelectionDescribe.isNotUseSecondaryProviderNameCriteria(), 
					secondaryProviderSelectionDescribe.getNameCriteria());
		}
		else {
			// These are the defaults when no describe is given: the local secondary provider is
			// not used, the name criteria are used, and no name criteria are set.
			return new WorkloadAutomationSecondaryProviderSettings(true, false, null);
		}
	}

	/**
	 * A missing describe defaults to LARGEST_FIRST. A present describe with a null selection
	 * throws NullPointerException in the switch.
	 */
	public static WorkloadAutomationConsumerSelectionSettings convertWorkloadAutomationConsumerSelectionSettings(
			WorkloadAutomationConsumerSelectionSettingsDescribe consumerSelectionSettingsDescribe) {
		if (consumerSelectionSettingsDescribe != null) {
			return new WorkloadAutomationConsumerSelectionSettings(
					convertConsumerSelection(consumerSelectionSettingsDescribe.getConsumerSelectionSettings()));
		}
		else {
			return new WorkloadAutomationConsumerSelectionSettings(WorkloadAutomationConsumerSelectionSettings.ConsumerSelectionSettings.LARGEST_FIRST);
		}
	}

	private static WorkloadAutomationConsumerSelectionSettings.ConsumerSelectionSettings convertConsumerSelection(
			WorkloadAutomationConsumerSelectionSettingsDescribe.ConsumerSelectionSettingsDescribe consumerSelectionDescribe) {
		switch (consumerSelectionDescribe) {
			case LARGEST_FIRST:
				return WorkloadAutomationConsumerSelectionSettings.ConsumerSelectionSettings.LARGEST_FIRST;
			case SMALLEST_FIRST:
				return WorkloadAutomationConsumerSelectionSettings.ConsumerSelectionSettings.SMALLEST_FIRST;
			default:
				throw new RuntimeException("Unknown consumer selection setting: "+consumerSelectionDescribe);
		}
	}

	/**
	 * A missing describe falls back to the no-argument constructor, so the headroom default comes
	 * from WorkloadAutomationMinimumHeadroomSettings.
	 */
	public static WorkloadAutomationMinimumHeadroomSettings convertWorkloadAutomationMinimumHeadroomSettings(
			WorkloadAutomationMinimumHeadroomSettingsDescribe minimumHeadroomSettingsDescribe) {
		if (minimumHeadroomSettingsDescribe != null) {
			return new WorkloadAutomationMinimumHeadroomSettings(
					minimumHeadroomSettingsDescribe.getMinimumHeadroomPercentThreshold());
		}
		else {
			return new WorkloadAutomationMinimumHeadroomSettings();
		}	
	}
	
	/**
	 * Only OR and AND are mapped. A null operator throws NullPointerException, and any other
	 * constant throws RuntimeException.
	 */
	private static LogicOperator convertLogicOperator(LogicOperatorDescribe logicOperatorDescribe) {
		switch (logicOperatorDescribe) {
			case OR:
				return LogicOperator.OR;
			case AND:
				return LogicOperator.AND;
			default:
				throw new RuntimeException("Unknown logic operator:"+logicOperatorDescribe);
		}
	}
	
	/**
	 * TOTAL and USABLE map one to one. Any constant not handled here ends in RuntimeException.
	 */
	private static CapacityDetermination convertCapacityDetermination(
			CapacityDeterminationDescribe capacityDeterminationDescribe) {
		switch (capacityDeterminationDescribe) {
			case TOTAL:
				return CapacityDetermination.TOTAL;
			case USABLE:
				return CapacityDetermination.USABLE;
			default:
				throw new RuntimeException("Unknown capacity determination:"+capacityDeterminationDescribe);
		}
	}

	/**
	 * LAST_KNOWN and CAPACITY_TREND map one to one. Any constant not handled here ends in
	 * RuntimeException.
	 */
	private static CapacityCalculationRule convertCapacityCalculationRule(
			CapacityCalculationRuleDescribe capacityCalculationRuleDescribe) {
		switch (capacityCalculationRuleDescribe) {
			case LAST_KNOWN:
				return CapacityCalculationRule.LAST_KNOWN;
			case CAPACITY_TREND:
				return CapacityCalculationRule.CAPACITY_TREND;
			default:
				throw new RuntimeException("Unknown capacity calculation rule:"+capacityCalculationRuleDescribe);
		}
	}
	
	/**
	 * RATIO and PERCENT map one to one. Any constant not handled here ends in RuntimeException.
	 */
	private static OverCommitKind convertOverCommitKind(OverCommitKindDescribe overCommitKindDescribe) {
		switch (overCommitKindDescribe) {
			case RATIO:
				return OverCommitKind.RATIO;
			case PERCENT:
				return OverCommitKind.PERCENT;
			default:
				throw new RuntimeException("Unknown over-commit kind:"+overCommitKindDescribe);
		}
	}
	
	/**
	 * A null describe list yields an empty list. Every policy built here gets the adapter kind key
	 * and its package map, converted with isImport false, stored in its settings under
	 * VMConstants.PACKAGE_RESOURCE_KIND_KEY.
	 */
	private static List<Policy> convertOotbPolicyDescribes(List<OotbPolicyDescribe> ootbPolicyDescribeList,
			List<ResourceKind> resourceKindList,
			List<CapacityDefinition> capacityDefinitionList,
			String adapterKindKey) {
		List<Policy> result = new ArrayList<>();
		if (ootbPolicyDescribeList != null) {
			for (OotbPolicyDescribe ootbPolicyDescribe : ootbPolicyDescribeList) {
				Policy ootbPolicy = convertPolicyDescribes(ootbPolicyDescribe.getPolicies(),
						resourceKindList,capacityDefinitionList, ootbPolicyDescribe.getId(),
						ootbPolicyDescribe.getKey(), ootbPolicyDescribe.getNameKey(),
						ootbPolicyDescribe.getVendorNameKey(), ootbPolicyDescribe.getParentPolicy());
				// set adapter kind of OOTB policy
				ootbPolicy.setAdapterKind(adapterKindKey);
				Map<PolicyElementType, PolicyElementBase> packageMap = convertPolicyPackageDescribe(ootbPolicyDescribe.getPackages(), adapterKindKey, false);
				ootbPolicy.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageMap);
				result.add(ootbPolicy);
			}
		}
		return result;
	}
	
	public static Map<PolicyElementType, PolicyElementBase> convertPolicyPackageDescribe(
			PolicyPackageDescribe policyPackageDescribe, String adapterKindKey, boolean isImport) {
		
		Map<PolicyElementType, PolicyElementBase> packageMap = new HashMap<>();
		// A null package describe yields an empty, writable map rather than null. Callers can add
		// to it without a null check.
		if (policyPackageDescribe == null) {
			return packageMap;
		}
		
		Map<String, Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>>> packageDescribeMap = policyPackageDescribe.getPackageDescribeMap();

		// Every lookup key is lowercased before the get, so this only matches if the describe map
		// is keyed in lowercase. A missing section passes null on to the converter, and an entry
		// is still put for PROBLEM.
		PackageSettings problemSettings = convertPolicyProblemSettings(packageDescribeMap.get("Alerts".toLowerCase()), adapterKindKey, isImport);
		((Map) packageMap).put(PolicyElementType.PROBLEM, problemSettings);

		Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> badgeSymptomDescribes = packageDescribeMap.get("BadgeSymptoms".toLowerCase());
		// Validation runs only when a BadgeSymptoms section exists. The converter on the next line
		// is called either way, so it also gets null.
		if (badgeSymptomDescribes != null) {
			validateBadgeSymptomDescribe(badgeSymptomDescribes);
		}
		PackageSettings symptomSettings = convertPolicyBadgeSymptomSettings(badgeSymptomDescribes, adapterKindKey);
			
		((Map) packageMap).put(PolicyElementType.SYMPTOM, symptomSettings);
		
		
		Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> symptomDescribes = packageDescribeMap.get("Symptoms".toLowerCase());
		// symptomSettings is already in packageMap under SYMPTOM, and this call is handed that
		// same object rather than building its own, so whatever it adds lands in that SYMPTOM
		// entry. Moving this call ahead of line 374 would leave it without the badge-symptom
		// settings to work on.
		convertPolicySymptomSettings(symptomSettings, symptomDescribes, adapterKindKey, isImport);
		
		PackageSettings metricSettings = convertPolicyMetricSettings(packageDescribeMap.get("Metrics".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.METRIC_ATTRIBUTE, metricSettings);
		
		// Super metrics go through the same converter as plain metrics but are stored under their
		// own element type, so the two never share an entry.
		PackageSettings superMetricSettings = convertPolicyMetricSettings(packageDescribeMap.get("SuperMetrics".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.SUPER_METRIC_ATTRIBUTE, superMetricSettings);
		
		PackageSettings customProfileSettings = convertPolicyCustomProfileSettings(packageDescribeMap.get("CustomProfiles".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.CUSTOM_PROFILE, customProfileSettings);
		
		return packageMap;
	}

}
