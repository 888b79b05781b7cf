package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.SpringService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple key value store.
 * keys are of type String
 * values can be of any Serializable type
 * @param <T>
 */
public class KeyValueStore<T extends Serializable> {
    private static final Logger logger = LoggerFactory.getLogger(KeyValueStore.class);
    /**
     * Every KeyValueStore shares this one namespace. Stores are separated by the type key prefix
     * and the type metadata.
     */
    private static final String KEY_VALUE_NAMESPACE = "keyvalue";
    private static final String TYPE_METADATA = "type";
    private final String                type;
    private final IGlobalPersistence    globalPersistence;

    /**
     * Creates a new KeyValueStore for the provided type
     * @param type must be unique for a KeyValueStore instance
     */
    public KeyValueStore(String type) {
        // Type is required because it prefixes every key and tags every entry. The persistence
        // bean must already exist.
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        this.globalPersistence = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        if (this.globalPersistence == null) {
            throw new IllegalStateException("GlobalPersistence bean is not initialized");
        }
        this.type = type;
    }

    /**
     * Put a key into the store.
     * @param key can not be null
     * @param value the value to store
     * @throws KeyValueStoreException if any error occurs during the put operation
     */
    public void put(String key, T value) throws KeyValueStoreException {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null");
        }
        String uniqueKey = getUniqueKey(key);
        try {
            KeyValueData<T> keyValueData = new KeyValueData<T>(uniqueKey, value);
            logger.info("Saving in KeyValueStore. key = {}", uniqueKey);
            // The type tag stored here is what getAll queries on, so entries put without it would
            // not be listed.
            globalPersistence.putWithMetadata(KEY_VALUE_NAMESPACE, keyValueData,
                            Collections.singletonMap(TYPE_METADATA, type), false);
            logger.info("Saved in KeyValueStore. key = {}", uniqueKey);
        }
        catch (Exception e) {
            String errorMsg = "Failed to put into KeyValueStore. key = " + uniqueKey;
            logger.error(errorMsg, e);
            throw new KeyValueStoreException(errorMsg, e);
        }
    }

    /**
     *
     * @param key the key to get the value for
     * @return the value for the key. It can be null.
     * @throws KeyValueStoreException if any error occurs while retrieving the value
     */
    public T get(String key) throws KeyValueStoreException {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null");
        }
        String uniqueKey = getUniqueKey(key);
        try {
            logger.debug("Retrieving from KeyValueStore. key = {}", uniqueKey);
            KeyValueData<T> keyValueData = (KeyValueData<T>) globalPersistence.get(KEY_VALUE_NAMESPACE, uniqueKey);
            logger.debug("Retrieved from KeyValueStore. key = {}", uniqueKey);
            // Any failure, including a wrong stored type in the cast, is wrapped in
            // KeyValueStoreException.
            return keyValueData.getValue();
        }
        catch (Exception e) {
            String errorMsg = "Failed to retrieve from KeyValueStore. key = " + uniqueKey;
            logger.error(errorMsg, e);
            throw new KeyValueStoreException(errorMsg, e);
        }
    }

    /**
     * Removes the corresponding value for the key
     * @param key
     * @throws KeyValueStoreException if any error occurs during the removal
     */
    public void remove(String key) throws KeyValueStoreException {
        if (key == null) {
            throw new IllegalArgumentException("key can not be null");
        }
        String uniqueKey = getUniqueKey(key);
        try {
            logger.info("Removing from KeyValueStore. key = {}", uniqueKey);
            // Deletes by key only. Nothing is put.
            globalPersistence.batchPutDeleteKeys(KEY_VALUE_NAMESPACE, null, Collections.singleton(getUniqueKey(key)), false);
            logger.info("Removed from KeyValueStore. key = {}", uniqueKey);
        }
        catch (Exception e) {
            String errorMsg = "Failed to remove from KeyValueStore. key = " + uniqueKey;
            logger.error(errorMsg, e);
            throw new KeyValueStoreException(errorMsg, e);
        }
    }

    /**
     *
     * @return a Map containing all values from the store
     * @throws KeyValueStoreException if any error occurs during the retrieval
     */
    public Map<String, T> getAll() throws KeyValueStoreException {
        try {
            logger.debug("Retrieving all from KeyValueStore by type = {}", type);
            Map<String, IGlobalSerializable> globalSerializables = globalPersistence.queryByMetadata(KEY_VALUE_NAMESPACE, TYPE_METADATA, type);
            logger.debug("All objects retrieved from KeyValueStore by type = {}", type);
            assert globalSerializables != null;
            // The assert only runs when assertions are enabled.
            Map<String, T> all = new HashMap<String, T>(globalSerializables.size());
            for (Map.Entry<String, IGlobalSerializable> globalSerializable : globalSerializables.entrySet()) {
                String uniqueKey = globalSerializable.getKey();
                String key = getIndividualKey(uniqueKey);
                KeyValueData<T> keyValueData = (KeyValueData<T>) globalSerializable.getValue();
                T value = keyValueData.getValue();
                all.put(key, value);
            }
            return all;
        }
        catch (Exception e) {
            String errorMsg = "Failed to fetch all from KeyValueStore. type = " + type;
            logger.error(errorMsg, e);
            throw new KeyValueStoreException(errorMsg, e);
        }
    }

    /**
     * For example, type "alerts" and key "x" give "alerts-x".
     */
    private String getUniqueKey(String key) {
        return type + "-" + key;
    }

    private String getIndividualKey(String uniqueKey) {
        assert uniqueKey.startsWith(type);
        // Strips the type and the separator, e.g. "alerts-x" gives "x". Dashes inside the key are
        // kept.
        return uniqueKey.substring(type.length() + 1, uniqueKey.length());
    }
}
