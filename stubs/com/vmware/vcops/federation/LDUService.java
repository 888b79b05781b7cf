// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.federation;

import java.util.Collections;
import java.util.Map;

import com.vmware.vcops.platform.common.HomeLDUFactory;
import com.vmware.vcops.platform.common.LDUID;

/**
 * Stand-in for the LDU service of the host, which keeps this node's LDU (local data unit) and its
 * peers. One node runs here: its LDU is the home LDU, it has no peers, and federation is on only
 * when the system property "platform.lduFederationEnabled" is "true".
 */
public class LDUService {

    public static final String FEDERATION_ENABLED = "platform.lduFederationEnabled";

    private final LDUID thisLDU = new LDUID(HomeLDUFactory.getHomeLDU());

    public LDUID getThisLDUId() {
        return thisLDU;
    }

    /** The peer LDUs with their connection info; none on one node. */
    public Map<LDUID, String> getPeerLDUConnectionInfo() {
        return Collections.emptyMap();
    }

    public boolean isLDUFederationEnabled() {
        return Boolean.getBoolean(FEDERATION_ENABLED);
    }
}
