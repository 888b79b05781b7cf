package com.vmware.statsplatform.persistence.metadata;

import com.google.common.collect.Sets;
import com.integrien.alive.common.adapter3.describe.CapacityDefinitionConfigDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.CapacityMetricsDescribe;
import com.integrien.alive.common.adapter3.describe.ClearEventDescribe;
import com.integrien.alive.common.adapter3.describe.ConsumptionCountUnitDescribe;
import com.integrien.alive.common.adapter3.describe.FaultStateDescribe;
import com.integrien.alive.common.adapter3.describe.HAConfigDescribe;
import com.integrien.alive.common.adapter3.describe.ProblemEventDescribe;
import com.integrien.alive.common.adapter3.describe.RecommendationDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceContainerDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindReferenceDescribe;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DescribeConversionUtil {
    private static final Logger logger = Logger.getLogger(DescribeConversionUtil.class);

	/**
	 * Returns null, not an empty list, for null or empty input. Entries that are null or have no
	 * key are skipped, so the result can still be an empty list.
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

						// The resource kind stays null if either part is missing; the warning is
						// logged only when the whole reference is absent.
						if(adapterKind != null && resKind != null) {
							resourceKind = new ResourceKindKey(adapterKind, resKind);
						}

					}
					else {
                        logger.warn("Resourcekind is not specified for fault definition " + describe.getKey());
					}

					fault.setResourceKind(resourceKind);

					fault.setAdapterComputed(describe.getAdapterComputed());
					fault.setPerDevice(describe.getPerDevice());
					fault.setRecommendationId(describe.getRecommendationId());
					fault.setNameKey(describe.getNameKey());
					// Null or empty event lists become null sets here, not empty ones.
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
	 * Returns null for null or empty input. Events without a key are dropped, and the result is a
	 * HashSet, so input order is not kept.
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
	 * Same contract as the problem event conversion: null for null or empty input, keyless entries
	 * dropped.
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
	 * Ranges: below 25 is info, 25 to 48 warning, 49 to 73 immediate, 74 and up critical. Negative
	 * scores fall into info. Example: 48 gives warning and 49 gives immediate.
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
	 * Builds one symptom definition per problem event and one alert definition per fault flagged
	 * for auto-generation. Ids are the adapter kind, a dash and the event or fault key. With a
	 * null content object everything is still built and validated but not stored.
	 */
	private static void generateSymptomsProblems(List<FaultStateDescribe> faultStateDescribes, AdapterKind adapterKindObject,
			ContentDescribeData contentDescribeData) {
		if(faultStateDescribes != null && faultStateDescribes.size() != 0) {

			List<AlertDefinitionData> problems = new ArrayList<AlertDefinitionData>(faultStateDescribes.size());

			for(FaultStateDescribe describe : faultStateDescribes) {
				if(describe != null && describe.isAutoGenerateProblemDefs()) {
					String ak = describe.getResourceKindDescribe().getAdapterKind();
					String rk = describe.getResourceKindDescribe().getResourceKind();

					List<SymptomDefinitionData> symptoms = new ArrayList<SymptomDefinitionData>(describe.getProblemEvents().size());
					List<SymptomRef> symptomReferences = new ArrayList<SymptomRef>(describe.getProblemEvents().size());

					for(ProblemEventDescribe problemEvent: describe.getProblemEvents()) {
						String symptomId = SymptomDefinition.constructId(ak + "-" + problemEvent.getKey());
						SymptomDefinitionData sd = new SymptomDefinitionData(symptomId, ak, rk, problemEvent.getNameKey(),
								3, 3, ak);

						// create fault condition
						FaultCondition faultCondition = new FaultCondition(describe.getKey(), Sets.newHashSet(problemEvent.getKey()));
						// Each symptom gets a single state whose criticality comes from its own
						// problem event's fault score.
						sd.setSymptomStates(Sets.newHashSet(new SymptomState(convertFaultScoreToCriticality(problemEvent.getFaultScore()), faultCondition)));

						CommonUtils.validateObject(sd);

						symptoms.add(sd);
						// The reference uses the internal id of the symptom just built, so the
						// alert's symptom set points at exactly the symptoms created in this loop.
						symptomReferences.add(new SymptomRef(sd.getInternalId()));

                        logger.info("Created symptom definition based on the fault event " + problemEvent.getKey());
                        logger.debug("Symptomdef = " + sd);
					}

					// add to the content only if contentDescribeData is not null
					if(contentDescribeData != null) {
						// Symptoms are added per fault inside the loop, while alert definitions
						// are collected and added once after all faults.
						contentDescribeData.addSymptomDefinitionData(symptoms);
					}

					String alertDefId = AlertDefinition.constructId(ak + "-" + describe.getKey());
					AlertDefinitionData alertDefinition = new AlertDefinitionData(alertDefId, ak, rk, describe.getNameKey(),
							1, 1, ak, 17, 18);

					SymptomSet symptomSet = new SymptomSet(symptomReferences, 14);

					// The alert's own criticality is AUTO rather than derived from a score, with a
					// health badge impact and the default fault recommendations.
					AlertState alertState = new AlertState(symptomSet, EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO,
							new Impact(Constants.ImpactTypeEnum.BADGE, "health"),
							RecommendationKVData.defaultFaultRecommendations);

					alertDefinition.setAlertStates(Sets.newHashSet(alertState));

					CommonUtils.validateObject(alertDefinition);

					problems.add(alertDefinition);

                    logger.info("Created problem definition based on the fault " + describe.getKey());
                    logger.debug("Problemdef = " + alertDefinition);
				}
				else {
                    logger.info("Skipping auto-generation of symptoms and problems for fault " + (describe != null ? describe.getKey() : null));
				}
			}

			// add to the content only if contentDescribeData is not null
			if(contentDescribeData != null) {
				contentDescribeData.addAlertDefinitionData(problems);
			}
		}
		else {
            // The adapter kind object is used only here, so it must be non-null when no faults are
            // given.
            logger.debug("No faults defined. No symptoms or problems to auto-generate for adapter " + adapterKindObject.getKey());
		}
	}

	/**
	 * Returns null for null or empty input and skips null or keyless entries. Top-level containers
	 * get the definition's lists and what-if flag as their inherited values.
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

					boolean isDefinitionWhatIfApplicable = describe.isWhatIfApplicable();
					capacityDefinition.setWhatIfApplicable(isDefinitionWhatIfApplicable);

					// Null modularity and minimum size mean top-level containers inherit nothing
					// for these.
					capacityDefinition.setResourceContainers(convertResourceContainers(describe.getResourceContainerDescribes(),
							consumer, provider, children, isDefinitionWhatIfApplicable, null, null));
					result.add(capacityDefinition);
				}
			}
		}
		return result;
	}

	/**
	 * Null input gives null, but an empty set gives an empty list. Null entries are skipped, yet a
	 * reference whose key fails to build still adds a null element.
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

	private static ResourceKindKey convertResourceKindRef(ResourceKindReferenceDescribe rkDescribe) {
		if(rkDescribe == null) {
			return null;
		}

		ResourceKindKey result = null;

		// Any exception from building the key is swallowed and yields null, so callers can receive
		// null keys, including as list elements.
		try {
			 result = new ResourceKindKey(rkDescribe.getAdapterKind(), rkDescribe.getResourceKind());
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Null in gives null out; only the HA policy metric key is carried over.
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
	 * Null in gives null out. A null HA provider set stays null.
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
	 * Converts one level of containers and recurses into sub-containers. Returns null, not an
	 * empty list, for null or empty input. Null entries are skipped.
	 */
	private static List<ResourceContainer> convertResourceContainers(List<ResourceContainerDescribe> resourceContainerDescribes,
			List<ResourceKindKey> capDefConsumer, List<ResourceKindKey> capDefProvider,
			List<ResourceKindKey> capDefWorkloadChildren, boolean isDefinitionWhatIfApplicable,
			Integer parentContainerModularityForSizeRecommendation, Integer parentMinimumSizeRecommendation) {
		List<ResourceContainer> result = null;
		if(resourceContainerDescribes != null && resourceContainerDescribes.size() != 0) {
			result = new ArrayList<ResourceContainer>(resourceContainerDescribes.size());

			for(ResourceContainerDescribe containerDescribe : resourceContainerDescribes) {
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


				container.setMetricsDefinition(convertMetricsDescribe(containerDescribe.getCapacityMetricsDescribe()));
				container.setHAConfig(convertHAConfig(containerDescribe.getHAConfigDescribe()));

				// What-if applicability only narrows going down the tree: a container is what-if
				// applicable only if its definition or parent container is and its own describe
				// says so. Once false, every sub-container below it is false regardless of its own
				// flag.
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
				// Null means inherit from the nearest ancestor that set it; top-level containers
				// start from null, so a value unset all the way up stays null.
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

				// Recursion passes the resolved lists and values (own or inherited), not the raw
				// describe values, so a sub-container inherits from its nearest ancestor that set
				// them. Null or empty sub-container lists yield null.
				container.setSubResourceContainers(convertResourceContainers(containerDescribe.getSubResourceContainers(),
						consumersForContainer, providersForContainer, wlBreakDownForContainer, isContainerWhatIfApplicable, modularityForSizeRecommendation, minimumSizeRecommendation));
				result.add(container);
			}
		}
		return result;
	}

	/**
	 * Null in gives null out; otherwise a field-by-field copy.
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
	 * Returns null for null or empty input. Any failure, including the bean lookup, is rethrown as
	 * a RuntimeException that carries only the message, not the original exception.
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
            // Runs before conversion, so the describes are built from the recommendations as they
            // are after this call.
            localizedRecommendations(adapterKindDescribeDataService, recommendations);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder parser = factory.newDocumentBuilder();
            Document doc = parser.newDocument();

            root = doc.createElement("Recommendations");

            List<RecommendationDescribe> describes = convertRecommendationToDescribes(recommendations);

            for(RecommendationDescribe describe : describes) {
                // Each describe builds its element in a separate document; DOM does not allow
                // appending a node owned by another document, so it is deep-imported first.
                root.appendChild(doc.importNode(describe.makeXMLElement(), true));
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Exporting recommendation definitions fails due to " + e.getMessage());
        }

        return root;
    }
	/**
	 * Returns null for null or empty input; one describe per recommendation, keeping the
	 * collection's iteration order.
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

}
