// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration values held in memory, per namespace and key.
 */
public class ConfigurationService implements IConfigurationService {

    private final Map<String, Map<String, KeyValuesEntry>> namespaces =
            new ConcurrentHashMap<String, Map<String, KeyValuesEntry>>();

    @Override
    public KeyValuesEntry getNamespaceKeyValues(String namespace, String key) {
        Map<String, KeyValuesEntry> entries = namespaces.get(namespace);
        return entries == null ? null : entries.get(key);
    }
}
