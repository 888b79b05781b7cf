// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts asked for by a {@link DataCountsParam}: per data type, and resources per resource kind.
 */
public class DataCountsResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    public final Map<DataCountsParam.DataTypeEnum, Integer> dataCounts =
            new HashMap<DataCountsParam.DataTypeEnum, Integer>();

    public final Map<ResourceKindKey, Integer> countsByKinds = new HashMap<ResourceKindKey, Integer>();

    public final Map<ResourceKindKey, Integer> virtEnvCountsByKinds = new HashMap<ResourceKindKey, Integer>();

    public DataCountsResult() {
    }

    public DataCountsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }
}
