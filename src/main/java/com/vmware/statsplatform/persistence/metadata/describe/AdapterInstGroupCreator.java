/*
 * Ensures that a resource kind has an attribute group keyed "Instance Attributes" with name key
 * -101, holding one integer attribute per CommonConstants.AdapterAttributeEnum value. If no such
 * group exists, a fresh one is built and added through ResKndAttrGrpDescriber. Otherwise its name
 * key is forced to -101, and a freshly built attribute list is merged into it through
 * RevisionDescriber.addChildAttrsToGroup.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterInstGroupCreator {
    
    private static Logger logger = LoggerFactory.getLogger(RevisionDescriber.class);
    
    public static void ensureExistenceOfAdapterInstMetrics(ResourceKind resourceKind) {
        ResourceKindAttrGroup adapterInstGroup = null;
        
        List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
        // The new list is attached to the resource kind before use, so a group added below lands
        // in the resource kind.
        if (peerGroups == null) {
            peerGroups = new ArrayList<ResourceKindAttrGroup>();
            resourceKind.setResourceGroups(peerGroups);
        }
        
        for (ResourceKindAttrGroup resKndAttrGroup : peerGroups) {
            // Matching ignores case and stops at the first match.
            if (resKndAttrGroup.getKey().equalsIgnoreCase("Instance Attributes")) {
                adapterInstGroup = resKndAttrGroup;
                break;
            }
        }
        
        if (adapterInstGroup == null) {
            adapterInstGroup = constructGroupDescribe();
            ResKndAttrGrpDescriber.addNewResourceAttrGroup(null, peerGroups, adapterInstGroup);
        } else {
            // A differing name key is logged and then overwritten with -101.
            if (adapterInstGroup.getNameKey() != -101) {
                logger.warn(String.format("ResourceGroup key %s (resourceKind: %s) in the system using name key"
                        + " %d, changing to use %d.",
                        adapterInstGroup.getKey(), resourceKind.getKey(), adapterInstGroup.getNameKey(), -101));
                adapterInstGroup.setNameKey(-101);
            }
            
            //check and update adapter instance attributes
            List<ResourceKindAttribute> newAIAttrs = constructAdapterInstAttributeKinds();
            // Builds the full attribute list on every call and lets the merge decide what to add
            // or update.
            RevisionDescriber.addChildAttrsToGroup(adapterInstGroup, newAIAttrs);
        }
    }

    private static ResourceKindAttrGroup constructGroupDescribe() {
        ResourceKindAttrGroup rgd = new ResourceKindAttrGroup();
        
        rgd.setKey("Instance Attributes");
        rgd.setNameKey(-101);
        rgd.setInstanced(false);
        List<ResourceKindAttribute> attributes = constructAdapterInstAttributeKinds();
        
        rgd.setChildAttributes(attributes);
        return rgd;
    }


    /**
     * Follows the enum's declaration order. Only ELAPSED_COLLECT_TIME and
     * PARTIAL_DATA_SEND_TOTAL_DURATION get the unit "msec"; the rest get no unit set here.
     */
    private static List<ResourceKindAttribute> constructAdapterInstAttributeKinds() {
        CommonConstants.AdapterAttributeEnum[] aiAttrEnums = CommonConstants.AdapterAttributeEnum.values();
        List<ResourceKindAttribute> aiAttributes = new ArrayList<ResourceKindAttribute>(aiAttrEnums.length);
        
        for (CommonConstants.AdapterAttributeEnum attr : aiAttrEnums) {
            ResourceKindAttribute rad = constructAdapterInstAttributeKind(attr);
            if (attr == CommonConstants.AdapterAttributeEnum.ELAPSED_COLLECT_TIME 
                    || attr == CommonConstants.AdapterAttributeEnum.PARTIAL_DATA_SEND_TOTAL_DURATION) {
                rad.setUnitId("msec");
            }
            aiAttributes.add(rad);
        }
        return aiAttributes;
    }

    /**
     * Every attribute gets the same fixed flags and the INTEGER data type; only the key and name
     * key come from the enum value.
     */
    private static ResourceKindAttribute constructAdapterInstAttributeKind(CommonConstants.AdapterAttributeEnum attr) {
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
