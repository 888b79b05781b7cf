// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Resources found by a search, with the fields asked for.
 */
public class Resources extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /** The state and status of a resource as seen by one adapter instance. */
    public static class ResourceStateStatus implements Serializable {

        private static final long serialVersionUID = 1L;

        public final ResourceKeyUuid adapterInstance;

        public final CommonConstants.ResourceStateEnum state;

        public final CommonConstants.ResourceStatusEnum status;

        public final LocalizedMsg statusMessage;

        public ResourceStateStatus(ResourceKeyUuid adapterInstance, CommonConstants.ResourceStateEnum state,
                CommonConstants.ResourceStatusEnum status, LocalizedMsg statusMessage) {
            this.adapterInstance = adapterInstance;
            this.state = state;
            this.status = status;
            this.statusMessage = statusMessage;
        }
    }

    /** The collector of one adapter instance that monitors a resource. */
    public static class CollectorInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final Integer collectorId;

        public final String collectorName;

        public CollectorInfo(Integer collectorId, String collectorName) {
            this.collectorId = collectorId;
            this.collectorName = collectorName;
        }
    }

    /** One resource; fields that were not asked for stay null. */
    public static class Resource implements Serializable {

        private static final long serialVersionUID = 1L;

        public final LDUID lduId;

        public final ResourceKeyUuid resourceKeyUuid;

        public int internalId;

        public long creationTime;

        public UUID credentialUuid;

        public String credentialName;

        public CommonConstants.ResourceKindType type;

        public CommonConstants.ResourceKindSubtype subType;

        public String adapterKindName;

        public String resourceKindName;

        public Boolean dtEnabled;

        public Integer monitoringInterval;

        public Boolean earlyWarnAlertEnabled;

        public Double latitude;

        public Double longitude;

        public CommonConstants.ResourceFlagEnum flag;

        public Long lastMaintnanceTime;

        public String description;

        public List<String> trustedCertificateIds;

        public Long maintenanceExpirationDate;

        /** State and status by adapter instance id. */
        public Map<Integer, ResourceStateStatus> resourceStateStatuses;

        /** Collector by adapter instance id. */
        public Map<Integer, CollectorInfo> collectors;

        public Resource(LDUID lduId, ResourceKeyUuid resourceKeyUuid) {
            this.lduId = lduId;
            this.resourceKeyUuid = resourceKeyUuid;
        }

        public void setEmptyResourceStateStatuses() {
            resourceStateStatuses = new LinkedHashMap<Integer, ResourceStateStatus>();
        }

        public void addResourceStateStatus(Integer adapterInstanceId, ResourceStateStatus stateStatus) {
            if (resourceStateStatuses == null) {
                setEmptyResourceStateStatuses();
            }
            resourceStateStatuses.put(adapterInstanceId, stateStatus);
        }

        public void setCollector(Integer adapterInstanceId, Integer collectorId, String collectorName) {
            if (collectors == null) {
                collectors = new LinkedHashMap<Integer, CollectorInfo>();
            }
            collectors.put(adapterInstanceId, new CollectorInfo(collectorId, collectorName));
        }

        @Override
        public String toString() {
            return "Resource[" + resourceKeyUuid + "]";
        }
    }

    private List<Resource> resources = new ArrayList<Resource>();
}
