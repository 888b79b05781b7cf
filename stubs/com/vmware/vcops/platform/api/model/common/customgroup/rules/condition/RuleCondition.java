// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.customgroup.rules.condition;

import java.io.Serializable;

/**
 * The test a custom group rule applies to a value.
 */
public abstract class RuleCondition implements Serializable {

    private static final long serialVersionUID = 1L;
}
