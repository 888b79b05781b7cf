package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.ComputedMetricDescribe;
import com.integrien.alive.common.adapter3.describe.ComputedMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.DiscoveryDescribe;
import com.integrien.alive.common.adapter3.describe.DiscoveryParamDescribe;
import com.integrien.alive.common.adapter3.describe.FavoriteGroupDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.NameDescribe;
import com.integrien.alive.common.adapter3.describe.PowerStateDescribe;
import com.integrien.alive.common.adapter3.describe.PowerStateValueDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceAttributeDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceGroupDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapter3.describe.UnitDescribe;
import com.integrien.alive.common.adapter3.describe.UnitTypeDescribe;
import com.integrien.alive.common.dt.DTSubtype;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Static helpers that turn adapter describe objects into persistence metadata
 * objects.
 */
public class DescribeConversionUtil
{
	private final static Logger logger = Logger.getLogger(DescribeConversionUtil.class);

	/**
	 * Returns null when adapterDescribe is null. contentDescribeData may be null; the adapter kind
	 * is still built, but no content data is recorded.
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
			// The revision is a fixed value and is not read from the describe.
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
			// This receives result while it is still partly filled: faults are set, but capacity
			// definitions and later fields are not yet.
			generateSymptomsProblems(adapterDescribe.getFaultStates(), result, contentDescribeData);
			result.setCapacityDefinitions(convertCapacityDefinitions(adapterDescribe.getCapacityDefinitions()));
			result.setLicenseConfig(convertLicenseConfig(adapterDescribe.getLicenseConfig()));
			result.setUnitTypeDescribe(convertUnitTypeDefinitions(adapterDescribe.getUnitTypes()));
			result.setFavoriteGroupDescribe(convertFavoriteGroupDefinitions(adapterDescribe.getFavoriteGroups()));
			// Policies are converted only after resource kinds and capacity definitions are set on
			// result, because both calls read them back through result's getters. If these lines
			// move above the setters, the policy converters receive null.
			result.setPolicy(convertPolicyDescribes(adapterDescribe.getPolicies(), result.getResourceKinds(), result.getCapacityDefinitions()));
			result.setOotbPolicies(convertOotbPolicyDescribes(adapterDescribe.getOotbPolicies(), result.getResourceKinds(), result.getCapacityDefinitions(), adapterDescribe.getKey()));
			result.setLaunchConfigurations(convertLaunchConfigurations(adapterDescribe.getLaunchConfigurations()));
			result.setCustomGroupMetrics(convertCustomGroupMetrics(adapterDescribe.getCustomGroupMetrics()));

			// Content data is filled only when the caller supplies a holder. The adapter kind key
			// is set first, before the content lists are added.
			if (contentDescribeData != null)
			{
				contentDescribeData.setAkKey(adapterDescribe.getKey());
				contentDescribeData.setIsProblemDefinitionForceUpdate(adapterDescribe.isProblemDefinitionsForceUpdate());
				contentDescribeData.addRecommendationKVData(convertRecommendations(adapterDescribe, null, adapterDescribe.getRecommendations(), false));
				contentDescribeData.addSymptomDefinitionData(convertSymptomDefinitionDescribes(adapterDescribe.getKey(), null, adapterDescribe.getSymptomDefinitions()));
				contentDescribeData.addAlertDefinitionData(convertProblemDefinitionDescribes(adapterDescribe.getKey(), null, adapterDescribe.getProblemDefinitions()));
				contentDescribeData.addTraversalSpecKinds(convertTravSpecKinds(adapterDescribe.getTravSpecDescribes()));
				contentDescribeData.addTraversalSpecExtensionKind(convertTravSpecExtensionKinds(adapterDescribe.getTravSpecExtnDescribes()));
			}
		}
		return result;
	}

	public static List<UnitTypeDesc> convertUnitTypeDefinitions(final List<UnitTypeDescribe> unitTypes)
	{
		List<UnitTypeDesc> unitTypesPersistance = null;
		// Returns null for both null and empty input, never an empty list. When every entry is
		// skipped, though, the result is an empty list sized for the input.
		if (unitTypes != null && unitTypes.size() != 0)
		{
			unitTypesPersistance = new ArrayList<UnitTypeDesc>(unitTypes.size());
			for (UnitTypeDescribe unitTypeDesc : unitTypes)
			{
				// Entries without a key are dropped silently, so the output can be shorter than
				// the input, e.g. 3 describes with one null key give 2 UnitTypeDesc.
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

	public static List<FavoriteGroupDesc> convertFavoriteGroupDefinitions(final List<FavoriteGroupDescribe> favoriteGroups)
	{
		List<FavoriteGroupDesc> favoriteGroupsPersistence = null;
		// Null input and empty input both give null. An input whose entries all lack a key gives
		// an empty list instead.
		if (favoriteGroups != null && !favoriteGroups.isEmpty())
		{
			favoriteGroupsPersistence = new ArrayList<FavoriteGroupDesc>(favoriteGroups.size());
			for (FavoriteGroupDescribe favoriteGroupDescribe : favoriteGroups)
			{
				// Groups with a null key are skipped, not stored with a null key.
				if (favoriteGroupDescribe != null && favoriteGroupDescribe.getKey() != null)
				{
					final FavoriteGroupDesc favoriteGroupPersistence = new FavoriteGroupDesc(favoriteGroupDescribe.getKey(), favoriteGroupDescribe.getNameKey());
					favoriteGroupsPersistence.add(favoriteGroupPersistence);
				}
			}
		}

		return favoriteGroupsPersistence;
	}

	public static List<UnitDefinitionDesc> convertUnitDefinitions(final List<UnitDescribe> unitDefinitionsDesc)
	{
		List<UnitDefinitionDesc> unitDefinitionsPersistance = null;
		// Same contract as the other list converters: null for null or empty input, and keyless
		// entries are dropped.
		if (unitDefinitionsDesc != null && unitDefinitionsDesc.size() != 0)
		{
			unitDefinitionsPersistance = new ArrayList<UnitDefinitionDesc>(unitDefinitionsDesc.size());
			for (UnitDescribe unitDefinitinDesc : unitDefinitionsDesc)
			{
				// Only keyed units are kept. Conversion factor and order are copied unchanged,
				// with no range check.
				if (unitDefinitinDesc != null && unitDefinitinDesc.getKey() != null)
				{
					final UnitDefinitionDesc unitDefinitionPersistance = new UnitDefinitionDesc();
					unitDefinitionPersistance.setKey(unitDefinitinDesc.getKey());
					unitDefinitionPersistance.setNameKey(unitDefinitinDesc.getNameKey());
					unitDefinitionPersistance.setConversionFactor(unitDefinitinDesc.getConversionFactor());
					unitDefinitionPersistance.setOrder(unitDefinitinDesc.getOrder());
					unitDefinitionsPersistance.add(unitDefinitionPersistance);
				}
			}
		}

		return unitDefinitionsPersistance;
	}

	public static List<LanguageNames> convertMultiLangNameDescribes(Collection<MultiLanguageDescriptionsDescribe> multiLanguageDescribes)
	{
		List<LanguageNames> result = null;
		// Returns null rather than an empty list when there is nothing to convert.
		if (multiLanguageDescribes != null && multiLanguageDescribes.size() != 0)
		{
			result = new ArrayList<LanguageNames>();
			for (MultiLanguageDescriptionsDescribe multiLanguageDescribe : multiLanguageDescribes)
			{
				// Null entries are not skipped here. convertMultiLangNameDescribe returns null for
				// them and that null is added, so the result can hold as many nulls as the input
				// did.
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
		LanguageNames result = null;
		if (multiLanguageDescribe != null)
		{
			// The language is fixed at construction. Version and names are set afterwards, and
			// names may be null when the describe has none.
			result = new LanguageNames(multiLanguageDescribe.getLang());
			result.setVersion(multiLanguageDescribe.getVersion());
			result.setNames(convertNameDescribes(multiLanguageDescribe.getNames()));
		}

		return result;
	}

	public static List<LocalizedName> convertNameDescribes(List<NameDescribe> nameDescribes)
	{
		List<LocalizedName> result = null;
		if (nameDescribes != null && nameDescribes.size() != 0)
		{
			result = new ArrayList<LocalizedName>();
			for (NameDescribe nameDescribe : nameDescribes)
			{
				// A null NameDescribe becomes a null element in the result rather than being
				// dropped, unlike the unit type and favorite group converters.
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
		LocalizedName result = null;
		if (nameDescribe != null)
		{
			String shortDesc = nameDescribe.getShortDescription();
			String longDesc = nameDescribe.getLongDescription();
			// The key is passed through as a possibly null Integer and is not unboxed here.
			Integer key = nameDescribe.getKey();
			result = new LocalizedName(shortDesc, longDesc, key);
		}

		return result;
	}

	public static List<Discovery> convertDiscoveryDescribes(List<DiscoveryDescribe> discDescribes)
	{
		List<Discovery> result = null;
		if (discDescribes != null && discDescribes.size() != 0)
		{
			result = new ArrayList<Discovery>();
			for (DiscoveryDescribe discDescribe : discDescribes)
			{
				// A null DiscoveryDescribe is kept as a null element, so the result always has the
				// same size and order as a non-empty input.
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

	public static List<DiscoveryParam> convertDiscoveryParams(List<DiscoveryParamDescribe> discParamDescribes)
	{
		List<DiscoveryParam> result = null;
		if (discParamDescribes != null && discParamDescribes.size() != 0)
		{
			result = new ArrayList<DiscoveryParam>();
			for (DiscoveryParamDescribe discParamDescribe : discParamDescribes)
			{
				// Null params stay in the list as null elements. Callers iterating the result must
				// allow for them.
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
		DiscoveryParam result = null;
		if (discParamDescribe != null)
		{
			result = new DiscoveryParam();
			result.setKey(discParamDescribe.getKey());
			result.setNameKey(discParamDescribe.getNameKey());
			// An unknown or missing type name resolves to STRING, whereas attribute data types
			// fall back to FLOAT.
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

	public static List<ResourceKind> convertResourceKinds(List<ResourceKindDescribe> resKindDescribes)
	{
		List<ResourceKind> result = null;
		if (resKindDescribes != null && resKindDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKind>();
			for (ResourceKindDescribe resKindDescribe : resKindDescribes)
			{
				// A null ResourceKindDescribe yields a null entry. The policy converters later
				// receive this list through result.getResourceKinds(), nulls included.
				result.add(convertResourceKind(resKindDescribe));
			}
		}

		return result;
	}

	public static ResourceKind convertResourceKind(ResourceKindDescribe resKindDescribe)
	{
		ResourceKind result = null;
		if (resKindDescribe != null)
		{
			result = new ResourceKind();
			result.setType(CommonConstants.ResourceKindType.fromInt(resKindDescribe.getType()));
			// The subtype is optional. Calling intValue() on a null Integer would throw, so a
			// missing subtype stays null on the ResourceKind.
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

	public static List<ResourceKindAttrGroup> convertResGroups(List<ResourceGroupDescribe> resGroupDescribes)
	{
		List<ResourceKindAttrGroup> result = null;
		if (resGroupDescribes != null && resGroupDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKindAttrGroup>();
			for (ResourceGroupDescribe resGroupDescribe : resGroupDescribes)
			{
				// Null groups are preserved as null elements, here and in the nested child group
				// lists.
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
			// The instance type falls back to STRING when the name does not match a DataType.
			result.setInstanceType(CommonConstants.DataType.fromName(resGroupDescribe.getInstanceType(), CommonConstants.DataType.STRING));
			// This recurses once per nesting level of child groups. Output depth matches the
			// describe, and a group with no children gets null, not an empty list.
			result.setChildGroups(convertResGroups(resGroupDescribe.getChildGroups()));
			result.setChildAttributes(convertResAttributes(resGroupDescribe.getChildAttributes()));
		}

		return result;
	}

	public static List<ResourceKindAttribute> convertResAttributes(List<ResourceAttributeDescribe> resAttrDescribes)
	{
		List<ResourceKindAttribute> result = null;
		if (resAttrDescribes != null && resAttrDescribes.size() != 0)
		{
			result = new ArrayList<ResourceKindAttribute>();
			for (ResourceAttributeDescribe resAttrDescribe : resAttrDescribes)
			{
				// Null attribute describes are preserved as null elements rather than filtered
				// out.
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
		ResourceKindAttribute result = null;
		if (resAttrDescribe != null)
		{
			result = new ResourceKindAttribute();
			result.setKey(resAttrDescribe.getKey());
			result.setNameKey(resAttrDescribe.getNameKey());
			// Attributes default to FLOAT when the data type name is not recognised. This differs
			// from discovery params and group instance types, which default to STRING.
			result.setDataType(CommonConstants.DataType.fromName(resAttrDescribe.getDataType(), CommonConstants.DataType.FLOAT));
			result.setMinValue(resAttrDescribe.getMinValue());
			result.setMaxValue(resAttrDescribe.getMaxValue());
			result.setDefaultHighThreshold(resAttrDescribe.getDefaultHighThreshold());
			result.setDefaultLowThreshold(resAttrDescribe.getDefaultLowThreshold());
			result.setRated(resAttrDescribe.isRated());
			result.setDefaultMonitored(resAttrDescribe.isDefaultMonitored());
			result.setDashboardOrder(resAttrDescribe.getDashboardOrder());
			// The describe's alert level is mapped through CriticalityLevel.fromLevel; the raw
			// value is not stored.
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

	public static ComputedMetrics convertComputedMetrics(ComputedMetricsDescribe computedMetricsDescribe)
	{
		ComputedMetrics result = null;
		if (computedMetricsDescribe != null)
		{
			// A non-null describe always yields a ComputedMetrics object, which is empty when the
			// describe's map is null.
			result = new ComputedMetrics();
			Map<MetricKey, ComputedMetricDescribe> computedMetrics = computedMetricsDescribe.getComputedMetrics();
			if (computedMetrics != null)
			{
				// Only the map values are used. Each ComputedMetric takes its key from its own
				// describe, not from the map key.
				for (ComputedMetricDescribe cmDescribe : computedMetrics.values())
				{
					ComputedMetric computedMetric = convertComputedMetric(cmDescribe);
					result.addComputedMetric("", computedMetric);
				}
			}
		}
		return result;
	}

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

	public static PowerState convertPowerState(PowerStateDescribe powerStateDescribe)
	{
		PowerState result = null;
		if (powerStateDescribe != null)
		{
			MetricKey powerStateAlias = powerStateDescribe.getAlias();
			powerStateAlias = MetricKeyReferences.getMetricKey(powerStateAlias);	// intern metric key
			// The alias is interned before PowerState is built, so the PowerState holds the
			// interned key rather than the describe's own instance.
			result = new PowerState(powerStateAlias);
			Set<PowerStateValueDescribe> powerStateValues = powerStateDescribe.getPowerStateValues();
			// A null value set leaves the PowerState with no values instead of making it null.
			if (powerStateValues != null)
			{
				for (PowerStateValueDescribe powerStateValueDescribe : powerStateValues)
				{
					PowerStateValue powerStateValue = convertPowerStateValue(powerStateValueDescribe);
					// A null value describe converts to null, and that null is passed straight to
					// addPowerStateValue.
					result.addPowerStateValue(powerStateValue);
				}
			}
		}

		return result;
	}

	public static PowerStateValue convertPowerStateValue(PowerStateValueDescribe powerStateValueDescribe)
	{
		PowerStateValue result = null;
		if (powerStateValueDescribe != null)
		{
			String stateStr = powerStateValueDescribe.getState();
			PlatformConstants.PowerStateEnum powerStateEnum = PlatformConstants.PowerStateEnum.fromString(stateStr);
			if (powerStateEnum == null)
			{
				// Nothing in this class catches this exception. One unrecognised state string in
				// any resource kind's power state therefore aborts convertAdapterDescribe, and no
				// partial AdapterKind is returned.
				throw new IllegalArgumentException("no PowerStateEnum entry for state = " + stateStr);
			}
			result = new PowerStateValue(powerStateEnum, powerStateValueDescribe.getValue());
		}

		return result;
	}
}
