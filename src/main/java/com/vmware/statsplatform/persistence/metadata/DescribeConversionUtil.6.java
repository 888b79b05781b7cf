package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.ProblemDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomConditionDescribe;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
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
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers that convert symptom conditions and alert definitions between adapter describe
 * objects and the persistence and API models, localize names and export alert definitions to XML.
 */
public class DescribeConversionUtil {
    private static final Logger logger = Logger.getLogger(DescribeConversionUtil.class);

    /**
     * Converts an API condition to its describe form. Subtypes are tested in order, and the
     * message, fault and metric event variants are reached only through the EventCondition branch.
     * An unknown subtype throws. A smart threshold keeps only key, type and operator. getType must
     * not return null.
     */
    private static SymptomConditionDescribe convertSymptomCondition(Condition condition) {
        SymptomConditionDescribe scd = new SymptomConditionDescribe();

        if (condition.getKey() != null) {
            scd.setKey(condition.getKey().getMetric());
        }

        scd.setType(condition.getType().toString());
        // Operator 0 stands for no operator and is left unset in the describe.
        if (condition.getOperator() != 0) {
            scd.setOperator(convertOperatorString(condition.getOperator()));
        }

        if (condition instanceof HTCondition) {
            HTCondition htc = (HTCondition) condition;
            scd.setValueType(htc.getValueType().toString());
            // A missing threshold type is written as STATIC, which sends the reader into its
            // static branch.
            if(htc.getThresholdType() != null) {
                scd.setThresholdType(htc.getThresholdType().toString());
            } else {
                scd.setThresholdType(Constants.ThresholdTypeEnum.STATIC.toString());
            }
            scd.setInstancegroup(Boolean.toString(htc.isInstanced()));
            scd.setSettingValue(htc.getSettingValue());
            // A numeric value wins over the string value, and only one of them is written.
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
                FaultCondition fc = (FaultCondition) condition;
                scd.setFaultEvents(fc.getFaultEvents());
                // The fault key replaces any key already set from the generic metric key above.
                scd.setKey(fc.getFaultKey());
            } else if (condition instanceof MetricEventCondition) {
                // A metric event with no metric key is written as "*" so the key is never empty;
                // the reader turns "*" back into a null key.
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
     * Builds an API condition from a describe entry, the reverse of convertSymptomCondition.
     * Returns null for an entry it rejects (no operator, non-static htsuper, fault without a key)
     * and for "population", "composite" or any unmatched type, so callers must handle null.
     */
    private static Condition convertSymptomConditionDescribe(SymptomConditionDescribe symptomConditionDescribe) {
        final String key = symptomConditionDescribe.getKey();
        final String targetKey = symptomConditionDescribe.getTargetKey();
        final Constants.ValueTypeEnum vt = getValueType(symptomConditionDescribe.getValueType());
        final Constants.ThresholdTypeEnum tt = getThresholdType(symptomConditionDescribe.getThresholdType());
        // The operator string is read in the context of the value type. A null result becomes 0,
        // which the check below treats as missing.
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
        final Double val = getDouble(value);

        MetricKey metricKey = null;
        MetricKey targetMetricKey = null;

        String symptomType = symptomConditionDescribe.getType();

        // Every type except "smart" and "fault" needs an operator. Operator 0 means none was
        // given, which matches the writer leaving the operator unset when it is 0. This check
        // ignores case but the switch below does not, so a type such as "Smart" passes here and
        // then falls through to null.
        if (!"smart".equalsIgnoreCase(symptomType) && !"fault".equalsIgnoreCase(symptomType)
                && (operator == 0)) {
            logger.error("Symptom condition of type " + symptomType + " is missing the operator");
            return null;
        }

        if (symptomConditionDescribe != null && symptomConditionDescribe.getType() != null) {
            switch(symptomConditionDescribe.getType()) {
                case "metric":
                case "htmetric":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    if (targetKey != null) {
                        targetMetricKey = MetricKeyReferences.getMetricKey(targetKey);
                    }

                    HTCondition htc = null;
                    // A static numeric threshold uses the parsed double; any other static value
                    // type keeps the raw string.
                    if(tt == Constants.ThresholdTypeEnum.STATIC){
                        if(vt == Constants.ValueTypeEnum.NUMERIC) {
                            htc = new HTCondition(operator, metricKey, inst, val, settingValue, vt);
                        } else {
                            htc = new HTCondition(operator, metricKey, inst, value, settingValue);
                        }
                    } else if (tt == Constants.ThresholdTypeEnum.POLICYSETTING) {
                        // A policy-setting threshold keeps only the setting value; the literal
                        // value and the target key are dropped.
                        htc = new HTCondition(operator, metricKey, null, inst, null, null, settingValue, vt,tt);
                    } else {
                        // Other non-static threshold types compare against the target metric
                        // instead of a literal value.
                        htc = new HTCondition(operator, metricKey, targetMetricKey, inst, vt, tt);
                    }
                    return htc;
                case "dtmetric":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    DTCondition dtc = new DTCondition(operator, metricKey, inst);
                    return dtc;
                case "htsuper":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    // htsuper supports only static thresholds and always stores a numeric value.
                    if (tt != Constants.ThresholdTypeEnum.STATIC) {
                        logger.error("Target threshold type for htsuper is not static");
                        return null;
                    }
                    HTCondition htcond = new HTCondition(operator, metricKey, inst,
                            val, settingValue, Constants.ValueTypeEnum.NUMERIC);
                    return htcond;

                case "dtsuper":
                    metricKey = MetricKeyReferences.getMetricKey(key);
                    DTCondition dtcond = new DTCondition(operator, metricKey, inst);
                    return dtcond;

                case "population":
                    // Not supported yet
                    return null;

                case "fault":
                    if (key == null) {
                        logger.error("Fault key for a Fault event condition is null");
                        return null;
                    }
                    FaultCondition fc = new FaultCondition(key, faultEvents);
                    return fc;
                case "msg_event":
                    MessageEventCondition msgc = new MessageEventCondition(operator, eventType, eventSubtype, eventMsg);
                    return msgc;
                case "metric_event":
                    // "*" is what the writer stores for a metric event with no key, so it maps
                    // back to a null metric key instead of being looked up.
                    if (key != null && !key.equals("*")) {
                        metricKey =  MetricKeyReferences.getMetricKey(key);
                    }
                    MetricEventCondition metc = new MetricEventCondition(operator, eventType, eventSubtype, metricKey );
                    return metc;
                case "smart":
                    return new SmartThresholdCondition();
                case "composite":
                    return null;
                case "property":
                    metricKey = MetricKeyReferences.getMetricKey(key);

                    if (targetKey != null) {
                        targetMetricKey = MetricKeyReferences.getMetricKey(targetKey);
                    }

                    PropertyCondition pc = null;
                    if(tt == Constants.ThresholdTypeEnum.STATIC){
                        if(vt == Constants.ValueTypeEnum.NUMERIC){
                            pc = new PropertyCondition(operator, metricKey, val, settingValue);
                        } else {
                            pc = new PropertyCondition(operator, metricKey, value, settingValue);
                        }
                    } else {
                        // Unlike "metric", property has no policy-setting branch, so every
                        // non-static type goes through the target-key constructor.
                        pc = new PropertyCondition(operator, metricKey, targetMetricKey, vt, tt);
                    }

                    return pc;
            }
        }
        return null;
    }

    /**
     * Only "badge", trimmed and in any case, is accepted. Null returns null and anything else
     * throws.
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
     * Maps each adapter kind key to its fallback localized names. Returns a map, possibly empty,
     * and never null.
     */
    private static Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> getLocalizedNameMap(
            IAdapterKindDescribeDataService describeDataService,
            Set<String> adapterKinds) {
        Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = new HashMap<>();
        List<AdapterKind> adapterDescribes;
        // With no adapter kinds given, every adapter kind is fetched.
        if (adapterKinds == null || adapterKinds.isEmpty()) {
            // adapterKinds is null or empty, query all adapter kinds
            adapterDescribes = describeDataService.fetchAllWillNotModify();
        } else {
            // query the specified list of adapter kinds
            adapterDescribes = describeDataService.fetchWillNotModify(adapterKinds);
        }

        // insert fall back names into the map
        for (AdapterKind ak : adapterDescribes) {
            // When the service returns the same adapter kind more than once, the names from the
            // first entry are kept.
            if (!ak2nameMap.containsKey(ak.getKey())) {
                AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak
                        .getLangNamesUtil().getFullFallBackNames();
                // This is checked only when assertions are enabled; otherwise a null is stored and
                // the later lookups skip it.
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

        // Names are changed in place. A definition keeps its current name when its adapter source,
        // name key or short description is missing.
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

        // Descriptions are changed in place. A recommendation keeps its current description when
        // its adapter source, name key or short description is missing.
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

        // Changed in place: the name comes from the short description and the description from the
        // long one, each only when present.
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
        Node root = null;
        // Null or empty input returns null, not an empty AlertDefinitions element.
        if (problemDefinitions == null || problemDefinitions.isEmpty()) {
            // return empty root node
            return root;
        }

        IAdapterKindDescribeDataService adapterKindDescribeDataService = SpringService
                .getBean(SpringService.Beans.DataService.DESCRIBE,
                        IAdapterKindDescribeDataService.class);

        // localize the names before exporting
        localizedProblemDefinitions(adapterKindDescribeDataService, problemDefinitions);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document doc = parser.newDocument();
            root = doc.createElement("AlertDefinitions");

            // Conversion copies the names localized above, so localization must run first. The
            // input is non-empty here, so the list is not null, though it is empty when every
            // entry is null.
            List<ProblemDefinitionDescribe> describes = convertProblemDefinitions(problemDefinitions);

            for (ProblemDefinitionDescribe describe : describes) {
                // The element from makeXMLElement cannot belong to doc, so it is deep-imported
                // before appending; appending it directly would raise a DOM wrong-document error.
                root.appendChild( doc.importNode(describe.makeXMLElement(), true) );
            }
        } catch (Exception e) {
            // Any failure, including parser configuration, is rethrown unchecked with only its
            // message text.
            throw new RuntimeException("Exporting problem definitions fails due to " + e.getMessage());
        }
        return root;
    }

    private static List<ProblemDefinitionDescribe> convertProblemDefinitions(
            Collection<AlertDefinitionData> alertDefinitions) {
        List<ProblemDefinitionDescribe> result = null;
        // Null or empty input returns null, not an empty list. Null entries are skipped below.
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
     * Converts describe entries into persistence records, rebuilding ids from adapterKindKey and
     * solutionSource. Null or empty input returns null, and null entries are skipped.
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

            String alertDefId = describe.getProblemId();
            // With adapterKindKey set, the id becomes constructId(adapterKindKey + "-" +
            // problemId); for example "MyAdapter" and "CpuHigh" give
            // constructId("MyAdapter-CpuHigh"). With only solutionSource, an id already starting
            // with "AlertDefinition-" is kept and any other id goes through constructId. With
            // neither, the id is used as given. In the solutionSource-only case the problem id
            // must not be null.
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

            // Alert type and subtype are unboxed below, so both must be non-null.
            AlertDefinitionData alertDefinitionData;
            // A name key selects the constructor that stores the key instead of literal text. A
            // literal name or description, when present, is still applied below.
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
            alertDefinitionData.setAllowMultipleAlertsPerResource(describe.isAllowMultipleAlertsPerResource());
            // States are converted with the same adapter kind key and solution source used for the
            // id.
            alertDefinitionData.setAlertStates(convertProblemStateDescribes(adapterKindKey, solutionSource,
                    describe.getStates()));

            CommonUtils.validateObject(alertDefinitionData);

            result.add(alertDefinitionData);
       }
        return result;
    }

}
