// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.configuration;

/**
 * Reads configuration values kept per namespace and key.
 */
public interface IConfigurationService {

    /** The entry of the key in the namespace, or null when there is none. */
    KeyValuesEntry getNamespaceKeyValues(String namespace, String key);
}
