// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Map;

/**
 * For one resource: how many related parents and children there are of each resource kind.
 */
public class CountsResultByRelationship extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /** Count of related resources of one resource kind, with the kind's name. */
    public static class CountInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String resourceKindName;

        public int count;

        public CountInfo(String resourceKindName) {
            this.resourceKindName = resourceKindName;
        }

        @Override
        public String toString() {
            return resourceKindName + "=" + count;
        }
    }

    /** Parent and child counts of a resource, by resource kind. */
    public static class RelationshipCountInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public final ResourceKeyUuid resource;

        public final Map<ResourceKindKey, CountInfo> parentCounts;

        public final Map<ResourceKindKey, CountInfo> childCounts;

        public RelationshipCountInfo(ResourceKeyUuid resource, Map<ResourceKindKey, CountInfo> parentCounts,
                Map<ResourceKindKey, CountInfo> childCounts) {
            this.resource = resource;
            this.parentCounts = parentCounts;
            this.childCounts = childCounts;
        }
    }

    private RelationshipCountInfo relationshipCountInfo;

    public CountsResultByRelationship() {
    }

    public CountsResultByRelationship(RelationshipCountInfo relationshipCountInfo) {
        this.relationshipCountInfo = relationshipCountInfo;
    }

    public CountsResultByRelationship(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
