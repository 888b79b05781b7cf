package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.describe.ActionDescribe;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.ComputedMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.CustomGroupMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.RecommendationDescribe;
import com.integrien.alive.common.adapter3.describe.RecommendedActionDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceAttributeDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceGroupDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomConditionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomStateDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.recommendation.RecommendedActionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers converting between adapter describe objects and persisted definition data.
 * Invalid input is reported by throwing RuntimeException.
 */
public class DescribeConversionUtil {

    private static final Logger logger = Logger.getLogger(DescribeConversionUtil.class);

    public static List<RecommendationKVData> convertRecommendations(AdapterDescribe adapterDescribe, String solutionSource, List<RecommendationDescribe> recommendationDescribes, boolean isImport) {
        List<RecommendationKVData> result = null;
        if (recommendationDescribes != null && recommendationDescribes.size() != 0) {
            // adapterDescribe is dereferenced only when the list is non-empty. Null or empty input
            // returns null rather than an empty list, and null entries are skipped, so the result
            // can be shorter than the input.
            String adapterKindKey = adapterDescribe.getKey();
            result = new ArrayList<>(recommendationDescribes.size());
            for (RecommendationDescribe describe : recommendationDescribes) {
                if (describe == null) {
                    continue;
                }
                RecommendationKVData recommendation = new RecommendationKVData();
                // The id is kept as given when neither an adapter kind nor a solution source is
                // set, or when it already carries the "Recommendation-" prefix. Otherwise an
                // adapter kind key gives an adapter-defined id, and a solution source alone gives
                // a solution-defined id. The describe id must be non-null unless both keys are
                // null.
                if ((adapterKindKey == null && solutionSource == null) || describe.getRecommendationId().startsWith("Recommendation-")) {
                    recommendation.setRecommendationId(describe.getRecommendationId());
                }
                else if (adapterKindKey != null) {
                    recommendation.setRecommendationId(Recommendation.constructAdapterDefinedId(adapterKindKey, describe.getRecommendationId()));
                }
                else {
                    recommendation.setRecommendationId(Recommendation.constructSolutionDefinedId(describe.getRecommendationId()));
                }

                recommendation.setNameKey(describe.getDescriptionNameKey());
                recommendation.setDescription(describe.getDescription());

                // construct recommended action
                RecommendedActionData recommendedActionData = convertRecommendedAction(adapterKindKey, describe.getAction());
                // check that the referenced action is defined by the adapter in the describe
                if (!isImport && recommendedActionData != null && recommendedActionData.getActionAdapterKey() != null && recommendedActionData.getActionAdapterKey().equals(adapterKindKey)) {
                    List<ActionDescribe> actions = adapterDescribe.getActions();
                    if (actions == null || actions.isEmpty()) {
                        String err = String.format("Recommendation %s references an action with key '%s' but adapter %s doesn't define any actions", recommendation.getRecommendationId(), recommendedActionData.getMethodName(), adapterKindKey);
                        logger.error(err);
                        throw new RuntimeException(err);
                    }
                    else {
                        // verify that the key is defined by the adapter
                        boolean verified = false;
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

                recommendation.setAction(recommendedActionData);
                recommendation.setAdapterSource(adapterKindKey);

                result.add(recommendation);
            }
        }
        return result;
    }

    /**
     * Copies all four fields as given, applying no defaults. Null returns null.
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
     * The target adapter key falls back to adapterKind when the describe leaves it out. The action
     * adapter key is copied as given, with no fallback.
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
     * Null input returns null; otherwise the groups, attributes and computed metrics are each
     * converted separately.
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
     * Returns null for null or empty input. The returned root is created by the new document but
     * is not appended to it.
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
                // describes is non-null here because the input was checked to be non-empty.
                // Entries that are null are dropped.
                for (SymptomDefinitionDescribe describe : describes) {
                    // importNode copies the element into this document, since DOM rejects
                    // appending a node owned by another document. The deep flag keeps its
                    // children.
                    root.appendChild(doc.importNode(describe.makeXMLElement(), true));
                }
            }
            catch (Exception e) {
                throw new RuntimeException("Exporting symptom definitions fails due to " + e.getMessage());
            }
        }
        return root;
    }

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

                // A definition with no states gets null states rather than an empty list. Order
                // follows the iteration order of the state set.
                List<SymptomStateDescribe> states = convertSymptomState(sd.getSymptomStates());

                sdd.setStates(states);

                result.add(sdd);
            }
        }
        return result;
    }

    public static List<SymptomDefinitionData> convertSymptomDefinitionDescribes(String adapterKindKey, String solutionSource, List<SymptomDefinitionDescribe> symptomDefinitionDescribes) {
        List<SymptomDefinitionData> result = null;
        if (symptomDefinitionDescribes != null && symptomDefinitionDescribes.size() != 0) {
            result = new ArrayList<>(symptomDefinitionDescribes.size());
            for (SymptomDefinitionDescribe describe : symptomDefinitionDescribes) {
                if (describe == null) {
                    continue;
                }
                String symptomId = describe.getSymptomId();

                // The id is rewritten when either an adapter kind or a solution source is given.
                // With a solution source alone, constructSymptomId is called with a null adapter
                // kind and builds the id from the describe id only.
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
                // Both constructors set the name; a non-null describe name is applied again so
                // that it is always stored.
                if (describe.getName() != null) {
                    symptomDefinitionData.setName(describe.getName());
                }

                symptomDefinitionData.setDisableInBasePolicy(describe.isDisableInBasePolicy());

                Set<SymptomState> states = convertSymptomStateDescribe(describe.getStates());
                // The states are null only when the describe list is null or empty. A list holding
                // only null entries yields an empty set and passes this check. Throwing here
                // aborts the whole conversion, not just this definition.
                if (states == null) {
                    throw new RuntimeException("Symptom States null when creating symptom def with Id:" + symptomId + ", so skipping.");
                }

                symptomDefinitionData.setSymptomStates(states);

                // Validation runs after the states are set, so it sees the complete object before
                // it is added.
                CommonUtils.validateObject(symptomDefinitionData);
                result.add(symptomDefinitionData);
            }
        }
        return result;
    }

    /**
     * Ids already prefixed with "SymptomDefinition-" are kept unchanged. Otherwise the adapter
     * kind key is joined with a dash when present. For example, adapter kind "A1" and id "CpuHigh"
     * pass "A1-CpuHigh" to SymptomDefinition.constructId. describeSymptomId must be non-null.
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

    private static List<SymptomStateDescribe> convertSymptomState(Set<SymptomState> symptomStates) {
        List<SymptomStateDescribe> result = null;
        if (symptomStates != null && symptomStates.size() != 0) {
            result = new ArrayList<>(symptomStates.size());
            for (SymptomState state : symptomStates) {
                SymptomStateDescribe ssd = new SymptomStateDescribe();
                // Each state must have a severity; a null severity throws here.
                ssd.setSeverity(state.getSeverity().getName());
                SymptomConditionDescribe condition = convertSymptomCondition(state.getCondition());
                ssd.setCondition(condition);
                result.add(ssd);
            }
        }
        return result;
    }

    /**
     * Null entries are skipped. Any entry whose severity name is unknown or whose condition does
     * not convert throws, so no definition is built from a partial set of states.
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
     * Turns a stored operator code back into its describe text. Several codes share one text: 5
     * and 7 give "=", 6 and 8 give "!=", and 19 and 21 give "contains". Round-tripping therefore
     * depends on the value type passed to convertOperator. Null returns null, and any code outside
     * 1..24 throws.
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
     * Maps a describe operator to its stored integer code; the reverse of convertOperatorString.
     * Input is trimmed and lower-cased first, so " >= " and "EXISTS" are accepted. Null or blank
     * returns null. For example, "=" gives 5 with NUMERIC and 7 with STRING, and both turn back
     * into "=".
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
            // "=" and "==" need the value type to choose between the numeric and the string code.
            // A value type that is neither NUMERIC nor STRING matches no branch here and reaches
            // the "Invalid operator" exception at the end.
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
            // Unlike the other string operators, "contains" never throws. STRING gives 21, and any
            // other value type, including null, gives 19. Both codes turn back into "contains".
            if (valueType != null && valueType == Constants.ValueTypeEnum.STRING) {
                return 21;
            }
            else {
                return 19;
            }
        }
        else if (op.equalsIgnoreCase("startswith")) {
            // The starts/ends-with and not-contain operators exist only as string codes. A null or
            // NUMERIC value type throws here.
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
            return 23;
        }
        else if (op.equalsIgnoreCase("notregex")) {
            return 24;
        }
        throw new RuntimeException("Invalid operator:" + op);
    }

    /**
     * BooleanUtils accepts "true", "on" and "yes" in any case, and gives false for null and for
     * anything else.
     */
    private static boolean getBoolean(String value) {
        return BooleanUtils.toBoolean(value);
    }

    /**
     * Null, blank and unparseable text all return null, so a malformed number cannot be told apart
     * from a missing one.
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
     * A missing value type defaults to NUMERIC, but a blank one throws, because trimming leaves
     * text that matches neither name.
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
     * A missing threshold type defaults to STATIC. Any text that getByType does not recognise
     * throws.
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
     * Null gives null, and unknown text throws. The error message shows the untrimmed input.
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
     * Null gives null. Matching is case-insensitive after trimming, and unknown text throws.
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
}
