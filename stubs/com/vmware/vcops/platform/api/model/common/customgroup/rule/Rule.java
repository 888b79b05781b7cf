// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import java.io.Serializable;

/**
 * A membership rule of a custom group.
 */
public abstract class Rule implements Serializable {

    private static final long serialVersionUID = 1L;
}
