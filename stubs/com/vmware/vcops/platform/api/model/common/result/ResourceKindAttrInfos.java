// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.metric.unit.UnitDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes (metrics and properties) of resource kinds.
 */
public class ResourceKindAttrInfos extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /** One attribute: its full name key (for example cpu|usage), localized full name and unit. */
    public static class ResourceKindAttribute implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String key;

        public String localizedFullName;

        public UnitDefinition unitDefinition;

        public ResourceKindAttribute(String key, String localizedFullName, UnitDefinition unitDefinition) {
            this.key = key;
            this.localizedFullName = localizedFullName;
            this.unitDefinition = unitDefinition;
        }

        /** The localized full name, or the key when there is none. */
        public String getLocalizedFullName() {
            return localizedFullName != null ? localizedFullName : key;
        }
    }

    /** The attributes of one resource kind. */
    public static class ResourceKindAttrInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final List<ResourceKindAttribute> attributes = new ArrayList<ResourceKindAttribute>();
    }

    private Map<ResourceKindKey, ResourceKindAttrInfo> resourceKindAttrInfos =
            new HashMap<ResourceKindKey, ResourceKindAttrInfo>();

    public Map<ResourceKindKey, ResourceKindAttrInfo> getResourceKindAttrInfos() {
        return resourceKindAttrInfos;
    }

    /** The attributes of the info by full name key; empty for null. */
    public static Map<String, ResourceKindAttribute> getFullNameKindAttributeMap(ResourceKindAttrInfo info) {
        Map<String, ResourceKindAttribute> result = new HashMap<String, ResourceKindAttribute>();
        if (info != null) {
            for (ResourceKindAttribute attribute : info.attributes) {
                result.put(attribute.key, attribute);
            }
        }
        return result;
    }
}
