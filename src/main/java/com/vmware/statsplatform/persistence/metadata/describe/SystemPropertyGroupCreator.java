package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class contain the code and configuration for making sure the system properties are declared in the system for the
 * resource kind.
 * 
 */
public class SystemPropertyGroupCreator {
    private static Logger logger = LoggerFactory.getLogger(SystemPropertyGroupCreator.class);

    /**
     * Verify that peer group exists for system properties. If not it creates one and all the system property definitions.
     * 
     * If it already exists then it verifies that all the system property attribute kinds are declared as under the
     * system property group.
     * 
     * @param resourceKind - kind under which system properties should be created.
     */
    public static void ensureExistenceOfSystemProperties(ResourceKind resourceKind) {
        ResourceKindAttrGroup sysPropGroup = null;

        // A null group list is replaced with a new list stored on the kind, so the system group
        // added below is kept on the resource kind.
        List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
        if (peerGroups == null) {
            peerGroups = new ArrayList<ResourceKindAttrGroup>();
            resourceKind.setResourceGroups(peerGroups);
        }
        // look for the system property group
        for (ResourceKindAttrGroup resKndAttrGroup : peerGroups) {
            // The group is matched by key ignoring case, and the first match wins.
            if (resKndAttrGroup.getKey().equalsIgnoreCase("System Properties")) {
                sysPropGroup = resKndAttrGroup;
                break;
            }
        }

        // create system properties if they don't exist
        if (sysPropGroup == null) {
            sysPropGroup = constructSysPropGroup();
            // A new group carries one attribute for every system property.
            ResKndAttrGrpDescriber.addNewResourceAttrGroup(null, peerGroups, sysPropGroup);
        } else {
            // correct the name key if it is messed up
            if (sysPropGroup.getNameKey().intValue() != -1400) {
                logger.warn(String.format("ResourceGroup key %s (resourceKind: %s) in the system using name key %d, changing to use %d.",
                        sysPropGroup.getKey(), resourceKind.getKey(), sysPropGroup.getNameKey(), -1400));

                // This resource group should have been using the system property nameKey but doesn't. So initialize it to that nameKey.
                sysPropGroup.setNameKey(-1400);
            }

            // ensures that all the system properties exist
            List<ResourceKindAttribute> newHealthAttrs = constructSysPropKinds();
            // The existing group is handed a freshly built attribute for every system property.
            RevisionDescriber.addChildAttrsToGroup(sysPropGroup, newHealthAttrs);
        }
    }

    private static ResourceKindAttrGroup constructSysPropGroup() {
        ResourceKindAttrGroup attrGroup = new ResourceKindAttrGroup();
        // The system property group is created as instanced.
        attrGroup.setInstanced(true);
        attrGroup.setNameKey(-1400);
        attrGroup.setKey("System Properties");

        List<ResourceKindAttribute> childAttributes = constructSysPropKinds();
        attrGroup.setChildAttributes(childAttributes);

        return attrGroup;
    }

    private static List<ResourceKindAttribute> constructSysPropKinds() {
        // Builds one attribute per SystemPropertyEnum constant, in declaration order. Adding a
        // constant adds an attribute to every kind this runs on.
        PlatformConstants.SystemPropertyEnum[] sysPropEnums = PlatformConstants.SystemPropertyEnum.values();
        List<ResourceKindAttribute> childAttributes = new ArrayList<ResourceKindAttribute>(sysPropEnums.length);

        for (PlatformConstants.SystemPropertyEnum prop : sysPropEnums) {
            ResourceKindAttribute rkAttr = constructPropAttributeKind(prop);
            childAttributes.add(rkAttr);
        }
        return childAttributes;
    }

    /**
     * Builds the ResourceKindAttribute for a system property.
     * 
     * @param prop The property for which ResourceKindAttribute is constructed
     * @return The constructed ResourceKindAttribute
     */
    private static ResourceKindAttribute constructPropAttributeKind(PlatformConstants.SystemPropertyEnum prop) {
        // Each system property is a string-typed property, monitored by default, and neither
        // rated, discrete, impact nor a key attribute.
        ResourceKindAttribute rkd = new ResourceKindAttribute();
        rkd.setDataType(CommonConstants.DataType.STRING);
        rkd.setDefaultMonitored(true);

        // system properties are not eligible to be rated
        rkd.setRated(false);
        rkd.setDiscrete(false);
        rkd.setImpact(false);
        rkd.setNameKey(prop.getNameId());
        rkd.setKey(prop.getKey());
        rkd.setKeyAttribute(false);
        rkd.setProperty(true);
        return rkd;
    }

}
