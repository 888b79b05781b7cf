package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.describe.CapacityBufferResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityTimeRemainingResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityTimeRemainingSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.OverCommitResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.ReclaimableCapacitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.TimeSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UsableCapacitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadSettingsDescribe;
import com.integrien.alive.common.util.CopyUtil;
import com.vmware.vcops.platform.api.model.policy.BasePolicyResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityBufferResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingSettings;
import com.vmware.vcops.platform.api.model.policy.IdleSettings;
import com.vmware.vcops.platform.api.model.policy.OverCommitResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.PoweredOffSettings;
import com.vmware.vcops.platform.api.model.policy.ReclaimableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.TimeSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedSettings;
import com.vmware.vcops.platform.api.model.policy.UnderusedSettings;
import com.vmware.vcops.platform.api.model.policy.WasteSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DescribeConversionUtil {

	private static Map<String, CapacityBufferResourceContainerSettings> convertCapacityBufferResourceContainerSettings(UsableCapacitySettingsDescribe usableCapacitySettingsDescribe) {
		Map<String, CapacityBufferResourceContainerSettings> result = new HashMap<String, CapacityBufferResourceContainerSettings>();
		// A null source map gives an empty result, never null. Keys pass through unchanged.
		Map<String, CapacityBufferResourceContainerSettingsDescribe> srcResourceContainerMap = usableCapacitySettingsDescribe.getCapacityBufferResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Entry<String, CapacityBufferResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap.entrySet()) {
				CapacityBufferResourceContainerSettings resultValue = new CapacityBufferResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				resultValue.setCapacityBufferPercentThreshold(srcResourceContainerEntry.getValue().getCapacityBufferPercentThreshold());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}
	
	private static Map<String, OverCommitResourceContainerSettings> convertOverCommitResourceContainerSettings(UsableCapacitySettingsDescribe usableCapacitySettingsDescribe) {
		Map<String, OverCommitResourceContainerSettings> result = new HashMap<String, OverCommitResourceContainerSettings>();
		Map<String, OverCommitResourceContainerSettingsDescribe> srcResourceContainerMap = usableCapacitySettingsDescribe.getOverCommitResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Entry<String, OverCommitResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap.entrySet()) {
				OverCommitResourceContainerSettings resultValue = new OverCommitResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				// The overcommit kind is converted. The threshold and flags are copied as they
				// are.
				resultValue.setOverCommitkind(convertOverCommitKind(srcResourceContainerEntry.getValue().getOverCommitkind()));
				resultValue.setOverCommitThreshold(srcResourceContainerEntry.getValue().getOverCommitThreshold());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}

	/**
	 * Starts from defaults for every container in capacityDefinition, then overlays the describe's
	 * settings in phase order. A null describe gives the defaults only.
	 */
	public static WorkloadSettings convertWorkloadSettings(WorkloadSettingsDescribe workloadSettingsDescribe, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap, CapacityDefinition capacityDefinition) {
		List<WorkloadResourceContainerSettings> resultList = new ArrayList<WorkloadResourceContainerSettings>();
		WorkloadResourceContainerSettings defaultValue = new WorkloadResourceContainerSettings();
		buildPolicyResourceContainerSettingListWithDefaultValue(resultList, defaultValue, capacityDefinition);
		if (workloadSettingsDescribe != null) {
			Map<String, WorkloadResourceContainerSettings> resourceContainerMap = convertWorkloadResourceContainerSettings(workloadSettingsDescribe);
			popolateResourceContainerSettingList(resourceContainerMap, resultList, resourceContainerSubResourceContainerMap);
		} else {
			return new WorkloadSettings(resultList);
		}
		return new WorkloadSettings(resultList);
	}
	
	private static Map<String, WorkloadResourceContainerSettings> convertWorkloadResourceContainerSettings(WorkloadSettingsDescribe workloadSettingsDescribe) {
		Map<String, WorkloadResourceContainerSettings> result = new HashMap<String, WorkloadResourceContainerSettings>();
		// Keys are copied unchanged; they are the "container|sub|model" keys that
		// popolateResourceContainerSettingList splits later. A null source map gives an empty
		// result, never null.
		Map<String, WorkloadResourceContainerSettingsDescribe> srcResourceContainerMap = workloadSettingsDescribe.getResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Entry<String, WorkloadResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap.entrySet()) {
				WorkloadResourceContainerSettings resultValue = new WorkloadResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}
	
	/**
	 * Fills the list with one default entry per container of capacityDefinition, in definition
	 * order. Each entry holds default entries for its sub containers.
	 */
	private static <T> void buildPolicyResourceContainerSettingListWithDefaultValue(List<T> resourceContainerSettingList, T defaultValue, CapacityDefinition capacityDefinition) {
		// A null container list leaves resourceContainerSettingList unchanged.
		List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
		if (resourceContainerList != null) {
			for (ResourceContainer resourceContainer : resourceContainerList) {
				String key = resourceContainer.getKey();
				// Every container and sub container gets a deep copy, and defaultValue itself
				// never enters the list. T must extend BasePolicyResourceContainerSettings, or the
				// cast below throws ClassCastException.
				T resourceContainerSettings = (T)CopyUtil.deepCopy(defaultValue);
				((BasePolicyResourceContainerSettings)resourceContainerSettings).setKey(key);
				List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
				if (subResourceContainerList != null) {
					for (ResourceContainer subResourceContainer : subResourceContainerList) {
						String subKey = subResourceContainer.getKey();
						T subResourceContainerSettings = (T)CopyUtil.deepCopy(defaultValue);
						((BasePolicyResourceContainerSettings)subResourceContainerSettings).setKey(subKey);
						((BasePolicyResourceContainerSettings)resourceContainerSettings).addBaseSubResourceContainer((BasePolicyResourceContainerSettings)subResourceContainerSettings);
					}
				}
				resourceContainerSettingList.add(resourceContainerSettings);
			}
		}
	}
	
	// Setting keys have the form "resourceContainer|subResourceContainer|model"; they are applied in phase order (see isPhase).
	private static <T> void popolateResourceContainerSettingList(Map<String, T> settingMap, List<T> resultList, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap) {
		if (settingMap != null) {
			// Phases run in order so that a more specific key is applied after a less specific one
			// and overrides it, whatever order the HashMap gives its entries. For example "cpu||"
			// is applied before "cpu|vcpu|".
			for (int phase = 1; phase <= 4; phase++) {
				for (Entry<String, T> resourceContainerSetting : settingMap.entrySet()) {
					// The limit of 3 keeps trailing empty parts, so "cpu||" splits into ["cpu",
					// "", ""]. A key with fewer than two '|' separators gives a shorter array, and
					// isPhase then throws ArrayIndexOutOfBoundsException.
					String[] keys = resourceContainerSetting.getKey().split("\\|", 3);
					if (!isPhase(keys, phase)) {
						continue;
					}
					if (keys[1].length() == 0 && keys[2].length() == 0) {
						for (int rcIndex = 0; rcIndex < resultList.size(); rcIndex++) {
							BasePolicyResourceContainerSettings setting = (BasePolicyResourceContainerSettings)resultList.get(rcIndex);
							if(keys[0].equals(setting.getKey())) {
								// Each target gets its own deep copy, so no two entries in the
								// list share one settings object.
								T rcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
								BasePolicyResourceContainerSettings rcValue = (BasePolicyResourceContainerSettings)rcGenericValue;
								rcValue.setKey(keys[0]);
								rcValue.setHidden(rcValue.isHidden());
								// A container-only setting cascades, so every existing sub
								// container gets its own copy of the value below.
								rcValue.setCascaded(true);
								// set keeps the container at its original index, so the list order
								// still follows capacityDefinition.
								resultList.set(rcIndex, rcGenericValue);
								if(setting.getBaseSubResourceContainerList() != null) {
									for (BasePolicyResourceContainerSettings subResourceContainerSetting : setting.getBaseSubResourceContainerList()) {
										T srcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
										BasePolicyResourceContainerSettings srcValue = (BasePolicyResourceContainerSettings)srcGenericValue;
										srcValue.setKey(subResourceContainerSetting.getKey());
										// Sub container copies made by cascading are always
										// visible, whatever the hidden flag of the source setting.
										srcValue.setHidden(false);
										rcValue.addBaseSubResourceContainer(srcValue);
									}
								}
								// Only the first container with this key is replaced.
								break;
							}
							
						}
					} else if (keys[1].length() != 0) {
							// Keys of phase 3 and phase 4 both reach this branch, so the model
							// part of a phase 4 key is not consulted here. Only the first sub
							// container with the matching key is replaced.
							for (int rcIndex = 0; rcIndex < resultList.size(); rcIndex++) {
								BasePolicyResourceContainerSettings setting = (BasePolicyResourceContainerSettings)resultList.get(rcIndex);
								if(keys[0].equals(setting.getKey())) {
									if(setting.getBaseSubResourceContainerList() != null) {
										setting.setCascaded(false);
										for (int srcIndex = 0; srcIndex < setting.getBaseSubResourceContainerList().size(); srcIndex++) {
											BasePolicyResourceContainerSettings srcSetting = setting.getBaseSubResourceContainerList().get(srcIndex);
											if(keys[1].equals(srcSetting.getKey())) {
												T srcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
												BasePolicyResourceContainerSettings srcValue = (BasePolicyResourceContainerSettings)srcGenericValue;
												srcValue.setKey(keys[1]);
												srcValue.setHidden(srcValue.isHidden());
												setting.getBaseSubResourceContainerList().set(srcIndex, srcGenericValue);
												break;
											}
										}
									}
									break;
								}
							}
						} else {
							for (int rcIndex = 0; rcIndex < resultList.size(); rcIndex++) {
								BasePolicyResourceContainerSettings setting = (BasePolicyResourceContainerSettings)resultList.get(rcIndex);
								if (keys[0].equals(setting.getKey())) {
									boolean isDefaultModel = false;
									if("default".equals(keys[2])) {
										isDefaultModel = true;
									}
									if (resourceContainerSubResourceContainerMap != null) {
										// A model key needs an entry for keys[0] in this map. A
										// missing entry gives null, and the next line throws
										// NullPointerException.
										ModelSubResourceContainerKeyModel modelSubResourceContainerKeyModel = resourceContainerSubResourceContainerMap.get(keys[0]);
										// The model "default" also matches a container whose model
										// is null.
										if (keys[2].equals(modelSubResourceContainerKeyModel.model)
												|| (isDefaultModel && modelSubResourceContainerKeyModel.model == null)) {
											T rcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
											BasePolicyResourceContainerSettings rcValue = (BasePolicyResourceContainerSettings)rcGenericValue;
											rcValue.setKey(keys[0]);
											rcValue.setHidden(rcValue.isHidden());
											
											if(setting.getBaseSubResourceContainerList() != null) {
												for (BasePolicyResourceContainerSettings srcSetting : setting.getBaseSubResourceContainerList()) {
													// The existing sub container settings move over as
													// the same objects, not copies, so overrides from
													// earlier phases survive the replacement.
													rcValue.addBaseSubResourceContainer(srcSetting);
												}
											}
											resultList.set(rcIndex, rcGenericValue);
											
											// Later sub container overrides must land on the
											// object now held in resultList, not on the one it
											// replaced.
											setting = rcValue;
										}	
										// This runs even when the container's model did not match,
										// so the container stops being cascaded either way.
										setting.setCascaded(false);
										Set<String[]> subResourceContainerKeyModelSet = modelSubResourceContainerKeyModel.subResourceContainerKeyModelSet;
										if (subResourceContainerKeyModelSet != null) {
											for (String[] subResourceContainerKeyModel : subResourceContainerKeyModelSet) {
												// Each entry is {subKey, model}. A sub container
												// changes only when its model equals keys[2], or
												// when keys[2] is "default" and its model is null.
												if (!keys[2].equals(subResourceContainerKeyModel[1]) && (!isDefaultModel || subResourceContainerKeyModel[1] != null) ) {
													continue;
												}
												if(setting.getBaseSubResourceContainerList() != null) {
													for (int srcIndex = 0; srcIndex < setting.getBaseSubResourceContainerList().size(); srcIndex++) {
														BasePolicyResourceContainerSettings srcSetting = setting.getBaseSubResourceContainerList().get(srcIndex);
														if(subResourceContainerKeyModel[0].equals(srcSetting.getKey())) {
															T srcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
															BasePolicyResourceContainerSettings srcValue = (BasePolicyResourceContainerSettings)srcGenericValue;
															srcValue.setKey(subResourceContainerKeyModel[0]);
															srcValue.setHidden(srcValue.isHidden());
															setting.getBaseSubResourceContainerList().set(srcIndex, srcGenericValue);
															break;
														}
													}
												}
											}
										}
									}
								}
								
							}
						}
					}
				}
			}
		}
	
	// Phases: 1 = container only, 2 = container and model, 3 = container and sub container, 4 = all three parts set.
	private static boolean isPhase(String[] keys, int phase) {
		switch (phase) {
		case 1:
			if (keys[0].length() != 0 && keys[1].length() == 0 && keys[2].length() == 0) {
				return true;
			} else {
				return false;
			}
		case 2:
			if (keys[0].length() != 0 && keys[1].length() == 0 && keys[2].length() != 0) {
				return true;
			} else {
				return false;
			}
		case 3:
			if (keys[0].length() != 0 && keys[1].length() != 0 && keys[2].length() == 0) {
				return true;
			} else {
				return false;
			}
		case 4:
			if (keys[0].length() != 0 && keys[1].length() != 0 && keys[2].length() != 0) {
				return true;
			} else {
				return false;
			}
		// Only phases 1 to 4 exist. Any other value throws.
		default:
			throw new RuntimeException("Invalid phase for processing resource container keys:" + phase);
		}
	}
	
	/**
	 * Container settings are built the same way as in convertWorkloadSettings. A null describe
	 * also fixes the top-level values below.
	 */
	public static CapacityTimeRemainingSettings convertCapacityRemainingSettings(String adapterKind, CapacityTimeRemainingSettingsDescribe capacityRemainingSettingsDescribe, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap, CapacityDefinition capacityDefinition) {
		List<CapacityTimeRemainingResourceContainerSettings> resultList = new ArrayList<CapacityTimeRemainingResourceContainerSettings>();
		CapacityTimeRemainingResourceContainerSettings defaultValue = new CapacityTimeRemainingResourceContainerSettings();
		buildPolicyResourceContainerSettingListWithDefaultValue(resultList, defaultValue, capacityDefinition);
		if (capacityRemainingSettingsDescribe != null) {
			Map<String, CapacityTimeRemainingResourceContainerSettings> resourceContainerMap = convertCapacityTimeRemainingResourceContainerSettings(capacityRemainingSettingsDescribe);
			popolateResourceContainerSettingList(resourceContainerMap, resultList, resourceContainerSubResourceContainerMap);
		} else {
			// With no describe, this uses the default capacity determination, a provisioning time
			// threshold of 30.0, and useStress and includeCommittedProjects both true.
			return new CapacityTimeRemainingSettings(CapacityTimeRemainingSettings.DEFAULT_CAPACITY_DETERMINATION, 30.0, true, true, resultList);
		}
		return new CapacityTimeRemainingSettings(convertCapacityDetermination(capacityRemainingSettingsDescribe.getCapacityDetermination()),
				capacityRemainingSettingsDescribe.getProvisioningTimeThreshold(), capacityRemainingSettingsDescribe.isUseStress(),
				capacityRemainingSettingsDescribe.isIncludeCommittedProjects(), resultList);
	}
	
	private static Map<String, CapacityTimeRemainingResourceContainerSettings> convertCapacityTimeRemainingResourceContainerSettings(CapacityTimeRemainingSettingsDescribe capacityTimeRemainingSettingsDescribe) {
		Map<String, CapacityTimeRemainingResourceContainerSettings> result = new HashMap<String, CapacityTimeRemainingResourceContainerSettings>();
		// Same key handling as the workload converter. A null source map gives an empty map.
		Map<String, CapacityTimeRemainingResourceContainerSettingsDescribe> srcResourceContainerMap = capacityTimeRemainingSettingsDescribe.getResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Entry<String, CapacityTimeRemainingResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap.entrySet()) {
				CapacityTimeRemainingResourceContainerSettings resultValue = new CapacityTimeRemainingResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}
	
	public static TimeSettings convertTimeSettings(TimeSettingsDescribe timeSettingsDescribe) {
		if (timeSettingsDescribe != null) {
			return new TimeSettings(timeSettingsDescribe.isAllHoursAndDays(), timeSettingsDescribe.getDays(), timeSettingsDescribe.getStartHour(), timeSettingsDescribe.getEndHour(), timeSettingsDescribe.getDataRange());
		} else {
			// With no describe, this uses all hours and days, DEFAULT_DAYS, start hour 8, end hour
			// 18 and a data range of 30.
			return new TimeSettings(true, TimeSettings.DEFAULT_DAYS, 8, 18, 30);
		}
	}
	
	/**
	 * When isOOTB is false every part is built, and each converter gets null when the describe or
	 * its part is absent. When isOOTB is true, only the parts present in the describe are built
	 * and the rest stay null.
	 */
	public static ReclaimableCapacitySettings convertReclaimableCapacitySettings(ReclaimableCapacitySettingsDescribe reclaimableCapacitySettingsDescribe, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap, CapacityDefinition capacityDefinition, boolean isOOTB) {
		IdleSettings idleSettings = null;
		if (!isOOTB || (reclaimableCapacitySettingsDescribe != null && reclaimableCapacitySettingsDescribe.getIdleSettngs() != null)) {
			idleSettings = convertIdleSettings(reclaimableCapacitySettingsDescribe != null ? reclaimableCapacitySettingsDescribe.getIdleSettngs() : null, resourceContainerSubResourceContainerMap, capacityDefinition);
		}
		
		PoweredOffSettings poweredOffSettings = null;
		if (!isOOTB || (reclaimableCapacitySettingsDescribe != null && reclaimableCapacitySettingsDescribe.getPoweredOffSettngs() != null)) {
			poweredOffSettings = convertPoweredOffSettings(reclaimableCapacitySettingsDescribe != null ? reclaimableCapacitySettingsDescribe.getPoweredOffSettngs() : null);
		}
		
		UnderusedSettings underusedSettings = null;
		if (!isOOTB || (reclaimableCapacitySettingsDescribe != null && reclaimableCapacitySettingsDescribe.getUnderusedSettings() != null)) {
			underusedSettings = convertUnderusedSettings(reclaimableCapacitySettingsDescribe != null ? reclaimableCapacitySettingsDescribe.getUnderusedSettings() : null);
		}
		
		UnUsedSettings unUsedSettings = null;
		if (!isOOTB || (reclaimableCapacitySettingsDescribe != null && reclaimableCapacitySettingsDescribe.getUnUsedSettngs() != null)) {
			unUsedSettings = convertUnUsedSettings(reclaimableCapacitySettingsDescribe != null ? reclaimableCapacitySettingsDescribe.getUnUsedSettngs() : null, resourceContainerSubResourceContainerMap, capacityDefinition);
		}
		
		WasteSettings wasteSettings = null;
		if (!isOOTB || (reclaimableCapacitySettingsDescribe != null && reclaimableCapacitySettingsDescribe.getWasteSettings() != null)) {
			wasteSettings = convertWasteSettings(reclaimableCapacitySettingsDescribe != null ? reclaimableCapacitySettingsDescribe.getWasteSettings() : null, resourceContainerSubResourceContainerMap, capacityDefinition);
		}
		
		return new ReclaimableCapacitySettings(idleSettings, poweredOffSettings, underusedSettings, unUsedSettings, wasteSettings);
	}
	
	/**
	 * model is null for a container with no specific model, and the key model "default" matches
	 * that. Each array in the set is {subResourceContainerKey, model}. Arrays compare by identity,
	 * so two arrays with equal content both stay in the set.
	 */
	public static class ModelSubResourceContainerKeyModel {
		String model;
		Set<String[]> subResourceContainerKeyModelSet;
		
		public ModelSubResourceContainerKeyModel(String rcModel, Set<String[]> subResourceContainerKeyModelSet) {
			model = rcModel;
			this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
		}
	}
}
