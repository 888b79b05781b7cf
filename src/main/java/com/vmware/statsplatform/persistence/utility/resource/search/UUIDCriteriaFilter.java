/*
 * Accepts a resource when its document UUID contains matchString as a case-sensitive substring;
 * the ResourceKey argument is ignored.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

public class UUIDCriteriaFilter extends AbstractResourceCriteriaFilter {

    public UUIDCriteriaFilter(String matchString) {
        super(matchString);
    }

    @Override
    public boolean filterResource(XDBDocumentID id, ResourceKey key) {
        return id.getUUID().contains(matchString);
    }

}
