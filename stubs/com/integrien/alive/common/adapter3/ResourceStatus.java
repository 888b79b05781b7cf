// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.Serializable;

/** The collection status of a resource as reported by one adapter instance (its parent). */
public class ResourceStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer parentResourceId;
    private final CommonConstants.ResourceStatusEnum status;
    private final LocalizedMsg localizedMessage;

    public ResourceStatus(Integer parentResourceId, CommonConstants.ResourceStatusEnum status,
            LocalizedMsg localizedMessage) {
        this.parentResourceId = parentResourceId;
        this.status = status;
        this.localizedMessage = localizedMessage;
    }

    /** Id of the adapter instance that reported the status. */
    public Integer getParentResourceId() {
        return parentResourceId;
    }

    public CommonConstants.ResourceStatusEnum getStatus() {
        return status;
    }

    public LocalizedMsg getLocalizedMessage() {
        return localizedMessage;
    }
}
