package com.vmware.statsplatform.persistence.metadata;
import com.integrien.alive.common.adapter3.describe.AbstractSymptomSetDescribe;
import com.integrien.alive.common.adapter3.describe.CompositeSymptomSetDescribe;
import com.integrien.alive.common.adapter3.describe.CustomProfileDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemImpactDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemRecommendationDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemRecommendationsDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemStateDescribe;
import com.integrien.alive.common.adapter3.describe.ProfileMetricValueDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomReferenceDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomSetDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AbstractSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.CompositeSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.ProfileMetricValueData;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts alert-definition and custom-profile model objects to their describe form and back.
 * Collection converters return null, not an empty collection, for null or empty input, and skip
 * null elements.
 */
public class DescribeConversionUtil {

	/**
	 * Each state's severity must be non-null. Anything that is not a CompositeSymptomSet is cast
	 * to SymptomSet, so only these two symptom-set kinds can appear here.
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
			// A composite set goes to setSymptoms and a simple set goes to setSymptom. The reverse
			// conversion uses the same split to decide which kind to rebuild.
			if (state.getSymptoms() instanceof CompositeSymptomSet) {
				describe.setSymptoms(convertCompositeSymptomSet((CompositeSymptomSet) state.getSymptoms()));
			} else {
				describe.setSymptom(convertSymptomSet((SymptomSet) state.getSymptoms()));
			}
			describe.setRecommendations(convertProblemRecommendations(state.getRecommendationPriorityMap()));
			if (state.getImpact() != null) {
				describe.setImpact(convertProblemImpact(state.getImpact()));
			}
			
			result.add(describe);
		}
		
		return result;
	}
	
	/**
	 * An unknown severity name throws and aborts the whole conversion, not just that state. States
	 * are collected in a HashSet, so states that compare equal are kept once.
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
			// When both are present, getSymptoms (composite) wins over getSymptom (simple).
			if (describe.getSymptoms() != null) {
				alertState.setSymptoms(convertCompositeSymptomSetDescribe(adapterKindKey, solutionSource, describe.getSymptoms()));
			} else {
				alertState.setSymptoms(convertSymptomSetDescribe(adapterKindKey, solutionSource, describe.getSymptom()));
			}
			if (describe.getImpact() != null) {
				alertState.setImpact(convertProblemImpactDescribe(describe.getImpact()));
			}
			if (describe.getRecommendations() != null) {
				alertState.setRecommendationPriorityMap(convertProblemRecommendationsDescribe(
						adapterKindKey, solutionSource, describe.getRecommendations()));
			}
			
			result.add(alertState);
		}
		
		return result;
	}
	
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
			
			// Elements of any other AbstractSymptomSet subtype stay null and are dropped below.
			Object o = null;
			if (symptomSet instanceof SymptomSet) {
				o = convertSymptomSet((SymptomSet) symptomSet);
			} else if (symptomSet instanceof CompositeSymptomSet) {
				o = convertCompositeSymptomSet((CompositeSymptomSet) symptomSet);
			}
			
			// Added through the raw list type so describe objects of either kind can go into the
			// same list.
			if (o != null) {
				((List) describes).add(o);
			}
		}
		
		return describes;
	}
	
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
			// Casting through Object lets either describe type be tested against the declared
			// element type. Elements of any other type are dropped.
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
	
	private static SymptomSetDescribe convertSymptomSet(SymptomSet symptomSet) {
		SymptomSetDescribe describe = null;
		
		if (symptomSet == null) {
			return describe;
		}
		
		describe = new SymptomSetDescribe();
		List<SymptomReferenceDescribe> refs = new ArrayList<SymptomReferenceDescribe>();
		// A single reference is written in compact form (setSymptom). Two or more references, or
		// none, are written as a list. On the way back, getIsCompact chooses between the two
		// forms. negateCondition is written as "true" or "false".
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
	
	private static AbstractSymptomSet convertSymptomSetDescribe(String adapterKindKey, String solutionSource, SymptomSetDescribe describe) {
		SymptomSet result = null;
		
		if (describe == null) {
			return result;
		}
		List<SymptomRef> refs = new ArrayList<SymptomRef>();
		
		// When both keys are null, the refs are taken as full ids and used unchanged. When either
		// key is given, the ref is built through constructSymptomId with adapterKindKey, which is
		// null if only solutionSource was set.
		if (describe.getIsCompact()) {
			if (adapterKindKey == null && solutionSource == null) {
				refs.add(new SymptomRef(describe.getSymptom(), getBoolean(describe.getNegateCondition())));
			} else {
				refs.add(new SymptomRef(constructSymptomId(adapterKindKey, describe.getSymptom()),
						getBoolean(describe.getNegateCondition())));
			}
		} else {
			for (SymptomReferenceDescribe sr : describe.getSymptoms()) {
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

		Constants.RelationTypeEnum rt = getRelationType(describe.getApplyOn());
		// The main operator is converted with no value type, while the population operator is read
		// as NUMERIC.
		Integer operator = convertOperator(describe.getOperator(), null);
		Integer popOperator = convertOperator(describe.getPopulationOperator(), Constants.ValueTypeEnum.NUMERIC);
		Double value = getDouble(describe.getValue());
		String tstName = describe.getTstName();
		Constants.AggregationTypeEnum aggregation = getAggregationType(describe.getAggregationType());
		// The constructor order (refs, relation, operator, aggregation, popOperator, value,
		// tstName) differs from the order the fields are read above.
		result = new SymptomSet(refs, rt, operator, aggregation, popOperator, value, tstName);
		
		return result;
	}
	
	private static CompositeSymptomSetDescribe convertCompositeSymptomSet(CompositeSymptomSet symptomSet) {
		CompositeSymptomSetDescribe describe = null;
		if (symptomSet == null) {
			return describe;
		}
		describe = new CompositeSymptomSetDescribe();
		// The operator is converted without a null check, unlike in convertSymptomSet.
		describe.setOperator(convertOperatorString(symptomSet.getOperator()));
		describe.setSymptoms(convertSymptomSets(symptomSet.getSymptomSetList()));
		
		return describe;
	}
	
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
	
	private static SymptomRef convertSymptomReferenceDescribe(SymptomReferenceDescribe describe) {
		SymptomRef result = null;
		if (describe == null) {
			return result;
		}
		result = new SymptomRef(describe.getRef(), getBoolean(describe.getNegateCondition()));
		return result;
	}
	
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
	
	private static Impact convertProblemImpactDescribe(ProblemImpactDescribe describe) {
		Impact result = null;
		if (describe == null) {
			return result;
		}
		result = new Impact(getImpactType(describe.getType()), describe.getKey());
		return result;
	}
	
	/**
	 * Each map entry becomes one describe, in the map's iteration order. The Integer priority is
	 * written as its decimal string.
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
	 * Returns null when there is nothing usable. If either key is given, ids without the
	 * "Recommendation-" prefix are expanded: adapter-defined when adapterKindKey is set, even if
	 * solutionSource is also set, otherwise solution-defined. Ids without the prefix pass through
	 * unchanged only when both keys are null.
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
			if (adapterKindKey != null || solutionSource != null) {
				if (!recRef.startsWith("Recommendation-")) {
					if (adapterKindKey != null) {				
						recRef = Recommendation.constructAdapterDefinedId(adapterKindKey, recDescribe.getRecRef());
					} else {
						recRef = Recommendation.constructSolutionDefinedId(recDescribe.getRecRef());
					}
				}
			}

			// After expansion, any id that carries the "Recommendation-" prefix must be a "df-" or
			// "ud-" id. Anything else throws and aborts the whole conversion.
			if (recRef.startsWith("Recommendation-") &&
				!recRef.startsWith("Recommendation-df-") &&
				!recRef.startsWith("Recommendation-ud-")) {
				
				throw new IllegalArgumentException("Invalid format of Recommendation Id: " + recRef + ". It should" +
						" start with " + "Recommendation-df-" + " or " + 
						"Recommendation-ud-");
			}
			
			// Reset on every pass so a value parsed for an earlier entry cannot carry over.
			priorityInt = null;
			if (priority != null && recRef != null) {
				try {
					priorityInt = Integer.valueOf(priority);
				} catch (Exception e) {
					// A priority that is not a valid integer, for example "high", drops only this
					// entry. A null priority is also skipped.
					continue;
				}
				if (priorityInt != null) {
					if (recommendationPriorityMap == null) {
						recommendationPriorityMap = new HashMap<String, Integer>();
					}
					// If the same id appears twice, the later priority overwrites the earlier one.
					recommendationPriorityMap.put(recRef, priorityInt);
				}
			}
		}
		
		return recommendationPriorityMap;
	}
	
	
	/**
	 * Returns null for null or empty input. Any failure, including from the XML builder, is
	 * rethrown as a RuntimeException carrying only the message.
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
				// Each describe builds its element in a separate document. The node must be
				// imported (deep copy) into doc, because DOM rejects appending a node owned by
				// another document.
				root.appendChild(doc.importNode(describe.makeXMLElement(), true));
			}
		} catch (Exception e) {
			throw new RuntimeException("Exporting custom profiles fails due to " + e.getMessage());
		}
		
		return root;
	}
	
	/**
	 * Null profiles are skipped. If every element is null, the result is an empty list rather than
	 * null.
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
			// The id, resource kind key and each metric value must be non-null, since they are
			// dereferenced without checks.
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
	 * Each id must be a UUID string, or UUID.fromString throws IllegalArgumentException. Metric
	 * values are parsed back from strings with getDouble.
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
			if (pd.getNotApplicableResourceKind() != null) {
				p.setNotApplicableResourceKinds(
						convertToSetOfResourceKindKey(pd.getNotApplicableResourceKind()));
			}
			
			result.add(p);
		}
		
		return result;
	}
	
	/**
	 * For each badge, true means a value of zero is the critical end of its scale.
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
	 * Same three severities as the list below, ordered critical first.
	 */
	private final static List<EventConstants.AlertCriticalityEnum> zeroIsCriticalSeverityList = new ArrayList<EventConstants.AlertCriticalityEnum>();
	static {
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL);
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE);
		zeroIsCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING);
	}
	
	/**
	 * Same three severities as the list above in reverse order, warning first.
	 */
	private final static List<EventConstants.AlertCriticalityEnum> zeroIsNotCriticalSeverityList = new ArrayList<EventConstants.AlertCriticalityEnum>();
	static {
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING);
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE);
		zeroIsNotCriticalSeverityList.add(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL);
	}
	
	/**
	 * A badge missing from zeroIsCriticals maps to null, and unboxing it throws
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
		String id = symptomData.getId();
		if (SymptomData.isBadgeSymptom(id)) {
			Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> badgeSymptomInfo = SymptomData.getBadgeSymptomInfoById(id);
			resourceKindBadgeSet.add(new ResourceKindBadge(badgeSymptomInfo.getfirst().getResourceKindKey(), badgeSymptomInfo.getfirst().getBadge()));
			return true;
		}
		return false;
	}

}
