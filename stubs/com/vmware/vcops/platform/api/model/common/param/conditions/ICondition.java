// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param.conditions;

import java.io.Serializable;

/**
 * A test on a value.
 */
public interface ICondition<T> extends Serializable {

    boolean isTrue(T value);
}
