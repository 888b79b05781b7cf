// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.federation;

import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;

/**
 * A component of an LDU (local data unit) that reports its own metrics.
 */
public interface ILDUEntity {

    InternalMetricData collectInternalMetricData();
}
