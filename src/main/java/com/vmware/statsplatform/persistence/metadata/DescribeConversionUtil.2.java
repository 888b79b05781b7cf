package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.adapter3.describe.ActionKindDescribe;
import com.integrien.alive.common.adapter3.describe.BaseReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyListDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertySetDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyType;
import com.integrien.alive.common.adapter3.describe.EnumDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceIdentifierDescribe;
import com.integrien.alive.common.adapter3.describe.ResourcePathDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.StructKindDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceListDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceMapDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceSetDescribe;
import com.integrien.alive.common.adapter3.describe.StructReferenceType;
import com.integrien.alive.common.adapter3.describe.TraversalSpecExtensionKindDescribe;
import com.integrien.alive.common.adapter3.describe.TraversalSpecKindDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.TraversalSpecUseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that copy adapter describe objects into the persistence metadata types.
 * Collection converters return null for a null or empty input list, except the two traversal spec
 * converters, which always return a list that may be empty.
 */
public class DescribeConversionUtil {

	public static List<ResourceKindIdentifier> convertIdentifiers(
			List<ResourceIdentifierDescribe> resIdentDescribes) {

		List<ResourceKindIdentifier> result = null;

		// A null list and an empty list both give null, so callers cannot tell them apart and must
		// null-check the result.
		if (resIdentDescribes == null || resIdentDescribes.size() == 0) {
			return result;
		}

		result = new ArrayList<ResourceKindIdentifier>();

		for (ResourceIdentifierDescribe resIdentDescribe : resIdentDescribes) {
			// A null element becomes a null entry, so the result keeps the input's size and order
			// but may hold nulls.
			result.add(convertIdentifier(resIdentDescribe));
		}

		return result;
	}

	/**
	 * Returns null for a null describe. Otherwise fields are copied one by one; the enum map is
	 * passed by reference, not copied here.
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

		// STRING is passed as the fallback DataType for the describe's type name.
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
	 * Returns null for a null describe. Each nested collection is converted on its own, so any of
	 * them is null when its source list is null or empty.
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
	 * Unlike the other list converters, this never returns null; a null or empty input gives an
	 * empty list.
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

			// A null use-type collection leaves useTypeStrs unset, but an empty one gives an empty
			// set. Callers can therefore tell "not given" from "given as none".
			if (travSpecDesc.getUseTypes() != null) {
				travSpecKind.setUseTypeStrs(new HashSet<String>());
				for (TraversalSpecUseType useType : travSpecDesc.getUseTypes()) {
					// Use types are stored by their toString() form in a HashSet, so order is not
					// kept and equal strings collapse into one entry.
					travSpecKind.getUseTypeStrs().add(useType.toString());
				}
			}

			// Unlike use types, a null and an empty path set are treated alike: resourcePathKinds
			// stays unset in both cases.
			if (travSpecDesc.getResourcePathDescribeSet() != null
					&& travSpecDesc.getResourcePathDescribeSet().size() != 0) {
				// The 5 is only an initial capacity hint; the set grows as needed.
				travSpecKind.setResourcePathKinds(new HashSet<ResourcePathKind>(
						5));
				// This copies the same three fields as convertToResourcePathKind. A field added
				// there must be added here too, or traversal specs and extensions will differ.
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
	 * Like convertTravSpecKinds, this never returns null; a null or empty input gives an empty
	 * list.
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

			// A null and an empty path list are treated alike: resourcePathKinds stays unset.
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

			// An empty map leaves extensionResourcePathKinds unset. Each key that is present is
			// kept, even when its set is empty.
			if (travSpecExtnDesc.getExtensionResourcePathsMap() != null
					&& travSpecExtnDesc.getExtensionResourcePathsMap().keySet()
							.size() != 0) {
				travSpecExtnKind
						.setExtensionResourcePathKinds(new HashMap<String, Set<ResourcePathKind>>());
				for (Map.Entry<String, Set<ResourcePathDescribe>> entry : travSpecExtnDesc
						.getExtensionResourcePathsMap().entrySet()) {
					Set<ResourcePathKind> resPathKinds = new HashSet<ResourcePathKind>();
					// Each map value must be non-null; iterating a null set throws
					// NullPointerException.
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
	 * The describe must be non-null; every field is read without a check.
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
	 * Returns null for a null or empty list; null elements stay as null entries.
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
	 * Returns null for a null or empty list; null elements stay as null entries.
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
	 * Returns null for a null describe. The shared fields come from
	 * convertConfigurationPropertyType; only isKey is specific to this kind.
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
	 * Returns null for a null describe; only the shared configuration property fields are copied.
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
	 * Returns null for a null describe; isDupAllowed is the only field beyond the shared ones.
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
	 * Returns null for a null describe; the flags are copied as given, with no defaults applied.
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
	 * Returns null for a null describe; only the shared struct reference fields are copied.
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

	public static StructReferenceList convertStructReferenceList(
			StructReferenceListDescribe structReferenceListDescribe) {

		StructReferenceList result = null;

		if (null != structReferenceListDescribe) {
			result = new StructReferenceList();

			convertStructReferenceType(structReferenceListDescribe, result);
		}

		return result;
	}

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
	 * Returns null for a null describe; isDupAllowed is the only field beyond the shared ones.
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
	 * Returns null for a null describe; isDupAllowed and collectionKey are added to the shared
	 * fields.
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
	 * Copies the fields shared by property, property list and property set. Both arguments must be
	 * non-null. A field added here reaches all three kinds.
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
		// The enum collection becomes null, not empty, when the describe has no enums.
		configurationPropertyBase.setEnumCollection(convertEnums(configurationPropertyType
				.getEnumCollection()));
	}

	/**
	 * Copies the fields shared by struct reference, list, set and map. Both arguments must be
	 * non-null. A field added here reaches all four kinds.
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
	 * Returns null for a null or empty list; null elements stay as null entries.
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
	 * Returns null for a null describe; the value and the default flag are copied as given.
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

}
