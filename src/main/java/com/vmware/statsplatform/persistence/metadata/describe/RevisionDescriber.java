package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.GeneratedMetricConstants;
import com.integrien.alive.common.util.GeneratedMetricConstants.CapacityMetricAttributeEnum;
import com.integrien.alive.common.util.GeneratedMetricConstants.CapacityObjectType;
import com.integrien.alive.common.util.GeneratedMetricConstants.GeneratedAttributeEnumInterface;
import com.integrien.alive.common.util.GeneratedMetricConstants.GeneratedAttributeType;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.BaseUnitAttributes;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Updates the {@link AdapterKind} with any missing metadata of its {@link ResourceKind}s
 * needed to account for a new revision of the code. When this revision changes
 * a certain metadata within the code, the revision describer will update the metadata
 * persisted with the missing fields.</p>
 * 
 * <p>For example, when a new type of built in resource kind group is added</p>
 *
 */
public class RevisionDescriber {

	private static Logger logger = LoggerFactory.getLogger(RevisionDescriber.class);
	private AdapterKind adapterDescribe = null;
	List<ResourceKind> resourceKinds = null;
	private Map<String,CapacityDefinition> capDefCache = null;
	


	public RevisionDescriber(AdapterKind adapterDescribe){

		// This is only checked when assertions are enabled. Otherwise a null fails in init.
		assert(null != adapterDescribe);
		this.adapterDescribe = adapterDescribe;
		init();
		
	}
	private void init() {
		resourceKinds = adapterDescribe.getResourceKinds();
		// Check if resource kinds is initialized.
		if (null == resourceKinds){
			// The new list is stored back on the adapter so kinds added later through this list
			// are seen by the adapter.
			resourceKinds = new ArrayList<ResourceKind>();
			adapterDescribe.setResourceKinds(resourceKinds);
		}
		List<CapacityDefinition> capacityDefinitions = adapterDescribe.getCapacityDefinitions();
		if (null != capacityDefinitions && !capacityDefinitions.isEmpty()) {
			// capDefCache stays null when there are no definitions. That null is what makes
			// processResourceKindRevisionDescribe skip summary and capacity metrics. If two
			// definitions share a key, the later one wins.
			capDefCache = new HashMap<String,CapacityDefinition>(capacityDefinitions.size());
			for (CapacityDefinition def: capacityDefinitions){
				if (null == def){
					continue;
				}
				capDefCache.put(def.getKey(),def);
			}
			
		}		
	}
	
	/**
	 * 
	 * Process for revision data for all resource kinds
	 */
	public void processRevisionDescribe() {
		
		for (ResourceKind resourceKind : resourceKinds) {
			
			processResourceKindRevisionDescribe(resourceKind);
		}
		
	}
	/**
	 * 
	 * Process for revision data for each resource kind.
	 * 
	 * @param resourceKind
	 */
	public void processResourceKindRevisionDescribe(ResourceKind resourceKind) {
		
		HealthResourceGroupCreator.ensureExistenceOfHealthMetrics(resourceKind);
		SystemPropertyGroupCreator.ensureExistenceOfSystemProperties(resourceKind);
		// Type-specific groups are added after the health and system groups, and before the badge
		// and summary groups.
		if (resourceKind.getType() == CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
			AdapterInstGroupCreator.ensureExistenceOfAdapterInstMetrics(resourceKind);
		} else if (resourceKind.getType() == CommonConstants.ResourceKindType.GROUP) {
			// Add child attributes if missing for built in lite groups.
			CustomGroupAttrGroupsCreator.ensureExistenceOfGroupMetrics(resourceKind);
		}
		// Add Badge summary metrics if missing.
		ensureExistenceOfGeneratedMetrics(adapterDescribe.getKey(), resourceKind, 
				GeneratedAttributeType.BADGE, GeneratedMetricConstants.BADGE_GROUP_KEY, -1000);
		// Dont attempt the following when we dont have capacity definitions
		if (null != capDefCache) {
			// If it has a capacity model, add the summary metrics.
			CapacityDefinition capacityDef = capDefCache.get(resourceKind.getCapacityModel());
			if (null != capacityDef) {
				ensureExistenceOfGeneratedMetrics(adapterDescribe.getKey(),resourceKind, 
						GeneratedMetricConstants.GeneratedAttributeType.SUMMARY, "summary",
						-1001);
				// Update capacity metrics
				updateGeneratedAttrsAndNamekeys(resourceKind,capacityDef);
			}
		}

	}
	/**
	 *  Helper to check for generated metric group for Badge and Summary and add children if missing.
	 * @param adapterKindKey
	 * @param resourceKind
	 * @param attributeType (Badge, Summary)
	 * @param metricGroupKey
	 * @param metricGroupNameId
	 */
	private void ensureExistenceOfGeneratedMetrics(String adapterKindKey, ResourceKind resourceKind, 
													GeneratedAttributeType attributeType,
													String metricGroupKey,  int metricGroupNameId) {
		ResourceKindAttrGroup generatedMetricGroup = null;
		List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
		if (null == peerGroups) {
			peerGroups = new ArrayList<ResourceKindAttrGroup>();
			resourceKind.setResourceGroups(peerGroups);
		}
		
		for (ResourceKindAttrGroup resKndAttrGroup : peerGroups) {
			// Group keys are matched case-insensitively here and the first match is used.
			// updateGeneratedAttrsAndNamekeys instead matches container keys exactly.
			if (resKndAttrGroup.getKey().equalsIgnoreCase(metricGroupKey)) {
				generatedMetricGroup = resKndAttrGroup;
				break;
			}
		}
		// Check if the generated metric group needs to be created.
		if (null == generatedMetricGroup) {
			// Only BADGE skips the resource container applicability filter when building the
			// children.
			generatedMetricGroup = createGeneratedMetricsAttributeGroup(metricGroupNameId, metricGroupKey,
																		attributeType, attributeType.equals(GeneratedAttributeType.BADGE));
			ResKndAttrGrpDescriber.addNewResourceAttrGroup(null, peerGroups, generatedMetricGroup);
		} else {
			// Check if the Generated ResourceGroup is created with the right namekey. If not change the namekey.
			if (generatedMetricGroup.getNameKey() != metricGroupNameId) {
				
				logger.warn(String.format(
						"ResourceGroup key %s (adapterKind:%s, resourceKind%s) in the system using name key %d, changing to use %d." ,
						generatedMetricGroup.getKey(),
						adapterKindKey,
						resourceKind.getKey(),
						generatedMetricGroup.getNameKey(),
						metricGroupNameId));
				generatedMetricGroup.setNameKey(metricGroupNameId);
			}
			// Make sure all children in the Generated ResourceGroup is added.
			addChildAttrsToGroup(generatedMetricGroup,getChildAttributes(attributeType, new ChildAttributes(null, null,true, null, false,resourceKind,null,null,null,null), attributeType.equals(GeneratedAttributeType.BADGE)));
		}
	}

	/**
	 * Creates a generated metrics group together with its child attributes.
	 * @param metricGroupNameId
	 * @param metricGroupKey
	 * @param type
	 * @param isForBadge 
	 * @return
	 */
	private ResourceKindAttrGroup createGeneratedMetricsAttributeGroup(int metricGroupNameId, String metricGroupKey, GeneratedAttributeType type, 
												final boolean isForBadge) {
		ResourceKindAttrGroup attrGroup = new ResourceKindAttrGroup();

		attrGroup.setInstanced(false);
		attrGroup.setNameKey(metricGroupNameId);
		attrGroup.setKey(metricGroupKey);
		
		// Same settings as the update path, except no resource kind is given. It is used only for
		// debug messages and consumer lookups, and those are not reached without units.
		List<ResourceKindAttribute> childAttributes = getChildAttributes(type,new ChildAttributes(null, null, true, null,false,null,null,null,null,null), isForBadge);
		attrGroup.setChildAttributes(childAttributes);
		return attrGroup;
	}
	/**
	 * Create Resource Kind attribute for Generated Metrics
	 * @param attr - Generated Metrics Attribute Enum
	 * @param ca - container settings (units, consumers, container names) used to resolve the unit
	 * @return
	 */
	private ResourceKindAttribute createGeneratedMetricAttributeKind(GeneratedAttributeEnumInterface attr, ChildAttributes ca) {
		ResourceKindAttribute rkd = new ResourceKindAttribute();
		rkd.setDataType(CommonConstants.DataType.FLOAT);
		rkd.setDefaultMonitored(true);
		rkd.setRated(false);
		rkd.setDiscrete(false);
		rkd.setImpact(false);
		rkd.setNameKey(attr.getNameId());
		rkd.setKey(attr.getKey());
		rkd.setKeyAttribute(false);
		// The hidden flag is only ever set to true. Otherwise the attribute's default is left as
		// is.
		if (attr.isAttributeHidden()) {
			rkd.setHidden(true);
		}
		// Unit precedence, first match wins: the physical unit name key (only if the attribute
		// allows it), then the consumers' consumption unit, then the container's consumption count
		// unit, then the attribute's container unit (resource containers only), then the
		// attribute's own unit, then ca.unitId.
		if (attr.hasUnit()) {
			if (ca.physicalUnitNameKey != null) {
				// Override with Physical Unit.
				if (attr.usePhysicalUnitNameKey()) {
					rkd.setUnitId(ca.physicalUnitNameKey.toString());
					return rkd;	
				} else {
					logger.info(String.format("Generated metric Attribute %s not enabled even though Physical unit is present.",
												attr.getKey()));
				}
			}
			// Consumption Unit Count Lookup for consumers 
			if (attr.lookupForConsumptionUnitInConsumers() && (null != ca.consumptionCountUnit)
					&& (null != ca.consumers && !ca.consumers.isEmpty())) {
				// The lookup can return null. The attribute is then returned with no unit, and the
				// later fallbacks (container consumption unit, container unit, attribute unit) are
				// not tried.
				rkd.setUnitId(getConsumptionUnitFromConsumers(ca));
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Consumer Consumption Unit for Resource Kind %s for capacity metric %s is %s",
												ca.resourceKind, attr.getKey(), rkd.getUnitId()));
				}
				return rkd;
			} else if (attr.lookForConsumptionUnit() && (null != ca.consumptionCountUnit) ) {
				// Use the consumption count unit.
				rkd.setUnitId(ca.consumptionCountUnit);
				return rkd;					
			}
			// Check if this is a top level Capacity applied to resourceContainer.
			if (ca.isResourceContainer && null != attr.getUnitForContainer()) {
				rkd.setUnitId(attr.getUnitForContainer());
			} else {
				// prefer the unitId set in attr, then unitId from adapter descriptor
				// set the unit mapping which applies for this resource.
				rkd.setUnitId(attr.getUnitId());
				// If that is not set check the container
				if (rkd.getUnitId() == null) {
					rkd.setUnitId(ca.unitId);
				}
			}
			
		}

		return rkd;
	}
	/**
	 * Looks up the consumption count unit in the capacity models of the consumers.
	 * 1. If a consumer container key is configured, it names the container (and optional sub container, separated by '|').
	 * 2. Otherwise the parent container and this container are used.
	 * @param ca 
	 * @return the consumption count unit, or null if none is found
	 */
	private String getConsumptionUnitFromConsumers(ChildAttributes ca) {
		if (null == capDefCache || null == ca.resourceKind || null == ca.consumers || ca.consumers.isEmpty()) {
			return null;
		}
		
		CapacityDefinition capacityDef = null;
		// Deals only Container/ Sub Container.
		for (ResourceKindKey consumerResKey : ca.consumers) {
			// Consumers of the same resource kind are ignored. The first other consumer whose
			// capacity model has the matching container (or sub container) with a consumption unit
			// decides the result.
			if (consumerResKey == null || StringUtils.equals(consumerResKey.resourceKind, ca.resourceKind.getKey())) {
				continue;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Consumer Kind Key " + consumerResKey + " Resource kind " + ca.resourceKind.getKey());
			}

			// The consumer may have its own capacity model, so look up its capacity definition.
			 capacityDef = getConsumerCapacityDef(consumerResKey);
			if (null == capacityDef) {
				continue;
			}

			// Contains the Container Key
			String consumerContainerKey = null;
			// ***** Sub Container just in case we need to set the consumption value for the smaller container.
			String consumerSubContainerKey = null;
			boolean checkSubContainer = false;

			if (!StringUtils.isEmpty(ca.consumerResKey)) {
				// The pipe is escaped because split takes a regex. "A|B" gives container "A" and
				// sub container "B". "A|B|C" ignores "C". "A|" gives only "A", because split drops
				// trailing empty strings, so no sub container is checked.
				String[] ref = ca.consumerResKey.split("\\|");
				if (ref.length > 1) {
					consumerContainerKey = ref[0];
					consumerSubContainerKey = ref[1];
					checkSubContainer = true;
				} else {
					consumerContainerKey = ref[0];
				}

			} else if (StringUtils.isEmpty(ca.parentContainerName)) {
				// Without a parent container, use this container.
				consumerContainerKey = ca.containerName;
			} else {
				// It has a parent container; this container is the sub container.
				consumerContainerKey = ca.parentContainerName;
				consumerSubContainerKey = ca.containerName;
				checkSubContainer = true;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Consumer Container Key = %s and  Consumer Sub Container Key = %s", consumerContainerKey, consumerSubContainerKey));
			}
			
			// Check for Capacity model.
			for (ResourceContainer rc : capacityDef.getResourceContainers()) {
				if (!rc.getKey().equals(consumerContainerKey)) {
					continue;
				}
				// If the sub container is not found or has no consumption unit, the search moves
				// on to later containers and then to the next consumer. It does not fall back to
				// the parent container's unit.
				if (checkSubContainer) {
					for (ResourceContainer src : rc.getSubResourceContainers()) {
						if (src.getKey().equals(consumerSubContainerKey)) {
							if (null != src.getConsumptionCountUnit()) {
								return getConsumptionCountUnit(src);
							}
						}
					}
				} else if (rc.getConsumptionCountUnit() != null) {
					return getConsumptionCountUnit(rc);
				}
			}
		}
		return null;			
	}

	/**
	 * Gets the consumer capacity definition.
	 * @param consumerResKey
	 * @return
	 */
	private CapacityDefinition getConsumerCapacityDef(ResourceKindKey consumerResKey) {
		for (ResourceKind rk : resourceKinds) {
			if (null == rk) {
				continue;
			}
			// The first resource kind with the consumer's key wins. capDefCache is non-null here
			// because the only caller checks it first.
			if (rk.getKey().equals(consumerResKey.resourceKind)) {
				return capDefCache.get(rk.getCapacityModel());
			}
		}
		return null;
	}
	/**
	 * Create Resource Kind attribute for Generated WhatIf Metrics
	 * @param attr - Generated Metrics Attribute Enum
	 * @param ca - container settings (units, consumers, container names) used to resolve the unit
	 * @return
	 */
	private ResourceKindAttribute createGeneratedWhatIfMetricAttributeKind(GeneratedAttributeEnumInterface attr,
			ChildAttributes ca) {
		
		ResourceKindAttribute rkd = createGeneratedMetricAttributeKind(attr, ca);
		rkd.setNameKey(attr.getWhatIfNameId());
		rkd.setKey(attr.getWhatIfKey());
		// The hidden flag is reset first, so the regular attribute's hidden state is not
		// inherited. Only the whatIf-specific flag counts. The unit is the one resolved for the
		// regular attribute.
		rkd.setHidden(null);
		if (attr.isWhatIfAttributeHidden()) {
			rkd.setHidden(true);
		}
		return rkd;
	}
	/**
	 * Get the set of generated metric attribute. Currently possible types Health, Badge, Summary and CapacityMetrics
	 * @param type - Generated Attribute Type
	 * @param ca -  ChildAttributeStruct passed along 
	 * @param isBadgeMetric - whether the children are for badge metrics
	 * @return
	 */
	private List<ResourceKindAttribute> getChildAttributes(GeneratedAttributeType type, ChildAttributes ca, final boolean isBadgeMetric) {
		List<ResourceKindAttribute> childAttributes = new ArrayList<ResourceKindAttribute>();
		// Badge metrics skip the resource container applicability check.
		GeneratedAttributeEnumInterface[] attrs = type.getAttrs();
		for (GeneratedAttributeEnumInterface attr : attrs) {
			// Only callers passing true skip this filter. getGeneratedChildAttributes passes false
			// even for BADGE, so there badge attributes are filtered by container applicability as
			// well.
			if (!isBadgeMetric && !attr.applicableForResourceContainers()) {
				continue;
			}
			// for the capacity metrics check if the objectType is applicable.
			if ((attr instanceof CapacityMetricAttributeEnum)) {
				CapacityMetricAttributeEnum capAttr = (CapacityMetricAttributeEnum) attr;
				Set<CapacityObjectType> applicableTypes = capAttr.getApplicableObjectTypes();
				// The attribute is skipped only when both the applicable set and the container's
				// object type are known and do not match. A null on either side keeps it.
				if (null != applicableTypes && (null != ca.capacityObjectType)
						&& !applicableTypes.contains(ca.capacityObjectType)) {
					if (logger.isDebugEnabled()) {
						logger.debug(String
								.format("Skipping metadata generation for attr %s as " +
										"the applicable object types %s is not applicable " +
										"to container %s's types %s for resource kind %s",
										attr.getKey(), applicableTypes, ca.containerName,
										ca.capacityObjectType, ca.resourceKind));
					}
					continue;
				}				
			}
			ResourceKindAttribute rkAttr = createGeneratedMetricAttributeKind(attr, ca);
			childAttributes.add(rkAttr);
			// Make attributes available for whatif case
			if (attr.isWhatIfApplicable() && 
					(GeneratedAttributeType.BADGE.equals(type) || ca.whatIfApplicable)) {
				ResourceKindAttribute whatIfRkAttr = createGeneratedWhatIfMetricAttributeKind(attr, ca);
				childAttributes.add(whatIfRkAttr);
			}
		}
		return childAttributes;
	}
	/**
	 * Get all the child attributes for the Generated Metrics: Badge, Summary and Capacity metrics
	 * @return
	 */
	private List<ResourceKindAttribute> getGeneratedChildAttributes(ChildAttributes ca) {
		List<ResourceKindAttribute> childAttributes = getChildAttributes(GeneratedAttributeType.BADGE, ca, false);
		childAttributes.addAll(getChildAttributes(GeneratedAttributeType.SUMMARY, ca, false));
		childAttributes.addAll(getChildAttributes(GeneratedAttributeType.CAPACITY_METRICS, ca, false));
		return childAttributes;
	}
	/**
	 * Private Struct to pass along the ContainerName, UnitResId, ParentCName, ConsumerResKey and boolean applicable for WhatIf
	 */
	private static class ChildAttributes {
		
		public final String unitId;
		public final String consumptionCountUnit;
		public final Boolean whatIfApplicable;
		public final Integer physicalUnitNameKey;
		public final boolean isResourceContainer;
		public final ResourceKind resourceKind;
		public final List<ResourceKindKey> consumers;
		public final String containerName;
		public final String parentContainerName;
		public final String consumerResKey;
		public final CapacityObjectType capacityObjectType;
		/**
		 * This constructor leaves capacityObjectType null, which turns off the object-type filter
		 * in getChildAttributes.
		 */
		public ChildAttributes(String unitId, String consumptionCountUnit,
								Boolean whatIfApplicable, Integer physicalUnitNameKey, boolean isResourceContainer,
								ResourceKind resourceKind, List<ResourceKindKey> consumers, 
								String rContainerName,String parentContainerName, String conRContainerKey) {
			this.unitId = unitId;
			this.consumptionCountUnit = consumptionCountUnit;
			this.whatIfApplicable = whatIfApplicable;
			this.physicalUnitNameKey = physicalUnitNameKey;
			this.isResourceContainer = isResourceContainer;
			this.resourceKind = resourceKind;
			this.consumers = consumers;
			this.containerName = rContainerName;
			this.parentContainerName = parentContainerName;
			this.consumerResKey = conRContainerKey;
			this.capacityObjectType = null;
		}
		public ChildAttributes(String unitId, String consumptionCountUnit,
				Boolean whatIfApplicable, Integer physicalUnitNameKey, boolean isResourceContainer,
				ResourceKind resourceKind, List<ResourceKindKey> consumers, 
				String containerName,String parentContainerName, String conRContainerKey, final CapacityObjectType capacityObjectType) {
			this.unitId = unitId;
			this.consumptionCountUnit = consumptionCountUnit;
			this.whatIfApplicable = whatIfApplicable;
			this.physicalUnitNameKey = physicalUnitNameKey;
			this.isResourceContainer = isResourceContainer;
			this.resourceKind = resourceKind;
			this.consumers = consumers;
			this.containerName = containerName;
			this.parentContainerName = parentContainerName;
			this.consumerResKey = conRContainerKey;
			this.capacityObjectType = capacityObjectType;
		}
	}
	/**
	 * Update of generatedAttributes for capacity/capacity remaining and capacity features. Does that by visiting every group and identify the correct unit etc to pass along for child creation from the structure. 
	 *
	 * @param resourceKind
	 * @param capacityDefinition
	 */
	private void updateGeneratedAttrsAndNamekeys(ResourceKind resourceKind,
			CapacityDefinition capacityDefinition) {
		List<ResourceKindAttrGroup> groups = resourceKind.getResourceGroups();
		Map<String,GroupHolder> groupHolders = null;
		if (null != groups && !groups.isEmpty()) {
			groupHolders = new HashMap<String,GroupHolder>(groups.size());
			for (ResourceKindAttrGroup group : groups) {
				if (null == group) {
					continue;
				}
				String groupKey = group.getKey();
				GroupHolder groupHolder = getGroupHolder(group);
				// Keys are exact. If two groups share a key, the later one replaces the earlier.
				groupHolders.put(groupKey, groupHolder);	
			}
		}
		// A kind with no groups at all gets nothing from the capacity model here, including no new
		// container groups.
		if (null == groupHolders || groupHolders.isEmpty()) {
			logger.warn(String.format("No ResourceGroups defined for resourceKind %s, groups should correspond with resource containers defined in capacity model", resourceKind));
			return;
		}
		List<ResourceContainer> resourceContainers = capacityDefinition.getResourceContainers();
		if (null == resourceContainers || resourceContainers.isEmpty()) {
			return;
		}
		for (ResourceContainer container : resourceContainers) {
			if (null == container) {
				continue;
			}
			String containerKey = container.getKey();
			ResourceKindAttrGroup resKindGroupAttr = null;
			GroupHolder groupHolder = groupHolders.get(containerKey);
			
			//Get the unit id for the resource container
			String unitIdRscContainer = getUnitId(container);
			//Get the consumption count unit configured for the resource container
			String consumptionCountUnitRscContainer = getConsumptionCountUnit(container);

			// Pass along unitID for creating the child attributes.
			List<ResourceKindAttribute> generatedAttributesRscContainer = getGeneratedChildAttributes(
					new ChildAttributes(
							unitIdRscContainer, 
							consumptionCountUnitRscContainer, 
							container.getWhatIfApplicable(), 
							container.getPhysicalUnitNameKey(), 
							true, 
							resourceKind,
							container.getConsumer(),
							containerKey,
							null,
							container.getConsumerResContainerKey(),
							getCapacityObjectType(container)));
			
			// Create the Resource Container Group when it does not exists and add
			if (null == groupHolder) {
				// A container with neither a matching group nor a name key is skipped together
				// with all its sub containers.
				if (container.getNameKey() == null) {
					logger.info(String.format(
							"Skipping group since No name key definied with key %s defined for resourceKind %s, groups should correspond with resource containers defined in capacity model.",
							containerKey, resourceKind.getKey()));
					continue;
				}
				logger.info(String.format(
					"Creating the group.No ResourceGroup with key %s defined for resourceKind %s, groups should correspond with resource containers defined in capacity model.",
					containerKey, resourceKind.getKey()));
			 
				resKindGroupAttr = new ResourceKindAttrGroup();
				resKindGroupAttr.setNameKey(container.getNameKey());
				resKindGroupAttr.setKey(container.getKey());
				List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
				if (null == peerGroups) {
					peerGroups = new ArrayList<ResourceKindAttrGroup>();
					resourceKind.setResourceGroups(peerGroups);
				}
				addChildAttrsToGroup(resKindGroupAttr, generatedAttributesRscContainer);
				// The group returned here, not the local instance, becomes the parent for this
				// container's sub groups.
				resKindGroupAttr = ResKndAttrGrpDescriber.addNewResourceAttrGroup(null,
						peerGroups, resKindGroupAttr);
			} else { 
				
				resKindGroupAttr = groupHolder.group;
				// This fills a null name key on the capacity model's container from the existing
				// group. Without it, the next line would set the group's name key to null. It
				// changes the capacity definition in place.
				updateContainerNamekey(resKindGroupAttr, container);
				resKindGroupAttr.setNameKey(container.getNameKey());
				addChildAttrsToGroup(resKindGroupAttr, generatedAttributesRscContainer);
				

			}
			// Iterate over child resource kind groups
			List<ResourceContainer> subContainers = container.getSubResourceContainers();
			if (null == subContainers || subContainers.isEmpty()){
				continue;
			}
			String parentGrpKey = DescribeProcessor.joinRKAttrSlaves(null, resKindGroupAttr.getKey());
			for (ResourceContainer subContainer : subContainers) {
				//TODO, check if this has to have a unique namekey - no other parent group namekey.
				if (null == subContainer) {
					continue;
				}
				String subContainerKey = subContainer.getKey();
				GroupHolder subGroup = null;
				// When the container group was just created, groupHolder is null, so every sub
				// container is treated as having no group.
				if (groupHolder != null && groupHolder.childGroups != null) {
					subGroup = groupHolder.childGroups.get(subContainerKey);
				}
				
				// The sub container reuses the parent's attribute list unless one of the checks
				// below holds. For example, with parent unit "X", sub unit "X", no sub consumption
				// unit, equal whatIf and no physical unit, the list is reused. With sub unit "Y",
				// or any physical unit name key, it is regenerated. A reused list still carries
				// the parent's container name and object type.
				List<ResourceKindAttribute> generatedAttributeRscSubContainers = generatedAttributesRscContainer;
				String unitIdRscSubContainer =  getUnitId(subContainer);
				//Get the consumption count unit configured
				String consumptionCountUnitRscSubContainer =  getConsumptionCountUnit(subContainer);
				Integer physicalUnitNameKey = subContainer.getPhysicalUnitNameKey();
				// Create attributes each time when the following conditions are reached.
				// Sometimes the unitid and the consumptionCountUnit id is part of the parent container. Hence check if the unitID/consumptionCountUnit is present in the current scope.
				// Or if the current scope has both a consumption count unit and a unit id.
				// Or if the current scope has the whatIf granularity for metric generation different from parent container.
				// Or if the current scope has its own physical unitnameKey.
				
				if ((unitIdRscSubContainer != null &&  (unitIdRscContainer == null || !unitIdRscSubContainer.equals(unitIdRscContainer)))
						|| (consumptionCountUnitRscSubContainer != null && unitIdRscSubContainer != null )
							|| (subContainer.getWhatIfApplicable() != container.getWhatIfApplicable())
							|| (physicalUnitNameKey != null)) {
					generatedAttributeRscSubContainers = getGeneratedChildAttributes(
					new ChildAttributes(
							unitIdRscSubContainer, 
							consumptionCountUnitRscSubContainer, 
							subContainer.getWhatIfApplicable(), 
							physicalUnitNameKey, 
							true, 
							resourceKind,
							subContainer.getConsumer(),
							subContainerKey,
							containerKey,
							subContainer.getConsumerResContainerKey(),
							getCapacityObjectType(subContainer)));
				}
			
				// Capacity model can have remaining configurations at the resource container level.
				ResourceKindAttrGroup childResKindGroupAttr = null;
				if (null == subGroup) {
					// Create the Sub Resource Container Group when it does not exists and add
					if (subContainer.getNameKey() != null) {
						logger.info(String.format(
								"Creating new Sub ResourceGroup.No Sub ResourceGroup with key %s defined for ResourceGroup %s  defined in capacity model for resource kind %s",
								subContainer.getKey(), containerKey,
								resourceKind.getKey()));
						childResKindGroupAttr = new ResourceKindAttrGroup();
						childResKindGroupAttr.setNameKey(subContainer.getNameKey());
						childResKindGroupAttr.setKey(subContainer.getKey());
						List<ResourceKindAttrGroup> childPeerGroups = resKindGroupAttr
								.getChildGroups();
						if (null == childPeerGroups) {
							childPeerGroups = new ArrayList<ResourceKindAttrGroup>();
							resKindGroupAttr.setChildGroups(childPeerGroups);
						}
						addChildAttrsToGroup(childResKindGroupAttr,
								generatedAttributeRscSubContainers);
						ResKndAttrGrpDescriber.addNewResourceAttrGroup(parentGrpKey,
								childPeerGroups, childResKindGroupAttr);
					} else {
						logger.info(String.format(
								"Skipping creation  of Sub ResourceGroup . No name key defined present for Sub ResourceGroup %s for ResourceGroup %s defined in capacity model for resource kind %s",
								subContainer.getKey(), containerKey,
								resourceKind.getKey()));

						// A sub container with neither a group nor a name key is skipped.
						continue;
					}
				} else {
					childResKindGroupAttr = subGroup.group;
					updateContainerNamekey(childResKindGroupAttr, subContainer);
					childResKindGroupAttr.setNameKey(subContainer.getNameKey());
					addChildAttrsToGroup(childResKindGroupAttr,
							generatedAttributeRscSubContainers);
				}
			}
		}
	}

	/**
	 * @param container
	 * @return
	 */
	private String getConsumptionCountUnit(ResourceContainer container) {
		// The consumption count unit follows the same name-key-over-id rule as getUnitId.
		return (container.getConsumptionCountUnit() == null) ? null :  getUnitId(container.getConsumptionCountUnit());
	}

	/*
	 * Gets the Unit for the Container level base units. 
	 */
	private String getUnitId(BaseUnitAttributes container) {
		// A unit name key wins over the unit id and is used as its string form. For example, name
		// key 42 gives "42".
		return (container.getUnitNameKey() != null) ? container.getUnitNameKey().toString() :  container.getUnitId();
	}
	private GroupHolder getGroupHolder(ResourceKindAttrGroup group) {
		if (group == null) {
			return null;
		}
		List<ResourceKindAttrGroup> childGroups = group.getChildGroups();
		Map<String, GroupHolder> holders = null;
		if (null != childGroups && ! childGroups.isEmpty()) {
			holders = new HashMap<String,GroupHolder>(childGroups.size());
			for (ResourceKindAttrGroup childGroup : childGroups) {
				// Only one level of child groups is indexed. Deeper groups are not looked up.
				GroupHolder holder =  new GroupHolder(childGroup, null);
				holders.put(childGroup.getKey(), holder);
			}
		}
		return new GroupHolder(group, holders);
	}
	private static class GroupHolder {
		final ResourceKindAttrGroup group;
		final Map<String, GroupHolder> childGroups;
		/**
		 * @param group
		 * @param childGroups
		 */
		GroupHolder(ResourceKindAttrGroup group, Map<String, GroupHolder> childGroups) {
			this.group = group;
			this.childGroups = childGroups;
		}
	}
	/**
	 * This is helper that will take a set of attributes and add it to the 
	 * group. This is used to manage attributes for the generated metrics groups. 
	 * Its used for adding Badge, Summary and Capacity metrics
	 * @param group is the group that needs to have the attributes
	 * @param newAttributes is the new set of attributes
	 */
	public static void addChildAttrsToGroup(final ResourceKindAttrGroup group, List<ResourceKindAttribute> newAttributes) { 
		List<ResourceKindAttribute> existingAttributes = group.getChildAttributes();
		if (null == existingAttributes) {
			existingAttributes = new ArrayList<ResourceKindAttribute>();
			group.setChildAttributes(existingAttributes);
		}
		// New attributes go into the set first. HashSet.addAll keeps the element already present,
		// so when an existing attribute equals a new one, the new instance is the one kept.
		// Duplicate detection relies on ResourceKindAttribute's equals and hashCode, and order is
		// not kept. newAttributes must not be null.
		Set<ResourceKindAttribute> newAttrsSet = new HashSet<ResourceKindAttribute>(newAttributes);
		newAttrsSet.addAll(existingAttributes);
		ResKndAttrDescriber resKndAttrDescriber = new ResKndAttrDescriber(group.getKey(), 
				existingAttributes, newAttrsSet,true);
		resKndAttrDescriber.updateResourceKindAttributes();
	}


	private void updateContainerNamekey(ResourceKindAttrGroup group, ResourceContainer container) {
		if (container.getNameKey() == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Container " + container.getKey() + 
						" has no namekey defined, will use corresponding group namekey " + group.getNameKey());
			}
			// This writes into the capacity model's container, so later reads of its name key see
			// the group's value.
			container.setNameKey(group.getNameKey());
		}
	}

	/**
	 * Get the capacity object type to determine the applicability of Object Types. 
	 * 1. If no consumers are configured, it is a consumer.
	 * 2. If consumers but no providers are configured, it is a provider.
	 * 3. Otherwise it is a container.
	 * @param resourceContainer
	 * @return
	 */
	private CapacityObjectType getCapacityObjectType(ResourceContainer resourceContainer) { 
		List<ResourceKindKey> consumerKindKeys = resourceContainer.getConsumer();
		boolean hasConsumers = (null != consumerKindKeys && !consumerKindKeys.isEmpty());
		if (!hasConsumers) {
			return CapacityObjectType.CONSUMER;
		}
		List<ResourceKindKey> providerKindKeys = resourceContainer.getProvider();
		boolean hasProviders = (null != providerKindKeys && ! providerKindKeys.isEmpty());
		if (!hasProviders) {
			return CapacityObjectType.PROVIDER;
		}
		return CapacityObjectType.CONTAINER;
		
	}
	

}
