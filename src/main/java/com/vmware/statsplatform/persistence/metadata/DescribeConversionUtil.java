package com.vmware.statsplatform.persistence.metadata;
import com.google.common.collect.Sets;
import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.AbstractSymptomSetDescribe;
import com.integrien.alive.common.adapter3.describe.ActionContextDescribe;
import com.integrien.alive.common.adapter3.describe.ActionContextFieldDescribe;
import com.integrien.alive.common.adapter3.describe.ActionDescribe;
import com.integrien.alive.common.adapter3.describe.ActionKindDescribe;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.BaseReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityBufferResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityCalculationRuleDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityDefinitionConfigDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityDeterminationDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityTimeRemainingResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityTimeRemainingSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.ClearEventDescribe;
import com.integrien.alive.common.adapter3.describe.ColumnDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoListDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoMapDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoSetDescribe;
import com.integrien.alive.common.adapter3.describe.CompositeSymptomSetDescribe;
import com.integrien.alive.common.adapter3.describe.ComputedMetricDescribe;
import com.integrien.alive.common.adapter3.describe.ComputedMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyListDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertySetDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyType;
import com.integrien.alive.common.adapter3.describe.ConsumptionCountUnitDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialFieldDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialKindDescribe;
import com.integrien.alive.common.adapter3.describe.CustomGroupMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.CustomProfileDescribe;
import com.integrien.alive.common.adapter3.describe.DensityResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.DensitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.DiscoveryDescribe;
import com.integrien.alive.common.adapter3.describe.DiscoveryParamDescribe;
import com.integrien.alive.common.adapter3.describe.EnumDescribe;
import com.integrien.alive.common.adapter3.describe.FaultStateDescribe;
import com.integrien.alive.common.adapter3.describe.FavoriteGroupDescribe;
import com.integrien.alive.common.adapter3.describe.HAConfigDescribe;
import com.integrien.alive.common.adapter3.describe.IdleResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.IdleSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.LaunchConfigurationDescribe;
import com.integrien.alive.common.adapter3.describe.LaunchConfigurationsDescribe;
import com.integrien.alive.common.adapter3.describe.LicenseConfigDescribe;
import com.integrien.alive.common.adapter3.describe.LogicOperatorDescribe;
import com.integrien.alive.common.adapter3.describe.MetadataDescribe;
import com.integrien.alive.common.adapter3.describe.MethodDescribe;
import com.integrien.alive.common.adapter3.describe.MethodResourceReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.MethodResultDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.NameDescribe;
import com.integrien.alive.common.adapter3.describe.OotbPolicyDescribe;
import com.integrien.alive.common.adapter3.describe.OverCommitKindDescribe;
import com.integrien.alive.common.adapter3.describe.OverCommitResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.ParameterDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyBadgeSymptomDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyCustomProfileDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyMetricDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyPackageDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyPackageEntryDescribe;
import com.integrien.alive.common.adapter3.describe.PolicyProblemDescribe;
import com.integrien.alive.common.adapter3.describe.PolicySymptomDescribe;
import com.integrien.alive.common.adapter3.describe.PowerStateDescribe;
import com.integrien.alive.common.adapter3.describe.PowerStateValueDescribe;
import com.integrien.alive.common.adapter3.describe.PoweredOffSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemEventDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemImpactDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemRecommendationDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemRecommendationsDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemStateDescribe;
import com.integrien.alive.common.adapter3.describe.ProfileMetricValueDescribe;
import com.integrien.alive.common.adapter3.describe.ReclaimableCapacitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.RecommendationDescribe;
import com.integrien.alive.common.adapter3.describe.RecommendedActionDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceAttributeDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceContainerDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceContextDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceGroupDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindKeyDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.ResourcePathDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoListDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoSetDescribe;
import com.integrien.alive.common.adapter3.describe.StressedResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.StressedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.StructKindDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceListDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceMapDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceSetDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceType;
import com.integrien.alive.common.adapter3.describe.SymptomConditionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomSetDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomStateDescribe;
import com.integrien.alive.common.adapter3.describe.TimeSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.TraversalSpecExtensionKindDescribe;
import com.integrien.alive.common.adapter3.describe.TraversalSpecKindDescribe;
import com.integrien.alive.common.adapter3.describe.UiConfigurationMappingDescribe;
import com.integrien.alive.common.adapter3.describe.UnUsedResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UnUsedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UnderusedSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.UnitDescribe;
import com.integrien.alive.common.adapter3.describe.UnitTypeDescribe;
import com.integrien.alive.common.adapter3.describe.UrlVariableDescribe;
import com.integrien.alive.common.adapter3.describe.UsableCapacitySettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WasteResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WasteSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationChangeSecondaryProviderSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationConsolidationSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationConsumerSelectionSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationMinimumHeadroomSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationRebalanceSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationSecondaryProviderSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadAutomationSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadResourceContainerSettingsDescribe;
import com.integrien.alive.common.adapter3.describe.WorkloadSettingsDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.integrien.alive.common.dt.DTSubtype;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.integrien.alive.common.util.CopyUtil;
import com.integrien.alive.common.util.Pair;
import com.integrien.alive.common.util.TraversalSpecUseType;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.recommendation.RecommendedActionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AbstractSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.CompositeSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.policy.BasePolicyResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityBufferResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityCalculationRule;
import com.vmware.vcops.platform.api.model.policy.CapacityDetermination;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.CapacityTimeRemainingSettings;
import com.vmware.vcops.platform.api.model.policy.DensityResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.DensitySettings;
import com.vmware.vcops.platform.api.model.policy.IdleResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.IdleSettings;
import com.vmware.vcops.platform.api.model.policy.LogicOperator;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.OverCommitKind;
import com.vmware.vcops.platform.api.model.policy.OverCommitResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.PoweredOffSettings;
import com.vmware.vcops.platform.api.model.policy.ReclaimableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.StressedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.StressedSettings;
import com.vmware.vcops.platform.api.model.policy.TimeSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.UnUsedSettings;
import com.vmware.vcops.platform.api.model.policy.UnderusedSettings;
import com.vmware.vcops.platform.api.model.policy.UsableCapacitySettings;
import com.vmware.vcops.platform.api.model.policy.WasteResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WasteSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationChangeSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsolidationSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationConsumerSelectionSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationMinimumHeadroomSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationRebalanceSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadAutomationSecondaryProviderSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadResourceContainerSettings;
import com.vmware.vcops.platform.api.model.policy.WorkloadSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.ProfileMetricValueData;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.DTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.DTSMCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.EventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTSMCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MessageEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MetricEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SmartThresholdCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that turn adapter describe objects into persistence metadata
 * objects.
 *
 * Static helpers that copy adapter describe objects into the persistence metadata types.
 * Collection converters return null for a null or empty input list, except the two traversal spec
 * converters, which always return a list that may be empty.
 *
 * Static helpers that convert describe objects into their persistence metadata counterparts,
 * including actions, methods, parameters, resource and action contexts, enums, metadata and
 * credentials.
 *
 * Static helpers converting between adapter describe objects and persisted definition data.
 * Invalid input is reported by throwing RuntimeException.
 *
 * Static helpers that convert symptom conditions and alert definitions between adapter describe
 * objects and the persistence and API models, localize names and export alert definitions to XML.
 *
 * Converts alert-definition and custom-profile model objects to their describe form and back.
 * Collection converters return null, not an empty collection, for null or empty input, and skip
 * null elements.
 *
 * Turns adapter describe objects into platform policy model objects. Each describe field that is
 * null becomes a default setting, or is left out for out-of-the-box policies.
 */
public class DescribeConversionUtil
{
	/**
	 * Used by the fault, symptom condition, recommendation and badge validation code. Several
	 * invalid inputs, such as a fault without a resource kind or a badge symptom group that fails
	 * validation, are only logged here and then dropped instead of raising an exception.
	 */
	private final static Logger logger = Logger.getLogger(DescribeConversionUtil.class);

	/**
	 * Returns null for a null describe. Otherwise it copies the scalar fields and hands each child
	 * section to its own converter. contentDescribeData may be null; the AdapterKind is then still
	 * built in full, but all symptom, alert, recommendation and traversal spec output is
	 * discarded. An exception from any nested converter, such as an unknown power state, an
	 * invalid symptom operator or an undeclared recommended action, propagates and aborts the
	 * whole adapter conversion.
	 */
	public static AdapterKind convertAdapterDescribe(AdapterDescribe adapterDescribe, ContentDescribeData contentDescribeData)
	{
		AdapterKind result = null;

		if (adapterDescribe != null)
		{
			result = new AdapterKind();
			result.setKey(adapterDescribe.getKey());
			result.setNameKey(adapterDescribe.getNameKey());
			result.setVersion(adapterDescribe.getVersion());
			result.setBuildVersion(adapterDescribe.getBuildVersion());
			// The revision is a fixed value written on every conversion; it is not read from the
			// describe.
			result.setRevision(33);
			result.setType(CommonConstants.AdapterKindType.fromType(adapterDescribe.getType()));
			result.setHandleMultiCollection(adapterDescribe.getHandleMultiCollection());
			result.setCredentialKinds(convertCredentialKinds(adapterDescribe.getCredentialKinds()));
			result.setActions(convertActions(adapterDescribe.getActions()));
			result.setMethods(convertMethods(adapterDescribe.getMethods()));
			result.setActionKinds(convertActionKinds(adapterDescribe.getActionKinds()));
			result.setResourceKinds(convertResourceKinds(adapterDescribe.getResourceKinds()));
			result.setStructKinds(convertStructKinds(adapterDescribe.getStructKinds()));
			result.setDiscoveryDescribes(convertDiscoveryDescribes(adapterDescribe.getDiscoveryDescribes()));
			result.setNamesMap(convertMultiLangNameDescribes(adapterDescribe.getNamesMap()));
			result.setFaults(convertFaultDescribes(adapterDescribe.getFaultStates()));
			generateSymptomsProblems(adapterDescribe.getFaultStates(), result, contentDescribeData);
			result.setCapacityDefinitions(convertCapacityDefinitions(adapterDescribe.getCapacityDefinitions()));
			result.setLicenseConfig(convertLicenseConfig(adapterDescribe.getLicenseConfig()));
			result.setUnitTypeDescribe(convertUnitTypeDefinitions(adapterDescribe.getUnitTypes()));
			result.setFavoriteGroupDescribe(convertFavoriteGroupDefinitions(adapterDescribe.getFavoriteGroups()));
			// Must come after setResourceKinds and setCapacityDefinitions. The policy converters
			// find each policy's capacity definition through these already-converted lists, and a
			// resource kind with no matching capacity definition gets no capacity settings at all.
			result.setPolicy(convertPolicyDescribes(adapterDescribe.getPolicies(), result.getResourceKinds(), result.getCapacityDefinitions()));
			// Out-of-the-box policies are converted from a separate describe list. Each also
			// receives its package settings, whose problem and symptom ids are prefixed with this
			// adapter key.
			result.setOotbPolicies(convertOotbPolicyDescribes(adapterDescribe.getOotbPolicies(), result.getResourceKinds(), result.getCapacityDefinitions(), adapterDescribe.getKey()));
			result.setLaunchConfigurations(convertLaunchConfigurations(adapterDescribe.getLaunchConfigurations()));
			result.setCustomGroupMetrics(convertCustomGroupMetrics(adapterDescribe.getCustomGroupMetrics()));

			// Everything inside this block only feeds the content holder. Skipping it when the
			// holder is null means declared symptoms, alerts and recommendations are neither
			// converted nor validated in that case.
			if (contentDescribeData != null)
			{
				contentDescribeData.setAkKey(adapterDescribe.getKey());
				contentDescribeData.setIsProblemDefinitionForceUpdate(adapterDescribe.isProblemDefinitionsForceUpdate());
				// Passes a null solution source and isImport false. Recommendation ids without the
				// Recommendation- prefix are therefore rewritten with the adapter key, and any
				// recommended action belonging to this adapter must be declared among its actions,
				// or a RuntimeException is thrown.
				contentDescribeData.addRecommendationKVData(convertRecommendations(adapterDescribe, null, adapterDescribe.getRecommendations(), false));
				// Symptom and alert ids are rewritten with the adapter key here as well; see
				// constructSymptomId and convertProblemDefinitionDescribes for the exact rules.
				contentDescribeData.addSymptomDefinitionData(convertSymptomDefinitionDescribes(adapterDescribe.getKey(), null, adapterDescribe.getSymptomDefinitions()));
				contentDescribeData.addAlertDefinitionData(convertProblemDefinitionDescribes(adapterDescribe.getKey(), null, adapterDescribe.getProblemDefinitions()));
				// Both traversal converters return an empty list rather than null, so these add
				// calls always receive a list.
				contentDescribeData.addTraversalSpecKinds(convertTravSpecKinds(adapterDescribe.getTravSpecDescribes()));
				contentDescribeData.addTraversalSpecExtensionKind(convertTravSpecExtensionKinds(adapterDescribe.getTravSpecExtnDescribes()));
			}
		}
		return result;
	}

	/**
	 * Null entries and entries without a key are dropped instead of being added as null. The
	 * result can therefore be an empty list when every entry is invalid, while a null or empty
	 * input returns null.
	 */
	public static List<UnitTypeDesc> convertUnitTypeDefinitions(final List<UnitTypeDescribe> unitTypes)
	{
		List<UnitTypeDesc> unitTypesPersistance = null;
		if (unitTypes != null && unitTypes.size() != 0)
		{
			unitTypesPersistance = new ArrayList<UnitTypeDesc>(unitTypes.size());
			for (UnitTypeDescribe unitTypeDesc : unitTypes)
			{
				// Skipped here so that every stored unit type has a key; its units are converted
				// with the same filtering rule.
				if (unitTypeDesc != null && unitTypeDesc.getKey() != null)
				{
					final UnitTypeDesc unitTypePersistance = new UnitTypeDesc();
					unitTypePersistance.setKey(unitTypeDesc.getKey());
					unitTypePersistance.setUnitDefinitions(convertUnitDefinitions(unitTypeDesc.getUnits()));
					unitTypesPersistance.add(unitTypePersistance);
				}
			}
		}

		return unitTypesPersistance;
	}

	/**
	 * Uses the same filtering rule as the unit types: only entries with a key are kept. The name
	 * key goes straight into the FavoriteGroupDesc constructor.
	 */
	public static List<FavoriteGroupDesc> convertFavoriteGroupDefinitions(final List<FavoriteGroupDescribe> favoriteGroups)
	{
		List<FavoriteGroupDesc> favoriteGroupsPersistence = null;
		if (favoriteGroups != null && !favoriteGroups.isEmpty())
		{
			favoriteGroupsPersistence = new ArrayList<FavoriteGroupDesc>(favoriteGroups.size());
			for (FavoriteGroupDescribe favoriteGroupDescribe : favoriteGroups)
			{
				if (favoriteGroupDescribe != null && favoriteGroupDescribe.getKey() != null)
				{
					// The name key may be null; only the key is required.
					final FavoriteGroupDesc favoriteGroupPersistence = new FavoriteGroupDesc(favoriteGroupDescribe.getKey(), favoriteGroupDescribe.getNameKey());
					favoriteGroupsPersistence.add(favoriteGroupPersistence);
				}
			}
		}

		return favoriteGroupsPersistence;
	}

	/**
	 * Copies key, name key, conversion factor and order for each unit that has a key. Order is
	 * stored as given; the list keeps input order and is not sorted by it.
	 */
	public static List<UnitDefinitionDesc> convertUnitDefinitions(final List<UnitDescribe> unitDefinitionsDesc)
	{
		List<UnitDefinitionDesc> unitDefinitionsPersistance = null;
		if (unitDefinitionsDesc != null && unitDefinitionsDesc.size() != 0)
		{
			unitDefinitionsPersistance = new ArrayList<UnitDefinitionDesc>(unitDefinitionsDesc.size());
			for (UnitDescribe unitDefinitinDesc : unitDefinitionsDesc)
			{
				if (unitDefinitinDesc != null && unitDefinitinDesc.getKey() != null)
				{
					final UnitDefinitionDesc unitDefinitionPersistance = new UnitDefinitionDesc();
					unitDefinitionPersistance.setKey(unitDefinitinDesc.getKey());
					unitDefinitionPersistance.setNameKey(unitDefinitinDesc.getNameKey());
					unitDefinitionPersistance.setConversionFactor(unitDefinitinDesc.getConversionFactor());
					// The order value is copied verbatim; any ordering by it happens outside this
					// converter.
					unitDefinitionPersistance.setOrder(unitDefinitinDesc.getOrder());
					unitDefinitionsPersistance.add(unitDefinitionPersistance);
				}
			}
		}

		return unitDefinitionsPersistance;
	}

	/**
	 * Unlike the unit converters, a null element is not skipped. convertMultiLangNameDescribe
	 * returns null for it and that null is added, so callers may see null entries in the list.
	 */
	public static List<LanguageNames> convertMultiLangNameDescribes(Collection<MultiLanguageDescriptionsDescribe> multiLanguageDescribes)
	{
		List<LanguageNames> result = null;
		if (multiLanguageDescribes != null && multiLanguageDescribes.size() != 0)
		{
			result = new ArrayList<LanguageNames>();
			for (MultiLanguageDescriptionsDescribe multiLanguageDescribe : multiLanguageDescribes)
			{
				// No null check here; see the method comment.
				result.add(convertMultiLangNameDescribe(multiLanguageDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param multiLanguageDescribe
	 * @return a LanguageNames which is converted from the given MultiLanguageDescriptionsDescribe
	 */
	public static LanguageNames convertMultiLangNameDescribe(MultiLanguageDescriptionsDescribe multiLanguageDescribe)
	{
		// Each language entry keeps its own version and its own name list. An empty name list
		// becomes null, not an empty list, through convertNameDescribes.
		LanguageNames result = null;
		if (multiLanguageDescribe != null)
		{
			result = new LanguageNames(multiLanguageDescribe.getLang());
			result.setVersion(multiLanguageDescribe.getVersion());
			result.setNames(convertNameDescribes(multiLanguageDescribe.getNames()));
		}

		return result;
	}

	/**
	 * A null NameDescribe becomes a null entry in the list, like the language list above.
	 */
	public static List<LocalizedName> convertNameDescribes(List<NameDescribe> nameDescribes)
	{
		List<LocalizedName> result = null;
		if (nameDescribes != null && nameDescribes.size() != 0)
		{
			result = new ArrayList<LocalizedName>();
			for (NameDescribe nameDescribe : nameDescribes)
			{
				result.add(convertNameDescribe(nameDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param nameDescribe
	 * @return a LocalizedName which is converted from the given NameDescribe
	 */
	public static LocalizedName convertNameDescribe(NameDescribe nameDescribe)
	{
		// All three values are passed as they are, so a null key or description yields a
		// LocalizedName with that field null.
		LocalizedName result = null;
		if (nameDescribe != null)
		{
			String shortDesc = nameDescribe.getShortDescription();
			String longDesc = nameDescribe.getLongDescription();
			Integer key = nameDescribe.getKey();
			result = new LocalizedName(shortDesc, longDesc, key);
		}

		return result;
	}

	/**
	 * A null element becomes a null entry; the discovery params of each element are converted with
	 * the same null and empty rules.
	 */
	public static List<Discovery> convertDiscoveryDescribes(List<DiscoveryDescribe> discDescribes)
	{
		List<Discovery> result = null;
		if (discDescribes != null && discDescribes.size() != 0)
		{
			result = new ArrayList<Discovery>();
			for (DiscoveryDescribe discDescribe : discDescribes)
			{
				result.add(convertDiscoveryDescribe(discDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param discDescribe
	 * @return a Discovery which is converted from the given DiscoveryDescribe
	 */
	public static Discovery convertDiscoveryDescribe(DiscoveryDescribe discDescribe)
	{
		// Returns null for a null describe. Otherwise key and name key are copied and the params
		// list goes through convertDiscoveryParams, which returns null when empty.
		Discovery result = null;
		if (discDescribe != null)
		{
			result = new Discovery();
			result.setKey(discDescribe.getKey());
			result.setNameKey(discDescribe.getNameKey());
			result.setDiscoveryKindParams(convertDiscoveryParams(discDescribe.getDiscoveryKindParams()));
		}

		return result;
	}

	/**
	 * Follows the common list rule: null or empty input gives null and null elements give null
	 * entries.
	 */
	public static List<DiscoveryParam> convertDiscoveryParams(List<DiscoveryParamDescribe> discParamDescribes)
	{
		List<DiscoveryParam> result = null;
		if (discParamDescribes != null && discParamDescribes.size() != 0)
		{
			result = new ArrayList<DiscoveryParam>();
			for (DiscoveryParamDescribe discParamDescribe : discParamDescribes)
			{
				result.add(convertDiscoveryParam(discParamDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param discParamDescribe
	 * @return a DiscoveryParam which is converted from the given
	 *         DiscoveryParamDescribe
	 */
	public static DiscoveryParam convertDiscoveryParam(DiscoveryParamDescribe discParamDescribe)
	{
		// The type string is resolved with DataType.fromName, passing STRING as the second
		// argument, whereas resource attributes pass FLOAT there. The enum flag is read through
		// isEnumarated, the name as it stands on the describe.
		DiscoveryParam result = null;
		if (discParamDescribe != null)
		{
			result = new DiscoveryParam();
			result.setKey(discParamDescribe.getKey());
			result.setNameKey(discParamDescribe.getNameKey());
			result.setDataType(CommonConstants.DataType.fromName(discParamDescribe.getType(), CommonConstants.DataType.STRING));
			result.setDefaultValue(discParamDescribe.getDefaultValue());
			result.setValregexp(discParamDescribe.getValregexp());
			result.setRequired(discParamDescribe.getRequired());
			result.setDisplayOrder(discParamDescribe.getDisplayOrder());
			result.setPassword(discParamDescribe.getPassword());
			result.setEnumerated(discParamDescribe.isEnumarated());
			result.setEnumLocalizedValueMap(discParamDescribe.getEnumLocalizedValueMap());
			result.setDefaultEnumValue(discParamDescribe.getDefaultEnumValue());
		}
		return result;
	}

	/**
	 * Each resource kind goes through convertResourceKind; a power state with an unknown state
	 * string in any of them throws and stops the whole list.
	 */
	public static List<ResourceKind> convertResourceKinds(List<ResourceKindDescribe> resKindDescribes)
	{
		List<ResourceKind> result = null;
		if (resKindDescribes != null && resKindDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKind>();
			for (ResourceKindDescribe resKindDescribe : resKindDescribes)
			{
				result.add(convertResourceKind(resKindDescribe));
			}
		}

		return result;
	}

	/**
	 * Converts every nested section through its own converter. A power state value with an unknown
	 * state string throws IllegalArgumentException from here.
	 */
	public static ResourceKind convertResourceKind(ResourceKindDescribe resKindDescribe)
	{
		ResourceKind result = null;
		if (resKindDescribe != null)
		{
			result = new ResourceKind();
			result.setType(CommonConstants.ResourceKindType.fromInt(resKindDescribe.getType()));
			// The sub type is optional: a null sub type stays null instead of going through
			// fromInt, while the type itself is always passed to fromInt.
			result.setSubType(resKindDescribe.getSubType() != null ? CommonConstants.ResourceKindSubtype.fromInt(resKindDescribe.getSubType().intValue()) : null);
			result.setKey(resKindDescribe.getKey());
			result.setNameKey(resKindDescribe.getNameKey());
			result.setSingleton(resKindDescribe.isSingleton());
			result.setUnmovable(resKindDescribe.isUnmovable());
			result.setCredentialKinds(resKindDescribe.getCredentialKinds());
			result.setCredentialRequired(resKindDescribe.isCredentialRequired());
			result.setShowTag(resKindDescribe.getShowTag());
			result.setDynamic(resKindDescribe.getDynamic());
			result.setResourceIdentifiers(convertIdentifiers(resKindDescribe.getResourceIdentifiers()));
			result.setResourceGroups(convertResGroups(resKindDescribe.getResourceGroups()));
			result.setResourceAttributes(convertResAttributes(resKindDescribe.getResourceAttributes()));
			result.setComputedMetrics(convertComputedMetrics(resKindDescribe.getComputedMetrics()));
			result.setPowerState(convertPowerState(resKindDescribe.getPowerState()));
			result.setCapacityModel(resKindDescribe.getCapacityModel());
			result.setDatatype(resKindDescribe.getDatatype());
			result.setConfigurationPropertyCollection(convertConfigurationPropertyCollection(resKindDescribe.getConfigurationPropertyCollection()));
			result.setConfigurationPropertyListCollection(convertConfigurationPropertyListCollection(resKindDescribe.getConfigurationPropertyListCollection()));
			result.setConfigurationPropertySetCollection(convertConfigurationPropertySetCollection(resKindDescribe.getConfigurationPropertySetCollection()));
			result.setResourceReferenceCollection(convertResourceReferenceCollection(resKindDescribe.getResourceReferenceCollection()));
			result.setStructReferenceCollection(convertStructReferenceCollection(resKindDescribe.getStructReferenceCollection()));
			result.setStructReferenceListCollection(convertStructReferenceListCollection(resKindDescribe.getStructReferenceListCollection()));
			result.setStructReferenceMapCollection(convertStructReferenceMapCollection(resKindDescribe.getStructReferenceMapCollection()));
			result.setStructReferenceSetCollection(convertStructReferenceSetCollection(resKindDescribe.getStructReferenceSetCollection()));
		}

		return result;
	}

	/**
	 * Used for resource kinds, nested child groups and custom group metrics alike.
	 */
	public static List<ResourceKindAttrGroup> convertResGroups(List<ResourceGroupDescribe> resGroupDescribes)
	{
		List<ResourceKindAttrGroup> result = null;
		if (resGroupDescribes != null && resGroupDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKindAttrGroup>();
			for (ResourceGroupDescribe resGroupDescribe : resGroupDescribes)
			{
				result.add(convertResGroup(resGroupDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param resGroupDescribe
	 * @return a ResourceKindAttrGroup which is converted from the given
	 *         ResourceGroupDescribe
	 */
	public static ResourceKindAttrGroup convertResGroup(ResourceGroupDescribe resGroupDescribe)
	{
		// Recursive: child groups go back through convertResGroups, so nesting depth is bounded
		// only by the input. The instance type passes STRING as fromName's second argument.
		ResourceKindAttrGroup result = null;
		if (resGroupDescribe != null)
		{
			result = new ResourceKindAttrGroup();
			result.setKey(resGroupDescribe.getKey());
			result.setNameKey(resGroupDescribe.getNameKey());
			result.setInstanced(resGroupDescribe.isInstanced());
			result.setValidation(resGroupDescribe.getValidation());
			result.setInstanceResourceId(resGroupDescribe.isInstanceResourceId());
			result.setInstanceNameKey(resGroupDescribe.getInstanceNameKey());
			result.setInstanceType(CommonConstants.DataType.fromName(resGroupDescribe.getInstanceType(), CommonConstants.DataType.STRING));
			// Child groups and child attributes are each null when absent or empty.
			result.setChildGroups(convertResGroups(resGroupDescribe.getChildGroups()));
			result.setChildAttributes(convertResAttributes(resGroupDescribe.getChildAttributes()));
		}

		return result;
	}

	/**
	 * Null elements become null entries; each attribute is converted independently.
	 */
	public static List<ResourceKindAttribute> convertResAttributes(List<ResourceAttributeDescribe> resAttrDescribes)
	{
		List<ResourceKindAttribute> result = null;
		if (resAttrDescribes != null && resAttrDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKindAttribute>();
			for (ResourceAttributeDescribe resAttrDescribe : resAttrDescribes)
			{
				result.add(convertResAttribute(resAttrDescribe));
			}
		}

		return result;
	}

	/**
	 * 
	 * @param resAttrDescribe
	 * @return a ResourceKindAttribute which is converted from the given
	 *         ResourceAttributeDescribe
	 */
	public static ResourceKindAttribute convertResAttribute(ResourceAttributeDescribe resAttrDescribe)
	{
		// The data type passes FLOAT as fromName's second argument, unlike identifiers and
		// discovery params, which pass STRING. Alert level and DT subtype are also looked up from
		// their raw describe values.
		ResourceKindAttribute result = null;
		if (resAttrDescribe != null)
		{
			result = new ResourceKindAttribute();
			result.setKey(resAttrDescribe.getKey());
			result.setNameKey(resAttrDescribe.getNameKey());
			result.setDataType(CommonConstants.DataType.fromName(resAttrDescribe.getDataType(), CommonConstants.DataType.FLOAT));
			result.setMinValue(resAttrDescribe.getMinValue());
			result.setMaxValue(resAttrDescribe.getMaxValue());
			result.setDefaultHighThreshold(resAttrDescribe.getDefaultHighThreshold());
			result.setDefaultLowThreshold(resAttrDescribe.getDefaultLowThreshold());
			result.setRated(resAttrDescribe.isRated());
			result.setDefaultMonitored(resAttrDescribe.isDefaultMonitored());
			result.setDashboardOrder(resAttrDescribe.getDashboardOrder());
			result.setDefaultAlertLevel(MetadataConstants.CriticalityLevel.fromLevel(resAttrDescribe.getDefaultAlertLevel()));
			result.setDiscrete(resAttrDescribe.isDiscrete());
			result.setImpact(resAttrDescribe.isImpact());
			result.setDtSubtype(DTSubtype.fromString(resAttrDescribe.getDtType()));
			result.setProperty(resAttrDescribe.isProperty());
			result.setKeyAttribute(resAttrDescribe.isKeyAttribute());
			result.setDerived(resAttrDescribe.isDerived());
			result.setExpression(resAttrDescribe.getExpression());
			result.setHidden(resAttrDescribe.isHidden());
			result.setUnitId(resAttrDescribe.getUnitId());
			result.setUnitNameKey(resAttrDescribe.getUnitNameKey());
			result.setFavoriteGroups(resAttrDescribe.getFavoriteGroups());
			result.setFavoriteInstances(resAttrDescribe.getFavoriteInstances());
			result.setIsKpi(resAttrDescribe.isKpi());
			result.setDtEnabled(resAttrDescribe.isDtEnabled());
		}
		return result;
	}

	/**
	 * Returns an empty ComputedMetrics, not null, when the describe exists but its map is null.
	 * Only the map values are used: each metric's key comes from the value itself, and every
	 * metric is added under the same first argument.
	 */
	public static ComputedMetrics convertComputedMetrics(ComputedMetricsDescribe computedMetricsDescribe)
	{
		ComputedMetrics result = null;
		if (computedMetricsDescribe != null)
		{
			result = new ComputedMetrics();
			Map<MetricKey, ComputedMetricDescribe> computedMetrics = computedMetricsDescribe.getComputedMetrics();
			if (computedMetrics != null)
			{
				for (ComputedMetricDescribe cmDescribe : computedMetrics.values())
				{
					ComputedMetric computedMetric = convertComputedMetric(cmDescribe);
					result.addComputedMetric("", computedMetric);
				}
			}
		}
		return result;
	}

	/**
	 * Null input returns null; otherwise the key is resolved through MetricKeyReferences and the
	 * expression copied unchanged.
	 */
	public static ComputedMetric convertComputedMetric(ComputedMetricDescribe cmDescribe)
	{
		ComputedMetric result = null;
		if (cmDescribe != null)
		{
			result = new ComputedMetric();
			MetricKey key = cmDescribe.getKey();
			key = MetricKeyReferences.getMetricKey(key);	// intern metric key
			result.setKey(key);
			result.setExpression(cmDescribe.getExpression());
		}

		return result;
	}

	/**
	 * The alias is resolved through MetricKeyReferences before construction. Each value goes
	 * through convertPowerStateValue, which throws on an unknown state, so one bad value fails the
	 * whole resource kind.
	 */
	public static PowerState convertPowerState(PowerStateDescribe powerStateDescribe)
	{
		PowerState result = null;
		if (powerStateDescribe != null)
		{
			MetricKey powerStateAlias = powerStateDescribe.getAlias();
			powerStateAlias = MetricKeyReferences.getMetricKey(powerStateAlias);	// intern metric key
			result = new PowerState(powerStateAlias);
			Set<PowerStateValueDescribe> powerStateValues = powerStateDescribe.getPowerStateValues();
			// A null value set leaves the power state without values instead of failing.
			if (powerStateValues != null)
			{
				for (PowerStateValueDescribe powerStateValueDescribe : powerStateValues)
				{
					PowerStateValue powerStateValue = convertPowerStateValue(powerStateValueDescribe);
					result.addPowerStateValue(powerStateValue);
				}
			}
		}

		return result;
	}

	/**
	 * Example: a state string for which PowerStateEnum.fromString returns null raises
	 * IllegalArgumentException naming that string; the value is never skipped.
	 */
	public static PowerStateValue convertPowerStateValue(PowerStateValueDescribe powerStateValueDescribe)
	{
		PowerStateValue result = null;
		if (powerStateValueDescribe != null)
		{
			String stateStr = powerStateValueDescribe.getState();
			PlatformConstants.PowerStateEnum powerStateEnum = PlatformConstants.PowerStateEnum.fromString(stateStr);
			if (powerStateEnum == null)
			{
				throw new IllegalArgumentException("no PowerStateEnum entry for state = " + stateStr);
			}
			result = new PowerStateValue(powerStateEnum, powerStateValueDescribe.getValue());
		}

		return result;
	}

	/**
	 * Null or empty input returns null through the early return; null elements become null
	 * entries.
	 */
	public static List<ResourceKindIdentifier> convertIdentifiers(
			List<ResourceIdentifierDescribe> resIdentDescribes) {

		List<ResourceKindIdentifier> result = null;

		if (resIdentDescribes == null || resIdentDescribes.size() == 0) {
			return result;
		}

		result = new ArrayList<ResourceKindIdentifier>();

		for (ResourceIdentifierDescribe resIdentDescribe : resIdentDescribes) {
			result.add(convertIdentifier(resIdentDescribe));
		}

		return result;
	}

	/**
	 * The type passes STRING as fromName's second argument, and the identifier kind is looked up
	 * with IdentifierType.fromType.
	 */
	public static ResourceKindIdentifier convertIdentifier(
			ResourceIdentifierDescribe resIdentDescribe) {

		ResourceKindIdentifier result = null;

		if (resIdentDescribe == null) {
			return result;
		}

		result = new ResourceKindIdentifier();

		result.setKey(resIdentDescribe.getKey());
		result.setNameKey(resIdentDescribe.getNameKey());

		result.setType(CommonConstants.DataType.fromName(resIdentDescribe.getType(),
				CommonConstants.DataType.STRING));
		result.setLength(resIdentDescribe.getLength());
		result.setRequired(resIdentDescribe.isRequired());
		result.setReadOnly(resIdentDescribe.isReadOnly());
		result.setHidden(resIdentDescribe.isHidden());
		result.setAdvanced(resIdentDescribe.isAdvanced());
		result.setDisplayOrder(resIdentDescribe.getDisplayOrder());
		result.setDefaultValue(resIdentDescribe.getDefaultValue());
		result.setEnumerated(resIdentDescribe.isEnumerated());
		result.setEnumLocalizedValueMap(resIdentDescribe
				.getEnumLocalizedValueMap());
		result.setDefaultEnumValue(resIdentDescribe.getDefaultEnumValue());
		result.setIdentType(CommonConstants.IdentifierType.fromType(resIdentDescribe
				.getIdentType()));

		return result;
	}

	/**
	 * Same contract as the other list converters; each element goes through convertActionKind.
	 */
	public static List<ActionKind> convertActionKinds(
			List<ActionKindDescribe> actionKindDescribes) {

		List<ActionKind> result = null;

		if (actionKindDescribes == null || actionKindDescribes.size() == 0) {
			return result;
		}

		result = new ArrayList<ActionKind>();

		for (ActionKindDescribe actionKindDescribe : actionKindDescribes) {
			result.add(convertActionKind(actionKindDescribe));
		}

		return result;
	}

	/**
	 * Null or empty input returns null; null elements become null entries.
	 */
	public static List<StructKind> convertStructKinds(
			List<StructKindDescribe> structKindDescribeCollection) {

		List<StructKind> result = null;

		if (structKindDescribeCollection == null
				|| structKindDescribeCollection.size() == 0) {
			return result;
		}

		result = new ArrayList<StructKind>();

		for (StructKindDescribe structKindDescribe : structKindDescribeCollection) {
			result.add(convertStructKind(structKindDescribe));
		}

		return result;
	}

	/**
	 * Struct kinds hold the same property and reference collections as resource kinds, plus base
	 * references, each converted with the shared helpers.
	 */
	public static StructKind convertStructKind(
			StructKindDescribe structKindDescribe) {

		StructKind result = null;

		if (structKindDescribe == null) {
			return result;
		}

		result = new StructKind();

		result.setDatatype(structKindDescribe.getDatatype());
		result.setBaseReferenceCollection(convertBaseReferenceCollection(structKindDescribe
				.getBaseReferenceCollection()));
		result.setConfigurationPropertyCollection(convertConfigurationPropertyCollection(structKindDescribe
				.getConfigurationPropertyCollection()));
		result.setConfigurationPropertyListCollection(convertConfigurationPropertyListCollection(structKindDescribe
				.getConfigurationPropertyListCollection()));
		result.setConfigurationPropertySetCollection(convertConfigurationPropertySetCollection(structKindDescribe
				.getConfigurationPropertySetCollection()));
		result.setResourceReferenceCollection(convertResourceReferenceCollection(structKindDescribe
				.getResourceReferenceCollection()));
		result.setStructReferenceCollection(convertStructReferenceCollection(structKindDescribe
				.getStructReferenceCollection()));
		result.setStructReferenceListCollection(convertStructReferenceListCollection(structKindDescribe
				.getStructReferenceListCollection()));
		result.setStructReferenceMapCollection(convertStructReferenceMapCollection(structKindDescribe
				.getStructReferenceMapCollection()));
		result.setStructReferenceSetCollection(convertStructReferenceSetCollection(structKindDescribe
				.getStructReferenceSetCollection()));

		return result;
	}

	/**
	 * Always returns a list, empty for null or empty input, because convertAdapterDescribe adds
	 * the result to contentDescribeData without a null check. Elements are not null-checked, so a
	 * null entry throws NullPointerException.
	 */
	public static List<TraversalSpecKind> convertTravSpecKinds(
			List<TraversalSpecKindDescribe> travSpecDescribes) {

		List<TraversalSpecKind> travSpecKinds = new ArrayList<TraversalSpecKind>();

		if (travSpecDescribes == null || travSpecDescribes.size() == 0) {
			return travSpecKinds;
		}

		for (TraversalSpecKindDescribe travSpecDesc : travSpecDescribes) {
			TraversalSpecKind travSpecKind = new TraversalSpecKind();

			travSpecKind.setName(travSpecDesc.getName());
			travSpecKind.setDescription(travSpecDesc.getDescription());
			travSpecKind.setFilterTypeStr(travSpecDesc.getFilterTypeStr());
			travSpecKind.setRootAdapterKind(travSpecDesc.getRootAdapterKind());
			travSpecKind.setRootResourceKind(travSpecDesc.getRootResourceKind());
			travSpecKind.setIconName(travSpecDesc.getIconName());
			travSpecKind.setNameKey(travSpecDesc.getNameKey());

			// Use types are stored by their toString values. A null set leaves useTypeStrs unset,
			// while an empty set produces an empty HashSet.
			if (travSpecDesc.getUseTypes() != null) {
				travSpecKind.setUseTypeStrs(new HashSet<String>());
				for (TraversalSpecUseType useType : travSpecDesc.getUseTypes()) {
					travSpecKind.getUseTypeStrs().add(useType.toString());
				}
			}

			if (travSpecDesc.getResourcePathDescribeSet() != null
					&& travSpecDesc.getResourcePathDescribeSet().size() != 0) {
				// The path set is created only when paths exist, so for a kind without paths
				// setResourcePathKinds is never called. The loop body does the same work as
				// convertToResourcePathKind.
				travSpecKind.setResourcePathKinds(new HashSet<ResourcePathKind>(
						5));
				for (ResourcePathDescribe resPathDesc : travSpecDesc
						.getResourcePathDescribeSet()) {
					ResourcePathKind resPathKind = new ResourcePathKind();
					resPathKind.setResourcePathString(resPathDesc
							.getResourcePathString());
					resPathKind.setTargetResources(resPathDesc
							.getTargetResources());
					resPathKind.setMaxPropogationLevelOfWildCard(resPathDesc
							.getMaxPropogationLevelOfWildCard());
					travSpecKind.getResourcePathKinds().add(resPathKind);
				}
			}

			travSpecKinds.add(travSpecKind);
		}

		return travSpecKinds;
	}

	/**
	 * Returns a list in every case, for the same reason as convertTravSpecKinds; null elements
	 * throw NullPointerException.
	 */
	public static List<TraversalSpecExtensionKind> convertTravSpecExtensionKinds(
			List<TraversalSpecExtensionKindDescribe> travSpecExtnDescribes) {

		List<TraversalSpecExtensionKind> travSpecExtnKinds = new ArrayList<TraversalSpecExtensionKind>();

		if (travSpecExtnDescribes == null || travSpecExtnDescribes.size() == 0) {
			return travSpecExtnKinds;
		}

		for (TraversalSpecExtensionKindDescribe travSpecExtnDesc : travSpecExtnDescribes) {
			TraversalSpecExtensionKind travSpecExtnKind = new TraversalSpecExtensionKind();

			travSpecExtnKind.setName(travSpecExtnDesc.getName());
			travSpecExtnKind.setDescription(travSpecExtnDesc.getDescription());
			travSpecExtnKind.setParentAdapterKind(travSpecExtnDesc
					.getParentAdapterKind());
			travSpecExtnKind.setParentTraversalSpecName(travSpecExtnDesc
					.getParentTraversalSpecName());
			travSpecExtnKind.setParentAnExtension(travSpecExtnDesc
					.isParentAnExtension());

			// Plain resource paths and per-extension path sets are filled independently, each only
			// when non-empty.
			if (travSpecExtnDesc.getResourcePaths() != null
					&& travSpecExtnDesc.getResourcePaths().size() != 0) {
				travSpecExtnKind
						.setResourcePathKinds(new HashSet<ResourcePathKind>(5));
				for (ResourcePathDescribe resPathDesc : travSpecExtnDesc
						.getResourcePaths()) {
					travSpecExtnKind.getResourcePathKinds().add(
							convertToResourcePathKind(resPathDesc));
				}
			}

			// Each map entry keeps its key and gets a fresh set of converted paths. An entry whose
			// value set is null throws NullPointerException in the inner loop.
			if (travSpecExtnDesc.getExtensionResourcePathsMap() != null
					&& travSpecExtnDesc.getExtensionResourcePathsMap().keySet()
							.size() != 0) {
				travSpecExtnKind
						.setExtensionResourcePathKinds(new HashMap<String, Set<ResourcePathKind>>());
				for (Map.Entry<String, Set<ResourcePathDescribe>> entry : travSpecExtnDesc
						.getExtensionResourcePathsMap().entrySet()) {
					Set<ResourcePathKind> resPathKinds = new HashSet<ResourcePathKind>();
					for (ResourcePathDescribe resPathDesc : entry.getValue()) {
						resPathKinds.add(convertToResourcePathKind(resPathDesc));
					}
					travSpecExtnKind.getExtensionResourcePathKinds().put(
							entry.getKey(), resPathKinds);
				}
			}

			travSpecExtnKinds.add(travSpecExtnKind);
		}

		return travSpecExtnKinds;
	}

	/**
	 * Shared by the extension kind converter; resPathDesc must be non-null.
	 */
	private static ResourcePathKind convertToResourcePathKind(
			ResourcePathDescribe resPathDesc) {
		ResourcePathKind resPathKind = new ResourcePathKind();
		resPathKind.setResourcePathString(resPathDesc.getResourcePathString());
		resPathKind.setTargetResources(resPathDesc.getTargetResources());
		resPathKind.setMaxPropogationLevelOfWildCard(resPathDesc
				.getMaxPropogationLevelOfWildCard());
		return resPathKind;
	}

	/**
	 * Null elements become null entries; only the datatype of each reference is copied.
	 */
	public static List<BaseReference> convertBaseReferenceCollection(
			List<BaseReferenceDescribe> baseReferenceDescribeCollection) {
		List<BaseReference> result = null;

		if ((null != baseReferenceDescribeCollection)
				&& (0 != baseReferenceDescribeCollection.size())) {
			result = new ArrayList<BaseReference>();

			for (BaseReferenceDescribe baseReferenceDescribe : baseReferenceDescribeCollection) {
				result.add(convertBaseReference(baseReferenceDescribe));
			}
		}

		return result;
	}

	public static BaseReference convertBaseReference(
			BaseReferenceDescribe baseReferenceDescribe) {

		BaseReference result = null;

		if (null != baseReferenceDescribe) {
			result = new BaseReference();
			result.setDatatype(baseReferenceDescribe.getDatatype());
		}

		return result;
	}

	/**
	 * Each element goes through convertConfigurationProperty, so null elements become null
	 * entries.
	 */
	public static List<ConfigurationProperty> convertConfigurationPropertyCollection(
			List<ConfigurationPropertyDescribe> configurationPropertyDescribeCollection) {
		List<ConfigurationProperty> result = null;

		if ((null != configurationPropertyDescribeCollection)
				&& (0 != configurationPropertyDescribeCollection.size())) {
			result = new ArrayList<ConfigurationProperty>();

			for (ConfigurationPropertyDescribe configurationPropertyDescribe : configurationPropertyDescribeCollection) {
				result.add(convertConfigurationProperty(configurationPropertyDescribe));
			}
		}

		return result;
	}

	/**
	 * The shared fields come from convertConfigurationPropertyType; only isKey is specific to a
	 * single property.
	 */
	public static ConfigurationProperty convertConfigurationProperty(
			ConfigurationPropertyDescribe configurationPropertyDescribe) {

		ConfigurationProperty result = null;

		if (null != configurationPropertyDescribe) {
			result = new ConfigurationProperty();

			convertConfigurationPropertyType(configurationPropertyDescribe,
					result);

			result.setIsKey(configurationPropertyDescribe.getIsKey());
		}

		return result;
	}

	/**
	 * Same list rule as the other configuration collections.
	 */
	public static List<ConfigurationPropertyList> convertConfigurationPropertyListCollection(
			List<ConfigurationPropertyListDescribe> configurationPropertyListDescribeCollection) {
		List<ConfigurationPropertyList> result = null;

		if ((null != configurationPropertyListDescribeCollection)
				&& (0 != configurationPropertyListDescribeCollection.size())) {
			result = new ArrayList<ConfigurationPropertyList>();

			for (ConfigurationPropertyListDescribe configurationPropertyListDescribe : configurationPropertyListDescribeCollection) {
				result.add(convertConfigurationPropertyList(configurationPropertyListDescribe));
			}
		}

		return result;
	}

	/**
	 * A list property carries no field beyond the shared ones.
	 */
	public static ConfigurationPropertyList convertConfigurationPropertyList(
			ConfigurationPropertyListDescribe configurationPropertyListDescribe) {

		ConfigurationPropertyList result = null;

		if (null != configurationPropertyListDescribe) {
			result = new ConfigurationPropertyList();

			convertConfigurationPropertyType(configurationPropertyListDescribe,
					result);
		}

		return result;
	}

	/**
	 * Same list rule as the other configuration collections.
	 */
	public static List<ConfigurationPropertySet> convertConfigurationPropertySetCollection(
			List<ConfigurationPropertySetDescribe> configurationPropertySetDescribeCollection) {
		List<ConfigurationPropertySet> result = null;

		if ((null != configurationPropertySetDescribeCollection)
				&& (0 != configurationPropertySetDescribeCollection.size())) {
			result = new ArrayList<ConfigurationPropertySet>();

			for (ConfigurationPropertySetDescribe configurationPropertySetDescribe : configurationPropertySetDescribeCollection) {
				result.add(convertConfigurationPropertySet(configurationPropertySetDescribe));
			}
		}

		return result;
	}

	/**
	 * A set property adds only isDupAllowed to the shared fields.
	 */
	public static ConfigurationPropertySet convertConfigurationPropertySet(
			ConfigurationPropertySetDescribe configurationPropertySetDescribe) {

		ConfigurationPropertySet result = null;

		if (null != configurationPropertySetDescribe) {
			result = new ConfigurationPropertySet();

			convertConfigurationPropertyType(configurationPropertySetDescribe,
					result);

			result.setIsDupAllowed(configurationPropertySetDescribe
					.getIsDupAllowed());
		}

		return result;
	}

	/**
	 * Null elements become null entries through convertResourceReference.
	 */
	public static List<ResourceReference> convertResourceReferenceCollection(
			List<ResourceReferenceDescribe> resourceReferenceDescribeCollection) {
		List<ResourceReference> result = null;

		if ((null != resourceReferenceDescribeCollection)
				&& (0 != resourceReferenceDescribeCollection.size())) {
			result = new ArrayList<ResourceReference>();

			for (ResourceReferenceDescribe resourceReferenceDescribe : resourceReferenceDescribeCollection) {
				result.add(convertResourceReference(resourceReferenceDescribe));
			}
		}

		return result;
	}

	/**
	 * This overload takes ResourceReferenceDescribe and copies the volatile flag. The
	 * MethodResourceReferenceDescribe overload further down does not, and Java picks between them
	 * by the argument's static type.
	 */
	public static ResourceReference convertResourceReference(
			ResourceReferenceDescribe resourceReferenceDescribe) {

		ResourceReference result = null;

		if (null != resourceReferenceDescribe) {
			result = new ResourceReference();

			result.setKey(resourceReferenceDescribe.getKey());
			result.setNameKey(resourceReferenceDescribe.getNameKey());
			result.setIsCollection(resourceReferenceDescribe.getIsCollection());
			result.setIsDeprecated(resourceReferenceDescribe.getIsDeprecated());
			result.setIsRequired(resourceReferenceDescribe.getIsRequired());
			result.setIsVolatile(resourceReferenceDescribe.getIsVolatile());
		}

		return result;
	}

	/**
	 * Same list rule as the configuration collections.
	 */
	public static List<StructReference> convertStructReferenceCollection(
			List<StructReferenceDescribe> structReferenceDescribeCollection) {
		List<StructReference> result = null;

		if ((null != structReferenceDescribeCollection)
				&& (0 != structReferenceDescribeCollection.size())) {
			result = new ArrayList<StructReference>();

			for (StructReferenceDescribe structReferenceDescribe : structReferenceDescribeCollection) {
				result.add(convertStructReference(structReferenceDescribe));
			}
		}

		return result;
	}

	/**
	 * Plain struct references add nothing to the shared struct fields.
	 */
	public static StructReference convertStructReference(
			StructReferenceDescribe structReferenceDescribe) {

		StructReference result = null;

		if (null != structReferenceDescribe) {
			result = new StructReference();

			convertStructReferenceType(structReferenceDescribe, result);
		}

		return result;
	}

	/**
	 * Same list rule as the configuration collections.
	 */
	public static List<StructReferenceList> convertStructReferenceListCollection(
			List<StructReferenceListDescribe> structReferenceListDescribeCollection) {
		List<StructReferenceList> result = null;

		if ((null != structReferenceListDescribeCollection)
				&& (0 != structReferenceListDescribeCollection.size())) {
			result = new ArrayList<StructReferenceList>();

			for (StructReferenceListDescribe structReferenceListDescribe : structReferenceListDescribeCollection) {
				result.add(convertStructReferenceList(structReferenceListDescribe));
			}
		}

		return result;
	}

	/**
	 * Struct reference lists add nothing to the shared struct fields.
	 */
	public static StructReferenceList convertStructReferenceList(
			StructReferenceListDescribe structReferenceListDescribe) {

		StructReferenceList result = null;

		if (null != structReferenceListDescribe) {
			result = new StructReferenceList();

			convertStructReferenceType(structReferenceListDescribe, result);
		}

		return result;
	}

	/**
	 * Same list rule as the configuration collections.
	 */
	public static List<StructReferenceSet> convertStructReferenceSetCollection(
			List<StructReferenceSetDescribe> structReferenceSetDescribeCollection) {
		List<StructReferenceSet> result = null;

		if ((null != structReferenceSetDescribeCollection)
				&& (0 != structReferenceSetDescribeCollection.size())) {
			result = new ArrayList<StructReferenceSet>();

			for (StructReferenceSetDescribe structReferenceSetDescribe : structReferenceSetDescribeCollection) {
				result.add(convertStructReferenceSet(structReferenceSetDescribe));
			}
		}

		return result;
	}

	/**
	 * Adds isDupAllowed to the shared struct fields.
	 */
	public static StructReferenceSet convertStructReferenceSet(
			StructReferenceSetDescribe structReferenceSetDescribe) {

		StructReferenceSet result = null;

		if (null != structReferenceSetDescribe) {
			result = new StructReferenceSet();

			convertStructReferenceType(structReferenceSetDescribe, result);

			result.setIsDupAllowed(structReferenceSetDescribe.getIsDupAllowed());
		}

		return result;
	}

	/**
	 * Same list rule as the configuration collections.
	 */
	public static List<StructReferenceMap> convertStructReferenceMapCollection(
			List<StructReferenceMapDescribe> structReferenceMapDescribeCollection) {
		List<StructReferenceMap> result = null;

		if ((null != structReferenceMapDescribeCollection)
				&& (0 != structReferenceMapDescribeCollection.size())) {
			result = new ArrayList<StructReferenceMap>();

			for (StructReferenceMapDescribe structReferenceMapDescribe : structReferenceMapDescribeCollection) {
				result.add(convertStructReferenceMap(structReferenceMapDescribe));
			}
		}

		return result;
	}

	/**
	 * Adds isDupAllowed and the collection key to the shared struct fields.
	 */
	public static StructReferenceMap convertStructReferenceMap(
			StructReferenceMapDescribe structReferenceMapDescribe) {

		StructReferenceMap result = null;

		if (null != structReferenceMapDescribe) {
			result = new StructReferenceMap();

			convertStructReferenceType(structReferenceMapDescribe, result);

			result.setIsDupAllowed(structReferenceMapDescribe.getIsDupAllowed());
			result.setCollectionKey(structReferenceMapDescribe.getCollectionKey());
		}

		return result;
	}

	/**
	 * Fills the fields that every configuration property variant shares. Both arguments must be
	 * non-null, which the three callers guarantee by checking the describe and creating the target
	 * first. Enum values go through convertEnums, so an empty enum list becomes null.
	 */
	public static void convertConfigurationPropertyType(
			ConfigurationPropertyType configurationPropertyType,
			ConfigurationPropertyBase configurationPropertyBase) {
		configurationPropertyBase.setKey(configurationPropertyType.getKey());
		configurationPropertyBase
				.setNameKey(configurationPropertyType.getNameKey());
		configurationPropertyBase.setDatatype(configurationPropertyType
				.getDatatype());
		configurationPropertyBase
				.setIsCaseSensitive(configurationPropertyType
						.getIsCaseSensitive());
		configurationPropertyBase.setIsDeprecated(configurationPropertyType
				.getIsDeprecated());
		configurationPropertyBase.setIsLink(configurationPropertyType
				.getIsLink());
		configurationPropertyBase.setIsLinkable(configurationPropertyType
				.getIsLinkable());
		configurationPropertyBase.setIsRequired(configurationPropertyType
				.getIsRequired());
		configurationPropertyBase.setIsVolatile(configurationPropertyType
				.getIsVolatile());
		configurationPropertyBase.setEnumCollection(convertEnums(configurationPropertyType
				.getEnumCollection()));
	}

	/**
	 * Plays the same role as convertConfigurationPropertyType for the four struct reference
	 * variants, but has no enum collection to copy.
	 */
	public static void convertStructReferenceType(
			StructReferenceType structReferenceType,
			StructReferenceBase structReferenceBase) {
		structReferenceBase.setKey(structReferenceType.getKey());
		structReferenceBase.setNameKey(structReferenceType.getNameKey());
		structReferenceBase.setDatatype(structReferenceType.getDatatype());
		structReferenceBase.setIsCaseSensitive(structReferenceType
				.getIsCaseSensitive());
		structReferenceBase
				.setIsDeprecated(structReferenceType.getIsDeprecated());
		structReferenceBase.setIsLink(structReferenceType.getIsLink());
		structReferenceBase.setIsLinkable(structReferenceType.getIsLinkable());
		structReferenceBase.setIsRequired(structReferenceType.getIsRequired());
		structReferenceBase.setIsVolatile(structReferenceType.getIsVolatile());
	}

	/**
	 * Builds the same EnumValue objects as convertEnumCollection. Configuration properties use
	 * this pair, while method infos use convertEnumCollection and convertEnumValue.
	 */
	public static List<EnumValue> convertEnums(
			List<EnumDescribe> enumDescribeCollection) {

		List<EnumValue> result = null;

		if (enumDescribeCollection == null
				|| enumDescribeCollection.size() == 0) {
			return result;
		}

		result = new ArrayList<EnumValue>();

		for (EnumDescribe enumDescribe : enumDescribeCollection) {
			result.add(convertEnum(enumDescribe));
		}

		return result;
	}

	/**
	 * Copies value and default flag; a null describe returns null.
	 */
	public static EnumValue convertEnum(EnumDescribe enumDescribe) {

		EnumValue result = null;

		if (enumDescribe == null) {
			return result;
		}

		result = new EnumValue();

		result.setValue(enumDescribe.getValue());
		result.setValueDefault(enumDescribe.getValueDefault());

		return result;
	}

    /**
     * Returns null for null input. The action methods go through convertActionMethods, which
     * returns null for a null or empty method list.
     */
    public static ActionKind convertActionKind(final ActionKindDescribe actionKindDescribe) {
        ActionKind result = null;

        // Validate input
        if (actionKindDescribe != null) {

            // Perform conversion
            result = new ActionKind();
            result.setDataType(actionKindDescribe.getDatatype());

            result.setAdapterEndpointExpression(actionKindDescribe.getAdapterEndpointExpression());
            result.setResourceEndpointExpression(actionKindDescribe.getResourceEndpointExpression());

            result.setActionMethods(convertActionMethods(actionKindDescribe.getMethodCollection()));
        }

        return result;
    }

    /**
     * Behaves exactly like convertMethods; this one serves action kind method collections.
     */
    public static List<ActionKindMethod> convertActionMethods(final List<MethodDescribe> methodDescribes) {
        List<ActionKindMethod> result = null;

        // Validate input
        if (methodDescribes != null && methodDescribes.size() != 0) {
            result = new ArrayList<>();

            for (MethodDescribe methodDescribe : methodDescribes) {
                result.add(convertActionMethod(methodDescribe));
            }
        }

        return result;
    }

    /**
     * Shared by action kind methods and adapter-level methods. Parameters, metadata, result and
     * columns each go through their own converter, and each of those returns null for a null or
     * empty input.
     */
    public static ActionKindMethod convertActionMethod(final MethodDescribe methodDescribe) {
        ActionKindMethod result = null;

        if (methodDescribe != null) {
            result = new ActionKindMethod();

            result.setKey(methodDescribe.getKey());
            result.setName(methodDescribe.getName());
            result.setNameKey(methodDescribe.getNameKey());

            result.setExecutable(methodDescribe.getExecutable());
            result.setExceptionCollection(methodDescribe.getExceptionCollection());

            result.setParameterCollection(convertActionParameters(methodDescribe.getParameterCollection()));
            result.setMetadataCollection(convertMetadataCollection(methodDescribe.getMetadataCollection()));
            result.setMethodResult(convertMethodResult(methodDescribe.getResult()));
            result.setColumnCollection(convertColumnCollection(methodDescribe.getColumnCollection()));

        }

        return result;
    }

    /**
     * A result may carry a resource reference and any of the seven simple or complex info shapes;
     * each absent one becomes null. The resource reference call resolves to the
     * MethodResourceReferenceDescribe overload through its static type.
     */
    public static MethodResult convertMethodResult(final MethodResultDescribe methodResultDescribe) {
        MethodResult result = null;

        if (methodResultDescribe != null) {
            result = new MethodResult();
            result.setIsRequired(methodResultDescribe.getIsRequired());
            result.setIsCaseSensitive(methodResultDescribe.getIsCaseSensitive());
            result.setIsDeprecated(methodResultDescribe.getIsDeprecated());
            result.setMethodResourceReference(convertResourceReference(methodResultDescribe.getResourceReference()));

            result.setSimpleMethodInfo(convertSimpleMethodInfo(methodResultDescribe.getSimpleMethodInfo()));
            result.setSimpleMethodInfoList(convertSimpleMethodInfoList(methodResultDescribe.getSimpleMethodInfoList()));
            result.setSimpleMethodInfoSet(convertSimpleMethodInfoSet(methodResultDescribe.getSimpleMethodInfoSet()));

            result.setComplexMethodInfo(convertComplexMethodInfo(methodResultDescribe.getComplexMethodInfo()));
            result.setComplexMethodInfoList(
                    convertComplexMethodInfoList(methodResultDescribe.getComplexMethodInfoList()));
            result.setComplexMethodInfoSet(convertComplexMethodInfoSet(methodResultDescribe.getComplexMethodInfoSet()));
            result.setComplexMethodInfoMap(convertComplexMethodInfoMap(methodResultDescribe.getComplexMethodInfoMap()));
        }
        return result;
    }

    /**
     * Null elements become null entries via convertMethodParameter.
     */
    public static List<MethodParameter> convertActionParameters(final List<ParameterDescribe> parameterDescribes) {
        List<MethodParameter> result = null;

        // Validate input
        if (parameterDescribes != null && parameterDescribes.size() != 0) {
            result = new ArrayList<>();

            for (ParameterDescribe resAttrDescribe : parameterDescribes) {
                result.add(convertMethodParameter(resAttrDescribe));
            }
        }

        return result;
    }

    /**
     * A parameter can take the same shapes as a method result; which ones are set depends only on
     * which describe parts are non-null.
     */
    public static MethodParameter convertMethodParameter(final ParameterDescribe parameterDescribe) {
        MethodParameter result = null;

        if (parameterDescribe != null) {
            result = new MethodParameter();

            result.setKey(parameterDescribe.getKey());
            result.setNameKey(parameterDescribe.getNameKey());
            result.setIsRequired(parameterDescribe.getIsRequired());
            result.setIsCaseSensitive(parameterDescribe.getIsCaseSensitive());
            result.setIsDeprecated(parameterDescribe.getIsDeprecated());

            result.setMethodResourceReference(convertResourceReference(parameterDescribe.getResourceReference()));
            result.setSimpleMethodInfo(convertSimpleMethodInfo(parameterDescribe.getSimpleMethodInfo()));
            result.setSimpleMethodInfoList(convertSimpleMethodInfoList(parameterDescribe.getSimpleMethodInfoList()));
            result.setSimpleMethodInfoSet(convertSimpleMethodInfoSet(parameterDescribe.getSimpleMethodInfoSet()));

            result.setComplexMethodInfo(convertComplexMethodInfo(parameterDescribe.getComplexMethodInfo()));
            result.setComplexMethodInfoList(convertComplexMethodInfoList(parameterDescribe.getComplexMethodInfoList()));
            result.setComplexMethodInfoSet(convertComplexMethodInfoSet(parameterDescribe.getComplexMethodInfoSet()));
            result.setComplexMethodInfoMap(convertComplexMethodInfoMap(parameterDescribe.getComplexMethodInfoMap()));

        }

        return result;
    }

    /**
     * Overload for method parameters and results. Unlike the ResourceReferenceDescribe overload it
     * copies no volatile flag.
     */
    public static MethodResourceReference convertResourceReference(final MethodResourceReferenceDescribe resourceReferenceDescribe) {
        MethodResourceReference result = null;

        if (resourceReferenceDescribe != null) {
            result = new MethodResourceReference();

            result.setKey(resourceReferenceDescribe.getKey());
            result.setNameKey(resourceReferenceDescribe.getNameKey());
            result.setIsRequired(resourceReferenceDescribe.getIsRequired());
            result.setIsCollection(resourceReferenceDescribe.getIsCollection());
            result.setIsDeprecated(resourceReferenceDescribe.getIsDeprecated());
        }

        return result;
    }

    /**
     * The key flag and datatype are copied. Enum values go through convertEnumCollection and
     * metadata through convertMetadataCollection, both null when empty.
     */
    public static SimpleMethodInfo convertSimpleMethodInfo(final SimpleMethodInfoDescribe simpleMethodInfoDescribe) {
        SimpleMethodInfo result = null;

        if (simpleMethodInfoDescribe != null) {
            result = new SimpleMethodInfo();

            result.setIsKey(simpleMethodInfoDescribe.getIsKey());
            result.setDataType(simpleMethodInfoDescribe.getDatatype());
            result.setEnumCollection(convertEnumCollection(simpleMethodInfoDescribe.getEnumCollection()));
            result.setMetadataCollection(convertMetadataCollection(simpleMethodInfoDescribe.getMetadataCollection()));
        }

        return result;
    }

    /**
     * Like the simple info, but without the key flag.
     */
    public static SimpleMethodInfoList convertSimpleMethodInfoList(final SimpleMethodInfoListDescribe simpleMethodInfoListDescribe) {
        SimpleMethodInfoList result = null;

        if (simpleMethodInfoListDescribe != null) {
            result = new SimpleMethodInfoList();
            result.setDataType(simpleMethodInfoListDescribe.getDatatype());
            result.setEnumCollection(convertEnumCollection(simpleMethodInfoListDescribe.getEnumCollection()));
            result.setMetadataCollection(convertMetadataCollection(simpleMethodInfoListDescribe.getMetadataCollection()));
        }

        return result;
    }

    /**
     * Adds isDupAllowed to the simple list fields.
     */
    public static SimpleMethodInfoSet convertSimpleMethodInfoSet(final SimpleMethodInfoSetDescribe simpleMethodInfoSetDescribe) {
        SimpleMethodInfoSet result = null;

        if (simpleMethodInfoSetDescribe != null) {
            result = new SimpleMethodInfoSet();
            result.setDataType(simpleMethodInfoSetDescribe.getDatatype());
            result.setEnumCollection(convertEnumCollection(simpleMethodInfoSetDescribe.getEnumCollection()));
            result.setMetadataCollection(convertMetadataCollection(simpleMethodInfoSetDescribe.getMetadataCollection()));
            result.setIsDupAllowed(simpleMethodInfoSetDescribe.getIsDupAllowed());
        }

        return result;
    }

    /**
     * Complex infos carry only a datatype and metadata, with no enum values.
     */
    public static ComplexMethodInfo convertComplexMethodInfo(final ComplexMethodInfoDescribe complexMethodInfoDescribe) {
        ComplexMethodInfo result = null;

        if (complexMethodInfoDescribe != null) {
            result = new ComplexMethodInfo();
            result.setDataType(complexMethodInfoDescribe.getDatatype());
            result.setMetadataCollection(convertMetadataCollection(complexMethodInfoDescribe.getMetadataCollection()));
        }

        return result;
    }

    /**
     * Same fields as the complex info.
     */
    public static ComplexMethodInfoList convertComplexMethodInfoList(final ComplexMethodInfoListDescribe complexMethodInfoListDescribe) {
        ComplexMethodInfoList result = null;

        if (complexMethodInfoListDescribe != null) {
            result = new ComplexMethodInfoList();
            result.setDataType(complexMethodInfoListDescribe.getDatatype());
            result.setMetadataCollection(convertMetadataCollection(complexMethodInfoListDescribe.getMetadataCollection()));
        }

        return result;
    }

    /**
     * Adds isDupAllowed to the complex info fields.
     */
    public static ComplexMethodInfoSet convertComplexMethodInfoSet(final ComplexMethodInfoSetDescribe complexMethodInfoSetDescribe) {
        ComplexMethodInfoSet result = null;

        if (complexMethodInfoSetDescribe != null) {
            result = new ComplexMethodInfoSet();
            result.setDataType(complexMethodInfoSetDescribe.getDatatype());
            result.setMetadataCollection(convertMetadataCollection(complexMethodInfoSetDescribe.getMetadataCollection()));
            result.setIsDupAllowed(complexMethodInfoSetDescribe.getIsDupAllowed());
        }

        return result;
    }

    /**
     * Adds isDupAllowed and the collection key to the complex info fields.
     */
    public static ComplexMethodInfoMap convertComplexMethodInfoMap(final ComplexMethodInfoMapDescribe complexMethodInfoMapDescribe) {
        ComplexMethodInfoMap result = null;

        if (complexMethodInfoMapDescribe != null) {
            result = new ComplexMethodInfoMap();
            result.setDataType(complexMethodInfoMapDescribe.getDatatype());
            result.setMetadataCollection(convertMetadataCollection(complexMethodInfoMapDescribe.getMetadataCollection()));
            result.setIsDupAllowed(complexMethodInfoMapDescribe.getIsDupAllowed());
            result.setCollectionKey(complexMethodInfoMapDescribe.getCollectionKey());
        }

        return result;
    }

    /**
     * Conversion of column from describe to entity-model
     */
    public static MethodColumn convertMethodColumn(final ColumnDescribe columnDescribe) {
        // Every field is copied as given. A null describe returns null, which
        // convertColumnCollection then adds as a null entry.
        MethodColumn result = null;
        if (columnDescribe != null) {
            result = new MethodColumn();
            result.setKey(columnDescribe.getKey());
            result.setNameKey(columnDescribe.getNameKey());
            result.setComponent(columnDescribe.getComponent());
            result.setInput(columnDescribe.getInput());
            result.setDisplayOrder(columnDescribe.getDisplayOrder());
            result.setParameter(columnDescribe.getParameter());
            result.setHidden(columnDescribe.getHidden());
            result.setValue(columnDescribe.getValue());
        }
        return result;
    }

    /**
     * Spring's CollectionUtils.isEmpty is true for both null and an empty list, so both return
     * null. Null elements become null entries.
     */
    private static List<MethodColumn> convertColumnCollection(final List<ColumnDescribe> columnCollection) {
        List<MethodColumn> result = null;
        if (!CollectionUtils.isEmpty(columnCollection)) {
            result = new ArrayList<>();
            for (ColumnDescribe columnDescribe : columnCollection) {
                result.add(convertMethodColumn(columnDescribe));
            }
        }
        return result;
    }

    /**
     * Adapter-level actions. Null or empty input returns null; null elements become null entries.
     */
    public static List<Action> convertActions(final List<ActionDescribe> actionDescribes) {
        List<Action> result = null;

        // Validate input
        if (actionDescribes != null && actionDescribes.size() != 0) {
            result = new ArrayList<>();

            for (ActionDescribe actionDescribe : actionDescribes) {
                result.add(convertAction(actionDescribe));
            }
        }

        return result;
    }

    /**
     * Resource and action contexts are converted through the private collection helpers, which
     * return null when the describe list is null or empty.
     */
    public static Action convertAction(final ActionDescribe actionDescribe) {
        Action result = null;

        // Validate input
        if (actionDescribe != null) {

            // Perform conversion
            result = new Action();

            result.setKey(actionDescribe.getKey());
            result.setActionType(actionDescribe.getActionType());

            result.setAdapterEndpointExpression(actionDescribe.getAdapterEndpointExpression());
            result.setResourceEndpointExpression(actionDescribe.getResourceEndpointExpression());

            result.setHidden(actionDescribe.getHidden());
            result.setCanRecommend(actionDescribe.getCanRecommend());

            result.setResourceContextCollection(convertResourceContextCollection(actionDescribe.getResourceContextCollection()));
            result.setActionContextCollection(convertActionContextCollection(actionDescribe.getActionContextCollection()));
        }

        return result;
    }

    /**
     * Adapter-level methods. Same conversion as convertActionMethods, using convertActionMethod
     * for each element.
     */
    public static List<ActionKindMethod> convertMethods(final List<MethodDescribe> methodDescribes) {
        List<ActionKindMethod> result = null;

        // Validate input
        if (methodDescribes != null && methodDescribes.size() != 0) {
            result = new ArrayList<>();

            for (MethodDescribe methodDescribe : methodDescribes) {
                result.add(convertActionMethod(methodDescribe));
            }
        }

        return result;
    }

    /**
     * Copies the context fields one to one; a null describe returns null.
     */
    public static ResourceContext convertResourceContext(final ResourceContextDescribe resourceContextDescribe) {
        ResourceContext result = null;

        if (resourceContextDescribe != null) {
            result = new ResourceContext();

            // Perform conversion
            result.setKey(resourceContextDescribe.getKey());
            result.setAdapterKind(resourceContextDescribe.getAdapterKind());
            result.setNameKey(resourceContextDescribe.getNameKey());
            result.setFilter(resourceContextDescribe.getFilter());
            result.setResourceKind(resourceContextDescribe.getResourceKind());
            result.setResourceTarget(resourceContextDescribe.getResourceTarget());
            result.setIsGroupedResource(resourceContextDescribe.getIsGroupedResource());

        }
        return result;
    }

    /**
     * Null or empty input returns null, tested with Spring's CollectionUtils.isEmpty.
     */
    private static List<ResourceContext> convertResourceContextCollection(final List<ResourceContextDescribe> resourceContextCollection) {
        List<ResourceContext> result = null;
        if (!CollectionUtils.isEmpty(resourceContextCollection)) {
            result = new ArrayList<>();
            for (ResourceContextDescribe resourceContextDescribe : resourceContextCollection) {
                result.add(convertResourceContext(resourceContextDescribe));
            }
        }
        return result;

    }

    /**
     * The fields of each context go through convertFieldCollection, which returns null when there
     * are none.
     */
    public static ActionContext convertActionContext(final ActionContextDescribe actionContextDescribe) {
        ActionContext result = null;

        if (actionContextDescribe != null) {
            result = new ActionContext();

            // Perform conversion
            result.setKey(actionContextDescribe.getKey());
            result.setNameKey(actionContextDescribe.getNameKey());
            result.setHelpId(actionContextDescribe.getHelpId());
            result.setOrder(actionContextDescribe.getOrder());
            result.setMethodKey(actionContextDescribe.getMethodKey());
            result.setUseCachedAdapter(actionContextDescribe.getUseCachedAdapter());
            result.setAutomationPolicy(actionContextDescribe.getAutomationPolicy());
            result.setSelectionModel(actionContextDescribe.getSelectionModel());
            result.setFieldCollection(convertFieldCollection(actionContextDescribe.getFieldCollection()));

        }
        return result;
    }

    /**
     * Same null and empty rule as the resource context collection.
     */
    private static List<ActionContext> convertActionContextCollection(final List<ActionContextDescribe> actionContextDescribeCollection) {
        List<ActionContext> result = null;
        if (!CollectionUtils.isEmpty(actionContextDescribeCollection)) {
            result = new ArrayList<>();
            for (ActionContextDescribe actionContextDescribe : actionContextDescribeCollection) {
                result.add(convertActionContext(actionContextDescribe));
            }
        }
        return result;
    }

    /**
     * Same fields as a method column, copied one to one.
     */
    public static ActionContextField convertField(final ActionContextFieldDescribe fieldDescribe) {
        ActionContextField result = null;
        if (fieldDescribe != null) {
            result = new ActionContextField();
            result.setKey(fieldDescribe.getKey());
            result.setNameKey(fieldDescribe.getNameKey());
            result.setComponent(fieldDescribe.getComponent());
            result.setInput(fieldDescribe.getInput());
            result.setDisplayOrder(fieldDescribe.getDisplayOrder());
            result.setParameter(fieldDescribe.getParameter());
            result.setHidden(fieldDescribe.getHidden());
            result.setValue(fieldDescribe.getValue());

        }
        return result;
    }

    /**
     * Null or empty input returns null; null elements become null entries.
     */
    private static List<ActionContextField> convertFieldCollection(final List<ActionContextFieldDescribe> fieldDescribeCollection) {
        List<ActionContextField> result = null;
        if (!CollectionUtils.isEmpty(fieldDescribeCollection)) {
            result = new ArrayList<>();
            for (ActionContextFieldDescribe fieldDescribe : fieldDescribeCollection) {
                result.add(convertField(fieldDescribe));
            }
        }
        return result;
    }

    /**
     * Used by the simple method infos. Same output as convertEnums.
     */
    public static List<EnumValue> convertEnumCollection(final List<EnumDescribe> enumDescribes) {
        List<EnumValue> result = null;

        // Validate input
        if (enumDescribes != null && enumDescribes.size() != 0) {
            result = new ArrayList<>();

            for (EnumDescribe enumDescribe : enumDescribes) {
                result.add(convertEnumValue(enumDescribe));
            }
        }

        return result;
    }

    /**
     * Null input returns null; otherwise value and default flag are copied.
     */
    public static EnumValue convertEnumValue(final EnumDescribe enumDescribe) {
        EnumValue result = null;

        // Validate input
        if (enumDescribe != null) {

            // Perform conversion
            result = new EnumValue();
            result.setValue(enumDescribe.getValue());
            result.setValueDefault(enumDescribe.getValueDefault());
        }

        return result;
    }

    /**
     * Shared by methods, method results, parameters and all method info shapes.
     */
    public static List<ActionKindMetadata> convertMetadataCollection(final List<MetadataDescribe> metadataDescribes) {
        List<ActionKindMetadata> result = null;

        // Validate input
        if (metadataDescribes != null && metadataDescribes.size() != 0) {
            result = new ArrayList<>();

            for (MetadataDescribe metadataDescribe : metadataDescribes) {
                result.add(convertMetadata(metadataDescribe));
            }
        }

        return result;
    }

    /**
     * Key and value are copied as given.
     */
    public static ActionKindMetadata convertMetadata(final MetadataDescribe metadataDescribe) {
        ActionKindMetadata result = null;

        // Validate input
        if (metadataDescribe != null) {
            // Perform conversion
            result = new ActionKindMetadata();
            result.setKey(metadataDescribe.getKey());
            result.setValue(metadataDescribe.getValue());
        }

        return result;
    }

    /**
     * Adapter-level credential kinds. Null elements become null entries.
     */
    public static List<CredentialKind> convertCredentialKinds(final List<CredentialKindDescribe> credKindDescribes) {
        List<CredentialKind> result = null;

        // Validate input
        if (credKindDescribes != null && credKindDescribes.size() != 0) {
            result = new ArrayList<>();

            for (CredentialKindDescribe credKindDescribe : credKindDescribes) {
                result.add(convertCredentialKind(credKindDescribe));
            }
        }

        return result;
    }

    /**
     * The fields list goes through convertCredentialFields and is null when empty.
     */
    public static CredentialKind convertCredentialKind(final CredentialKindDescribe credKindDescribe) {
        CredentialKind result = null;

        // Validate input
        if (credKindDescribe != null) {

            // Perform conversion
            result = new CredentialKind();
            result.setKey(credKindDescribe.getKey());
            result.setNameKey(credKindDescribe.getNameKey());

            List<CredentialFieldDescribe> credFieldsDescribes = credKindDescribe.getCredentialFields();
            result.setCredentialFields(convertCredentialFields(credFieldsDescribes));
        }

        return result;
    }

    /**
     * Null elements become null entries through convertCredentialField.
     */
    public static List<CredentialKindField> convertCredentialFields(final List<CredentialFieldDescribe> credFieldDescribes) {
        List<CredentialKindField> result = null;

        // Validate input
        if (credFieldDescribes != null && credFieldDescribes.size() != 0) {
            result = new ArrayList<>();

            for (CredentialFieldDescribe credFieldDescribe : credFieldDescribes) {
                result.add(convertCredentialField(credFieldDescribe));
            }
        }

        return result;
    }

    /**
     * The type passes STRING as fromName's second argument. The password settings and the enum
     * flag, read through isEnumarated, are copied as given.
     */
    public static CredentialKindField convertCredentialField(final CredentialFieldDescribe credFieldDescribe) {
        CredentialKindField result = null;

        // Validate input
        if (credFieldDescribe != null) {

            // Perform conversion
            result = new CredentialKindField();
            result.setKey(credFieldDescribe.getKey());
            result.setNameKey(credFieldDescribe.getNameKey());
            result.setType(CommonConstants.DataType.fromName(credFieldDescribe.getType(),
                    CommonConstants.DataType.STRING));
            result.setPassworded(credFieldDescribe.isPassworded());
            result.setRequired(credFieldDescribe.isRequired());
            result.setEnumarated(credFieldDescribe.isEnumarated());
            result.setDisplayOrder(credFieldDescribe.getDisplayOrder());
            // new TreeMap copies the map and orders it by key. The copy constructor throws
            // NullPointerException for a null map, so every credential field must supply an enum
            // value map, even an empty one.
            result.setEnumLocalizedValueMap(new TreeMap<>(credFieldDescribe.getEnumLocalizedValueMap()));
            result.setDefaultValue(credFieldDescribe.getDefaultValue());
            result.setPasswordAutoManaged(credFieldDescribe.isPasswordAutomaticallyManaged());
            result.setPasswordAlphabet(credFieldDescribe.getPasswordAlphabet());
            result.setPasswordLength(credFieldDescribe.getPasswordLength());
        }

        return result;
    }

	/**
	 * Skips null faults and faults without a key. The resource kind is set only when the reference
	 * exists and both its parts are non-null. A missing reference logs a warning, but a reference
	 * with a null part leaves the kind null without any log.
	 */
	public static List<Fault> convertFaultDescribes(List<FaultStateDescribe> faultStateDescribes) {
		List<Fault> result = null;
		if(faultStateDescribes != null && faultStateDescribes.size() != 0) {
			result = new ArrayList<Fault>(faultStateDescribes.size());

			for(FaultStateDescribe describe : faultStateDescribes) {
				if(describe != null && describe.getKey() != null) {
					Fault fault = new Fault();
					fault.setKey(describe.getKey());

					ResourceKindKey resourceKind = null;

					ResourceKindReferenceDescribe resourceKindDescribe = describe.getResourceKindDescribe();
					if(resourceKindDescribe != null) {
						String adapterKind = resourceKindDescribe.getAdapterKind();
						String resKind = resourceKindDescribe.getResourceKind();

						if(adapterKind != null && resKind != null) {
							resourceKind = new ResourceKindKey(adapterKind, resKind);
						}

					}
					else {
                        // The fault is still converted and stored, only without a resource kind.
                        logger.warn("Resourcekind is not specified for fault definition " + describe.getKey());
					}

					fault.setResourceKind(resourceKind);

					fault.setAdapterComputed(describe.getAdapterComputed());
					fault.setPerDevice(describe.getPerDevice());
					fault.setRecommendationId(describe.getRecommendationId());
					fault.setNameKey(describe.getNameKey());
					// Problem and clear events each become a set or null; their declaration order
					// is not kept.
					Set<ProblemEvent> problemEvents = convertProblemEvents(describe.getProblemEvents());
					fault.setProblemEvents(problemEvents);
					Set<ClearEvent> clearEvents = convertClearEvents(describe.getClearEvents());
					fault.setClearEvents(clearEvents);

					result.add(fault);
				}
			}
		}
		return result;
	}

	/**
	 * Events without a key are dropped. Because the result is a HashSet, declaration order is lost
	 * and events that are equal by ProblemEvent.equals collapse into one.
	 */
	private static Set<ProblemEvent> convertProblemEvents(List<ProblemEventDescribe> problemEventDescribes) {
		Set<ProblemEvent> result = null;

		if(problemEventDescribes != null && problemEventDescribes.size() != 0) {
			result = new HashSet<ProblemEvent>(problemEventDescribes.size());

			for(ProblemEventDescribe event : problemEventDescribes) {
				if(event != null && event.getKey() != null) {
					ProblemEvent problemEvent = new ProblemEvent(event.getKey(), event.getFaultScore());
					problemEvent.setNameKey(event.getNameKey());
					result.add(problemEvent);
				}
			}
		}
		return result;
	}

	/**
	 * Same rules as problem events, without a fault score.
	 */
	private static Set<ClearEvent> convertClearEvents(List<ClearEventDescribe> clearEventDescribes) {
		Set<ClearEvent> result = null;

		if(clearEventDescribes != null && clearEventDescribes.size() != 0) {
			result = new HashSet<ClearEvent>(clearEventDescribes.size());

			for(ClearEventDescribe event : clearEventDescribes) {
				if(event != null && event.getKey() != null) {
					ClearEvent clearEvent = new ClearEvent(event.getKey());
					clearEvent.setNameKey(event.getNameKey());
					result.add(clearEvent);
				}
			}
		}
		return result;
	}

	/**
	 * Bands by upper bound: 0 to 24 gives INFO, 25 to 48 WARNING, 49 to 73 IMMEDIATE, and 74 or
	 * more CRITICAL. For example 48 gives WARNING and 49 gives IMMEDIATE; a negative score also
	 * lands in INFO.
	 */
	private static EventConstants.AlertCriticalityEnum convertFaultScoreToCriticality(int faultScore) {
		if(faultScore < 25) {
			return EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO;
		}
		else if(faultScore < 49) {
			return EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING;
		}
		else if(faultScore < 74) {
			return EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE;
		}
		else {  // default is critical for anything >= 74
			return EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL;
		}
	}

	/**
	 * For each fault marked for auto-generation, builds one symptom definition per problem event
	 * and one alert definition that references all of them. Unmarked faults are logged and
	 * skipped. A marked fault must have a non-null resource kind reference and problem event list,
	 * otherwise NullPointerException; CommonUtils.validateObject failures also propagate.
	 */
	private static void generateSymptomsProblems(List<FaultStateDescribe> faultStateDescribes, AdapterKind adapterKindObject,
			ContentDescribeData contentDescribeData) {
		if(faultStateDescribes != null && faultStateDescribes.size() != 0) {

			List<AlertDefinitionData> problems = new ArrayList<AlertDefinitionData>(faultStateDescribes.size());

			for(FaultStateDescribe describe : faultStateDescribes) {
				if(describe != null && describe.isAutoGenerateProblemDefs()) {
					String ak = describe.getResourceKindDescribe().getAdapterKind();
					String rk = describe.getResourceKindDescribe().getResourceKind();

					// Both lists are sized by the event count, one symptom and one reference per
					// event.
					List<SymptomDefinitionData> symptoms = new ArrayList<SymptomDefinitionData>(describe.getProblemEvents().size());
					List<SymptomRef> symptomReferences = new ArrayList<SymptomRef>(describe.getProblemEvents().size());

					for(ProblemEventDescribe problemEvent: describe.getProblemEvents()) {
						// The symptom id joins adapter kind and event key with a hyphen: for
						// adapter kind A and event key E, constructId receives "A-E". The
						// constructor fills the wait and cancel cycle positions with 3 and puts
						// the adapter kind in the last position, the one localization later reads
						// as the adapter source.
						String symptomId = SymptomDefinition.constructId(ak + "-" + problemEvent.getKey());
						SymptomDefinitionData sd = new SymptomDefinitionData(symptomId, ak, rk, problemEvent.getNameKey(),
								3, 3, ak);

						// create fault condition
						FaultCondition faultCondition = new FaultCondition(describe.getKey(), Sets.newHashSet(problemEvent.getKey()));
						// Each symptom has exactly one state: a FaultCondition on this fault key,
						// limited to this single event, whose severity is derived from the event's
						// fault score.
						sd.setSymptomStates(Sets.newHashSet(new SymptomState(convertFaultScoreToCriticality(problemEvent.getFaultScore()), faultCondition)));

						// Validation happens per symptom, so an invalid one aborts the conversion
						// before the alert definition is built.
						CommonUtils.validateObject(sd);

						symptoms.add(sd);
						// References use the internal id of the definition just built, so the
						// alert definition below points at exactly the symptoms created in this
						// loop.
						symptomReferences.add(new SymptomRef(sd.getInternalId()));

                        logger.info("Created symptom definition based on the fault event " + problemEvent.getKey());
                        logger.debug("Symptomdef = " + sd);
					}

					// add to the content only if contentDescribeData is not null
					if(contentDescribeData != null) {
						// Symptoms are added per fault, so each fault's symptoms reach the content
						// holder before its alert definition does.
						contentDescribeData.addSymptomDefinitionData(symptoms);
					}

					// The alert id is built the same way from the fault key. Wait and cancel
					// cycles are 1, and fixed alert type and subtype values fill the last two
					// positions.
					String alertDefId = AlertDefinition.constructId(ak + "-" + describe.getKey());
					AlertDefinitionData alertDefinition = new AlertDefinitionData(alertDefId, ak, rk, describe.getNameKey(),
							1, 1, ak, 17, 18);

					// One symptom set holds the references to every event symptom of this fault.
					SymptomSet symptomSet = new SymptomSet(symptomReferences, 14);

					// A single state with AUTO severity over all event symptoms, with a health
					// badge impact and the default fault recommendations.
					AlertState alertState = new AlertState(symptomSet, EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO,
							new Impact(Constants.ImpactTypeEnum.BADGE, "health"),
							RecommendationKVData.defaultFaultRecommendations);

					alertDefinition.setAlertStates(Sets.newHashSet(alertState));

					// Validated after its states are set, so an invalid alert aborts the
					// conversion.
					CommonUtils.validateObject(alertDefinition);

					problems.add(alertDefinition);

                    logger.info("Created problem definition based on the fault " + describe.getKey());
                    logger.debug("Problemdef = " + alertDefinition);
				}
				else {
                    // Reached for null entries and for faults not marked for auto-generation; a
                    // null entry is logged with a null key.
                    logger.info("Skipping auto-generation of symptoms and problems for fault " + (describe != null ? describe.getKey() : null));
				}
			}

			// add to the content only if contentDescribeData is not null
			if(contentDescribeData != null) {
				// problems may be empty when no fault was marked; it is still passed to the
				// content holder.
				contentDescribeData.addAlertDefinitionData(problems);
			}
		}
		else {
            // adapterKindObject is read only here. convertAdapterDescribe always passes the
            // AdapterKind it is building, so it is non-null.
            logger.debug("No faults defined. No symptoms or problems to auto-generate for adapter " + adapterKindObject.getKey());
		}
	}

	/**
	 * Definitions without a key are skipped. The converted consumer, provider and workload
	 * breakdown lists are handed to convertResourceContainers so that containers which omit them
	 * inherit the definition's values.
	 */
	public static List<CapacityDefinition> convertCapacityDefinitions(List<CapacityDefinitionDescribe> capacityDefinitionDescribes) {
		List<CapacityDefinition> result = null;
		if(capacityDefinitionDescribes != null && capacityDefinitionDescribes.size() != 0) {
			result = new ArrayList<CapacityDefinition>(capacityDefinitionDescribes.size());
			for(CapacityDefinitionDescribe describe : capacityDefinitionDescribes) {
				if(describe != null && describe.getKey() != null) {
					CapacityDefinition capacityDefinition = new CapacityDefinition();

					capacityDefinition.setKey(describe.getKey());
					List<ResourceKindKey> consumer = convertResourceKindRefs(describe.getConsumer());
					capacityDefinition.setConsumer(consumer);
					capacityDefinition.setConsumerPath(describe.getConsumerPath());
					List<ResourceKindKey> provider = convertResourceKindRefs(describe.getProvider());
					capacityDefinition.setProvider(provider);
					ResourceKindKey defaultProvider = convertResourceKindRef(describe.getDefaultProvider());
					capacityDefinition.setDefaultProvider(defaultProvider);
					List<ResourceKindKey> children = convertResourceKindRefs(describe.getWorkloadBreakdownResourceKinds());
					capacityDefinition.setWorkloadBreakdownResourceKinds(children);
					capacityDefinition.setConfig(convertCapacityConfig(describe.getConfigDescribe()));

					// The definition's what-if flag caps every container below it; see the what-if
					// step in convertResourceContainers.
					boolean isDefinitionWhatIfApplicable = describe.isWhatIfApplicable();
					capacityDefinition.setWhatIfApplicable(isDefinitionWhatIfApplicable);

					// Top-level containers have no parent modularity or minimum size, hence the
					// two nulls.
					capacityDefinition.setResourceContainers(convertResourceContainers(describe.getResourceContainerDescribes(),
							consumer, provider, children, isDefinitionWhatIfApplicable, null, null));
					result.add(capacityDefinition);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null only for a null set; an empty set yields an empty list. Null elements are
	 * skipped, but a reference whose key construction fails still adds a null entry through
	 * convertResourceKindRef.
	 */
	private static List<ResourceKindKey> convertResourceKindRefs(Set<ResourceKindReferenceDescribe> rkDescribes) {
		if(rkDescribes == null) {
			return null;
		}

		List<ResourceKindKey> result = new ArrayList<ResourceKindKey>(rkDescribes.size());
		for(ResourceKindReferenceDescribe describe : rkDescribes) {
			if(describe == null) {
				continue;
			}

			result.add(convertResourceKindRef(describe));
		}

		return result;
	}

	/**
	 * Any exception from the ResourceKindKey constructor is caught and null is returned instead,
	 * so a bad reference does not stop the capacity definition.
	 */
	private static ResourceKindKey convertResourceKindRef(ResourceKindReferenceDescribe rkDescribe) {
		if(rkDescribe == null) {
			return null;
		}

		ResourceKindKey result = null;

		try {
			 result = new ResourceKindKey(rkDescribe.getAdapterKind(), rkDescribe.getResourceKind());
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Only the HA policy metric key is carried over; a null describe gives null.
	 */
	private static CapacityDefinitionConfig convertCapacityConfig(CapacityDefinitionConfigDescribe configDescribe) {
		if(configDescribe == null) {
			return null;
		}

		CapacityDefinitionConfig config = new CapacityDefinitionConfig();
		config.setHAPolicyMetricKey(configDescribe.getHAPolicyMetricKey());
		return config;
	}

	/**
	 * The HA provider list goes through convertResourceKindRefs, so a null provider set stays null
	 * and an empty one becomes an empty list.
	 */
	private static HAConfig convertHAConfig(HAConfigDescribe haConfigDescribe) {
		if(haConfigDescribe == null) {
			return null;
		}

		HAConfig haConfig = new HAConfig();
		haConfig.setBufferPercentMetricKey(haConfigDescribe.getBufferPercentMetricKey());
		haConfig.setResourceCountMetricKey(haConfigDescribe.getResourceCountMetricKey());
		haConfig.setIsDedicatedResourceMetricKey(haConfigDescribe.getIsDedicatedResourceMetricKey());
		haConfig.setHAProvider(convertResourceKindRefs(haConfigDescribe.getHAProvider()));
		return haConfig;
	}

	/**
	 * Recursively converts containers and their sub containers. Consumer, provider and workload
	 * breakdown lists are inherited from the parent when the container's own set is null or empty.
	 * The effective values, not the container's raw describe, are passed down, so a value declared
	 * on the definition reaches every level that does not override it.
	 */
	private static List<ResourceContainer> convertResourceContainers(List<ResourceContainerDescribe> resourceContainerDescribes,
			List<ResourceKindKey> capDefConsumer, List<ResourceKindKey> capDefProvider,
			List<ResourceKindKey> capDefWorkloadChildren, boolean isDefinitionWhatIfApplicable,
			Integer parentContainerModularityForSizeRecommendation, Integer parentMinimumSizeRecommendation) {
		List<ResourceContainer> result = null;
		if(resourceContainerDescribes != null && resourceContainerDescribes.size() != 0) {
			result = new ArrayList<ResourceContainer>(resourceContainerDescribes.size());

			for(ResourceContainerDescribe containerDescribe : resourceContainerDescribes) {
				// Null containers are skipped, so the result can be shorter than the input.
				if(containerDescribe == null) {
					continue;
				}
				ResourceContainer container = new ResourceContainer();
				container.setKey(containerDescribe.getKey());
				container.setNameKey(containerDescribe.getNameKey());
				container.setModel(containerDescribe.getModel());
				container.setInstanced(containerDescribe.getInstanced());
				container.setWorkloadInstanced(containerDescribe.getWorkloadInstanced());
				container.setInstanceAgg(containerDescribe.getInstanceAgg());
				container.setUnitNameKey(containerDescribe.getUnitNameKey());
				container.setUnitId(containerDescribe.getUnitId());
				container.setConsumerResContainerKey(containerDescribe.getConsumerResContainerKey());
				container.setProviderResContainerKey(containerDescribe.getProviderResContainerKey());
				container.setPublishMetrics(containerDescribe.getPublishMetrics());
				container.setDisplayOrder(containerDescribe.getDisplayOrder());

				// If the resource container did not specify a consumer or a provider, we need to use the ones specified in the parent tag.
				Set<ResourceKindReferenceDescribe> containerConsumer = containerDescribe.getConsumer();
				// consumersForContainer holds the effective consumers, either the container's own
				// or the inherited ones, for passing down to sub containers.
				List<ResourceKindKey> consumersForContainer = null;
				if(containerConsumer != null && !containerConsumer.isEmpty()) {
					consumersForContainer = convertResourceKindRefs(containerConsumer);
					container.setConsumer(consumersForContainer);
				}
				else {
					container.setConsumer(capDefConsumer);
					consumersForContainer = capDefConsumer;
				}

				container.setConsumerPath(containerDescribe.getConsumerPath());

				// Providers follow the same inherit-when-empty rule as consumers.
				Set<ResourceKindReferenceDescribe> containerProvider = containerDescribe.getProvider();
				List<ResourceKindKey> providersForContainer = null;
				if(containerProvider != null && !containerProvider.isEmpty()) {
					providersForContainer = convertResourceKindRefs(containerProvider);
					container.setProvider(providersForContainer);
				}
				else {
					container.setProvider(capDefProvider);
					providersForContainer = capDefProvider;
				}

				// Workload breakdown kinds follow the same inherit-when-empty rule.
				Set<ResourceKindReferenceDescribe> workloadBreakdownResourceKinds = containerDescribe.getWorkloadBreakdownResources();
				List<ResourceKindKey> wlBreakDownForContainer = null;
				if(workloadBreakdownResourceKinds != null && !workloadBreakdownResourceKinds.isEmpty()) {
					wlBreakDownForContainer = convertResourceKindRefs(workloadBreakdownResourceKinds);
					container.setWorkloadBreakdownResourceKinds(wlBreakDownForContainer);
				}
				else {
					container.setWorkloadBreakdownResourceKinds(capDefWorkloadChildren);
					wlBreakDownForContainer = capDefWorkloadChildren;
				}


				// Metrics and HA config are never inherited; a container without them gets null.
				container.setMetricsDefinition(convertMetricsDescribe(containerDescribe.getCapacityMetricsDescribe()));
				container.setHAConfig(convertHAConfig(containerDescribe.getHAConfigDescribe()));

				// A container is what-if applicable only if its parent is too. A false definition
				// or parent forces false at every level below, whatever the container's describe
				// says; with a true parent the container's own flag is used and then passed on.
				boolean isContainerWhatIfApplicable = true;
				if(isDefinitionWhatIfApplicable) {
					isContainerWhatIfApplicable = containerDescribe.isWhatIfApplicable();
				}
				else {
					isContainerWhatIfApplicable = false;
				}
				container.setWhatIfApplicable(isContainerWhatIfApplicable);
				container.setCapacityEstimated(containerDescribe.isCapacityEstimated());
				container.setComputeFromConsumers(containerDescribe.isComputeFromConsumers());
				container.setComputeFromProviders(containerDescribe.isComputeFromProviders());
				container.setWhatIfInternal(containerDescribe.isWhatIfInternal());
				container.setPhysicalUnitNameKey(containerDescribe.getPhysicalUnitNameKey());
				ConsumptionCountUnitDescribe ccUnit = containerDescribe.getConsumptionCountUnit();
				if(ccUnit != null) {
					ConsumptionCountUnit consumptionCountUnit = new ConsumptionCountUnit();
					consumptionCountUnit.setUnitId(ccUnit.getUnitId());
					consumptionCountUnit.setUnitNameKey(ccUnit.getUnitNameKey());
					container.setConsumptionCountUnit(consumptionCountUnit);
				}
				// Modularity and minimum size fall back to the parent's effective value when
				// unset. Example: a container with modularity 4 and a sub container without one
				// gives that sub container 4; a sub container that sets 8 keeps 8 and passes 8 to
				// its own subs.
				Integer modularityForSizeRecommendation = containerDescribe.getModularityForSizeRecommendation();
				if(modularityForSizeRecommendation == null) {
					modularityForSizeRecommendation = parentContainerModularityForSizeRecommendation;
				}
				container.setModularityForSizeRecommendation(modularityForSizeRecommendation);
				Integer minimumSizeRecommendation = containerDescribe.getMinimumSizeRecommendation();
				if(minimumSizeRecommendation == null) {
					minimumSizeRecommendation = parentMinimumSizeRecommendation;
				}
				container.setMinimumSizeRecommendation(minimumSizeRecommendation);

				// Recursion with the effective values of this container; it ends where
				// getSubResourceContainers is null or empty.
				container.setSubResourceContainers(convertResourceContainers(containerDescribe.getSubResourceContainers(),
						consumersForContainer, providersForContainer, wlBreakDownForContainer, isContainerWhatIfApplicable, modularityForSizeRecommendation, minimumSizeRecommendation));
				result.add(container);
			}
		}
		return result;
	}

	/**
	 * Copies the metric key settings one to one; a null describe returns null.
	 */
	private static CapacityMetricsDefinition convertMetricsDescribe(CapacityMetricsDescribe metricsDescribe) {
		CapacityMetricsDefinition metricsDefinition = null;
		if(metricsDescribe != null) {
			metricsDefinition = new CapacityMetricsDefinition();
			metricsDefinition.setUsage(metricsDescribe.getUsage());
			metricsDefinition.setDemand(metricsDescribe.getDemand());
			metricsDefinition.setCapacity(metricsDescribe.getCapacity());
			metricsDefinition.setHaCapacity(metricsDescribe.getHaCapacity());
			metricsDefinition.setChildCount(metricsDescribe.getChildCount());
			metricsDefinition.setPowerState(metricsDescribe.getPowerState());
			metricsDefinition.setOverhead(metricsDescribe.getOverhead());
			metricsDefinition.setContention(metricsDescribe.getContention());
			metricsDefinition.setEntitlement(metricsDescribe.getEntitlement());
			metricsDefinition.setLimit(metricsDescribe.getLimit());
			metricsDefinition.setReservation(metricsDescribe.getReservation());
			metricsDefinition.setMaxConsumerCount(metricsDescribe.getMaxConsumerCount());
			metricsDefinition.setCapacityConsumptionUnitCount(metricsDescribe.getCapacityConsumptionUnitCount());
			metricsDefinition.setAccessTime(metricsDescribe.getAccessTime());
		}
		return metricsDefinition;
	}

	/**
	 * Returns null for null or empty input. Otherwise it looks up the describe data service bean,
	 * rewrites each recommendation's description in place with its localized short text, converts
	 * them to describes and imports each describe's element under a new Recommendations root. Any
	 * failure, including the bean lookup, is rethrown as RuntimeException carrying only the
	 * original message.
	 */
	public static Element makeRecommendationXMLElement(Collection<RecommendationKVData> recommendations)
    {
        Element root = null;

        if(recommendations == null || recommendations.isEmpty()) {
            return root;
        }

        try {
            // localize the recommendations through the describe data service
            IAdapterKindDescribeDataService adapterKindDescribeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
            // Mutates the caller's recommendations: their descriptions are replaced before export.
            localizedRecommendations(adapterKindDescribeDataService, recommendations);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document doc = parser.newDocument();

            root = doc.createElement("Recommendations");

            List<RecommendationDescribe> describes = convertRecommendationToDescribes(recommendations);

            for(RecommendationDescribe describe : describes) {
                // importNode with deep true copies the element and its whole subtree into doc, so
                // the root can hold it whatever document created it.
                root.appendChild(doc.importNode(describe.makeXMLElement(), true));
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Exporting recommendation definitions fails due to " + e.getMessage());
        }

        return root;
    }
	/**
	 * Maps each stored recommendation back to describe form and keeps its stored id unchanged.
	 * Elements are not null-checked.
	 */
	private static List<RecommendationDescribe> convertRecommendationToDescribes(Collection<RecommendationKVData> recommendations) {
		List<RecommendationDescribe> result = null;

		if(recommendations != null && recommendations.size() != 0) {
			result = new ArrayList<RecommendationDescribe>(recommendations.size());

			for(RecommendationKVData data : recommendations) {
				RecommendationDescribe describe = new RecommendationDescribe();
				describe.setAction(convertRecommendedActionToDescribe(data.getAction()));
				describe.setDescriptionNameKey(data.getNameKey());
				describe.setDescription(data.getDescription());
				describe.setRecommendationId(data.getRecommendationId());
				result.add(describe);
			}
		}

		return result;
	}

    /**
     * Id rule: the describe id is kept when both adapter key and solution source are null, or when
     * it already starts with "Recommendation-". Otherwise an adapter key yields an adapter-defined
     * id and a solution source alone yields a solution-defined id. adapterDescribe must be
     * non-null whenever the list is non-empty; null entries are skipped.
     */
    public static List<RecommendationKVData> convertRecommendations(AdapterDescribe adapterDescribe, String solutionSource, List<RecommendationDescribe> recommendationDescribes, boolean isImport) {
        List<RecommendationKVData> result = null;
        if (recommendationDescribes != null && recommendationDescribes.size() != 0) {
            String adapterKindKey = adapterDescribe.getKey();
            result = new ArrayList<>(recommendationDescribes.size());
            for (RecommendationDescribe describe : recommendationDescribes) {
                if (describe == null) {
                    continue;
                }
                RecommendationKVData recommendation = new RecommendationKVData();
                // The short-circuit means a null describe id is accepted only when both adapter
                // key and solution source are null; otherwise startsWith throws
                // NullPointerException.
                if ((adapterKindKey == null && solutionSource == null) || describe.getRecommendationId().startsWith("Recommendation-")) {
                    recommendation.setRecommendationId(describe.getRecommendationId());
                }
                else if (adapterKindKey != null) {
                    // Example: adapter key A and describe id r1 become
                    // Recommendation.constructAdapterDefinedId("A", "r1"), while an id already
                    // starting with Recommendation- is left alone.
                    recommendation.setRecommendationId(Recommendation.constructAdapterDefinedId(adapterKindKey, describe.getRecommendationId()));
                }
                else {
                    // Reached only when there is no adapter key but a solution source is set.
                    recommendation.setRecommendationId(Recommendation.constructSolutionDefinedId(describe.getRecommendationId()));
                }

                recommendation.setNameKey(describe.getDescriptionNameKey());
                recommendation.setDescription(describe.getDescription());

                // construct recommended action
                RecommendedActionData recommendedActionData = convertRecommendedAction(adapterKindKey, describe.getAction());
                // check that the referenced action is defined by the adapter in the describe
                if (!isImport && recommendedActionData != null && recommendedActionData.getActionAdapterKey() != null && recommendedActionData.getActionAdapterKey().equals(adapterKindKey)) {
                    // Reached only when not importing and the recommended action's adapter key
                    // equals the adapter being converted; actions of other adapters are not
                    // checked. An adapter with no actions, or with no action whose key equals the
                    // method name, logs the error and throws RuntimeException.
                    List<ActionDescribe> actions = adapterDescribe.getActions();
                    if (actions == null || actions.isEmpty()) {
                        String err = String.format("Recommendation %s references an action with key '%s' but adapter %s doesn't define any actions", recommendation.getRecommendationId(), recommendedActionData.getMethodName(), adapterKindKey);
                        logger.error(err);
                        throw new RuntimeException(err);
                    }
                    else {
                        // verify that the key is defined by the adapter
                        boolean verified = false;
                        // A declared action with a null key throws NullPointerException at the
                        // comparison.
                        for (ActionDescribe action : actions) {
                            if (action.getKey().equals(recommendedActionData.getMethodName())) {
                                verified = true;
                                break;
                            }
                        }
                        if (!verified) {
                            String err = String.format("Recommendation %s references an action with key '%s' but adapter %s doesn't define such an action", recommendation.getRecommendationId(), recommendedActionData.getMethodName(), adapterKindKey);
                            logger.error(err);
                            throw new RuntimeException(err);
                        }
                    }
                }

                // The action may be null when the describe has none.
                recommendation.setAction(recommendedActionData);
                // The adapter source is the adapter key; localizedRecommendations later uses it to
                // pick the language names.
                recommendation.setAdapterSource(adapterKindKey);

                result.add(recommendation);
            }
        }
        return result;
    }

    /**
     * Used only on export; copies the four action fields one to one.
     */
    private static RecommendedActionDescribe convertRecommendedActionToDescribe(RecommendedActionData actionData) {
        RecommendedActionDescribe describe = null;
        if (actionData != null) {
            describe = new RecommendedActionDescribe();
            describe.setActionAdapterKey(actionData.getActionAdapterKey());
            describe.setTargetAdapterKey(actionData.getTargetAdapterKey());
            describe.setTargetResourceKind(actionData.getTargetResourceKind());
            describe.setMethodName(actionData.getMethodName());
        }
        return describe;
    }

    /**
     * The target adapter defaults to the adapter being converted when the describe leaves it out.
     * The action adapter key is copied as given and may be null, which switches off the
     * declared-action check in convertRecommendations.
     */
    public static RecommendedActionData convertRecommendedAction(String adapterKind, RecommendedActionDescribe recommendedActionDescribe) {
        RecommendedActionData recommendedActionData = null;
        if (recommendedActionDescribe != null) {
            recommendedActionData = new RecommendedActionData();
            recommendedActionData.setActionAdapterKey(recommendedActionDescribe.getActionAdapterKey());
            if (recommendedActionDescribe.getTargetAdapterKey() != null) {
                recommendedActionData.setTargetAdapterKey(recommendedActionDescribe.getTargetAdapterKey());
            }
            else {
                recommendedActionData.setTargetAdapterKey(adapterKind);
            }
            recommendedActionData.setTargetResourceKind(recommendedActionDescribe.getTargetResourceKind());
            recommendedActionData.setMethodName(recommendedActionDescribe.getMethodName());
        }
        return recommendedActionData;
    }

    /**
     * Groups, attributes and computed metrics reuse the resource kind converters, with the same
     * null and empty rules.
     */
    public static CustomGroupMetrics convertCustomGroupMetrics(CustomGroupMetricsDescribe customGroupMetricsDescribe) {
        CustomGroupMetrics result = null;

        if (customGroupMetricsDescribe != null) {
            result = new CustomGroupMetrics();

            // res groups
            List<ResourceGroupDescribe> resourceGroupsDescribe = customGroupMetricsDescribe.getResourceGroups();
            List<ResourceKindAttrGroup> resGroups = convertResGroups(resourceGroupsDescribe);
            result.setResourceGroups(resGroups);

            // res attributes
            List<ResourceAttributeDescribe> resourceAttributesDescribe = customGroupMetricsDescribe.getResourceAttributes();
            List<ResourceKindAttribute> resAttributes = convertResAttributes(resourceAttributesDescribe);
            result.setResourceAttributes(resAttributes);


            ComputedMetricsDescribe computedMetricsDescribe = customGroupMetricsDescribe.getComputedMetrics();
            ComputedMetrics computedMetrics = convertComputedMetrics(computedMetricsDescribe);
            result.setComputedMetrics(computedMetrics);

        }
        return result;
    }

    /**
     * Returns null for null or empty input. Like the recommendation export, it first replaces each
     * definition's name in place with its localized short description and then imports each
     * describe's element under a SymptomDefinitions root. Any exception is rethrown as
     * RuntimeException with only the message.
     */
    public static Element makeSymptomDefinitionXMLElement(Collection<SymptomDefinitionData> symptomDefinitions) {
        Element root = null;
        if (symptomDefinitions != null && !symptomDefinitions.isEmpty()) {
            try {
                // replace the localization key values with the values
                IAdapterKindDescribeDataService adapterKindDescribeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
                localizedSymptomDefinitions(adapterKindDescribeDataService, symptomDefinitions);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = factory.newDocumentBuilder();
                Document doc = parser.newDocument();

                root = doc.createElement("SymptomDefinitions");

                List<SymptomDefinitionDescribe> describes = convertSymptomDefinitions(symptomDefinitions);
                for (SymptomDefinitionDescribe describe : describes) {
                    root.appendChild(doc.importNode(describe.makeXMLElement(), true));
                }
            }
            catch (Exception e) {
                throw new RuntimeException("Exporting symptom definitions fails due to " + e.getMessage());
            }
        }
        return root;
    }

    /**
     * Null entries are skipped. Ids are written as stored and not reduced to their describe form.
     */
    private static List<SymptomDefinitionDescribe> convertSymptomDefinitions(Collection<SymptomDefinitionData> symptomDefinitions) {
        List<SymptomDefinitionDescribe> result = null;
        if (symptomDefinitions != null && symptomDefinitions.size() != 0) {
            result = new ArrayList<>(symptomDefinitions.size());
            for (SymptomDefinitionData sd : symptomDefinitions) {

                if (sd == null) {
                    continue;
                }

                SymptomDefinitionDescribe sdd = new SymptomDefinitionDescribe();

                sdd.setSymptomId(sd.getId());
                sdd.setAdapterKind(sd.getAdapterKind());
                sdd.setResourceKind(sd.getResourceKind());

                sdd.setName(sd.getName());
                sdd.setNameKey(sd.getNameKey());

                sdd.setDisableInBasePolicy(sd.isDisableInBasePolicy());
                sdd.setWaitCycle(sd.getWaitCycle());
                sdd.setCancelCycle(sd.getCancelCycle());

                List<SymptomStateDescribe> states = convertSymptomState(sd.getSymptomStates());

                sdd.setStates(states);

                result.add(sdd);
            }
        }
        return result;
    }

    /**
     * When either an adapter key or a solution source is given, ids go through constructSymptomId,
     * which only adds the adapter key. A definition with a name key uses the name key constructor,
     * otherwise the plain name one, and a non-null name is then also set explicitly. Missing
     * states or any invalid state throws and aborts the whole list.
     */
    public static List<SymptomDefinitionData> convertSymptomDefinitionDescribes(String adapterKindKey, String solutionSource, List<SymptomDefinitionDescribe> symptomDefinitionDescribes) {
        List<SymptomDefinitionData> result = null;
        if (symptomDefinitionDescribes != null && symptomDefinitionDescribes.size() != 0) {
            result = new ArrayList<>(symptomDefinitionDescribes.size());
            for (SymptomDefinitionDescribe describe : symptomDefinitionDescribes) {
                if (describe == null) {
                    continue;
                }
                String symptomId = describe.getSymptomId();

                // With both sources null, as on import, the describe id is used unchanged.
                if (adapterKindKey != null || solutionSource != null) {
                    // generate the api id using the adapterKind
                    symptomId = constructSymptomId(adapterKindKey, describe.getSymptomId());
                }

                SymptomDefinitionData symptomDefinitionData;
                if (describe.getNameKey() != null) {
                    symptomDefinitionData = new SymptomDefinitionData(symptomId, describe.getAdapterKind(), describe.getResourceKind(), describe.getNameKey(), describe.getWaitCycle(), describe.getCancelCycle(), adapterKindKey);
                }
                else {
                    symptomDefinitionData = new SymptomDefinitionData(symptomId, describe.getAdapterKind(), describe.getResourceKind(), describe.getWaitCycle(), describe.getCancelCycle(), adapterKindKey, describe.getName());
                }
                if (describe.getName() != null) {
                    symptomDefinitionData.setName(describe.getName());
                }

                symptomDefinitionData.setDisableInBasePolicy(describe.isDisableInBasePolicy());

                Set<SymptomState> states = convertSymptomStateDescribe(describe.getStates());
                // convertSymptomStateDescribe returns null for a null or empty state list, so a
                // definition must have at least one state.
                if (states == null) {
                    throw new RuntimeException("Symptom States null when creating symptom def with Id:" + symptomId + ", so skipping.");
                }

                symptomDefinitionData.setSymptomStates(states);

                // Validated per definition; an invalid one throws before it is added.
                CommonUtils.validateObject(symptomDefinitionData);
                result.add(symptomDefinitionData);
            }
        }
        return result;
    }

    /**
     * Keeps ids already starting with "SymptomDefinition-". Otherwise it joins the adapter key and
     * the id with a hyphen, or uses the id alone without an adapter key. Example: ("A", "cpuHigh")
     * passes "A-cpuHigh" to constructId and (null, "cpuHigh") passes "cpuHigh". A null describe id
     * throws NullPointerException.
     */
    private static String constructSymptomId(String adapterKindKey, String describeSymptomId) {
        if (describeSymptomId.startsWith("SymptomDefinition-")) {
            return describeSymptomId;
        }
        if (adapterKindKey != null) {
            return SymptomDefinition.constructId(adapterKindKey + "-" + describeSymptomId);
        }

        return SymptomDefinition.constructId(describeSymptomId);
    }

    /**
     * Severity is written by name and the condition through convertSymptomCondition; the set order
     * decides the list order.
     */
    private static List<SymptomStateDescribe> convertSymptomState(Set<SymptomState> symptomStates) {
        List<SymptomStateDescribe> result = null;
        if (symptomStates != null && symptomStates.size() != 0) {
            result = new ArrayList<>(symptomStates.size());
            for (SymptomState state : symptomStates) {
                SymptomStateDescribe ssd = new SymptomStateDescribe();
                ssd.setSeverity(state.getSeverity().getName());
                SymptomConditionDescribe condition = convertSymptomCondition(state.getCondition());
                ssd.setCondition(condition);
                result.add(ssd);
            }
        }
        return result;
    }

    /**
     * Returns null for null or empty input, which the caller treats as an error. Null entries are
     * skipped, but an unknown severity name or a condition that converts to null throws, so one
     * bad state fails the whole definition.
     */
    private static Set<SymptomState> convertSymptomStateDescribe(List<SymptomStateDescribe> symptomStateDescribes) {
        Set<SymptomState> result = null;
        if (symptomStateDescribes != null && symptomStateDescribes.size() != 0) {
            result = new HashSet<>(symptomStateDescribes.size());
            for (SymptomStateDescribe describe : symptomStateDescribes) {
                if (describe == null) {
                    continue;
                }
                EventConstants.AlertCriticalityEnum severity = EventConstants.AlertCriticalityEnum.getAlertCriticalityByName(describe.getSeverity());
                Condition condition = convertSymptomConditionDescribe(describe.getCondition());

                if (severity != null && condition != null) {
                    SymptomState symptomState = new SymptomState(severity, condition);
                    result.add(symptomState);
                }
                else {
                    // if any of the state is invalid then don't continue
                    throw new RuntimeException("Severity or condition is null or incorrect, skipping creation of symptom def. severity:" + severity + " condition:" + condition);
                }
            }
        }
        return result;
    }

    /**
     * Inverse of convertOperator for stored integer codes. Several codes share a string: 5 and 7
     * are both "=", 6 and 8 both "!=", 19 and 21 both "contains", so the value type is needed to
     * convert back. Null returns null; any code outside 1 to 24, including 0, throws.
     */
    private static String convertOperatorString(Integer op) {
        if (op == null) {
            return null;
        }
        switch (op) {
            case 1:
                return ">";
            case 2:
                return ">=";
            case 3:
                return "<";
            case 4:
                return "<=";
            case 5:
                return "=";
            case 6:
                return "!=";
            case 7:
                return "=";
            case 8:
                return "!=";
            case 9:
                return "startswith";
            case 10:
                return "endswith";
            case 11:
                return "notstartwith";
            case 12:
                return "notendwith";
            case 13:
                return "and";
            case 14:
                return "or";
            case 15:
                return "above";
            case 16:
                return "below";
            case 17:
                return "abnormal";
            case 18:
                return "exists";
            case 19:
                return "contains";
            case 20:
                return "equals";
            case 21:
                return "contains";
            case 22:
                return "notcontain";
            case 23:
                return "regex";
            case 24:
                return "notregex";
            default:
                throw new RuntimeException("Invalid integer operator:" + op);
        }
    }

    /**
     * Trims and lower-cases the operator, so " >= " gives 2. "=" or "==" gives 5 for NUMERIC and 7
     * for STRING, and "<>" or "!=" gives 6 or 8; a null value type throws for these. "contains"
     * gives 21 only for STRING and 19 otherwise, including null. Null or blank input returns null;
     * an unknown operator throws.
     */
    private static Integer convertOperator(String operator, Constants.ValueTypeEnum valueType) {
        if (operator == null) {
            return null;
        }

        String op = operator.trim();
        if (op.isEmpty()) {
            return null;
        }

        op = op.toLowerCase();

        if (op.equals(">")){
            return 1;
        }
        else if (op.equals(">=")){
            return 2;
        }
        else if (op.equals("<")){
            return 3;
        }
        else if (op.equals("<=")){
            return 4;
        }
        else if (op.equals("=") || op.equals("==")){
            if (valueType == null) {
                throw new RuntimeException("Valuetype is null. Cannot determine whether the operator is string or numeric 'equals'");
            }
            if (valueType == Constants.ValueTypeEnum.NUMERIC) {
                return 5;
            }
            else if (valueType == Constants.ValueTypeEnum.STRING) {
                return 7;
            }
        }
        else if (op.equals("<>") || op.equals("!=")){
            if (valueType == null) {
                throw new RuntimeException("Valuetype is null. Cannot determine whether the operator is string or numeric 'not equals'");
            }
            if (valueType == Constants.ValueTypeEnum.NUMERIC) {
                return 6;
            }
            else if (valueType == Constants.ValueTypeEnum.STRING) {
                return 8;
            }
        }
        else if (op.equalsIgnoreCase("above")) {
            return 15;
        }
        else if (op.equalsIgnoreCase("below")){
            return 16;
        }
        else if (op.equalsIgnoreCase("abnormal")) {
            return 17;
        }
        else if (op.equalsIgnoreCase("exists")) {
            return 18;
        }
        else if (op.equalsIgnoreCase("and")){
            return 13;
        }
        else if (op.equalsIgnoreCase("or")){
            return 14;
        }
        else if (op.equalsIgnoreCase("equals")) {
            return 20;
        }
        else if (op.equalsIgnoreCase("contains")) {
            // The null check keeps a missing value type on the numeric code 19.
            if (valueType != null && valueType == Constants.ValueTypeEnum.STRING) {
                return 21;
            }
            else {
                return 19;
            }
        }
        else if (op.equalsIgnoreCase("startswith")) {
            // The prefix, suffix and not-contain operators are string-only and throw for NUMERIC
            // or a null value type.
            if (valueType == Constants.ValueTypeEnum.STRING) {
                return 9;
            }
            else {
                throw new RuntimeException("'starts with' operator is supported only for string Valuetype");
            }
        }
        else if (op.equalsIgnoreCase("notstartwith")){
            if (valueType == Constants.ValueTypeEnum.STRING) {
                return 11;
            }
            else {
                throw new RuntimeException("'not start with' operator is supported only for string Valuetype");
            }
        }
        else if (op.equalsIgnoreCase("endswith")) {
            if (valueType == Constants.ValueTypeEnum.STRING) {
                return 10;
            }
            else {
                throw new RuntimeException("'ends with' operator is supported only for string Valuetype");
            }
        }
        else if (op.equalsIgnoreCase("notendwith")) {
            if (valueType == Constants.ValueTypeEnum.STRING) {
                return 12;
            }
            else {
                throw new RuntimeException("'not end with' operator is supported only for string Valuetype");
            }
        }
        else if (op.equalsIgnoreCase("notcontain")) {
            if (valueType == Constants.ValueTypeEnum.STRING) {
                return 22;
            }
            else {
                throw new RuntimeException("'not contain' operator is supported only for string Valuetype");
            }
        }
        else if (op.equalsIgnoreCase("regex")) {
            // The regex operators take no value type into account.
            return 23;
        }
        else if (op.equalsIgnoreCase("notregex")) {
            return 24;
        }
        throw new RuntimeException("Invalid operator:" + op);
    }

    /**
     * Commons Lang toBoolean returns true for "true", "on" or "yes" in any case and false for
     * anything else, including null, so a missing negate or instanced flag counts as false.
     */
    private static boolean getBoolean(String value) {
        return BooleanUtils.toBoolean(value);
    }

    /**
     * Returns null for null, blank or unparsable text instead of throwing. Example: " 2.5 " gives
     * 2.5 and "abc" gives null.
     */
    private static Double getDouble(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }

        try {
            return Double.valueOf(v);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing value type defaults to NUMERIC. Otherwise only numeric or string are accepted,
     * ignoring case and surrounding spaces, and any other text throws.
     */
    private static Constants.ValueTypeEnum getValueType(String valueType) {
        if (valueType == null) {
            return Constants.ValueTypeEnum.NUMERIC;
        }
        String v = valueType.trim();

        if ("numeric".equalsIgnoreCase(v)) {
            return Constants.ValueTypeEnum.NUMERIC;
        }
        else if ("string".equalsIgnoreCase(v)) {
            return Constants.ValueTypeEnum.STRING;
        }
        else {
            // invalid valueType
            throw new RuntimeException("Invalid valuetype '" + v + "' found in the describe");
        }
    }

    /**
     * A missing threshold type defaults to STATIC; an unknown name throws rather than falling
     * back.
     */
    private static Constants.ThresholdTypeEnum getThresholdType(String thresholdType) {
        if (thresholdType == null) {
            return Constants.ThresholdTypeEnum.STATIC;
        }
        String v = thresholdType.trim();

        Constants.ThresholdTypeEnum tt = Constants.ThresholdTypeEnum.getByType(v);
        if (tt == null) {
            throw new RuntimeException("Invalid threshold type '" + v + "' found in the describe");
        }
        return tt;
    }

    /**
     * Null means no relation and returns null; any spelling not listed throws.
     */
    private static Constants.RelationTypeEnum getRelationType(String relationType) {
        if (relationType == null) {
            return null;
        }
        String rt = relationType.trim();

        // The spellings "descent", "descendant" and "descendent" are all accepted.
        if ("descent".equalsIgnoreCase(rt)
                || "descendant".equalsIgnoreCase(rt)
                || "descendent".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.DESCENDENT;
        }
        else if ("ancestor".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.ANCESTOR;
        }
        else if ("parent".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.PARENT;
        }
        else if ("child".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.CHILD;
        }
        else if ("self".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.SELF;
        }
        else if ("tst".equalsIgnoreCase(rt)) {
            return Constants.RelationTypeEnum.TST;
        }
        else {
            throw new RuntimeException("Invalid relation type:" + relationType);
        }
    }

    /**
     * Null means no aggregation; only count, percent, any and all are accepted, ignoring case.
     */
    private static Constants.AggregationTypeEnum getAggregationType(String aggregationType) {
        if (aggregationType == null) {
            return null;
        }
        String at = aggregationType.trim();
        if ("count".equalsIgnoreCase(at)) {
            return Constants.AggregationTypeEnum.COUNT;
        }
        else if ("percent".equalsIgnoreCase(at)) {
            return Constants.AggregationTypeEnum.PERCENT;
        }
        else if ("any".equalsIgnoreCase(at)) {
            return Constants.AggregationTypeEnum.ANY;
        }
        else if ("all".equalsIgnoreCase(at)) {
            return Constants.AggregationTypeEnum.ALL;
        }
        else {
            throw new RuntimeException("Invalid aggregation type " + at);
        }
    }

    /**
     * Builds the describe form of a stored condition for export. Key and type are filled for every
     * kind, and the operator only when it is non-zero because convertOperatorString rejects 0. The
     * concrete condition class then decides which further fields are copied, and an unhandled
     * class throws.
     */
    private static SymptomConditionDescribe convertSymptomCondition(Condition condition) {
        SymptomConditionDescribe scd = new SymptomConditionDescribe();

        if (condition.getKey() != null) {
            scd.setKey(condition.getKey().getMetric());
        }

        scd.setType(condition.getType().toString());
        if (condition.getOperator() != 0) {
            scd.setOperator(convertOperatorString(condition.getOperator()));
        }

        if (condition instanceof HTCondition) {
            HTCondition htc = (HTCondition) condition;
            scd.setValueType(htc.getValueType().toString());
            // A missing threshold type is written as STATIC, the same default getThresholdType
            // applies on import, so export and import agree.
            if(htc.getThresholdType() != null) {
                scd.setThresholdType(htc.getThresholdType().toString());
            } else {
                scd.setThresholdType(Constants.ThresholdTypeEnum.STATIC.toString());
            }
            // The instanced flag is written as "true" or "false", which getBoolean reads back.
            scd.setInstancegroup(Boolean.toString(htc.isInstanced()));
            scd.setSettingValue(htc.getSettingValue());
            // A numeric value is written through toString, otherwise the string value, matching
            // the NUMERIC and STRING branches on import.
            if (htc.getValue() != null) {
                scd.setValue(htc.getValue().toString());
            } else {
                scd.setValue(htc.getStringValue());
            }

            if (htc.getTargetKey() != null) {
                scd.setTargetKey(htc.getTargetKey().getMetric());
            }
        } else if (condition instanceof DTCondition) {
            DTCondition dtc = (DTCondition) condition;
            scd.setInstancegroup(Boolean.toString(dtc.isInstanced()));
        } else if (condition instanceof DTSMCondition) {
            DTSMCondition dtsmc = (DTSMCondition) condition;
            scd.setInstancegroup(Boolean.toString(dtsmc.isInstanced()));
        } else if (condition instanceof EventCondition) {
            EventCondition ec = (EventCondition) condition;
            scd.setEventType(ec.getEventType());
            scd.setEventSubtype(ec.getEventSubType());
            if (condition instanceof MessageEventCondition) {
                scd.setEventMsg(((MessageEventCondition) condition).getEventMsg());
            }  else if (condition instanceof FaultCondition) {
                // The exported key is the fault key, replacing the metric key set above; fault
                // conditions also carry their event set.
                FaultCondition fc = (FaultCondition) condition;
                scd.setFaultEvents(fc.getFaultEvents());
                scd.setKey(fc.getFaultKey());
            } else if (condition instanceof MetricEventCondition) {
                // A metric event without a metric key is written with key "*", which
                // convertSymptomConditionDescribe reads back as no metric key.
                if (scd.getKey() == null) {
                    scd.setKey("*");
                }
            }
        } else if (condition instanceof HTSMCondition) {
            HTSMCondition htsmc = (HTSMCondition) condition;
            scd.setInstancegroup(Boolean.toString(htsmc.isInstanced()));
            if (htsmc.getValue() != null) {
                scd.setValue(htsmc.getValue().toString());
            }
            scd.setSettingValue(htsmc.getSettingValue());
        } else if (condition instanceof PropertyCondition) {
            // Written like an HT condition, so a property condition round-trips through the
            // property case on import.
            PropertyCondition pc = (PropertyCondition) condition;
            if (pc.getValue() != null) {
                scd.setValue(pc.getValue().toString());
            } else {
                scd.setValue(pc.getStringValue());
            }
            scd.setSettingValue(pc.getSettingValue());
            scd.setValueType(pc.getValueType().toString());
            if(pc.getThresholdType() != null) {
                scd.setThresholdType(pc.getThresholdType().toString());
            } else {
                scd.setThresholdType(Constants.ThresholdTypeEnum.STATIC.toString());
            }
            scd.setInstancegroup(Boolean.toString(pc.isInstanced()));

            if (pc.getTargetKey() != null) {
                scd.setTargetKey(pc.getTargetKey().getMetric());
            }
        } else if (condition instanceof SmartThresholdCondition) {
            // do nothing
        } else {
            throw new RuntimeException("Not supported condition type");
        }
        return scd;
    }

    /**
     * Builds a stored Condition from a describe. Value type, threshold type and operator are
     * parsed before the type is examined, so an invalid one throws even for types that ignore it.
     * Returns null for a missing operator on types other than smart and fault, for population and
     * composite, for a non-static htsuper, for a fault without key and for unlisted types; the
     * caller turns that null into an exception.
     */
    private static Condition convertSymptomConditionDescribe(SymptomConditionDescribe symptomConditionDescribe) {
        final String key = symptomConditionDescribe.getKey();
        final String targetKey = symptomConditionDescribe.getTargetKey();
        final Constants.ValueTypeEnum vt = getValueType(symptomConditionDescribe.getValueType());
        final Constants.ThresholdTypeEnum tt = getThresholdType(symptomConditionDescribe.getThresholdType());
        // Uses the parsed value type, so "=" resolves to 5 or 7 by value type; a missing value
        // type counts as NUMERIC here.
        final Integer op = convertOperator(symptomConditionDescribe.getOperator(), vt);
        int operator = (op == null ? 0 : op);
        final String instanceGroup = symptomConditionDescribe.getInstanced();
        final String settingValue = symptomConditionDescribe.getSettingValue();
        final String value =  symptomConditionDescribe.getValue();
        final Set<String> faultEvents = symptomConditionDescribe.getFaultEvents();
        final int eventType = symptomConditionDescribe.getEventType();
        final int eventSubtype = symptomConditionDescribe.getEventSubtype();
        final String eventMsg = symptomConditionDescribe.getEventMsg();

        final boolean inst = getBoolean(instanceGroup);
        // val is null when the value is missing or not numeric; the numeric constructors below
        // then receive null.
        final Double val = getDouble(value);

        MetricKey metricKey = null;
        MetricKey targetMetricKey = null;

        String symptomType = symptomConditionDescribe.getType();

        // smart and fault conditions carry no operator, so only they may have operator 0.
        if (!"smart".equalsIgnoreCase(symptomType) && !"fault".equalsIgnoreCase(symptomType)
                && (operator == 0)) {
            logger.error("Symptom condition of type " + symptomType + " is missing the operator");
            return null;
        }

        if (symptomConditionDescribe != null && symptomConditionDescribe.getType() != null) {
            // The switch compares type names exactly, while the check above ignored case, so a
            // type written in other letter case falls through to the null at the end.
            switch(symptomConditionDescribe.getType()) {
                case "metric":
                case "htmetric":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    if (targetKey != null) {
                        targetMetricKey = MetricKeyReferences.getMetricKey(targetKey);
                    }

                    HTCondition htc = null;
                    // Static thresholds use the parsed number for NUMERIC or the raw string
                    // otherwise. POLICYSETTING keeps only the setting value, and any other
                    // threshold type compares against targetMetricKey.
                    if(tt == Constants.ThresholdTypeEnum.STATIC){
                        if(vt == Constants.ValueTypeEnum.NUMERIC) {
                            htc = new HTCondition(operator, metricKey, inst, val, settingValue, vt);
                        } else {
                            htc = new HTCondition(operator, metricKey, inst, value, settingValue);
                        }
                    } else if (tt == Constants.ThresholdTypeEnum.POLICYSETTING) {
                        htc = new HTCondition(operator, metricKey, null, inst, null, null, settingValue, vt,tt);
                    } else {
                        htc = new HTCondition(operator, metricKey, targetMetricKey, inst, vt, tt);
                    }
                    return htc;
                case "dtmetric":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    return new DTCondition(operator, metricKey, inst);
                case "htsuper":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    // htsuper accepts only static thresholds and always uses NUMERIC, whatever
                    // value type the describe gives.
                    if (tt != Constants.ThresholdTypeEnum.STATIC) {
                        logger.error("Target threshold type for htsuper is not static");
                        return null;
                    }
                    return new HTCondition(operator, metricKey, inst,
                            val, settingValue, Constants.ValueTypeEnum.NUMERIC);

                case "dtsuper":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    return new DTCondition(operator, metricKey, inst);

                // Returns null, which makes convertSymptomStateDescribe throw.
                case "population":
                    // Not supported yet
                    return null;

                case "fault":
                    // A fault condition needs its fault key; the event set may be null.
                    if (key == null) {
                        logger.error("Fault key for a Fault event condition is null");
                        return null;
                    }
                    return new FaultCondition(key, faultEvents);
                case "msg_event":
                    return new MessageEventCondition(operator, eventType, eventSubtype, eventMsg);
                case "metric_event":
                    // A key of "*" or no key means the event is not tied to one metric, so
                    // metricKey stays null.
                    if (key != null && !key.equals("*")) {
                        metricKey =  MetricKeyReferences.getMetricKey(key);
                    }
                    return new MetricEventCondition(operator, eventType, eventSubtype, metricKey );
                case "smart":
                    return new SmartThresholdCondition();
                // A composite type has no single condition and returns null here.
                case "composite":
                    return null;
                case "property":
                    metricKey = MetricKeyReferences.getMetricKey(key);

                    if (targetKey != null) {
                        targetMetricKey = MetricKeyReferences.getMetricKey(targetKey);
                    }

                    PropertyCondition pc = null;
                    // Same threshold branches as the metric case, except that POLICYSETTING is not
                    // special-cased and takes the target key branch.
                    if(tt == Constants.ThresholdTypeEnum.STATIC){
                        if(vt == Constants.ValueTypeEnum.NUMERIC){
                            pc = new PropertyCondition(operator, metricKey, val, settingValue);
                        } else {
                            pc = new PropertyCondition(operator, metricKey, value, settingValue);
                        }
                    } else {
                        pc = new PropertyCondition(operator, metricKey, targetMetricKey, vt, tt);
                    }

                    return pc;
            }
        }
        return null;
    }

    /**
     * Only "badge" is accepted, ignoring case and surrounding spaces; null returns null and
     * anything else throws IllegalArgumentException.
     */
    private static Constants.ImpactTypeEnum getImpactType(String impactType) {
        if (impactType == null) return null;
        String rt = impactType.trim();
        if ("badge".equalsIgnoreCase(rt)) {
            return Constants.ImpactTypeEnum.BADGE;
        }
        throw new IllegalArgumentException("Invalid impact type " + rt);
    }

    /**
     * Fetches the adapter kinds in one call and maps each adapter key to its fallback name set. A
     * null or empty set fetches every adapter kind, though the three localizers only call this
     * with a non-empty set. The first adapter kind seen for a key wins.
     */
    private static Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> getLocalizedNameMap(
            IAdapterKindDescribeDataService describeDataService,
            Set<String> adapterKinds) {
        Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = new HashMap<>();
        List<AdapterKind> adapterDescribes;
        if (adapterKinds == null || adapterKinds.isEmpty()) {
            // adapterKinds is null or empty, query all adapter kinds
            adapterDescribes = describeDataService.fetchAllWillNotModify();
        } else {
            // query the specified list of adapter kinds
            adapterDescribes = describeDataService.fetchWillNotModify(adapterKinds);
        }

        // insert fall back names into the map
        for (AdapterKind ak : adapterDescribes) {
            if (!ak2nameMap.containsKey(ak.getKey())) {
                AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak
                        .getLangNamesUtil().getFullFallBackNames();
                // Checked only when assertions are enabled; otherwise a null name set is stored
                // and the callers skip it.
                assert localizedNames != null;
                ak2nameMap.put(ak.getKey(), localizedNames);
            }
        }
        return ak2nameMap;
    }

    /**
     * get symptom definition names in the expected user locale
     */
    private static void localizedSymptomDefinitions(
            IAdapterKindDescribeDataService describeDataService,
            Collection<SymptomDefinitionData> symptomDefinitions) {
        // nothing to handle
        if (describeDataService == null
                || symptomDefinitions == null
                || symptomDefinitions.isEmpty()) {
            return;
        }

        // Collects the distinct adapter sources first so that all names come from a single fetch.
        // Definitions without an adapter source are left unchanged.
        Set<String> adapterKinds = new HashSet<>();
        for (SymptomDefinitionData symptomDef : symptomDefinitions) {
            if (symptomDef.getAdapterSource() != null) {
                adapterKinds.add(symptomDef.getAdapterSource());
            }
        }

        if (!adapterKinds.isEmpty()) {
            Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = getLocalizedNameMap(
                    describeDataService, adapterKinds);

            if (ak2nameMap != null) {
                for (SymptomDefinitionData symptomDef : symptomDefinitions) {
                    if (symptomDef.getAdapterSource() != null) {
                        AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak2nameMap.get(symptomDef.getAdapterSource());
                        // The name is replaced only when both the name key and a localized short
                        // description exist; otherwise the stored name stays. This mutates the
                        // caller's objects.
                        if (localizedNames != null && symptomDef.getNameKey() != null) {
                            LocalizedName lname = localizedNames.getLocalizedName(symptomDef.getNameKey());
                            if (lname != null && lname.getShortDescription() != null) {
                                symptomDef.setName(lname.getShortDescription());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * get recommendations names in the expected user locale
     */
    private static void localizedRecommendations(
            IAdapterKindDescribeDataService describeDataService,
            Collection<RecommendationKVData> recommendationKVDatas) {
        // nothing to handle
        if (describeDataService == null
                || recommendationKVDatas == null
                || recommendationKVDatas.isEmpty()) {
            return;
        }

        // Same two passes as for symptom definitions, but the localized short description replaces
        // the recommendation's description.
        Set<String> adapterKinds = new HashSet<>();
        for (RecommendationKVData recommendation : recommendationKVDatas) {
            if (recommendation.getAdapterSource() != null) {
                adapterKinds.add(recommendation.getAdapterSource());
            }
        }

        if (!adapterKinds.isEmpty()) {
            Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = getLocalizedNameMap(
                    describeDataService, adapterKinds);

            if (ak2nameMap != null) {
                for (RecommendationKVData recommendation : recommendationKVDatas) {
                    if (recommendation.getAdapterSource() != null) {
                        AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak2nameMap.get(recommendation.getAdapterSource());
                        // Without a name key or a matching localized name the stored description
                        // is kept.
                        if (localizedNames != null && recommendation.getNameKey() != null) {
                            LocalizedName lname = localizedNames.getLocalizedName(recommendation.getNameKey());
                            if (lname != null && lname.getShortDescription() != null) {
                                recommendation.setDescription(lname.getShortDescription());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * get problem definition names in the expected user locale
     */
    private static void localizedProblemDefinitions(
            IAdapterKindDescribeDataService describeDataService,
            Collection<AlertDefinitionData> problemDefinitions) {
        // nothing to handle
        if (describeDataService == null
                || problemDefinitions == null
                || problemDefinitions.isEmpty()) {
            return;
        }

        // Same two passes again; for alert definitions the short description becomes the name and
        // the long description the description, each only if present.
        Set<String> adapterKinds = new HashSet<>();
        for (AlertDefinitionData alertDef : problemDefinitions) {
            if (alertDef.getAdapterSource() != null) {
                adapterKinds.add(alertDef.getAdapterSource());
            }
        }

        if (!adapterKinds.isEmpty()) {
            Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = getLocalizedNameMap(
                    describeDataService, adapterKinds);

            if (ak2nameMap != null) {
                for (AlertDefinitionData alertDef : problemDefinitions) {
                    if (alertDef.getAdapterSource() != null) {
                        AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak2nameMap.get(alertDef.getAdapterSource());
                        if (localizedNames != null && alertDef.getNameKey() != null) {
                            LocalizedName lname = localizedNames.getLocalizedName(alertDef.getNameKey());
                            if (lname != null) {
                                if (lname.getShortDescription() != null) {
                                    alertDef.setName(lname.getShortDescription());
                                }
                                if (lname.getLongDescription() != null) {
                                    alertDef.setDescription(lname.getLongDescription());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * export problem definition data to XML element tree
     */
    public static Node makeProblemDefinitionXMLElement(
            Collection<AlertDefinitionData> problemDefinitions) {
        // Returns null for null or empty input. Unlike the recommendation and symptom exporters,
        // the bean lookup and localization run outside the try block, so their exceptions
        // propagate unwrapped.
        Node root = null;
        if (problemDefinitions == null || problemDefinitions.isEmpty()) {
            // return empty root node
            return root;
        }

        IAdapterKindDescribeDataService adapterKindDescribeDataService = SpringService
                .getBean(SpringService.Beans.DataService.DESCRIBE,
                        IAdapterKindDescribeDataService.class);

        // localize the names before exporting
        localizedProblemDefinitions(adapterKindDescribeDataService, problemDefinitions);

        // Only document building and conversion are wrapped into RuntimeException here.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document doc = parser.newDocument();
            root = doc.createElement("AlertDefinitions");

            List<ProblemDefinitionDescribe> describes = convertProblemDefinitions(problemDefinitions);

            for (ProblemDefinitionDescribe describe : describes) {
                root.appendChild( doc.importNode(describe.makeXMLElement(), true) );
            }
        } catch (Exception e) {
            throw new RuntimeException("Exporting problem definitions fails due to " + e.getMessage());
        }
        return root;
    }

    private static List<ProblemDefinitionDescribe> convertProblemDefinitions(
            Collection<AlertDefinitionData> alertDefinitions) {
        // Null entries are skipped. Empty names and descriptions are not copied, and states go
        // through covnertProblemStates.
        List<ProblemDefinitionDescribe> result = null;
        if (alertDefinitions == null || alertDefinitions.size() == 0) {
            // null result represents no value
            return result;
        }

        result = new ArrayList<>(alertDefinitions.size());
        for (final AlertDefinitionData ad : alertDefinitions) {
            if (ad == null) {
                continue;
            }

            ProblemDefinitionDescribe describe = new ProblemDefinitionDescribe();

            // adapter kind
            describe.setAdapterKind(ad.getAdapterKind());

            // name key
            describe.setNameKey(ad.getNameKey());

            // name & description
            if (ad.getName() != null && !ad.getName().isEmpty()) {
                describe.setName(ad.getName());
            }
            if (ad.getDescription() != null && !ad.getDescription().isEmpty()) {
                describe.setDescription(ad.getDescription());
            }

            describe.setProblemId(ad.getId());

            // resource kind
            describe.setResourceKind(ad.getResourceKind());

            // cancel cycle
            describe.setCancelCycle(ad.getCancelCycles());

            // wait cycle
            describe.setWaitCycle(ad.getWaitCycles());

            // disabledInBasePolicy
            describe.setDisableInBasePolicy(ad.isDisableInBasePolicy());

            // alert type
            describe.setAlertType( ad.getAlertType() );
            describe.setAlertSubType( ad.getAlertSubType() );

            // problem states
            describe.setStates(covnertProblemStates(ad.getAlertStates()));

            // all done, add describe to the result collection
            result.add(describe);
        }

        return result;
    }

    /**
     * Ids are rewritten when an adapter key or solution source is given. A describe with a name
     * key uses the name key constructor, otherwise the name and description one; non-null name and
     * description are then also set explicitly. Alert type and subtype are read with intValue, so
     * both must be present. States go through convertProblemStateDescribes, and validateObject may
     * throw.
     */
    public static List<AlertDefinitionData> convertProblemDefinitionDescribes(
            String adapterKindKey,
            String solutionSource,
            List<ProblemDefinitionDescribe> problemDefinitionDescribes) {
        List<AlertDefinitionData> result = null;
        if (problemDefinitionDescribes == null || problemDefinitionDescribes.size() == 0) {
            // null result represents no value
            return result;
        }

        result = new ArrayList<>(problemDefinitionDescribes.size());
        for (final ProblemDefinitionDescribe describe : problemDefinitionDescribes) {
            if (describe == null) {
                continue;
            }

            // With an adapter key the id is always prefixed, even one already starting with
            // AlertDefinition-; the prefix check applies only when a solution source is given
            // without an adapter key. Example: ("A", null, "p1") passes "A-p1" to constructId, and
            // (null, "s", "p1") passes "p1".
            String alertDefId = describe.getProblemId();
            if (adapterKindKey != null || solutionSource != null) {
                if (adapterKindKey != null) {
                    // prefix the problem id with the adapter kind key
                    alertDefId = AlertDefinition.constructId(adapterKindKey + "-" + describe.getProblemId());
                }
                else if (!alertDefId.startsWith("AlertDefinition-")) {
                    // take only the problem name, without the adapter kind name
                    alertDefId = AlertDefinition.constructId(describe.getProblemId());
                }
            }

            AlertDefinitionData alertDefinitionData;
            if (describe.getNameKey() != null) {
                alertDefinitionData = new AlertDefinitionData(alertDefId,
                        describe.getAdapterKind(),
                        describe.getResourceKind(),
                        describe.getNameKey(),
                        describe.getWaitCycle(),
                        describe.getCancelCycle(),
                        adapterKindKey,
                        describe.getAlertType().intValue(),
                        describe.getAlertSubType().intValue());
            } else {
                alertDefinitionData = new AlertDefinitionData(alertDefId,
                        describe.getAdapterKind(),
                        describe.getResourceKind(),
                        describe.getName(),
                        describe.getDescription(),
                        describe.getWaitCycle(),
                        describe.getCancelCycle(),
                        adapterKindKey,
                        describe.getAlertType().intValue(),
                        describe.getAlertSubType().intValue());
            }
            if (describe.getName() != null) {
                alertDefinitionData.setName(describe.getName());
            }
            if (describe.getDescription() != null) {
                alertDefinitionData.setDescription(describe.getDescription());
            }

            alertDefinitionData.setDisableInBasePolicy(describe.isDisableInBasePolicy());
            // Both flags are copied on every path; only the id handling differs by source.
            alertDefinitionData.setAllowMultipleAlertsPerResource(describe.isAllowMultipleAlertsPerResource());
            // Symptom and recommendation references inside the states are resolved with the same
            // adapter key and solution source as the alert id.
            alertDefinitionData.setAlertStates(convertProblemStateDescribes(adapterKindKey, solutionSource,
                    describe.getStates()));

            CommonUtils.validateObject(alertDefinitionData);

            result.add(alertDefinitionData);
       }
        return result;
    }

	/**
	 * Any symptom set that is not a CompositeSymptomSet is cast to SymptomSet, so another
	 * AbstractSymptomSet subtype throws ClassCastException. Null states are skipped, and the
	 * impact is written only when present.
	 */
	private static List<ProblemStateDescribe> covnertProblemStates(Set<AlertState> states) {
		List<ProblemStateDescribe> result = null;
		
		if (states == null || states.size() == 0) {
			return result;
		}
		
		result = new ArrayList<ProblemStateDescribe>(states.size());
		for (AlertState state : states) {
			if (state == null) {
				continue;
			}
			
			ProblemStateDescribe describe = new ProblemStateDescribe();
			describe.setSeverity(state.getSeverity().getName());
			if (state.getSymptoms() instanceof CompositeSymptomSet) {
				describe.setSymptoms(convertCompositeSymptomSet((CompositeSymptomSet) state.getSymptoms()));
			} else {
				describe.setSymptom(convertSymptomSet((SymptomSet) state.getSymptoms()));
			}
			// convertProblemRecommendations returns null for an empty map, so a state without
			// recommendations has none in the describe.
			describe.setRecommendations(convertProblemRecommendations(state.getRecommendationPriorityMap()));
			if (state.getImpact() != null) {
				describe.setImpact(convertProblemImpact(state.getImpact()));
			}
			
			result.add(describe);
		}
		
		return result;
	}
	
	/**
	 * Null entries are skipped. An unknown severity name throws RuntimeException; impact and
	 * recommendations are optional.
	 */
	private static Set<AlertState> convertProblemStateDescribes(String adapterKindKey, String solutionSource,
			List<ProblemStateDescribe> problemStateDescribes) {
		Set<AlertState> result = null;
		
		if (problemStateDescribes == null || problemStateDescribes.size() == 0) {
			return result;
		}
		
		result = new HashSet<AlertState>(problemStateDescribes.size());
		for (ProblemStateDescribe describe : problemStateDescribes) {
			if (describe == null) {
				continue;
			}
			
			AlertState alertState = new AlertState();
			EventConstants.AlertCriticalityEnum severity = EventConstants.AlertCriticalityEnum.getAlertCriticalityByName(describe.getSeverity());
			if (severity == null) {
				throw new RuntimeException("Invalid severity " + describe.getSeverity() + ". Cannot create Alert definition.");
			}
			alertState.setSeverity(severity);
			// A composite symptom describe takes precedence when both a composite and a single set
			// are present.
			if (describe.getSymptoms() != null) {
				alertState.setSymptoms(convertCompositeSymptomSetDescribe(adapterKindKey, solutionSource, describe.getSymptoms()));
			} else {
				alertState.setSymptoms(convertSymptomSetDescribe(adapterKindKey, solutionSource, describe.getSymptom()));
			}
			if (describe.getImpact() != null) {
				alertState.setImpact(convertProblemImpactDescribe(describe.getImpact()));
			}
			// Recommendation references are resolved and validated in
			// convertProblemRecommendationsDescribe, which may throw IllegalArgumentException.
			if (describe.getRecommendations() != null) {
				alertState.setRecommendationPriorityMap(convertProblemRecommendationsDescribe(
						adapterKindKey, solutionSource, describe.getRecommendations()));
			}
			
			result.add(alertState);
		}
		
		return result;
	}
	
	/**
	 * Converts the members of a composite set and recurses through convertCompositeSymptomSet for
	 * nested composites. Members of any other type are dropped. The raw List cast lets the
	 * describes be added to the list.
	 */
	private static List<AbstractSymptomSetDescribe> convertSymptomSets(List<AbstractSymptomSet> symptomSets) {
		List<AbstractSymptomSetDescribe> describes = null;
		
		if (symptomSets == null || symptomSets.size() == 0) {
			return describes;
		}
		
		describes = new ArrayList<AbstractSymptomSetDescribe>(symptomSets.size());
		for (AbstractSymptomSet symptomSet : symptomSets) {
			if (symptomSet == null) {
				continue;
			}
			
			Object o = null;
			if (symptomSet instanceof SymptomSet) {
				o = convertSymptomSet((SymptomSet) symptomSet);
			} else if (symptomSet instanceof CompositeSymptomSet) {
				o = convertCompositeSymptomSet((CompositeSymptomSet) symptomSet);
			}
			
			if (o != null) {
				((List) describes).add(o);
			}
		}
		
		return describes;
	}
	
	/**
	 * The import counterpart of convertSymptomSets; nested composites recurse through
	 * convertCompositeSymptomSetDescribe, and describes of other types are dropped.
	 */
	private static List<AbstractSymptomSet> convertSymptomSetDescribes(String adapterKindKey, String solutionSource,
			List<AbstractSymptomSetDescribe> symptomSetDescribes) {
		List<AbstractSymptomSet> result = null;
		
		if (symptomSetDescribes == null || symptomSetDescribes.size() == 0) {
			return result;
		}
		
		result = new ArrayList<AbstractSymptomSet>(symptomSetDescribes.size());
		for (AbstractSymptomSetDescribe describe : symptomSetDescribes) {
			if (describe == null) {
				continue;
			}
			
			AbstractSymptomSet symptomSet = null;
			// The (Object) casts exist because the compiler rejects a direct instanceof between
			// these describe types, so the check goes through Object.
			if ((Object) describe instanceof SymptomSetDescribe) {
				symptomSet = convertSymptomSetDescribe(adapterKindKey, solutionSource, (SymptomSetDescribe) (Object) describe);
			} else if ((Object) describe instanceof CompositeSymptomSetDescribe) {
				symptomSet = convertCompositeSymptomSetDescribe(adapterKindKey, solutionSource, 
						(CompositeSymptomSetDescribe) (Object) describe);
			}
			if (symptomSet != null) {
				result.add(symptomSet);
			}
		}
		
		return result;
	}
	
	/**
	 * Exactly one reference is written in compact form on the describe itself; zero or several are
	 * written as a list. Operators go back to strings, and each optional field is set only when
	 * present.
	 */
	private static SymptomSetDescribe convertSymptomSet(SymptomSet symptomSet) {
		SymptomSetDescribe describe = null;
		
		if (symptomSet == null) {
			return describe;
		}
		
		describe = new SymptomSetDescribe();
		List<SymptomReferenceDescribe> refs = new ArrayList<SymptomReferenceDescribe>();
		if (symptomSet.getSymptomRefList().size() == 1) {
			SymptomRef ref = symptomSet.getSymptomRefList().iterator().next();
			describe.setSymptom(ref.getRef());
			// when converting from DB (SymptomSet) to describe,
			// negateCondition should always be true or false
			describe.setNegateCondition(Boolean.toString(ref.isNegateCondition()));
		} else {
			for (SymptomRef ref : symptomSet.getSymptomRefList()) {
				SymptomReferenceDescribe srDescribe = new SymptomReferenceDescribe();
				srDescribe.setRef(ref.getRef());
				// when converting from DB (SymptomSet) to describe,
				// negateCondition should always be true or false
				srDescribe.setNegateCondition(Boolean.toString(ref.isNegateCondition()));
				refs.add(srDescribe);
			}
			describe.setSymptoms(refs);
		}
		if (symptomSet.getOperator() != null) {
			describe.setOperator(convertOperatorString(symptomSet.getOperator()));
		}
		if (symptomSet.getPopulationOperator() != null) {
			describe.setPopulationOperator(convertOperatorString(symptomSet.getPopulationOperator()));
		}
		if (symptomSet.getAppliesToRelation() != null) {
			describe.setApplyOn(symptomSet.getAppliesToRelation().toString());
		}
		if (symptomSet.getValue() != null) {
			describe.setValue(symptomSet.getValue().toString());
		}
		describe.setTstName(symptomSet.getTstString());
		if (symptomSet.getAggregationTypeEnum() != null) {
			describe.setAggregationType(symptomSet.getAggregationTypeEnum().toString());
		}
		return describe;
	}
	
	/**
	 * Compact describes carry one symptom id, the others a list. Ids are rewritten through
	 * constructSymptomId when an adapter key or solution source is given. The set operator is
	 * parsed with a null value type, so "=" or "!=" there throws and "contains" gives 19; the
	 * population operator is parsed as NUMERIC.
	 */
	private static AbstractSymptomSet convertSymptomSetDescribe(String adapterKindKey, String solutionSource, SymptomSetDescribe describe) {
		SymptomSet result = null;
		
		if (describe == null) {
			return result;
		}
		List<SymptomRef> refs = new ArrayList<SymptomRef>();
		
		if (describe.getIsCompact()) {
			if (adapterKindKey == null && solutionSource == null) {
				refs.add(new SymptomRef(describe.getSymptom(), getBoolean(describe.getNegateCondition())));
			} else {
				refs.add(new SymptomRef(constructSymptomId(adapterKindKey, describe.getSymptom()),
						getBoolean(describe.getNegateCondition())));
			}
		} else {
			for (SymptomReferenceDescribe sr : describe.getSymptoms()) {
				// convertSymptomReferenceDescribe builds a ref for the id; a new SymptomRef is
				// then built with the negate flag read again from sr.
				SymptomRef ref = convertSymptomReferenceDescribe(sr);
				if (ref != null) {	
					if (adapterKindKey == null && solutionSource == null) {
						refs.add(new SymptomRef(ref.getRef(), getBoolean(sr.getNegateCondition())));
					} else {
						refs.add(new SymptomRef(constructSymptomId(adapterKindKey, ref.getRef()), 
								getBoolean(sr.getNegateCondition())));
						}
					}
				}
			}

		// An unknown relation or aggregation type throws, failing the whole alert definition.
		Constants.RelationTypeEnum rt = getRelationType(describe.getApplyOn());
		Integer operator = convertOperator(describe.getOperator(), null);
		Integer popOperator = convertOperator(describe.getPopulationOperator(), Constants.ValueTypeEnum.NUMERIC);
		Double value = getDouble(describe.getValue());
		String tstName = describe.getTstName();
		Constants.AggregationTypeEnum aggregation = getAggregationType(describe.getAggregationType());
		result = new SymptomSet(refs, rt, operator, aggregation, popOperator, value, tstName);
		
		return result;
	}
	
	/**
	 * The operator is converted unconditionally, so a composite set with a null operator returns a
	 * null operator string.
	 */
	private static CompositeSymptomSetDescribe convertCompositeSymptomSet(CompositeSymptomSet symptomSet) {
		CompositeSymptomSetDescribe describe = null;
		if (symptomSet == null) {
			return describe;
		}
		describe = new CompositeSymptomSetDescribe();
		describe.setOperator(convertOperatorString(symptomSet.getOperator()));
		describe.setSymptoms(convertSymptomSets(symptomSet.getSymptomSetList()));
		
		return describe;
	}
	
	/**
	 * Members are converted recursively with the same id rules; the operator is parsed with a null
	 * value type, as for simple sets.
	 */
	private static AbstractSymptomSet convertCompositeSymptomSetDescribe(String adapterKindKey,
			String solutionSource, CompositeSymptomSetDescribe describe) {
		CompositeSymptomSet result = null;
		if (describe == null) {
			return result;
		}
		Integer operator = convertOperator(describe.getOperator(), null);
		List<AbstractSymptomSet> symptomSets = convertSymptomSetDescribes(adapterKindKey, solutionSource,
				describe.getSymptoms());
		result = new CompositeSymptomSet(operator, symptomSets);
		return result;
	}
	
	/**
	 * The negate flag goes through getBoolean, so a missing flag means false.
	 */
	private static SymptomRef convertSymptomReferenceDescribe(SymptomReferenceDescribe describe) {
		SymptomRef result = null;
		if (describe == null) {
			return result;
		}
		result = new SymptomRef(describe.getRef(), getBoolean(describe.getNegateCondition()));
		return result;
	}
	
	/**
	 * The type is written through toString and the key copied; a null impact returns null.
	 */
	private static ProblemImpactDescribe convertProblemImpact(Impact impact) {
		ProblemImpactDescribe describe = null;
		if (impact == null) {
			return describe;
		}
		describe = new ProblemImpactDescribe();
		describe.setType(impact.getType().toString());
		describe.setKey(impact.getKey());
		return describe;
	}
	
	/**
	 * An impact type other than badge throws IllegalArgumentException.
	 */
	private static Impact convertProblemImpactDescribe(ProblemImpactDescribe describe) {
		Impact result = null;
		if (describe == null) {
			return result;
		}
		result = new Impact(getImpactType(describe.getType()), describe.getKey());
		return result;
	}
	
	/**
	 * Turns the id-to-priority map into describe entries in the map's iteration order, with
	 * priorities as strings. Null or empty input returns null.
	 */
	private static ProblemRecommendationsDescribe convertProblemRecommendations(Map<String, Integer> recommendationMap) {
		if (recommendationMap == null || recommendationMap.size() == 0) {
			return null;
		}
		
		ProblemRecommendationsDescribe describes = new ProblemRecommendationsDescribe();
		Iterator<Map.Entry<String, Integer>> iterator = recommendationMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entity = iterator.next();
			ProblemRecommendationDescribe describe = new ProblemRecommendationDescribe();
			describe.setPriority(entity.getValue().toString());
			describe.setRecRef(entity.getKey());
			if (describes.getRecommendations() == null) {
				describes.setRecommendations(new ArrayList<ProblemRecommendationDescribe>());
			}
			describes.getRecommendations().add(describe);
		}
		
		return describes;
	}
	
	/**
	 * Resolves each recommendation reference like convertRecommendations and builds an
	 * id-to-priority map. Returns null when the describe is missing, its list is null or empty, or
	 * no priority parses.
	 */
	private static Map<String, Integer> convertProblemRecommendationsDescribe(String adapterKindKey,
			String solutionSource, ProblemRecommendationsDescribe describe) {
		Map<String, Integer> recommendationPriorityMap = null;
		String priority;
		String recRef;
		Integer priorityInt = null;
		
		if (describe == null)
			return null;
		
		List<ProblemRecommendationDescribe> describes = describe.getRecommendations();
		if (describes == null || describes.size() == 0) {
			return recommendationPriorityMap;
		}

		for (ProblemRecommendationDescribe recDescribe : describes) {
			priority = recDescribe.getPriority();
			recRef = recDescribe.getRecRef();
			// References not yet starting with Recommendation- are rewritten: with an adapter key
			// as adapter-defined ids, otherwise as solution-defined ids. A null reference throws
			// NullPointerException at startsWith.
			if (adapterKindKey != null || solutionSource != null) {
				if (!recRef.startsWith("Recommendation-")) {
					if (adapterKindKey != null) {				
						recRef = Recommendation.constructAdapterDefinedId(adapterKindKey, recDescribe.getRecRef());
					} else {
						recRef = Recommendation.constructSolutionDefinedId(recDescribe.getRecRef());
					}
				}
			}

			// An id in the Recommendation- namespace must continue with df- or ud-; any other
			// continuation throws IllegalArgumentException. Example: Recommendation-df-x passes
			// and Recommendation-x throws.
			if (recRef.startsWith("Recommendation-") &&
				!recRef.startsWith("Recommendation-df-") &&
				!recRef.startsWith("Recommendation-ud-")) {
				
				throw new IllegalArgumentException("Invalid format of Recommendation Id: " + recRef + ". It should" +
						" start with " + "Recommendation-df-" + " or " + 
						"Recommendation-ud-");
			}
			
			// Reset per entry. A priority that Integer.valueOf cannot parse skips only this entry,
			// and a later entry with the same id overwrites an earlier priority.
			priorityInt = null;
			if (priority != null && recRef != null) {
				try {
					priorityInt = Integer.valueOf(priority);
				} catch (Exception e) {
					continue;
				}
				if (priorityInt != null) {
					if (recommendationPriorityMap == null) {
						recommendationPriorityMap = new HashMap<String, Integer>();
					}
					recommendationPriorityMap.put(recRef, priorityInt);
				}
			}
		}
		
		return recommendationPriorityMap;
	}
	
	
	/**
	 * Returns null for null or empty input. Unlike the other exporters there is no localization
	 * step; any failure is rethrown as RuntimeException with only the message.
	 */
	public static Element makeCustomProfileXMLElement(Collection<CustomProfile> profiles) {
		Element root = null;
		
		if (profiles == null || profiles.isEmpty()) {
			return root;
		}
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc = parser.newDocument();
			
			root = doc.createElement("CustomProfiles");
			List<CustomProfileDescribe> describes = convertCustomProfiles(profiles);
			for (CustomProfileDescribe describe : describes) {
				root.appendChild(doc.importNode(describe.makeXMLElement(), true));
			}
		} catch (Exception e) {
			throw new RuntimeException("Exporting custom profiles fails due to " + e.getMessage());
		}
		
		return root;
	}
	
	/**
	 * Null profiles are skipped. The id and resource kind key must be non-null, and metric values
	 * are written with toString, so a null value throws NullPointerException.
	 */
	private static List<CustomProfileDescribe> convertCustomProfiles(Collection<CustomProfile> profiles) {
		List<CustomProfileDescribe> result = null;
		
		if (profiles == null || profiles.isEmpty()) {
			return result;
		}
		
		result = new ArrayList<CustomProfileDescribe>(profiles.size());
		for (CustomProfile p : profiles) {
			if (p == null) {
				continue;
			}
			
			CustomProfileDescribe pd = new CustomProfileDescribe();
			pd.setId(p.getId().toString());
			pd.setAdapterKind(p.getResourceKindKey().adapterKind);
			pd.setResourceKind(p.getResourceKindKey().resourceKind);
			pd.setName(p.getName());
			pd.setDescription(p.getDescription());
			pd.setSystemProfile(p.isSystemProfile());
			pd.setEnableInBasePolicy(p.isEnableInBasePolicy());
			if (p.getMetricValues() != null) {
				List<ProfileMetricValueDescribe> metricValues = new ArrayList<ProfileMetricValueDescribe>();
				for (ProfileMetricValueData metricValue : p.getMetricValues()) {
					metricValues.add(new ProfileMetricValueDescribe(metricValue.getMetricKey(), 
							metricValue.getValue().toString()));
				}
				pd.setMetricValues(metricValues);
			}
			// Not-applicable kinds become a set of references; a null set leaves the describe
			// field unset.
			if (p.getNotApplicableResourceKinds() != null) {
				Set<ResourceKindReferenceDescribe> references = new HashSet<ResourceKindReferenceDescribe>();
				for (ResourceKindKey resKindKey : p.getNotApplicableResourceKinds()) {
					references.add(new ResourceKindReferenceDescribe(resKindKey.adapterKind, resKindKey.resourceKind));
				}
				pd.setNotApplicableResourceKinds(references);
			}
			
			result.add(pd);
		}
		
		return result;
	}
	
	/**
	 * There is no null-entry check: every describe is converted. UUID.fromString throws
	 * IllegalArgumentException for a malformed id, and metric values that do not parse become null
	 * through getDouble.
	 */
	public static List<CustomProfile> convertCustomProfileDescribe(Collection<CustomProfileDescribe> profileDescribes) {
		List<CustomProfile> result = null;
		
		if (profileDescribes == null || profileDescribes.isEmpty()) {
			return result;
		}
		
		result = new ArrayList<CustomProfile>(profileDescribes.size());
		for (CustomProfileDescribe pd : profileDescribes) {
			CustomProfile p = new CustomProfile();
			
			p.setId(UUID.fromString(pd.getId()));
			p.setName(pd.getName());
			p.setDescription(pd.getDescription());
			p.setSystemProfile(pd.isSystemProfile());
			p.setEnableInBasePolicy(pd.isEnableInBasePolicy());
			p.setResourceKindKey(new ResourceKindKey(pd.getAdapterKind(), pd.getResourceKind()));

			if (pd.getMetricValues() != null) {
				List<ProfileMetricValueData> metricValues = new ArrayList<ProfileMetricValueData>();
				for (ProfileMetricValueDescribe metricValue : pd.getMetricValues()) {
					metricValues.add(new ProfileMetricValueData(metricValue.getMetricKey(), 
							getDouble(metricValue.getValue())));
				}
				p.setMetricValues(metricValues);
			}
			// convertToSetOfResourceKindKey returns null for an empty set, so the profile then
			// gets null instead of an empty set.
			if (pd.getNotApplicableResourceKind() != null) {
				p.setNotApplicableResourceKinds(
						convertToSetOfResourceKindKey(pd.getNotApplicableResourceKind()));
			}
			
			result.add(p);
		}
		
		return result;
	}
	
	/**
	 * For each badge, whether a value of zero is the critical end. It decides the order in which
	 * badge symptom thresholds must rise; see validateBadgeSymptomDescribe. Exactly ten badges are
	 * listed.
	 */
	private final static Map<Badge, Boolean> zeroIsCriticals = new HashMap<Badge, Boolean>();
	static {
		zeroIsCriticals.put(Badge.WORKLOAD, false);
		zeroIsCriticals.put(Badge.ANOMALY, false);
		zeroIsCriticals.put(Badge.FAULT, false);
		zeroIsCriticals.put(Badge.TIME_REMAINING, true);
		zeroIsCriticals.put(Badge.TIME_REMAINING_WHATIF, true);
		zeroIsCriticals.put(Badge.CAPACITY_REMAINING, true);
		zeroIsCriticals.put(Badge.STRESS, false);
		zeroIsCriticals.put(Badge.WASTE, false);
		zeroIsCriticals.put(Badge.DENSITY, true);
		zeroIsCriticals.put(Badge.COMPLIANCE, true);
	}
	
	/**
	 * Severity order for badges where zero is critical: CRITICAL first, so thresholds must rise
	 * from critical to warning. Its size, three, is also the number of severities each badge
	 * symptom must define.
	 */
	private final static List<EventConstants.AlertCriticalityEnum> zeroIsCriticalSeverityList = new ArrayList<EventConstants.AlertCriticalityEnum>();
	static {
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL);
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE);
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING);
	}
	
	/**
	 * The reverse order, WARNING first. It is used for the other badges and always for the
	 * enabled-state check.
	 */
	private final static List<EventConstants.AlertCriticalityEnum> zeroIsNotCriticalSeverityList = new ArrayList<EventConstants.AlertCriticalityEnum>();
	static {
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING);
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE);
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL);
	}
	
	/**
	 * Unboxes the map value, so a badge not among the ten keys makes get return null and throws
	 * NullPointerException.
	 */
	public static boolean badgeZeroIsCritical(Badge badge) {
		return zeroIsCriticals.get(badge);
	}
	
	/**
	 * Friendly check whether a SymptomData has previously been marked as
	 * a badge symptom
	 *
	 * @param symptomData the symptom data to check from
	 * @param resourceKindBadgeSet the resource kind badge set to add the ResourceKindBadge into
	 * @return true if the SymptomData id is a badge
	 */
	public static boolean addPolicyResourceKindBadge(SymptomData symptomData, Set<ResourceKindBadge> resourceKindBadgeSet) {
		// Only badge symptom ids are added. Resource kind and badge are decoded from the id
		// itself, and the severity part is ignored, so all severities of one badge add the same
		// entry.
		String id = symptomData.getId();
		if (SymptomData.isBadgeSymptom(id)) {
			Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo = SymptomData.getBadgeSymptomInfoById(id);
			resourceKindBadgeSet.add(new ResourceKindBadge(badgeSymptomInfo.getfirst().getResourceKindKey(), badgeSymptomInfo.getfirst().getBadge()));
			return true;
		}
		return false;
	}

    /**
     * Adapter-level policy: there is no id, so it is not treated as out-of-the-box and every
     * missing setting gets a default.
     */
    private static Policy convertPolicyDescribes(List<PolicyDescribe> policyDescribeList,
            List<ResourceKind> resourceKindList, List<CapacityDefinition> capacityDefinitionList) {
        return convertPolicyDescribes(policyDescribeList, resourceKindList, capacityDefinitionList , null, null, null, null, null);
    }

    /**
     * Returns null only when there is neither a name key nor a policy describe. isOOTB is derived
     * from whether an id is given, so an out-of-the-box describe without an id gets full defaults.
     * The policy is never marked as default.
     */
    private static Policy convertPolicyDescribes(List<PolicyDescribe> policyDescribeList,
            List<ResourceKind> resourceKindList, List<CapacityDefinition> capacityDefinitionList, String id, String key, Integer nameKey, Integer vendorNameKey, String parentPolicy) {
        if (nameKey == null && (policyDescribeList == null || policyDescribeList.size() <= 0)) {
            return null;
        }

        Policy result = new Policy();
        // UUID.fromString throws IllegalArgumentException for a malformed id or parent id.
        if (id != null) {
            result.setId(UUID.fromString(id));
        }
        result.setOotbKey(key);
        result.setNameKey(nameKey);
        result.setVendorNameKey(vendorNameKey);
        if (parentPolicy != null) {
            result.setParentPolicyId(UUID.fromString(parentPolicy));
        }
        // Without describes no settings are set, so a named policy may have no setting map from
        // this method.
        if (policyDescribeList != null && policyDescribeList.size() > 0) {
            result.setSettings(convertObjectTypeSettingMap(policyDescribeList, resourceKindList, capacityDefinitionList, id != null));
        }

        result.setDefaultPolicy(false);

        return result;
    }

    /**
     * Builds the settings per resource kind. The ALL resource kind key carries only workload
     * automation settings; any other kind carries capacity settings tied to its capacity
     * definition and is left out entirely when it has none or the definition has no containers.
     * When not isOOTB every setting is created, with defaults for missing parts; when isOOTB only
     * the settings present appear.
     */
    public static Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> convertObjectTypeSettingMap(
            List<PolicyDescribe> policyDescribeList, List<ResourceKind> resourceKindList,
            List<CapacityDefinition> capacityDefinitionList, boolean isOOTB) {
        Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> result = new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>();
        if (policyDescribeList != null) {
            for (PolicyDescribe policyDescribe : policyDescribeList) {
                // The key combines adapter and resource kind; a later describe for the same key
                // replaces the earlier map in the result.
                ResourceKindKey resourceKindKey = new ResourceKindKey(policyDescribe.getAdapterKind(),
                        policyDescribe.getResourceKind());
                Map<PolicyElementType, PolicyElementBase> settingMap = new HashMap<PolicyElementType, PolicyElementBase>();
                // For out-of-the-box policies only the settings present in the describe are converted
                if (resourceKindKey.equals(VMConstants.ALL_RESOURCE_KIND_KEY)) {
                    if (!isOOTB || policyDescribe.getWorkloadAutomationSettingsDescribe() != null) {
                        WorkloadAutomationSettingsDescribe workloadAutomationSettings = policyDescribe.getWorkloadAutomationSettingsDescribe();
                        // A non-isOOTB policy without workload automation settings gets defaults
                        // for all six; in the isOOTB case this branch is reached only when the
                        // settings exist.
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
                    // Looked up by resource kind key only; the policy's adapter kind is not
                    // compared.
                    CapacityDefinition capacityDefinition = getCapacityDefinition(policyDescribe.getResourceKind(),
                            resourceKindList, capacityDefinitionList);
                    if (capacityDefinition == null) {
                        continue;
                    }
                    // The map is built from the same capacity definition as the default lists, so
                    // every container key in the lists has an entry in it.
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
                    // Capacity remaining settings also receive the adapter kind as their first
                    // argument.
                    if (!isOOTB || policyDescribe.getCapacityTimeRemainingSettings() != null) {
                        settingMap.put(PolicyElementType.CAPACITY_TIME_REMAINING,
                                convertCapacityRemainingSettings(policyDescribe.getAdapterKind(),
                                        policyDescribe.getCapacityTimeRemainingSettings(),
                                        resourceContainerSubResourceContainerMap, capacityDefinition));
                    }
                    // Time settings do not depend on the capacity definition.
                    if (!isOOTB || policyDescribe.getTimeSettings() != null) {
                        settingMap.put(PolicyElementType.TIME, convertTimeSettings(policyDescribe
                                .getTimeSettings()));
                    }
                    // Reclaimable capacity takes isOOTB as well, because it applies the same
                    // present-only rule to each of its five parts.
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
                // The ALL key always gets an entry, possibly an empty map; other keys reach here
                // only when a capacity definition with containers was found.
                result.put(resourceKindKey, settingMap);
            }
        }
        return result;
    }

    /**
     * Finds the first resource kind with this key and returns the capacity definition whose key
     * equals its capacity model. The search stops at that first resource kind even when its model
     * matches nothing. Example: a kind with capacity model m1 returns the definition keyed m1.
     * Null or empty lists return null.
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
                break;
            }
        }

        return null;
    }

    /**
     * Maps each top-level container key to its model and the {key, model} pairs of its direct sub
     * containers; deeper levels are not included. A duplicate container key keeps the last
     * container.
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
                // A HashSet of arrays compares by identity, so every sub container adds its own
                // entry.
                Set<String[]> subResourceContainerKeyModel = new HashSet<String[]>();

                List<ResourceContainer> subResourceContainerList = resourceContainer.getSubResourceContainers();
                if (subResourceContainerList != null) {
                    for (ResourceContainer subResourceContainer : subResourceContainerList) {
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


    /**
     * A null describe gives settings with a null filter threshold rather than null settings.
     */
    private static PoweredOffSettings convertPoweredOffSettings(PoweredOffSettingsDescribe poweredOffSettingsDescribe) {
        return new PoweredOffSettings(poweredOffSettingsDescribe != null ? poweredOffSettingsDescribe
                .getFilterThreshold() : null);
    }

    /**
     * Starts from a default entry for every container and sub container, then overlays the
     * describe's keyed entries. The logic operator must be present when the describe is, because
     * convertLogicOperator switches on it and a null enum throws NullPointerException.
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
            // No describe means no filter threshold and the class default logic operator, over the
            // plain default list.
            return new IdleSettings(null, IdleSettings.DEFAULT_LOGIC_OPERATOR, idleResultList);
        }
    }

    /**
     * Keys are kept as written; their container|sub|model form is only parsed by
     * popolateResourceContainerSettingList.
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

    /**
     * Without a describe the defaults are a null recommended size threshold, an underused
     * threshold of 1.0 and the class default logic operator.
     */
    private static UnderusedSettings convertUnderusedSettings(UnderusedSettingsDescribe underusedSettingsDescribe) {
        if (underusedSettingsDescribe != null) {
            return new UnderusedSettings(underusedSettingsDescribe.getRecommendedSizePercentThreshold(),
                    underusedSettingsDescribe.getUnderusedPercentThreshold(),
                    convertLogicOperator(underusedSettingsDescribe.getLogicOperator()));
        } else {
            return new UnderusedSettings(null, 1.0, UnderusedSettings.DEFAULT_LOGIC_OPERATOR);
        }
    }

    /**
     * Same default-then-overlay pattern as idle settings; without a describe the class default
     * logic operator is used.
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
     * Copies hidden, enabled, the stressed threshold and both SLA fields for each keyed entry.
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
     * Builds two independent lists, capacity buffer and over-commit, each defaulted and then
     * overlaid from its own keyed map. Without a describe, HA use is true and the class default
     * calculation rule applies.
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
            return new UsableCapacitySettings(true, UsableCapacitySettings.DEFAULT_CAPACITY_CALCULATION_RULE,
                    capacityBufferResultList, overCommitResultList);
        }
    }

    /**
     * Decodes badge and severity from the symptom id and looks them up in two levels. A badge
     * missing from the outer map throws NullPointerException; a missing severity returns null.
     */
    public static String getPolicyBadgeSymptomId(SymptomData symptomData,
            Map<ResourceKindBadge, Map<EventConstants.AlertCriticalityEnum, String>> badgeSymptomMap) {
        Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo = SymptomData.getBadgeSymptomInfoById(symptomData.getId());
        return badgeSymptomMap.get(badgeSymptomInfo.getfirst()).get(badgeSymptomInfo.getsecond());
    }

	/**
	 * Copies hidden, enabled and the buffer threshold for each keyed entry.
	 */
	private static Map<String, CapacityBufferResourceContainerSettings> convertCapacityBufferResourceContainerSettings(UsableCapacitySettingsDescribe usableCapacitySettingsDescribe) {
		Map<String, CapacityBufferResourceContainerSettings> result = new HashMap<String, CapacityBufferResourceContainerSettings>();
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
	
	/**
	 * The over-commit kind goes through convertOverCommitKind, so a null kind throws
	 * NullPointerException.
	 */
	private static Map<String, OverCommitResourceContainerSettings> convertOverCommitResourceContainerSettings(UsableCapacitySettingsDescribe usableCapacitySettingsDescribe) {
		Map<String, OverCommitResourceContainerSettings> result = new HashMap<String, OverCommitResourceContainerSettings>();
		Map<String, OverCommitResourceContainerSettingsDescribe> srcResourceContainerMap = usableCapacitySettingsDescribe.getOverCommitResourceContainerSettingMap();
		if (srcResourceContainerMap != null) {
			for (Entry<String, OverCommitResourceContainerSettingsDescribe> srcResourceContainerEntry : srcResourceContainerMap.entrySet()) {
				OverCommitResourceContainerSettings resultValue = new OverCommitResourceContainerSettings();
				resultValue.setHidden(srcResourceContainerEntry.getValue().isHidden());
				resultValue.setEnabled(srcResourceContainerEntry.getValue().isEnabled());
				resultValue.setOverCommitkind(convertOverCommitKind(srcResourceContainerEntry.getValue().getOverCommitkind()));
				resultValue.setOverCommitThreshold(srcResourceContainerEntry.getValue().getOverCommitThreshold());
				result.put(srcResourceContainerEntry.getKey(), resultValue);
			}
		}
		return result;
	}

	/**
	 * Both branches return the same settings type; only the overlay step depends on the describe.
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
	
	/**
	 * Workload entries carry only the hidden and enabled flags.
	 */
	private static Map<String, WorkloadResourceContainerSettings> convertWorkloadResourceContainerSettings(WorkloadSettingsDescribe workloadSettingsDescribe) {
		Map<String, WorkloadResourceContainerSettings> result = new HashMap<String, WorkloadResourceContainerSettings>();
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
	 * Fills the list with one deep copy of the default per top-level container, each holding a
	 * deep copy per direct sub container, all keyed accordingly. Deep copies keep the entries
	 * independent, so a later overlay on one container leaves the others unchanged. T must be a
	 * BasePolicyResourceContainerSettings subtype, and capacityDefinition must be non-null.
	 */
	private static <T> void buildPolicyResourceContainerSettingListWithDefaultValue(List<T> resourceContainerSettingList, T defaultValue, CapacityDefinition capacityDefinition) {
		List<ResourceContainer> resourceContainerList = capacityDefinition.getResourceContainers();
		if (resourceContainerList != null) {
			for (ResourceContainer resourceContainer : resourceContainerList) {
				String key = resourceContainer.getKey();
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
	private static <T extends BasePolicyResourceContainerSettings> void popolateResourceContainerSettingList(Map<String, T> settingMap, List<T> resultList, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap) {
		// Each phase runs over the whole map, so less specific keys are applied first and more
		// specific ones overwrite them in later phases. Every key needs two | separators, such as
		// "cpu||", "cpu||m1", "cpu|ready|" or "cpu|ready|m1". A key with fewer makes keys too
		// short and throws ArrayIndexOutOfBoundsException; a key with an empty container part
		// matches no phase and is ignored.
		if (settingMap != null) {
			for (int phase = 1; phase <= 4; phase++) {
				for (Entry<String, T> resourceContainerSetting : settingMap.entrySet()) {
					// The limit 3 keeps trailing empty parts, so "cpu||" splits into "cpu" and two
					// empty strings.
					String[] keys = resourceContainerSetting.getKey().split("\\|", 3);
					if (!isPhase(keys, phase)) {
						continue;
					}
					// Container-only entry: replaces the container's settings with a copy marked
					// cascaded and gives every sub container its own copy of the same values, so
					// the setting covers the whole container.
					if (keys[1].length() == 0 && keys[2].length() == 0) {
						for (int rcIndex = 0; rcIndex < resultList.size(); rcIndex++) {
							BasePolicyResourceContainerSettings setting = (BasePolicyResourceContainerSettings)resultList.get(rcIndex);
							if(keys[0].equals(setting.getKey())) {
								T rcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
								BasePolicyResourceContainerSettings rcValue = (BasePolicyResourceContainerSettings)rcGenericValue;
								rcValue.setKey(keys[0]);
								rcValue.setHidden(rcValue.isHidden());
								rcValue.setCascaded(true);
								resultList.set(rcIndex, rcGenericValue);
								if(setting.getBaseSubResourceContainerList() != null) {
									for (BasePolicyResourceContainerSettings subResourceContainerSetting : setting.getBaseSubResourceContainerList()) {
										T srcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
										BasePolicyResourceContainerSettings srcValue = (BasePolicyResourceContainerSettings)srcGenericValue;
										srcValue.setKey(subResourceContainerSetting.getKey());
										// The sub container copies are always made visible,
										// whatever hidden flag the setting carries.
										srcValue.setHidden(false);
										rcValue.addBaseSubResourceContainer(srcValue);
									}
								}
								break;
							}
							
						}
					} else if (keys[1].length() != 0) {
							// Reached for keys with a sub container part, phases 3 and 4; the
							// model part is not consulted here. The container is marked not
							// cascaded and only the named sub container is replaced. An unknown
							// container or sub key changes nothing.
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
							// Container and model entry, phase 2.
							for (int rcIndex = 0; rcIndex < resultList.size(); rcIndex++) {
								BasePolicyResourceContainerSettings setting = (BasePolicyResourceContainerSettings)resultList.get(rcIndex);
								if (keys[0].equals(setting.getKey())) {
									boolean isDefaultModel = false;
									// The model "default" stands for containers and sub containers
									// whose model is null.
									if("default".equals(keys[2])) {
										isDefaultModel = true;
									}
									if (resourceContainerSubResourceContainerMap != null) {
										// The map must contain this container key, which holds
										// when it was built from the same capacity definition;
										// otherwise the model comparison throws
										// NullPointerException.
										ModelSubResourceContainerKeyModel modelSubResourceContainerKeyModel = resourceContainerSubResourceContainerMap.get(keys[0]);
										// The container's own settings are replaced only when its
										// model matches, and its existing sub container entries
										// are carried onto the new object.
										if (keys[2].equals(modelSubResourceContainerKeyModel.model)
												|| (isDefaultModel && modelSubResourceContainerKeyModel.model == null)) {
											T rcGenericValue = (T)CopyUtil.deepCopy(resourceContainerSetting.getValue());
											BasePolicyResourceContainerSettings rcValue = (BasePolicyResourceContainerSettings)rcGenericValue;
											rcValue.setKey(keys[0]);
											rcValue.setHidden(rcValue.isHidden());
											
											if(setting.getBaseSubResourceContainerList() != null) {
												for (BasePolicyResourceContainerSettings srcSetting : setting.getBaseSubResourceContainerList()) {
													rcValue.addBaseSubResourceContainer(srcSetting);
												}
											}
											resultList.set(rcIndex, rcGenericValue);
											
											// Points setting at the new object so the sub
											// container loop below edits the list that now sits in
											// resultList.
											setting = rcValue;
										}	
										// Marked not cascaded even when the container model did
										// not match, because sub containers may still match below.
										setting.setCascaded(false);
										Set<String[]> subResourceContainerKeyModelSet = modelSubResourceContainerKeyModel.subResourceContainerKeyModelSet;
										if (subResourceContainerKeyModelSet != null) {
											for (String[] subResourceContainerKeyModel : subResourceContainerKeyModelSet) {
												// Skips sub containers whose model differs, unless
												// the key is default and the sub container has no
												// model. Example: key "cpu||m1" replaces only the
												// sub containers whose model is m1.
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
		// keys must have three parts. Any phase outside 1 to 4 throws, which the loop in
		// popolateResourceContainerSettingList never passes.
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
		default:
			throw new RuntimeException("Invalid phase for processing resource container keys:" + phase);
		}
	}
	
	/**
	 * Same default-then-overlay pattern. Without a describe the defaults are the class default
	 * capacity determination, a provisioning time threshold of 30.0 and both flags true.
	 */
	public static CapacityTimeRemainingSettings convertCapacityRemainingSettings(String adapterKind, CapacityTimeRemainingSettingsDescribe capacityRemainingSettingsDescribe, Map<String, ModelSubResourceContainerKeyModel> resourceContainerSubResourceContainerMap, CapacityDefinition capacityDefinition) {
		List<CapacityTimeRemainingResourceContainerSettings> resultList = new ArrayList<CapacityTimeRemainingResourceContainerSettings>();
		CapacityTimeRemainingResourceContainerSettings defaultValue = new CapacityTimeRemainingResourceContainerSettings();
		buildPolicyResourceContainerSettingListWithDefaultValue(resultList, defaultValue, capacityDefinition);
		if (capacityRemainingSettingsDescribe != null) {
			Map<String, CapacityTimeRemainingResourceContainerSettings> resourceContainerMap = convertCapacityTimeRemainingResourceContainerSettings(capacityRemainingSettingsDescribe);
			popolateResourceContainerSettingList(resourceContainerMap, resultList, resourceContainerSubResourceContainerMap);
		} else {
			// The positions match the describe branch below: determination, provisioning
			// threshold, use stress and include committed projects.
			return new CapacityTimeRemainingSettings(CapacityTimeRemainingSettings.DEFAULT_CAPACITY_DETERMINATION, 30.0, true, true, resultList);
		}
		return new CapacityTimeRemainingSettings(convertCapacityDetermination(capacityRemainingSettingsDescribe.getCapacityDetermination()),
				capacityRemainingSettingsDescribe.getProvisioningTimeThreshold(), capacityRemainingSettingsDescribe.isUseStress(),
				capacityRemainingSettingsDescribe.isIncludeCommittedProjects(), resultList);
	}
	
	/**
	 * Copies only the hidden and enabled flags for each keyed entry.
	 */
	private static Map<String, CapacityTimeRemainingResourceContainerSettings> convertCapacityTimeRemainingResourceContainerSettings(CapacityTimeRemainingSettingsDescribe capacityTimeRemainingSettingsDescribe) {
		Map<String, CapacityTimeRemainingResourceContainerSettings> result = new HashMap<String, CapacityTimeRemainingResourceContainerSettings>();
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
	
	/**
	 * Without a describe: all hours and days, the class default days, start hour 8, end hour 18
	 * and data range 30.
	 */
	public static TimeSettings convertTimeSettings(TimeSettingsDescribe timeSettingsDescribe) {
		if (timeSettingsDescribe != null) {
			return new TimeSettings(timeSettingsDescribe.isAllHoursAndDays(), timeSettingsDescribe.getDays(), timeSettingsDescribe.getStartHour(), timeSettingsDescribe.getEndHour(), timeSettingsDescribe.getDataRange());
		} else {
			return new TimeSettings(true, TimeSettings.DEFAULT_DAYS, 8, 18, 30);
		}
	}
	
	/**
	 * Each of the five parts follows the isOOTB rule: in the isOOTB case only parts present in the
	 * describe are converted and the others stay null. Otherwise all five are built, with defaults
	 * for missing parts, even when the whole describe is null.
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
		
		// Parts left null in the isOOTB case are passed as null.
		return new ReclaimableCapacitySettings(idleSettings, poweredOffSettings, underusedSettings, unUsedSettings, wasteSettings);
	}

	/**
	 * Holds a resource container model together with the keys of its sub resource containers.
	 *
	 * model is null for a container with no specific model, and the key model "default" matches
	 * that. Each array in the set is {subResourceContainerKey, model}. Arrays compare by identity,
	 * so two arrays with equal content both stay in the set.
	 */
	public static class ModelSubResourceContainerKeyModel {
		/**
		 * Read directly by popolateResourceContainerSettingList, which compares it with the model
		 * part of a setting key.
		 */
		String model;
		/**
		 * Holds the direct sub containers only, as built by
		 * getResourceContainerSubResourceContainerMap.
		 */
		Set<String[]> subResourceContainerKeyModelSet;
		public ModelSubResourceContainerKeyModel(String rcModel, Set<String[]> subResourceContainerKeyModelSet) {
			super();
			this.model = rcModel;
			this.subResourceContainerKeyModelSet = subResourceContainerKeyModelSet;
		}
		
	}
	
	/**
	 * Default-then-overlay as for the other container settings; both branches return the same type
	 * over the overlaid list.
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
			popolateResourceContainerSettingList(unUsedResourceContainerMap, unUsedResultList, resourceContainerSubResourceContainerMap);
			
			return new UnUsedSettings(unUsedResultList);
		}
		else {
			return new UnUsedSettings(unUsedResultList);
		}
	}

	/**
	 * Copies hidden, enabled and the unused threshold for each keyed entry.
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
	 * Same pattern as unused settings, with waste entries that carry only flags.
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
	 * Copies only the hidden and enabled flags for each keyed entry.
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
	 * Same pattern as waste settings.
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
	 * Copies only the hidden and enabled flags for each keyed entry.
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
	 * Without a describe the default is DO_NOT_CONSOLIDATE. With a describe its setting must be
	 * non-null, because the helper switches on it.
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
		// Switching on a null enum throws NullPointerException; the default branch is reached only
		// for a describe value that has no case here.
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
	 * Without a describe the default is CONTENTION_FREE; a describe with a null threshold setting
	 * throws in the switch.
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
		// Maps the describe value to the model value with the same name.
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
	 * Without a describe, changing the secondary provider defaults to true.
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

	/**
	 * Without a describe the defaults are true, false and no name criteria.
	 */
	public static WorkloadAutomationSecondaryProviderSettings convertWorkloadAutomationSecondaryProviderSelectionSettings(
			WorkloadAutomationSecondaryProviderSettingsDescribe secondaryProviderSelectionDescribe) {
		if (secondaryProviderSelectionDescribe != null) {
			return new WorkloadAutomationSecondaryProviderSettings(
					secondaryProviderSelectionDescribe.isNotUseLocalSecondaryProvider(), 
					secondaryProviderSelectionDescribe.isNotUseSecondaryProviderNameCriteria(), 
					secondaryProviderSelectionDescribe.getNameCriteria());
		}
		else {
			return new WorkloadAutomationSecondaryProviderSettings(true, false, null);
		}
	}

	/**
	 * Without a describe the default is LARGEST_FIRST.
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
		// Only LARGEST_FIRST and SMALLEST_FIRST have cases; a null value throws
		// NullPointerException.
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
	 * Without a describe the settings come from the no-argument constructor.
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
	 * Switching on a null operator throws NullPointerException, so a describe that exists must
	 * name its logic operator.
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
	 * Switching on null throws; only TOTAL and USABLE have cases.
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
	 * Switching on null throws; only LAST_KNOWN and CAPACITY_TREND have cases.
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
	 * Switching on null throws; only RATIO and PERCENT have cases.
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
	 * Each out-of-the-box describe becomes its own policy, with the adapter kind set and its
	 * package settings stored under the package resource kind key, next to the per resource kind
	 * settings. Packages are converted with isImport false, so problem and symptom ids get the
	 * adapter key.
	 */
	private static List<Policy> convertOotbPolicyDescribes(List<OotbPolicyDescribe> ootbPolicyDescribeList,
			List<ResourceKind> resourceKindList,
			List<CapacityDefinition> capacityDefinitionList,
			String adapterKindKey) {
		List<Policy> result = new ArrayList<>();
		if (ootbPolicyDescribeList != null) {
			for (OotbPolicyDescribe ootbPolicyDescribe : ootbPolicyDescribeList) {
				// isOOTB inside is true only when the describe has an id.
				Policy ootbPolicy = convertPolicyDescribes(ootbPolicyDescribe.getPolicies(),
						resourceKindList,capacityDefinitionList, ootbPolicyDescribe.getId(),
						ootbPolicyDescribe.getKey(), ootbPolicyDescribe.getNameKey(),
						ootbPolicyDescribe.getVendorNameKey(), ootbPolicyDescribe.getParentPolicy());
				// set adapter kind of OOTB policy
				ootbPolicy.setAdapterKind(adapterKindKey);
				Map<PolicyElementType, PolicyElementBase> packageMap = convertPolicyPackageDescribe(ootbPolicyDescribe.getPackages(), adapterKindKey, false);
				// Adds the package map to the policy's settings map next to the resource kind
				// entries.
				ootbPolicy.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageMap);
				result.add(ootbPolicy);
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty map for a null package. Sections are read under lower-cased names; each
	 * missing section gives an empty PackageSettings. Badge symptoms are validated first, which
	 * removes invalid groups from the describe, and regular symptoms then go into the same
	 * PackageSettings as the badge symptoms.
	 */
	public static Map<PolicyElementType, PolicyElementBase> convertPolicyPackageDescribe(
			PolicyPackageDescribe policyPackageDescribe, String adapterKindKey, boolean isImport) {
		
		Map<PolicyElementType, PolicyElementBase> packageMap = new HashMap<>();
		if (policyPackageDescribe == null) {
			return packageMap;
		}
		
		// The package describe map must be non-null.
		Map<String, Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>>> packageDescribeMap = policyPackageDescribe.getPackageDescribeMap();

		// The raw Map cast sidesteps the PolicyElementBase value type of packageMap for the
		// PackageSettings value.
		PackageSettings problemSettings = convertPolicyProblemSettings(packageDescribeMap.get("Alerts".toLowerCase()), adapterKindKey, isImport);
		((Map) packageMap).put(PolicyElementType.PROBLEM, problemSettings);

		Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> badgeSymptomDescribes = packageDescribeMap.get("BadgeSymptoms".toLowerCase());
		// Validation mutates the section, so the conversion below sees only groups that passed.
		if (badgeSymptomDescribes != null) {
			validateBadgeSymptomDescribe(badgeSymptomDescribes);
		}
		PackageSettings symptomSettings = convertPolicyBadgeSymptomSettings(badgeSymptomDescribes, adapterKindKey);
			
		((Map) packageMap).put(PolicyElementType.SYMPTOM, symptomSettings);
		
		
		Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> symptomDescribes = packageDescribeMap.get("Symptoms".toLowerCase());
		// Writes into symptomSettings, the same object the SYMPTOM entry already refers to.
		convertPolicySymptomSettings(symptomSettings, symptomDescribes, adapterKindKey, isImport);
		
		PackageSettings metricSettings = convertPolicyMetricSettings(packageDescribeMap.get("Metrics".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.METRIC_ATTRIBUTE, metricSettings);
		
		// Super metrics reuse the metric converter and are stored under their own element type.
		PackageSettings superMetricSettings = convertPolicyMetricSettings(packageDescribeMap.get("SuperMetrics".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.SUPER_METRIC_ATTRIBUTE, superMetricSettings);
		
		PackageSettings customProfileSettings = convertPolicyCustomProfileSettings(packageDescribeMap.get("CustomProfiles".toLowerCase()), adapterKindKey);
		((Map) packageMap).put(PolicyElementType.CUSTOM_PROFILE, customProfileSettings);
		
		return packageMap;
	}

   /**
    * Groups each resource kind's badge symptoms by badge metric key and severity and removes every
    * invalid group from the describe set. A group is invalid when it lacks one of the three
    * severities, when its key is not a badge metric key, when its enabled states break the order
    * rule, or when its enabled thresholds do not rise in the badge's order. Every entry must be a
    * PolicyBadgeSymptomDescribe, otherwise ClassCastException.
    */
   private static void validateBadgeSymptomDescribe(Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> badgeSymptomSettings) {
      for (Map.Entry<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>> resourceKindMapEntry : badgeSymptomSettings.entrySet()) {
         String resourceKind = resourceKindMapEntry.getKey().getResourceKind();
         Set<PolicyPackageEntryDescribe> badgeSymptomDescribes = resourceKindMapEntry.getValue();

         Map<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>> metricKeyMap = new HashMap<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>>();
         for (PolicyPackageEntryDescribe baseDescribe : badgeSymptomDescribes) {
            PolicyBadgeSymptomDescribe badgeSymptomDescribe = (PolicyBadgeSymptomDescribe) baseDescribe;
            String metricKey = badgeSymptomDescribe.getId();
            Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe> badgeSymptomDescribeMap = metricKeyMap.get(metricKey);
            if (badgeSymptomDescribeMap == null) {
               badgeSymptomDescribeMap = new HashMap<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>();
               metricKeyMap.put(metricKey, badgeSymptomDescribeMap);
            }

            // A second entry for the same key and severity replaces the first in this map, so only
            // the last one is counted and later removed.
            badgeSymptomDescribeMap.put(badgeSymptomDescribe.getSeverity(), badgeSymptomDescribe);
         }

         for (Map.Entry<String, Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe>> entry : metricKeyMap.entrySet()) {
            String metricKey = entry.getKey();
            Map<AlertCriticalityEnum, PolicyBadgeSymptomDescribe> describes = entry.getValue();
            // Three severities are required per badge key; the size of zeroIsCriticalSeverityList
            // gives that count.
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

            // Both orders are built for every group; the badge then decides which one the
            // threshold check uses.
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

            // States are always checked in WARNING, IMMEDIATE, CRITICAL order, whatever the badge.
            if (!validateBadgeSymptomState(zeroIsNotCriticalBadgeList, resourceKind)) {
               badgeSymptomDescribes.removeAll(describes.values());
               continue;
            }

            List<PolicyBadgeSymptomDescribe> badgeList = null;
            if (badgeZeroIsCritical(badge)) {
               badgeList = zeroIsCriticalBadgeList;
            } else {
               badgeList = zeroIsNotCriticalBadgeList;
            }

            // A failed threshold check removes the group; a passing group stays in the describe
            // set for conversion.
            if (!validateBadgeSymptomThreshold(badgeList, resourceKind)) {
               badgeSymptomDescribes.removeAll(describes.values());
            }
         }
      }
   }

   /**
    * Once a severity is disabled, no later one in the list may be enabled. Example in WARNING,
    * IMMEDIATE, CRITICAL order: enabled, enabled, disabled passes, while disabled, enabled,
    * enabled fails.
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
    * Enabled thresholds must not decrease in list order, and the first must be at least 0.0;
    * disabled entries are skipped. Example for a badge where zero is critical, checked as
    * CRITICAL, IMMEDIATE, WARNING: 10, 20, 30 passes and 30, 20, 10 fails. A missing or unparsable
    * threshold on an enabled entry fails the group.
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
    * Null means no explicit state and stays null; true and false map to the manual enabled and
    * disabled states.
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

   /**
    * Problem ids get the adapter key unless importing or already starting with AlertDefinition-.
    * The enabled and automation flags both become manual states, with null staying null.
    */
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
            PolicyProblemDescribe describe = (PolicyProblemDescribe) baseDescribe;

            String problemId = describe.getId();
            // Example: adapter A and id p1 pass "A-p1" to constructId; AlertDefinition-p1 stays as
            // it is.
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

   /**
    * Each profile entry is stored by its id with only an enabled state.
    */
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
    * A resource kind key without its own adapter kind falls back to the package's adapter.
    */
   private static ResourceKindKey convertResourceKindKey(String adapterKind, ResourceKindKeyDescribe resourceKindKeyDescribe) {
      String tmpAdapterKind = resourceKindKeyDescribe.getAdapterKind();
      if (tmpAdapterKind == null) {
         tmpAdapterKind = adapterKind;
      }
      return new ResourceKindKey(tmpAdapterKind, resourceKindKeyDescribe.getResourceKind());
   }

   /**
    * The id is composed from resource kind, badge metric key and severity. A threshold override is
    * made only for enabled entries that have a threshold, and Double.parseDouble throws on a bad
    * value. Entries that survived validateBadgeSymptomDescribe with a threshold on an enabled
    * entry already parsed as numbers there.
    */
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

            String id = SymptomData.composeBadgeSymptomId(resourceKindKey, describe.getId(), describe.getSeverity());
            ObjectState state = getObjectState(describe.isEnabled());
            boolean overrideThreshold = false;
            SymptomDoubleThreshold threshold = null;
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
    * Ids go through constructSymptomId unless importing. For an enabled entry, a threshold that
    * parses as a double becomes a numeric override and any other text a string override; disabled
    * or unset entries get no override. Example: "80" gives a double threshold of 80.0.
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
               symptomId = constructSymptomId(adapterKindKey, symptomId);
            }
            ObjectState state = getObjectState(describe.isEnabled());
            boolean overrideThreshold = false;
            SymptomThreshold threshold = null;
            if (ObjectState.MANUAL_ENABLED == state) {
               String thresholdStr = describe.getThreshold();
               if (thresholdStr != null) {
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

   /**
    * The enabled, KPI and DT flags each become a manual state or stay null.
    */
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
     * Gets a fully-populated LaunchConfigurations object corresponding to the given
     * LaunchConfigurationsDescribe.
     *
     * @param launchConfigurations
     *            the specification for the launch configurations
     * @return a fully-populated LaunchConfigurations object.
     */
    public static LaunchConfigurations convertLaunchConfigurations(LaunchConfigurationsDescribe launchConfigurations) {
       // Always returns an object; with a null describe both lists stay empty. A non-null describe
       // must supply non-null launch and mapping lists.
       List<LaunchConfiguration> launchConfigList = new ArrayList<LaunchConfiguration>();
       List<UiConfigurationMapping> mappingList = new ArrayList<UiConfigurationMapping>();

       if (launchConfigurations != null) {
          for (LaunchConfigurationDescribe lcDescribe : launchConfigurations.getLaunchConfigurations()) {
             launchConfigList.add(convertLaunchConfiguration(lcDescribe));
          }

          // Mappings are converted in place because they carry only the three fields.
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
      // The URL variables of the describe must be non-null. They are kept in a HashSet, so their
      // order is lost.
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

   /**
    * Returns null for a null reference; otherwise both parts go straight into ResourceKindKey.
    */
   private static ResourceKindKey convertToResourceKindKey(ResourceKindReferenceDescribe resourceKindDescribe) {
      if (resourceKindDescribe != null) {
         return new ResourceKindKey(resourceKindDescribe.getAdapterKind(), resourceKindDescribe.getResourceKind());
      }
      return null;
   }

   /**
    * Returns null for a null or empty set; null elements become null keys in the set.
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
    * The licensible kind and the kind for metric publishing may each be null; allowable kinds
    * become null when empty.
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
