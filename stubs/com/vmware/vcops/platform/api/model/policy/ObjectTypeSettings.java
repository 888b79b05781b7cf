// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;

/**
 * Settings of a policy for one object type.
 */
public class ObjectTypeSettings implements Serializable {

    private static final long serialVersionUID = 1L;
}
