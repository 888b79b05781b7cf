// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Which counts to collect, over which resources (all when resourceKeyUuids is null).
 */
public class DataCountsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum DataTypeEnum {
        RESOURCES_CONFIGURED,
        RESOURCES_COLLECTING,
        RESOURCES_NOT_COLLECTING,
        RESOURCES_IN_MAINTENANCE,
        RESOURCES_APPLICATIONS,
        RESOURCES_TIERS,
        RESOURCES_CONTAINERS,
        RESOURCES_CUSTOM_GROUPS,
        RESOURCE_KINDS,
        ALERTS_ACTIVE,
        ALERTS_SUSPENDED,
        ALARMS_ACTIVE
    }

    public Set<DataTypeEnum> dataTypes;

    public List<ResourceKeyUuid> resourceKeyUuids;

    /** Whether resources are counted per resource kind too. */
    public boolean getCountsByKinds;

    /** Whether resources of the virtual environment are counted per resource kind too. */
    public boolean getVirtEnvCountsByKinds;
}
