// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.controller;

import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;

/**
 * Stand-in for the client of the controller server, which does not run here: it knows no
 * resource kind attributes.
 */
public class ControllerClient {

    public ResourceKindAttrInfos getResourceKindAttributes(ResourceKindAttributeParam param) {
        return new ResourceKindAttrInfos();
    }
}
