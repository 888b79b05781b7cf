package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes sure every resource kind carries the "System Attributes" group with one attribute per
 * SystemAttributeEnum value.
 */
public class HealthResourceGroupCreator {
	private static Logger logger = LoggerFactory.getLogger(HealthResourceGroupCreator.class);

	/** ensure all health metrics exist. If the health group doesn't exist, create it. If it exists, fix its name key
	 * and add any missing health metrics.
	 * @param resourceKind
	 */
	public static void ensureExistenceOfHealthMetrics(ResourceKind resourceKind) {
		ResourceKindAttrGroup healthGroup = null;
		List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
		if (peerGroups == null) {
			peerGroups = new ArrayList<ResourceKindAttrGroup>();
			resourceKind.setResourceGroups(peerGroups);
		}

		for (ResourceKindAttrGroup resKndAttrGroup : peerGroups) {
			if (resKndAttrGroup.getKey().equalsIgnoreCase("System Attributes")) {
				healthGroup = resKndAttrGroup;
				break;
			}
		}
		if (healthGroup == null) {
			// health group is missing, add a new health group with health attrs to describe
			healthGroup = constructHealthAttributeGroup();
			ResKndAttrGrpDescriber.addNewResourceAttrGroup(null, peerGroups, healthGroup);
		}
		else {
			// health group exists. verify that it follows what we would like the system's convention to be
			if (healthGroup.getNameKey().intValue() != -10) {
				logger.warn(String.format("ResourceGroup key %s (resourceKind: %s) in the system using name key %d, changing to use %d.",
						healthGroup.getKey(), resourceKind.getKey(), healthGroup.getNameKey(), -10));
				healthGroup.setNameKey(-10);
			}
			// Builds a complete fresh attribute list on every call. Only the attributes handed to
			// addChildAttrsToGroup can reach the existing group.
			List<ResourceKindAttribute> newHealthAttrs = constructHealthAttributeKinds();
			// now add health metric to the group is any of them is not in there yet.
			RevisionDescriber.addChildAttrsToGroup(healthGroup, newHealthAttrs);
		}
	}

	private static ResourceKindAttrGroup constructHealthAttributeGroup() {
		ResourceKindAttrGroup attrGroup = new ResourceKindAttrGroup();
		attrGroup.setInstanced(false);
		attrGroup.setNameKey(-10);
		attrGroup.setKey("System Attributes");

		List<ResourceKindAttribute> childAttributes = constructHealthAttributeKinds();

		attrGroup.setChildAttributes(childAttributes);

		return attrGroup;
	}

	/** Reconstruct list of health metrics based on enum values
	 */
	private static List<ResourceKindAttribute> constructHealthAttributeKinds() {
		CommonConstants.SystemAttributeEnum[] healthAttrEnums = CommonConstants.SystemAttributeEnum.values();
		List<ResourceKindAttribute> childAttributes = new ArrayList<ResourceKindAttribute>(healthAttrEnums.length);
		for (CommonConstants.SystemAttributeEnum attr : healthAttrEnums) {
			ResourceKindAttribute rkAttr = constructHealthAttributeKind(attr);
			childAttributes.add(rkAttr);
		}
		return childAttributes;
	}

	private static ResourceKindAttribute constructHealthAttributeKind(CommonConstants.SystemAttributeEnum attr) {
		ResourceKindAttribute rkd = new ResourceKindAttribute();
		rkd.setDataType(CommonConstants.DataType.INTEGER);
		rkd.setDefaultMonitored(true);
		rkd.setRated(false);
		rkd.setDiscrete(false);
		rkd.setImpact(false);
		rkd.setNameKey(attr.getNameId());
		rkd.setKey(attr.getKey());
		rkd.setKeyAttribute(false);
		return rkd;
	}

}
