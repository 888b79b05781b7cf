// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.configuration;

import java.util.Map;
import java.util.Set;

import com.vmware.statsplatform.persistence.global.GlobalKvStore;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.KeyValueData;

/**
 * Stand-in for the configuration service of the host: the key values of a namespace are read from
 * the global key-value store, where the namespace holds them in one record under its own name (so
 * a change to them is heard under that one key): a map from each key to its set of values.
 */
public class ConfigurationService implements IConfigurationService {

    private final GlobalKvStore globalStore;

    public ConfigurationService(GlobalKvStore globalStore) {
        this.globalStore = globalStore;
    }

    @Override
    @SuppressWarnings("unchecked")
    public KeyValuesEntry getNamespaceKeyValues(String namespace, String key) {
        IGlobalSerializable record = globalStore.get(namespace, namespace);
        if (!(record instanceof KeyValueData)) {
            return null;
        }
        Set<String> values = ((Map<String, Set<String>>) ((KeyValueData<?>) record).getValue()).get(key);
        return values == null ? null : new KeyValuesEntry(key, values);
    }
}
