// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal metrics collected by a component, one slice per resource.
 */
public class InternalMetricData extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final List<SliceMetricData> data = new ArrayList<SliceMetricData>();

    public void addSliceMetricData(SliceMetricData slice) {
        data.add(slice);
    }

    public List<SliceMetricData> getData() {
        return data;
    }
}
