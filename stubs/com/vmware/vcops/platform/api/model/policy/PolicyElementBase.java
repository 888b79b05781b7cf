// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

/**
 * Base of the settings a policy holds for a resource kind.
 */
public abstract class PolicyElementBase implements Serializable {

    private static final long serialVersionUID = 1L;
}
