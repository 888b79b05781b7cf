// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

/**
 * A query condition: a single {@link Filter} or a {@link FilterGroup} of conditions.
 */
public interface IFilter extends Serializable {
}
