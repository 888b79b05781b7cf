// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one kind of a policy package (alerts, symptoms, metrics...), per resource kind.
 */
public class PackageSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private final Map<ResourceKindKey, PackageElement> settings = new LinkedHashMap<ResourceKindKey, PackageElement>();

    public Map<ResourceKindKey, PackageElement> getSettings() {
        return settings;
    }

    /** Adds the entry to the resource kind, replacing one with the same id. */
    public void addOrUpdatePackageEntry(ResourceKindKey resourceKindKey, PackageEntry entry) {
        PackageElement element = settings.get(resourceKindKey);
        if (element == null) {
            element = new PackageElement();
            settings.put(resourceKindKey, element);
        }
        element.getSettings().put(entry.getId(), entry);
    }

    /** True when no resource kind has an entry. */
    public boolean isEmpty() {
        for (PackageElement element : settings.values()) {
            if (!element.getSettings().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
