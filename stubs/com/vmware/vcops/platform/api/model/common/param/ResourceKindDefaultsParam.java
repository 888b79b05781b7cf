// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * Default settings of resource kinds.
 */
public class ResourceKindDefaultsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The defaults of one resource kind. */
    public static class ResourceKindDefault implements Serializable {

        private static final long serialVersionUID = 1L;

        public final boolean dtEnabled;

        public final boolean earlyWarningEnabled;

        public ResourceKindDefault(boolean dtEnabled, boolean earlyWarningEnabled) {
            this.dtEnabled = dtEnabled;
            this.earlyWarningEnabled = earlyWarningEnabled;
        }
    }
}
