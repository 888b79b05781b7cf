// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Global key-value store: string entries grouped in folders, with optional version checks.
 */
public interface KVStoreService {

    /** The folders of the store; the host names them, each is one namespace. */
    enum Folder {
        SETTINGS,
        PREFERENCES
    }

    KVStoreEntry<String> get(Folder folder, String key);

    List<KVStoreEntry<String>> getAll(Folder folder, Set<String> keys);

    void putOrUpdate(Folder folder, KVStoreEntry<String> entry, boolean checkVersion);

    void putOrUpdateAll(Folder folder, Collection<KVStoreEntry<String>> entries, boolean checkVersion);

    void delete(Folder folder, String key);

    Set<String> getKeysOf(Folder folder);

    /**
     * One stored entry: key, value, creation time and version (-1 when unknown).
     */
    class KVStoreEntry<V> implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        private final V value;

        private final long firstCreated;

        private final long version;

        public KVStoreEntry(String key, V value, long firstCreated, long version) {
            this.key = key;
            this.value = value;
            this.firstCreated = firstCreated;
            this.version = version;
        }

        public static <V> KVStoreEntry<V> newEntry(String key, V value, long firstCreated, long version) {
            return new KVStoreEntry<V>(key, value, firstCreated, version);
        }

        public static <V> KVStoreEntry<V> newEntry(String key, V value) {
            return new KVStoreEntry<V>(key, value, System.currentTimeMillis(), -1);
        }

        public String getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public long getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "KVStoreEntry[" + key + "=" + value + ", version=" + version + "]";
        }
    }

    /**
     * Thrown when a versioned write finds another version stored.
     */
    class VersionMismatchException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final Folder folder;

        public VersionMismatchException(Folder folder, String message, Throwable cause) {
            super(message, cause);
            this.folder = folder;
        }

        public Folder getFolder() {
            return folder;
        }
    }
}
