// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dataobject.vm;

import com.vmware.vcops.platform.common.ResourceKindKey;

/** Keys of the policy settings that apply to all kinds, and their name keys. */
public final class VMConstants {

    private VMConstants() {
    }

    /** Policy settings key for settings that apply to every resource kind. */
    public static final ResourceKindKey ALL_RESOURCE_KIND_KEY = new ResourceKindKey("ALL", "ALL");
    /** Policy settings key for the packages of a policy. */
    public static final ResourceKindKey PACKAGE_RESOURCE_KIND_KEY = new ResourceKindKey("PACKAGE", "PACKAGE");

    public static final int ALL_ADAPTER_KIND_NAME_KEY = -2001;
    public static final int ALL_RESOURCE_KIND_NAME_KEY = -2002;
}
