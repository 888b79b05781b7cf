package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.describe.IdleResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.IdleSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyDescribe;
import com.integrien.alive.common.adapter3.describe.PoweredOffSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.StressedResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.StressedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UnderusedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UsableCapacitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationSettingsDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.platform.api.model.policy.CapacityBufferResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.IdleResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.IdleSettings;
import com.vmware.vcops.platform.api.model.policy.OverCommitResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.PoweredOffSettings;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.StressedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.StressedSettings;
import com.vmware.vcops.platform.api.model.policy.UnderusedSettings;
import com.vmware.vcops.platform.api.model.policy.UsableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Turns adapter describe objects into platform policy model objects. Each describe field that is
 * null becomes a default setting, or is left out for out-of-the-box policies.
 */
public class DescribeConversionUtil {

    /**
     * Every identity field is passed as null. A null or empty describe list therefore yields null,
     * and settings are converted as non-OOTB, so every element type gets a value.
     */
    private static Policy convertPolicyDescribes(List<PolicyDescribe> policyDescribeList,
            List<ResourceKind> resourceKindList, List<CapacityDefinition> capacityDefinitionList) {
        return convertPolicyDescribes(policyDescribeList, resourceKindList, capacityDefinitionList , null, null, null, null, null);
    }

    /**
     * Returns null only when there is no name key and no describes. A policy with a name key but
     * no describes comes back without settings. A malformed id or parentPolicy makes
     * UUID.fromString throw IllegalArgumentException.
     */
    private static Policy convertPolicyDescribes(List<PolicyDescribe> policyDescribeList,
            List<ResourceKind> resourceKindList, List<CapacityDefinition> capacityDefinitionList, String id, String key, Integer nameKey, Integer vendorNameKey, String parentPolicy) {
        if (nameKey == null && (policyDescribeList == null || policyDescribeList.size() <= 0)) {
            return null;
        }

        Policy result = new Policy();
        if (id != null) {
            result.setId(UUID.fromString(id));
        }
        result.setOotbKey(key);
        result.setNameKey(nameKey);
        result.setVendorNameKey(vendorNameKey);
        if (parentPolicy != null) {
            result.setParentPolicyId(UUID.fromString(parentPolicy));
        }
        if (policyDescribeList != null && policyDescribeList.size() > 0) {
            // Having an id is what marks the policy as out-of-the-box. Such policies keep only the
            // settings their describes actually contain.
            result.setSettings(convertObjectTypeSettingMap(policyDescribeList, resourceKindList, capacityDefinitionList, id != null));
        }

        // Always false here, whatever the inputs.
        result.setDefaultPolicy(false);

        return result;
    }

    /**
     * Builds the settings map keyed by adapter kind plus resource kind. A null describe list gives
     * an empty map. When not OOTB, every element type is filled, and a null describe becomes that
     * element's default. When OOTB, only the elements whose describe is present are added.
     */
    public static Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> convertObjectTypeSettingMap(
            List<PolicyDescribe> policyDescribeList, List<ResourceKind> resourceKindList,
            List<CapacityDefinition> capacityDefinitionList, boolean isOOTB) {
        Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> result = new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>();
        if (policyDescribeList != null) {
            for (PolicyDescribe policyDescribe : policyDescribeList) {
                ResourceKindKey resourceKindKey = new ResourceKindKey(policyDescribe.getAdapterKind(),
                        policyDescribe.getResourceKind());
                Map<PolicyElementType, PolicyElementBase> settingMap = new HashMap<PolicyElementType, PolicyElementBase>();
                // For out-of-the-box policies only the settings present in the describe are converted
                if (resourceKindKey.equals(VMConstants.ALL_RESOURCE_KIND_KEY)) {
                    // The all-kinds key carries only workload automation elements and never needs
                    // a capacity definition. It always gets an entry in the result, which may be
                    // an empty map for OOTB.
                    if (!isOOTB || policyDescribe.getWorkloadAutomationSettingsDescribe() != null) {
                        WorkloadAutomationSettingsDescribe workloadAutomationSettings = policyDescribe.getWorkloadAutomationSettingsDescribe();
                        // Reaching this branch means the policy is not OOTB, since the enclosing
                        // check failed on the null describe. So all six workload automation
                        // elements get their defaults.
                        if (workloadAutomationSettings == null) {
                            if (!isOOTB) {
                                settingMap.put(PolicyElementType.WORKLOAD_CONSOLIDATION,
                                        convertWorkloadAutomationConsolidatedSettings(null));
                                settingMap.put(PolicyElementType.WORKLOAD_REBALACNCE,
                                        convertWorkloadAutomationRebalanceSettings(null));
                                settingMap.put(PolicyElementType.WORKLOAD_SECONDARY_PROVIDER,
                                        convertWorkloadAutomationChangeSecondaryProviderSettings(null));
                                settingMap.put(PolicyElementType.WORKLOAD_SECONDARY_PROVIDER_SELECTION,
                                        convertWorkloadAutomationSecondaryProviderSelectionSettings(null));
                                settingMap.put(PolicyElementType.WORKLOAD_CONSUMER_SELECTION,
                                        convertWorkloadAutomationConsumerSelectionSettings(null));
                                settingMap.put(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM,
                                        convertWorkloadAutomationMinimumHeadroomSettings(null));
                            }
                        } else {
                            if (!isOOTB || workloadAutomationSettings.getConsolidationSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_CONSOLIDATION,
                                        convertWorkloadAutomationConsolidatedSettings(workloadAutomationSettings.getConsolidationSettingsDescribe()));
                            }
                            if (!isOOTB || workloadAutomationSettings.getRebalanceSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_REBALACNCE,
                                        convertWorkloadAutomationRebalanceSettings(workloadAutomationSettings.getRebalanceSettingsDescribe()));
                            }
                            if (!isOOTB || workloadAutomationSettings.getChangeSecondaryProviderSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_SECONDARY_PROVIDER,
                                        convertWorkloadAutomationChangeSecondaryProviderSettings(workloadAutomationSettings.getChangeSecondaryProviderSettingsDescribe()));
                            }
                            if (!isOOTB || workloadAutomationSettings.getSecondaryProviderSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_SECONDARY_PROVIDER_SELECTION,
                                        convertWorkloadAutomationSecondaryProviderSelectionSettings(workloadAutomationSettings.getSecondaryProviderSettingsDescribe()));
                            }
                            if (!isOOTB || workloadAutomationSettings.getConsumerSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_CONSUMER_SELECTION,
                                        convertWorkloadAutomationConsumerSelectionSettings(workloadAutomationSettings.getConsumerSettingsDescribe()));
                            }
                            if (!isOOTB || workloadAutomationSettings.getMinimumHeadroomSettingsDescribe() != null) {
                                settingMap.put(PolicyElementType.WORKLOAD_MINIMUM_HEADROOM,
                                        convertWorkloadAutomationMinimumHeadroomSettings(workloadAutomationSettings.getMinimumHeadroomSettingsDescribe()));
                            }
                        }
                    }
                } else {
                    // A resource kind with no capacity definition, or whose definition yields no
                    // resource containers, is skipped. It gets no entry in the result at all, not
                    // even an empty map.
                    CapacityDefinition capacityDefinition = getCapacityDefinition(policyDescribe.getResourceKind(),
                            resourceKindList, capacityDefinitionList);
                    if (capacityDefinition == null) {
                        continue;
                    }
                    Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap = getResourceContainerSubResourceContainerMap(capacityDefinition);
                    if (resourceContainerSubResourceContainerMap == null
                            || resourceContainerSubResourceContainerMap.size() == 0) {
                        continue;
                    }
                    if (!isOOTB || policyDescribe.getStressedSettings() != null) {
                        settingMap.put(PolicyElementType.STRESSED,
                                convertStressedSettings(policyDescribe.getStressedSettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                    if (!isOOTB || policyDescribe.getUsableCapacitySettings() != null) {
                        settingMap.put(PolicyElementType.USABLE_CAPACITY,
                                convertUsableCapacitySettings(policyDescribe.getUsableCapacitySettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                    if (!isOOTB || policyDescribe.getWorkloadSettings() != null) {
                        settingMap.put(PolicyElementType.WORKLOAD,
                                convertWorkloadSettings(policyDescribe.getWorkloadSettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                    // Unlike the other container-based elements, this one also needs the adapter
                    // kind.
                    if (!isOOTB || policyDescribe.getCapacityTimeRemainingSettings() != null) {
                        settingMap.put(PolicyElementType.CAPACITY_TIME_REMAINING,
                                convertCapacityRemainingSettings(policyDescribe.getAdapterKind(),
                                        policyDescribe.getCapacityTimeRemainingSettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                    // Time settings do not depend on the resource containers or the capacity
                    // definition.
                    if (!isOOTB || policyDescribe.getTimeSettings() != null) {
                        settingMap.put(PolicyElementType.TIME, convertTimeSettings(policyDescribe
                                .getTimeSettings()));
                    }
                    // Only this converter receives isOOTB as well.
                    if (!isOOTB || policyDescribe.getReclaimableCapacitySettings() != null) {
                        settingMap.put(PolicyElementType.RECLAIMABLE_CAPACITY,
                                convertReclaimableCapacitySettings(policyDescribe.getReclaimableCapacitySettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition, isOOTB));
                    }
                    if (!isOOTB || policyDescribe.getDensitySettings() != null) {
                        settingMap.put(PolicyElementType.DENSITY,
                                convertDensitySettings(policyDescribe.getDensitySettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                }
                // Two describes with the same adapter and resource kind are not merged. The later
                // one replaces the earlier map.
                result.put(resourceKindKey, settingMap);
            }
        }
        return result;
    }

    /**
     * Looks up the capacity definition by resource kind key, then by that kind's capacity model
     * key. For example, kind "VM" with model "m1" returns the first definition whose key is "m1".
     * Null or empty lists give null. A null resourceKindKey throws a NullPointerException once
     * both lists are non-empty.
     */
    public static CapacityDefinition getCapacityDefinition(String resourceKindKey,
            List<ResourceKind> resourceKindList, List<CapacityDefinition> capacityDefinitionList) {
        if (resourceKindList == null || resourceKindList.size() == 0 || capacityDefinitionList == null
                || capacityDefinitionList.size() == 0) {
            return null;
        }

        for (ResourceKind resourceKind : resourceKindList) {
            if (resourceKindKey.equals(resourceKind.getKey())) {
                String capacityModel = resourceKind.getCapacityModel();
                if (capacityModel != null) {
                    for (CapacityDefinition capacityDefinition : capacityDefinitionList) {
                        if (capacityModel.equals(capacityDefinition.getKey())) {
                            return capacityDefinition;
                        }
                    }
                }
                // The search stops at the first resource kind with a matching key. If its model is
                // null or has no definition, later kinds with the same key are not tried.
                break;
            }
        }

        return null;
    }

    /**
     * Maps each resource container key to its model and to the key and model of each of its
     * sub-containers. capacityDefinition must not be null. A null container list gives an empty
     * map, which the caller treats as nothing to convert. If a container key appears twice, the
     * later container wins.
     */
    public static Map<String, ModelSubResourceContainerKeyModel> getResourceContainerSubResourceContainerMap(
            CapacityDefinition capacityDefinition) {
        Map<String, ModelSubResourceContainerKeyModel> result = new HashMap<String,
                ModelSubResourceContainerKeyModel>();

        List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
        if (resourceContainerList != null) {
            for (ResourceContainer resourceContainer : resourceContainerList) {
                String key = resourceContainer.getKey();
                String model = resourceContainer.getModel();
                // String arrays use identity equality, so this set never collapses two
                // sub-containers that have the same key and model.
                Set<String[]> subResourceContainerKeyModel = new HashSet<String[]>();

                List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                if (subResourceContainerList != null) {
                    for (ResourceContainer subResourceContainer : subResourceContainerList) {
                        // Index 0 holds the sub-container key and index 1 its model.
                        String[] keyModel = new String[2];
                        keyModel[0] = subResourceContainer.getKey();
                        keyModel[1] = subResourceContainer.getModel();
                        subResourceContainerKeyModel.add(keyModel);
                    }
                }
                result.put(key, new ModelSubResourceContainerKeyModel(model, subResourceContainerKeyModel));
            }
        }

        return result;
    }


    private static PoweredOffSettings convertPoweredOffSettings(PoweredOffSettingsDescribe poweredOffSettingsDescribe) {
        // A null describe gives a null filter threshold.
        return new PoweredOffSettings(poweredOffSettingsDescribe != null ? poweredOffSettingsDescribe
                .getFilterThreshold() : null);
    }

    /**
     * The settings list is built from the capacity definition before the describe's per-container
     * values are applied. Populating relies on that list already existing.
     */
    private static IdleSettings convertIdleSettings(IdleSettingsDescribe idleSettingsDescribe,
            Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
            CapacityDefinition capacityDefinition) {
        List<IdleResourceContainerSettings> idleResultList = new ArrayList<IdleResourceContainerSettings>();
        IdleResourceContainerSettings idleDefaultValue = new IdleResourceContainerSettings();
        buildPolicyResourceContainerSettingListWithDefaultValue(idleResultList, idleDefaultValue, capacityDefinition);

        if (idleSettingsDescribe != null) {
            Map<String, IdleResourceContainerSettings> idleResourceContainerMap = convertIdleResourceContainerSettings(idleSettingsDescribe);
            popolateResourceContainerSettingList(idleResourceContainerMap, idleResultList,
                    resourceContainerSubResourceContainerMap);

            return new IdleSettings(idleSettingsDescribe.getFilterThreshold(),
                    convertLogicOperator(idleSettingsDescribe.getLogicOperator()), idleResultList);
        } else {
            // With no describe, the filter threshold is null and the default logic operator is
            // used.
            return new IdleSettings(null, IdleSettings.DEFAULT_LOGIC_OPERATOR, idleResultList);
        }
    }

    /**
     * Copies hidden, enabled and idle threshold for each container key. A null source map gives an
     * empty result. A null entry value throws a NullPointerException.
     */
    private static Map<String, IdleResourceContainerSettings> convertIdleResourceContainerSettings(IdleSettingsDescribe idleSettingsDescribe) {
        Map<String, IdleResourceContainerSettings> result = new HashMap<String, IdleResourceContainerSettings>();

        Map<String, IdleResourceContainerSettingsDescribe> srcResourceContainerMap = idleSettingsDescribe
                .getResourceContainerSettingMap();
        if (srcResourceContainerMap != null) {
            for (Map.Entry<String, IdleResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap
                    .entrySet()) {
                IdleResourceContainerSettings resultValue = new IdleResourceContainerSettings();
                resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
                resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
                resultValue.setIdleThreshold(srcResourceContainerEntry.getValue().getIdleThreshold());

                result.put(srcResourceContainerEntry.getKey(), resultValue);
            }
        }

        return result;
    }

    private static UnderusedSettings convertUnderusedSettings(UnderusedSettingsDescribe underusedSettingsDescribe) {
        if (underusedSettingsDescribe != null) {
            return new UnderusedSettings(underusedSettingsDescribe.getRecommendedSizePercentThreshold(),
                    underusedSettingsDescribe.getUnderusedPercentThreshold(),
                    convertLogicOperator(underusedSettingsDescribe.getLogicOperator()));
        } else {
            // With no describe, the recommended size threshold is null, the underused threshold is
            // 1.0 and the default logic operator is used.
            return new UnderusedSettings(null, 1.0, UnderusedSettings.DEFAULT_LOGIC_OPERATOR);
        }
    }

    /**
     * Same order as the idle conversion: build the list from the capacity definition, then apply
     * the describe's container values. A null describe keeps the built list and uses the default
     * logic operator.
     */
    public static StressedSettings convertStressedSettings(StressedSettingsDescribe stressedSettingsDescribe,
            Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
            CapacityDefinition capacityDefinition) {
        List<StressedResourceContainerSettings> resultList = new ArrayList<StressedResourceContainerSettings>();
        StressedResourceContainerSettings defaultValue = new StressedResourceContainerSettings();
        buildPolicyResourceContainerSettingListWithDefaultValue(resultList, defaultValue, capacityDefinition);

        if (stressedSettingsDescribe != null) {
            Map<String, StressedResourceContainerSettings> resourceContainerMap = convertStressedResourceContainerSettings(stressedSettingsDescribe);
            popolateResourceContainerSettingList(resourceContainerMap, resultList,
                    resourceContainerSubResourceContainerMap);

            return new StressedSettings(convertLogicOperator(stressedSettingsDescribe.getLogicOperator()), resultList);
        } else {
            return new StressedSettings(StressedSettings.DEFAULT_LOGIC_OPERATOR, resultList);
        }
    }

    /**
     * Copies hidden, enabled, stressed percent threshold, SLA entire range and SLA duration for
     * each container key. A null source map gives an empty result.
     */
    private static Map<String, StressedResourceContainerSettings> convertStressedResourceContainerSettings(StressedSettingsDescribe stressedSettingsDescribe) {
        Map<String, StressedResourceContainerSettings> result = new HashMap<String, StressedResourceContainerSettings>();

        Map<String, StressedResourceContainerSettingsDescribe> srcResourceContainerMap = stressedSettingsDescribe
                .getResourceContainerSettingMap();
        if (srcResourceContainerMap != null) {
            for (Map.Entry<String, StressedResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap
                    .entrySet()) {
                StressedResourceContainerSettings resultValue = new StressedResourceContainerSettings();
                resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
                resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
                resultValue.setStressedPercentThreshold(srcResourceContainerEntry.getValue()
                        .getStressedPercentThreshold());
                resultValue.setSlaEntireRange(srcResourceContainerEntry.getValue().isSlaEntireRange());
                resultValue.setSlaDuration(srcResourceContainerEntry.getValue().getSlaDuration());

                result.put(srcResourceContainerEntry.getKey(), resultValue);
            }
        }

        return result;
    }

    /**
     * Builds two independent lists, capacity buffer and overcommit. Each is built from the
     * capacity definition and then populated from its own map, derived from the same describe.
     */
    public static UsableCapacitySettings convertUsableCapacitySettings(
            UsableCapacitySettingsDescribe usableCapacitySettingsDescribe,
            Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap,
            CapacityDefinition capacityDefinition) {
        List<CapacityBufferResourceContainerSettings> capacityBufferResultList =
                new ArrayList<CapacityBufferResourceContainerSettings>();
        List<OverCommitResourceContainerSettings> overCommitResultList =
                new ArrayList<OverCommitResourceContainerSettings>();
        CapacityBufferResourceContainerSettings capacityBufferDefaultValue =
                new CapacityBufferResourceContainerSettings();
        OverCommitResourceContainerSettings overCommitDefaultValue =
                new OverCommitResourceContainerSettings();
        buildPolicyResourceContainerSettingListWithDefaultValue(capacityBufferResultList, capacityBufferDefaultValue,
                capacityDefinition);
        buildPolicyResourceContainerSettingListWithDefaultValue(overCommitResultList, overCommitDefaultValue,
                capacityDefinition);

        if (usableCapacitySettingsDescribe != null) {
            Map<String, CapacityBufferResourceContainerSettings> capacityBufferResourceContainerMap =
                    convertCapacityBufferResourceContainerSettings(usableCapacitySettingsDescribe);
            Map<String, OverCommitResourceContainerSettings> overCommitResourceContainerMap =
                    convertOverCommitResourceContainerSettings(usableCapacitySettingsDescribe);

            popolateResourceContainerSettingList(capacityBufferResourceContainerMap, capacityBufferResultList,
                    resourceContainerSubResourceContainerMap);
            popolateResourceContainerSettingList(overCommitResourceContainerMap, overCommitResultList,
                    resourceContainerSubResourceContainerMap);

            return new UsableCapacitySettings(usableCapacitySettingsDescribe.isUseHA(),
                    convertCapacityCalculationRule(usableCapacitySettingsDescribe.getCapacityCalculationRule()),
                    capacityBufferResultList, overCommitResultList);
        } else {
            // With no describe, HA is used and the default capacity calculation rule applies.
            return new UsableCapacitySettings(true, UsableCapacitySettings.DEFAULT_CAPACITY_CALCULATION_RULE,
                    capacityBufferResultList, overCommitResultList);
        }
    }

    /**
     * Looks up the badge from the symptom id, then the criticality within that badge. A badge
     * missing from badgeSymptomMap throws a NullPointerException. A missing criticality returns
     * null.
     */
    public static String getPolicyBadgeSymptomId(SymptomData symptomData,
            Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, String>> badgeSymptomMap) {
        Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo = SymptomData.getBadgeSymptomInfoById(symptomData.getId());
        return badgeSymptomMap.get(badgeSymptomInfo.getfirst()).get(badgeSymptomInfo.getsecond());
    }

    /**
     * Pairs a resource container's model with the key and model of each of its sub-containers. The
     * constructor stores the given set itself, not a copy.
     */
    public static class ModelSubResourceContainerKeyModel {
        String model;
        Set<String[]> subResourceContainerKeyModelSet;

        public ModelSubResourceContainerKeyModel(String rcModel, Set<String[]> subResourceContainerKeyModelSet) {
            this.model = rcModel;
            this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
        }
    }

}
