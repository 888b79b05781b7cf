// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Facts about this process: each is read from a system property, else from an environment
 * variable, else a default that fits a single machine (process instance id "1").
 */
public final class PlatformEnvironment {

    public static final String PROCESS_INSTANCE_ID = "platform.processInstanceId";
    public static final String SHARD_INSTANCE_NAME = "platform.shardInstanceName";
    public static final String PERSISTENCE_INSTANCE_NAME = "platform.persistenceInstanceName";
    public static final String PERSISTENCE_RESOURCE_NAME = "platform.persistenceResourceName";
    public static final String KVSTORE_INSTANCE_NAME = "platform.kvStoreInstanceName";

    private static final ConcurrentMap<String, String> STRINGS = new ConcurrentHashMap<String, String>();

    private PlatformEnvironment() {
    }

    /** Reads a setting: system property, else the environment variable of the upper-cased name. */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv(name.replace('.', '_').toUpperCase());
        }
        return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
    }

    public static String getProcessInstanceId() {
        return setting(PROCESS_INSTANCE_ID, "1");
    }

    public static String getShardInstanceName() {
        return getString(setting(SHARD_INSTANCE_NAME, "shard-" + getProcessInstanceId()));
    }

    public static String getPersistenceInstanceName() {
        return getString(setting(PERSISTENCE_INSTANCE_NAME, "persistence-" + getProcessInstanceId()));
    }

    public static String getPersistenceResourceName() {
        return getString(setting(PERSISTENCE_RESOURCE_NAME, "Persistence-" + getProcessInstanceId()));
    }

    public static String getKVStoreInstanceName() {
        return getString(setting(KVSTORE_INSTANCE_NAME, "kvstore-" + getProcessInstanceId()));
    }

    /** Returns one shared instance for each distinct string value (null stays null). */
    public static String getString(String value) {
        if (value == null) {
            return null;
        }
        String prev = STRINGS.putIfAbsent(value, value);
        return (prev != null) ? prev : value;
    }
}
