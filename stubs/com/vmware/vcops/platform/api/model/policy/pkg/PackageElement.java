// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a policy package for one resource kind, by id.
 */
public class PackageElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, PackageEntry> settings = new LinkedHashMap<String, PackageEntry>();

    public PackageElement() {
    }

    public Map<String, PackageEntry> getSettings() {
        return settings;
    }
}
