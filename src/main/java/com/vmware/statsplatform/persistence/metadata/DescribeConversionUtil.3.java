package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.adapter3.describe.ActionContextDescribe;
import com.integrien.alive.common.adapter3.describe.ActionContextFieldDescribe;
import com.integrien.alive.common.adapter3.describe.ActionDescribe;
import com.integrien.alive.common.adapter3.describe.ActionKindDescribe;
import com.integrien.alive.common.adapter3.describe.ColumnDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoListDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoMapDescribe;
import com.integrien.alive.common.adapter3.describe.ComplexMethodInfoSetDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialFieldDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialKindDescribe;
import com.integrien.alive.common.adapter3.describe.EnumDescribe;
import com.integrien.alive.common.adapter3.describe.MetadataDescribe;
import com.integrien.alive.common.adapter3.describe.MethodDescribe;
import com.integrien.alive.common.adapter3.describe.MethodResourceReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.MethodResultDescribe;
import com.integrien.alive.common.adapter3.describe.ParameterDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceContextDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoListDescribe;
import com.integrien.alive.common.adapter3.describe.SimpleMethodInfoSetDescribe;
import com.integrien.alive.common.util.CommonConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.springframework.util.CollectionUtils;

/**
 * Static helpers that convert describe objects into their persistence metadata counterparts,
 * including actions, methods, parameters, resource and action contexts, enums, metadata and
 * credentials.
 */
public class DescribeConversionUtil {

    /**
     * Returns null for null input. The method list is converted with convertActionMethods, so an
     * action kind without methods gets null action methods rather than an empty list.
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
     * Returns null, not an empty list, when the input is null or empty, so callers must
     * null-check. Elements map one to one in input order. A null element becomes a null entry,
     * because convertActionMethod returns null for it, so a non-empty input always gives an output
     * of the same size.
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
     * Converts one method with all its nested parts. Each nested converter returns null for a null
     * or empty source, so any absent part stays null on the result instead of becoming an empty
     * object or list.
     */
    public static ActionKindMethod convertActionMethod(final MethodDescribe methodDescribe) {
        ActionKindMethod result = null;

        if (methodDescribe != null) {
            result = new ActionKindMethod();

            result.setKey(methodDescribe.getKey());
            result.setName(methodDescribe.getName());
            result.setNameKey(methodDescribe.getNameKey());

            result.setExecutable(methodDescribe.getExecutable());
            // The exception collection is handed over as is, with no conversion step, unlike the
            // parameter, metadata, result and column collections below.
            result.setExceptionCollection(methodDescribe.getExceptionCollection());

            result.setParameterCollection(convertActionParameters(methodDescribe.getParameterCollection()));
            result.setMetadataCollection(convertMetadataCollection(methodDescribe.getMetadataCollection()));
            result.setMethodResult(convertMethodResult(methodDescribe.getResult()));
            result.setColumnCollection(convertColumnCollection(methodDescribe.getColumnCollection()));

        }

        return result;
    }

    /**
     * Maps the same flags and value-shape fields as convertMethodParameter, except that a
     * parameter also carries a key and a name key. Returns null for null input.
     */
    public static MethodResult convertMethodResult(final MethodResultDescribe methodResultDescribe) {
        MethodResult result = null;

        if (methodResultDescribe != null) {
            result = new MethodResult();
            result.setIsRequired(methodResultDescribe.getIsRequired());
            result.setIsCaseSensitive(methodResultDescribe.getIsCaseSensitive());
            result.setIsDeprecated(methodResultDescribe.getIsDeprecated());
            // Each of the simple, complex, list, set and map shapes is converted independently.
            // Nothing here requires exactly one to be present, and any absent one stays null.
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
     * Returns null for null or empty input. Parameters keep their input order, and null elements
     * become null entries.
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
     * Returns null for null input. Copies key, name key and flags, then converts the resource
     * reference and each value shape; each sub-converter returns null for a null source.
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
     * Plain field copy; returns null for null input.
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
     * Only the single simple value carries isKey. The list and set variants below map data type,
     * enums and metadata, and the set adds isDupAllowed.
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
     * Complex shapes carry no enum collection; only the data type and metadata are mapped here.
     * The set and map variants add isDupAllowed, and the map variant also copies the collection
     * key.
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

    public static ComplexMethodInfoList convertComplexMethodInfoList(final ComplexMethodInfoListDescribe complexMethodInfoListDescribe) {
        ComplexMethodInfoList result = null;

        if (complexMethodInfoListDescribe != null) {
            result = new ComplexMethodInfoList();
            result.setDataType(complexMethodInfoListDescribe.getDatatype());
            result.setMetadataCollection(convertMetadataCollection(complexMethodInfoListDescribe.getMetadataCollection()));
        }

        return result;
    }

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
        MethodColumn result = null;
        if (columnDescribe != null) {
            result = new MethodColumn();
            result.setKey(columnDescribe.getKey());
            result.setNameKey(columnDescribe.getNameKey());
            result.setComponent(columnDescribe.getComponent());
            result.setInput(columnDescribe.getInput());
            // The display order is copied as given; columns are not sorted by it here.
            result.setDisplayOrder(columnDescribe.getDisplayOrder());
            result.setParameter(columnDescribe.getParameter());
            result.setHidden(columnDescribe.getHidden());
            result.setValue(columnDescribe.getValue());
        }
        return result;
    }

    /**
     * CollectionUtils.isEmpty is true for both null and empty lists, so this behaves like the
     * explicit checks in the public list converters. It returns null in either case, and a null
     * column becomes a null entry.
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
     * Returns null for null or empty input. Each action maps one to one in order, with null
     * elements kept as null entries.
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
     * Returns null for null input. Resource and action contexts go through private collection
     * converters that return null for null or empty lists, so an action with no contexts gets null
     * collections.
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
     * Builds the same list as convertActionMethods. Each element goes through convertActionMethod,
     * null or empty input gives null, and null elements stay as null entries.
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
     * Plain field copy; returns null for null input.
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
     * Returns null for null input. The field collection goes through convertFieldCollection, which
     * returns null when there are no fields.
     */
    public static ActionContext convertActionContext(final ActionContextDescribe actionContextDescribe) {
        ActionContext result = null;

        if (actionContextDescribe != null) {
            result = new ActionContext();

            // Perform conversion
            result.setKey(actionContextDescribe.getKey());
            result.setNameKey(actionContextDescribe.getNameKey());
            result.setHelpId(actionContextDescribe.getHelpId());
            // The order is copied as given; contexts are not sorted by it here.
            result.setOrder(actionContextDescribe.getOrder());
            result.setMethodKey(actionContextDescribe.getMethodKey());
            result.setUseCachedAdapter(actionContextDescribe.getUseCachedAdapter());
            result.setAutomationPolicy(actionContextDescribe.getAutomationPolicy());
            result.setSelectionModel(actionContextDescribe.getSelectionModel());
            result.setFieldCollection(convertFieldCollection(actionContextDescribe.getFieldCollection()));

        }
        return result;
    }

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
     * Copies the same eight fields as convertMethodColumn, for action context fields. Returns null
     * for null input.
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
     * Returns null for null or empty input, so a value shape without enums gets null, not an empty
     * list.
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
     * Returns null for null or empty input. Methods and every value shape use this converter, so
     * every metadata collection in the converted tree follows the same rule.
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
     * Returns null for null or empty input. Kinds map one to one in order, and a null kind stays a
     * null entry.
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
     * Returns null for null input. Credential fields are converted through
     * convertCredentialFields, so a kind with no fields gets a null field list.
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
     * Same null-or-empty rule as the other list converters. Each field goes through
     * convertCredentialField, which throws when a field's enum map is null, so one bad field stops
     * the whole list.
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
     * Returns null for null input. Apart from the type and the enum map, the fields copy over
     * directly.
     */
    public static CredentialKindField convertCredentialField(final CredentialFieldDescribe credFieldDescribe) {
        CredentialKindField result = null;

        // Validate input
        if (credFieldDescribe != null) {

            // Perform conversion
            result = new CredentialKindField();
            result.setKey(credFieldDescribe.getKey());
            result.setNameKey(credFieldDescribe.getNameKey());
            // The type arrives as a name and is mapped to a DataType through fromName, with STRING
            // supplied as the default. The persisted field holds a DataType rather than the raw
            // name.
            result.setType(CommonConstants.DataType.fromName(credFieldDescribe.getType(),
                    CommonConstants.DataType.STRING));
            result.setPassworded(credFieldDescribe.isPassworded());
            result.setRequired(credFieldDescribe.isRequired());
            result.setEnumarated(credFieldDescribe.isEnumarated());
            result.setDisplayOrder(credFieldDescribe.getDisplayOrder());
            // The enumerated value map is copied into a TreeMap, so the persisted field holds its
            // own map with keys in natural sort order. The TreeMap copy constructor throws
            // NullPointerException when the source map is null or holds a null key. Every
            // credential field must therefore carry a non-null map, even an empty one; unlike the
            // other nested values, this one gets no null check.
            result.setEnumLocalizedValueMap(new TreeMap<>(credFieldDescribe.getEnumLocalizedValueMap()));
            result.setDefaultValue(credFieldDescribe.getDefaultValue());
            result.setPasswordAutoManaged(credFieldDescribe.isPasswordAutomaticallyManaged());
            result.setPasswordAlphabet(credFieldDescribe.getPasswordAlphabet());
            result.setPasswordLength(credFieldDescribe.getPasswordLength());
        }

        return result;
    }
}
