package com.vmware.statsplatform.persistence.util;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos.ResourceKindAttrInfo;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos.ResourceKindAttribute;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.controller.ControllerClient;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Provide the mapping from intrinsic metric key
 * to the localized metric key and the metric unit name.
 */
public class MetricLocalizedNameLoaderUtil {
	private static Logger logger = Logger.getLogger(MetricLocalizedNameLoaderUtil.class);

    /**
     * Stays null when the constructor gets a null or empty map. Every lookup then returns the
     * input key with an empty unit.
     */
    private Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> resKndAttrFullMap;

    /**
	 * The flag whether to get the metric unit information.
	 */
	private final boolean retrieveWithUnits;
	
	
    /**
     * Passes retrieveWithUnits as false, so localized names never get a unit suffix.
     */
    public MetricLocalizedNameLoaderUtil(
            ControllerClient controllerClient,
            IUserDataService userDataService,
            Set<String> adapterKinds,
            Set<String> resourceKinds,
            Set<AttributeKey> attributeKeys) {
    	this(controllerClient, userDataService, adapterKinds, resourceKinds, attributeKeys, false);
    }

    public MetricLocalizedNameLoaderUtil(
            ControllerClient controllerClient,
            IUserDataService userDataService,
            Set<String> adapterKinds,
            Set<String> resourceKinds,
            Set<AttributeKey> attributeKeys,
            boolean retrieveWithUnits) {
        this(getResKndAttrInfoMap(
                controllerClient,
                adapterKinds,
                resourceKinds,
                attributeKeys,
        		retrieveWithUnits),
                userDataService,
        		retrieveWithUnits);
    }

    /**
     * Builds a map from resource kind to attribute full name to attribute. A null or empty filter
     * set leaves that param field unchanged.
     */
    private static Map<ResourceKindKey, Map<String, ResourceKindAttribute>> getResKndAttrInfoMap(
            ControllerClient controllerClient,
            Set<String> adapterKinds,
            Set<String> resourceKinds,
            Set<AttributeKey> attrKeys,
            boolean retrieveWithUnits) {

        ResourceKindAttributeParam param = new ResourceKindAttributeParam();

        if (adapterKinds != null && !adapterKinds.isEmpty()) {
            param.adapterKinds.addAll(adapterKinds);
        }

        if (resourceKinds != null && !resourceKinds.isEmpty()) {
            param.resourceKinds.addAll(resourceKinds);
        }

        if (attrKeys != null && !attrKeys.isEmpty()) {
            param.attrKeys.addAll(attrKeys);
        }

        param.retrieveUnits = retrieveWithUnits;

        ResourceKindAttrInfos resourceKindAttributes = controllerClient.getResourceKindAttributes(param);

        // A failure is only logged. Any infos that did come back are still used, and a null result
        // becomes an empty map.
        if (resourceKindAttributes.anyFailure()) {
            logger.error("controllerClient.getResourceKindAttributes failed: " + resourceKindAttributes.getErrorMessage());
        }

        Map<ResourceKindKey, ResourceKindAttrInfo> resourceKindAttrInfos = resourceKindAttributes.getResourceKindAttrInfos();

        if (resourceKindAttrInfos == null) {
            resourceKindAttrInfos = new HashMap<>();
        }

        Map<ResourceKindKey, Map<String, ResourceKindAttribute>> result = new HashMap<>(resourceKindAttrInfos.size());

        for (Map.Entry<ResourceKindKey, ResourceKindAttrInfo> entry : resourceKindAttrInfos.entrySet()) {

            Map<String, ResourceKindAttribute> fullNameKindAttributeMap = ResourceKindAttrInfos.getFullNameKindAttributeMap(entry.getValue());

            result.put(entry.getKey(), fullNameKindAttributeMap);
        }

        return result;
    }

    public MetricLocalizedNameLoaderUtil(
            Map<ResourceKindKey, Map<String, ResourceKindAttribute>> resourceKindAttrInfos,
            IUserDataService userDataService) {
    	this(resourceKindAttrInfos, userDataService, false);
	}

    public MetricLocalizedNameLoaderUtil(
            Map<ResourceKindKey, Map<String, ResourceKindAttribute>> resourceKindAttrInfos,
            IUserDataService userDataService,
            boolean retrieveWithUnits) {

    	this.retrieveWithUnits = retrieveWithUnits;
   
        // An empty map is treated like null. The field is left null rather than holding an empty
        // map.
        if (resourceKindAttrInfos == null || resourceKindAttrInfos.isEmpty()) {
            logger.info("resourceKindAttrInfos is null or empty");
        } else {
            this.resKndAttrFullMap = resourceKindAttrInfos;
        }
    }

    /**
     * <p>Get the metric localized key for a given resource kind and
     * a intrinsic metric key. 
     * <p>The input intrinsic metric key has no unit information,
     * e.g. cpu|usage. The returned metric localized key, however,
     * might include unit name. e.g. 下载 (KB/s). The unit name is in 
     * parenthesis.
     * 
     * @param resKndKey The resource kind
     * @param metricKey The metric intrinsic key. e.g. cpu|usage_average for VM
     * @return The metric localized key. e.g. 下载 (KB/s)
     */
    public MetricKey getMetricLocalizedKey(ResourceKindKey resKndKey, MetricKey metricKey) {
    	Pair<MetricKey, String> metricLocalizedKeyAndUnit = getMetricLocalizedKeyAndUnit(resKndKey, metricKey);
    	return metricLocalizedKeyAndUnit.getfirst();
	}

    /**
     * <p>Get the metric localized key and the corresponding unit name for a given resource kind and
     * a intrinsic metric key.
     * 
     * @param resKndKey The resource kind
     * @param metricKey The metric intrinsic key. e.g. cpu|usage_average for VM
     * @return The metric localized key and its unit name ("" if no unit information). e.g. 下载 (KB/s), KB/s
     */
    public Pair<MetricKey, String> getMetricLocalizedKeyAndUnit(ResourceKindKey resKndKey, MetricKey metricKey) {
    	
    	// This is checked only when assertions are enabled; it is not a runtime guard.
    	assert(resKndKey != null && metricKey != null);

        Pair<MetricKey, String> result = null;

    	if (resKndAttrFullMap != null) {
    	    Map<String, ResourceKindAttribute> attrToRKAttrObj = resKndAttrFullMap.get(resKndKey);
    		if (attrToRKAttrObj != null) {
    		    // Attributes are matched by the metric key's attribute string only, within the
    		    // given resource kind.
    		    ResourceKindAttribute resourceKindAttribute = attrToRKAttrObj.get(metricKey.getAttribute());
    		    if (resourceKindAttribute != null) {

    		        String localizedFullName = resourceKindAttribute.getLocalizedFullName();

            		String unitName = "";

                	// With units on, the name gets a suffix, e.g. "Download" with unit "KB/s"
                	// becomes "Download (KB/s)". The unit stays "" when units are off or there is
                	// no unit definition. If getName returns null, the name is left unchanged and
                	// null is returned as the unit.
                	if (retrieveWithUnits) {
    		    		UnitDefinition unitDefinition = resourceKindAttribute.unitDefinition;
    		    		if (unitDefinition != null) {
    		    			unitName = unitDefinition.getName();
                    		if (unitName != null) {
            	    			// return the unit in the localized metric name
                    			localizedFullName = localizedFullName + " (" + unitName + ")";
    		    			}
    		    		} else {
    		    			if (logger.isDebugEnabled()) {
    		    				logger.debug("unitDefinition is null for metric " + localizedFullName);
    		    			}
    		    		}
    		    	}

                    // The key is parsed from the name after any unit suffix was added.
                    MetricKey metricLocalizedKey = MetricKeyReferences.getMetricKey(localizedFullName);

                    // if this is non-instanced metric, return the localized key
                    if (!metricKey.isInstanced()) {
                    	result = new Pair<>(metricLocalizedKey, unitName);
                    } else {
                        // this metric is instanced, keep the instance and return the localized key
               			result = new Pair<>(MetricKey.localize(metricKey, metricLocalizedKey), unitName);
                    }
    		    }
    		}
    	}

    	// No match at any level (no map, kind or attribute) returns the input key unchanged, with
    	// unit "".
    	if (result == null) {
    		// no localized name found, just return the provided metric
    		result = new Pair<>(metricKey, "");
    	}

    	return result;
	}
}
