/*
 * Callback that receives an AdapterKind through update.
 */
package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

public interface AdapterKindDescribeListener {
    public void update(AdapterKind adapterKind);
}
