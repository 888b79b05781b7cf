package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.adapter3.describe.LaunchConfigurationDescribe;
import com.integrien.alive.common.adapter3.describe.LaunchConfigurationsDescribe;
import com.integrien.alive.common.adapter3.describe.LicenseConfigDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyBadgeSymptomDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyCustomProfileDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyMetricDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyPackageEntryDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyProblemDescribe;
import com.integrien.alive.common.adapter3.describe.PolicySymptomDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindKeyDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.UiConfigurationMappingDescribe;
import com.integrien.alive.common.adapter3.describe.UrlVariableDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

public class DescribeConversionUtil {
   /** Class Logger. */
   private static final Logger logger = Logger.getLogger(DescribeConversionUtil.class);

   /**
    * The iteration order of these lists is the order in which badge symptom states and thresholds
    * are checked for each metric key.
    */
   private static final List<AlertCriticalityEnum> zeroIsCriticalSeverityList = new ArrayList<>();
   private static final List<AlertCriticalityEnum> zeroIsNotCriticalSeverityList = new ArrayList<>();

   /**
    * Checks every metric key's badge symptoms and removes, in place from the caller's sets, all
    * describes of any key that fails, so later conversion sees only the keys that passed. Nothing
    * is thrown; each rejection is only logged.
    */
   private static void validateBadgeSymptomDescribe(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> badgeSymptomSettings) {
      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> resourceKindMapEntry : badgeSymptomSettings.entrySet()) {
         String resourceKind = resourceKindMapEntry.getKey().getResourceKind();
         Set<PolicyPackageEntryDescribe> badgeSymptomDescribes = resourceKindMapEntry.getValue();

         // Groups describes per metric key and then per severity. A second describe with the same
         // key and severity replaces the first in this map.
         Map<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>> metricKeyMap = new HashMap<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>>();
         for (PolicyPackageEntryDescribe baseDescribe : badgeSymptomDescribes) {
            PolicyBadgeSymptomDescribe badgeSymptomDescribe = (PolicyBadgeSymptomDescribe) baseDescribe;
            String metricKey = badgeSymptomDescribe.getId();
            Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe> badgeSymptomDescribeMap = metricKeyMap.get(metricKey);
            if (badgeSymptomDescribeMap == null) {
               badgeSymptomDescribeMap = new HashMap<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>();
               metricKeyMap.put(metricKey, badgeSymptomDescribeMap);
            }

            badgeSymptomDescribeMap.put(badgeSymptomDescribe.getSeverity(), badgeSymptomDescribe);
         }

         for (Map.Entry<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>> entry : metricKeyMap.entrySet()) {
            String metricKey = entry.getKey();
            Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe> describes = entry.getValue();
            // A key must supply exactly as many distinct severities as zeroIsCriticalSeverityList
            // holds, otherwise all of its describes are dropped.
            if (describes.size() != zeroIsCriticalSeverityList.size()) {
               logger.error("Missing severity, metric key: " + metricKey);
               badgeSymptomDescribes.removeAll(describes.values());
               continue;
            }
            Badge badge = Badge.fromMetricKey(metricKey);
            if (badge == null) {
               logger.error("Invalid badge metric key: " + metricKey);
               badgeSymptomDescribes.removeAll(describes.values());
               continue;
            }

            List<PolicyBadgeSymptomDescribe> zeroIsCriticalBadgeList = new ArrayList<PolicyBadgeSymptomDescribe>();
            for (AlertCriticalityEnum severity : zeroIsCriticalSeverityList) {
               if (describes.get(severity) != null) {
                  zeroIsCriticalBadgeList.add(describes.get(severity));
               }
            }

            List<PolicyBadgeSymptomDescribe> zeroIsNotCriticalBadgeList = new ArrayList<PolicyBadgeSymptomDescribe>();
            for (AlertCriticalityEnum severity : zeroIsNotCriticalSeverityList) {
               if (describes.get(severity) != null) {
                  zeroIsNotCriticalBadgeList.add(describes.get(severity));
               }
            }

            // The on/off state is always checked in the zeroIsNotCritical order, whatever the
            // badge; only the threshold check below depends on the badge.
            if (!validateBadgeSymptomState(zeroIsNotCriticalBadgeList, resourceKind)) {
               badgeSymptomDescribes.removeAll(describes.values());
               continue;
            }

            // The badge decides the order in which thresholds must rise, so the same values can
            // pass for one badge and fail for another.
            List<PolicyBadgeSymptomDescribe> badgeList = null;
            if (badgeZeroIsCritical(badge)) {
               badgeList = zeroIsCriticalBadgeList;
            } else {
               badgeList = zeroIsNotCriticalBadgeList;
            }

            if (!validateBadgeSymptomThreshold(badgeList, resourceKind)) {
               badgeSymptomDescribes.removeAll(describes.values());
            }
         }
      }
   }

   /**
    * Enabled entries must come first in list order: once one is disabled, any later enabled entry
    * fails. For example on, on, off passes and on, off, on fails. An empty list passes.
    */
   private static boolean validateBadgeSymptomState(List<PolicyBadgeSymptomDescribe> badgeSymptomDescribes, String resourceKind) {
      boolean setOff = false;
      for (PolicyBadgeSymptomDescribe badgeSymptomDescribe : badgeSymptomDescribes) {
         if (badgeSymptomDescribe.isEnabled()) {
            if (setOff) {
               logger.error("Invalid badge symptom state: " + badgeSymptomDescribe.toString() + ", resourceKind=" + resourceKind);
               return false;
            }
         } else {
            setOff = true;
         }
      }
      return true;
   }

   /**
    * Thresholds of enabled entries must not fall in list order and start from a floor of 0.0. For
    * example 10, 20, 20 passes, while 10, 5 fails and a first value of -1 fails. Disabled entries
    * are skipped, and a null or unparsable value fails.
    */
   private static boolean validateBadgeSymptomThreshold(List<PolicyBadgeSymptomDescribe> badgeSymptomDescribes, String resourceKind) {
      double thresholdValue = 0.0;
      for (PolicyBadgeSymptomDescribe badgeSymptomDescribe : badgeSymptomDescribes) {
         if (badgeSymptomDescribe.isEnabled()) {
            try {
               String thresholdStr = badgeSymptomDescribe.getThreshold();
               if (thresholdStr == null) {
                  logger.error("Badge symptom threshold not set, resourceKind=" + resourceKind);
                  return false;
               }
               Double tmpThreshold = Double.parseDouble(thresholdStr);
               if (tmpThreshold < thresholdValue) {
                  logger.error("Invalid badge symptom threshold: " + badgeSymptomDescribe.toString() +
                               ", resourceKind=" + resourceKind);
                  return false;
               }
               thresholdValue = tmpThreshold;
            } catch (Exception e) {
               logger.error("Invalid badge threshold, val=" + badgeSymptomDescribe.getThreshold());
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Maps a tri-state flag: true to MANUAL_ENABLED, false to MANUAL_DISABLED, and null to a null
    * state, which leaves the setting unset.
    */
   private static ObjectState getObjectState(Boolean enabled) {
      ObjectState state = null;
      if (enabled != null) {
         if (enabled) {
            state = ObjectState.MANUAL_ENABLED;
         } else {
            state = ObjectState.MANUAL_DISABLED;
         }
      }
      return state;
   }

   private static PackageSettings convertPolicyProblemSettings(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> describeSettings, String adapterKindKey, boolean isImport) {
      // Convert Json describe object(from MP) to policy object
      PackageSettings packageSettings = new PackageSettings();
      if (describeSettings == null) {
         return packageSettings;
      }

      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> entry : describeSettings.entrySet()) {
         ResourceKindKey resourceKindKey = convertResourceKindKey(adapterKindKey, entry.getKey());
         Set<PolicyPackageEntryDescribe> describes = entry.getValue();
         for (PolicyPackageEntryDescribe baseDescribe : describes) {
            // Every entry in these sets must be a PolicyProblemDescribe, or the cast throws
            // ClassCastException.
            PolicyProblemDescribe describe = (PolicyProblemDescribe) baseDescribe;

            String problemId = describe.getId();
            // Outside import, ids not already in alert definition form are scoped by adapter kind.
            // For example adapter kind A and id P become AlertDefinition.constructId("A-P").
            // Import keeps the id as given.
            if (!isImport && !problemId.startsWith("AlertDefinition-")) {
               problemId = AlertDefinition.constructId(adapterKindKey + "-" + problemId);
            }

            ProblemData problemData = new ProblemData(problemId,
                                                      getObjectState(describe.isEnabled()),
                                                      getObjectState(describe.getAutomationState()));

            packageSettings.addOrUpdatePackageEntry(resourceKindKey, problemData);
         }
      }

      return packageSettings;
   }

   private static PackageSettings convertPolicyCustomProfileSettings(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> describeSettings, String adapterKindKey) {
      PackageSettings packageSettings = new PackageSettings();
      if (describeSettings == null) {
         return packageSettings;
      }

      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> entry : describeSettings.entrySet()) {
         ResourceKindKey resourceKindKey = convertResourceKindKey(adapterKindKey, entry.getKey());
         Set<PolicyPackageEntryDescribe> describes = entry.getValue();
         for (PolicyPackageEntryDescribe baseDescribe : describes) {
            PolicyCustomProfileDescribe describe = (PolicyCustomProfileDescribe) baseDescribe;

            PackageEntry packageEntry = new PackageEntry(describe.getId(),  getObjectState(describe.isEnabled()));

            packageSettings.addOrUpdatePackageEntry(resourceKindKey, packageEntry);
         }
      }

      return packageSettings;
   }

   /**
    * An adapter kind on the describe takes precedence; when it is null, the adapter kind of the
    * package being converted is used.
    */
   private static ResourceKindKey convertResourceKindKey(String adapterKind, ResourceKindKeyDescribe resourceKindKeyDescribe) {
      String tmpAdapterKind = resourceKindKeyDescribe.getAdapterKind();
      if (tmpAdapterKind == null) {
         tmpAdapterKind = adapterKind;
      }
      return new ResourceKindKey(tmpAdapterKind, resourceKindKeyDescribe.getResourceKind());
   }

   private static PackageSettings convertPolicyBadgeSymptomSettings(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> describeSettings, String adapterKindKey) {
      PackageSettings packageSettings = new PackageSettings();
      if (describeSettings == null) {
         return packageSettings;
      }

      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> entry : describeSettings.entrySet()) {
         ResourceKindKey resourceKindKey = convertResourceKindKey(adapterKindKey, entry.getKey());
         Set<PolicyPackageEntryDescribe> describes = entry.getValue();
         for (PolicyPackageEntryDescribe baseDescribe : describes) {
            PolicyBadgeSymptomDescribe describe = (PolicyBadgeSymptomDescribe) baseDescribe;

            // The badge symptom id is built from the resource kind, the metric key and the
            // severity, so each severity yields its own entry.
            String id = SymptomData.composeBadgeSymptomId(resourceKindKey, describe.getId(), describe.getSeverity());
            ObjectState state = getObjectState(describe.isEnabled());
            boolean overrideThreshold = false;
            SymptomDoubleThreshold threshold = null;
            // A threshold is only carried for enabled entries. A value that does not parse as a
            // double throws NumberFormatException out of this method, with no string fallback
            // here.
            if (ObjectState.MANUAL_ENABLED == state && describe.getThreshold() != null) {
               Double val = Double.parseDouble(describe.getThreshold());
               threshold = new SymptomDoubleThreshold(val);
               overrideThreshold = true;
            }

            SymptomData packageEntry = new SymptomData(id, state, overrideThreshold, threshold);
            packageSettings.addOrUpdatePackageEntry(resourceKindKey, packageEntry);
         }
      }

      return packageSettings;
   }

   /**
    * Adds entries into the given packageSettings instead of returning a new one, so it can merge
    * into settings built elsewhere.
    */
   private static void convertPolicySymptomSettings(PackageSettings packageSettings, Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> describeSettings,
         String adapterKindKey, boolean isImport) {
      // Convert Json describe object(from MP) to policy object
      if (describeSettings == null) {
         return;
      }

      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> entry : describeSettings.entrySet()) {
         ResourceKindKey resourceKindKey = convertResourceKindKey(adapterKindKey, entry.getKey());
         Set<PolicyPackageEntryDescribe> describes = entry.getValue();
         for (PolicyPackageEntryDescribe baseDescribe : describes) {
            PolicySymptomDescribe describe = (PolicySymptomDescribe) baseDescribe;

            String symptomId = describe.getId();
            if (!isImport) {
               // Outside import, the id is rebuilt from the adapter kind; import keeps the id
               // exactly as given.
               symptomId = constructSymptomId(adapterKindKey, symptomId);
            }
            ObjectState state = getObjectState(describe.isEnabled());
            boolean overrideThreshold = false;
            SymptomThreshold threshold = null;
            if (ObjectState.MANUAL_ENABLED == state) {
               String thresholdStr = describe.getThreshold();
               if (thresholdStr != null) {
                  // Numeric text becomes a double threshold and any other text is kept as a string
                  // threshold, so a non-null threshold of an enabled symptom always overrides.
                  try {
                     Double val = Double.parseDouble(thresholdStr);
                     threshold = new SymptomDoubleThreshold(val);
                     overrideThreshold = true;
                  } catch (Exception e) {
                     threshold = new SymptomStringThreshold(thresholdStr);
                     overrideThreshold = true;
                  }
               }
            }

            SymptomData packageEntry = new SymptomData(symptomId, state, overrideThreshold, threshold);
            packageSettings.addOrUpdatePackageEntry(resourceKindKey, packageEntry);
         }
      }
   }

   private static PackageSettings convertPolicyMetricSettings(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> describeSettings, String adapterKindKey) {
      PackageSettings packageSettings = new PackageSettings();
      if (describeSettings == null) {
         return packageSettings;
      }

      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> entry : describeSettings.entrySet()) {
         ResourceKindKey resourceKindKey = convertResourceKindKey(adapterKindKey, entry.getKey());
         Set<PolicyPackageEntryDescribe> describes = entry.getValue();
         for (PolicyPackageEntryDescribe baseDescribe : describes) {
            PolicyMetricDescribe describe = (PolicyMetricDescribe) baseDescribe;

            // The three flags are converted independently; each null flag leaves its own state
            // unset.
            ObjectState state = getObjectState(describe.isEnabled());
            ObjectState kpiState = getObjectState(describe.getKpiEnabled());
            ObjectState dtState = getObjectState(describe.getDtEnabled());
            MetricAttributeData packageEntry = new MetricAttributeData(describe.getId(), state, kpiState, dtState);
            packageSettings.addOrUpdatePackageEntry(resourceKindKey, packageEntry);
         }
      }

      return packageSettings;
   }

   /**
    * Plain holder of a model name and its sub resource container key arrays. Arrays in a Set are
    * compared by identity, so two arrays with equal contents are both kept.
    */
   public static class ModelSubResourceContainerKeyModel {
      String model;
      Set<String[]> subResourceContainerKeyModelSet;

      public ModelSubResourceContainerKeyModel(String rcModel, Set<String[]> subResourceContainerKeyModelSet) {
         this.model = rcModel;
         this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
      }
   }

    /**
     * Gets a fully-populated LaunchConfigurations object corresponding to the given
     * LaunchConfigurationsDescribe.
     *
     * @param launchConfigurations
     *            the specification for the launch configurations
     * @return a fully-populated LaunchConfigurations object.
     */
    public static LaunchConfigurations convertLaunchConfigurations(LaunchConfigurationsDescribe launchConfigurations) {
       List<LaunchConfiguration> launchConfigList = new ArrayList<LaunchConfiguration>();
       List<UiConfigurationMapping> mappingList = new ArrayList<UiConfigurationMapping>();

       // A null describe still yields a result, with empty launch configuration and mapping lists
       // rather than null ones.
       if (launchConfigurations != null) {
          for (LaunchConfigurationDescribe lcDescribe : launchConfigurations.getLaunchConfigurations()) {
             launchConfigList.add(convertLaunchConfiguration(lcDescribe));
          }

          for (UiConfigurationMappingDescribe uicmDescribe : launchConfigurations.getMappingConfigurations()) {
             UiConfigurationMapping mapping = new UiConfigurationMapping();
             mapping.setUiConfigKey(uicmDescribe.getUiConfigKey());
             mapping.setLaunchConfigKey(uicmDescribe.getLaunchConfigKey());
             mapping.setDisplayOrder(uicmDescribe.getDisplayOrder());
             mappingList.add(mapping);
          }
       }

       LaunchConfigurations result = new LaunchConfigurations();
       result.setLaunchConfigurations(launchConfigList);
       result.setMappingConfigurations(mappingList);

       return result;
    }

   private static LaunchConfiguration convertLaunchConfiguration(
         LaunchConfigurationDescribe lcDescribe) {
      LaunchConfiguration result = new LaunchConfiguration();
      result.setKey(lcDescribe.getKey());
      result.setAdapterKindExpression(lcDescribe.getAdapterKindExpression());
      result.setResourceKindExpression(lcDescribe.getResourceKindExpression());
      result.setAlertTypeExpression(lcDescribe.getAlertTypeExpression());
      result.setAlertSubtypeExpression(lcDescribe.getAlertSubtypeExpression());
      result.setActiveExpression(lcDescribe.getActiveExpression());
      result.setHostProtocol(lcDescribe.getHostProtocol());
      result.setUriTemplate(lcDescribe.getUriTemplate());
      result.setNameKey(lcDescribe.getNameKey());

      // Collected into a HashSet, so the order of URL variables in the describe is not kept.
      Set<UrlVariable> urlVariables = new HashSet<UrlVariable>();
      for (UrlVariableDescribe variableDescribe : lcDescribe.getUrlVariables()) {
         UrlVariable variable = new UrlVariable();
         variable.setName(variableDescribe.getName());
         variable.setExpression(variableDescribe.getExpression());
         urlVariables.add(variable);
      }
      result.setUrlVariables(urlVariables);

      return result;
   }

   private static ResourceKindKey convertToResourceKindKey(ResourceKindReferenceDescribe resourceKindDescribe) {
      if (resourceKindDescribe != null) {
         return new ResourceKindKey(resourceKindDescribe.getAdapterKind(), resourceKindDescribe.getResourceKind());
      }
      return null;
   }

   /**
    * Returns null, not an empty set, when the input is null or empty. A null element becomes a
    * null key in the set.
    */
   private static Set<ResourceKindKey> convertToSetOfResourceKindKey(Set<ResourceKindReferenceDescribe> resourceKindsDescribes) {
      Set<ResourceKindKey> resourceKindKeys = null;
      if (resourceKindsDescribes != null && !resourceKindsDescribes.isEmpty()) {
         resourceKindKeys = new HashSet<ResourceKindKey>(resourceKindsDescribes.size());
         for (ResourceKindReferenceDescribe resourceKindDescribe : resourceKindsDescribes) {
            resourceKindKeys.add(convertToResourceKindKey(resourceKindDescribe));
         }
      }
      return resourceKindKeys;
   }

   /**
    * Returns null for a null describe; the nested resource kind references are null when absent in
    * the describe.
    */
   public static LicenseConfig convertLicenseConfig(LicenseConfigDescribe licenseConfigDescribe) {
      LicenseConfig result = null;
      if (licenseConfigDescribe != null) {
         result = new LicenseConfig();
         result.setLicensibleResourceKind(convertToResourceKindKey(licenseConfigDescribe.getLicensibleResourceKind()));
         result.setAllowableResourceKinds(convertToSetOfResourceKindKey(licenseConfigDescribe.getAllowableResourceKinds()));
         result.setUsageCountingMethod(licenseConfigDescribe.getUsageCountingMethod());
         result.setUsageCountingMetric(licenseConfigDescribe.getUsageCountingMetric());
         result.setResourceForMetricPublishing(convertToResourceKindKey(licenseConfigDescribe.getResourceForMetricPublishing()));
      }
      return result;
   }
}
