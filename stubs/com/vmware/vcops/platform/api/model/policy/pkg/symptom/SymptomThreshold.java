// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.io.Serializable;

/**
 * A threshold a policy sets for a symptom, in place of the one of its definition.
 */
public abstract class SymptomThreshold implements Serializable {

    private static final long serialVersionUID = 1L;
}
