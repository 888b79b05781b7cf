/*
 * Implements the platform KVStoreService on top of IGlobalPersistence. Each Folder becomes
 * namespace "gs." plus the folder, and each KVStoreEntry becomes a GlobalStringData. Every call
 * first validates its arguments; Validate and the key check throw IllegalArgumentException before
 * the store is touched. Single puts go through putOrUpdateAll, which writes one batch and, when
 * versions are checked, turns the store's mismatch exception into VersionMismatchException.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.globaldata.GlobalStringData;
import com.vmware.vcops.platform.api.KVStoreService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Maps each folder to namespace "gs." plus the folder. Keys are stored as given within that
 * namespace.
 */
public class DefaultKVStoreService implements KVStoreService {

	private static final Logger logger = Logger.getLogger(DefaultKVStoreService.class);
    public static final String GLOBAL_PREFIX = "gs.";

    /**
     * Required non-null at construction and shared by every operation.
     */
    private final IGlobalPersistence persistenceBean;
    
    /**
     * Constructor that has the persistence bean injected into it
     * @param persistenceBean The global persistence bean
     */
    public DefaultKVStoreService(IGlobalPersistence persistenceBean) {
        Validate.notNull(persistenceBean, "Persistence bean cannot be null!");
        this.persistenceBean = persistenceBean;
    }

	@Override
	public KVStoreEntry<String> get(Folder folder, String key) {
		assertKeyNotNull(key);
		assertFolderNotNull(folder);
		if(logger.isDebugEnabled())	logger.debug(String.format("Received request for %s.%s", folder, key));
		IGlobalSerializable result = persistenceBean.get(addPrefixToFolder(folder), key);
		if(result instanceof GlobalStringData) {
			GlobalStringData stringData = (GlobalStringData) result;
			return toKvStoreEntry(stringData);
		}
		if(logger.isDebugEnabled())	logger.debug(String.format("No entry found for %s.%s, returning null.", folder, key));		
		return null;
	}
	
	@Override
	public List<KVStoreEntry<String>> getAll(Folder folder, Set<String> keys) {
		assertFolderNotNull(folder);
		assertKeysNotNull(keys);
		if(logger.isDebugEnabled())	
			logger.debug(String.format("Received request for retrieving values for keys [%s] in folder %s",
										keys, folder));
		Map<String, IGlobalSerializable> result = persistenceBean.batchGet(addPrefixToFolder(folder), keys);
		List<KVStoreEntry<String>> values = new ArrayList<KVStoreEntry<String>>(keys.size());
		IGlobalSerializable value = null;
		for (String key: keys) {
			if((value = result.get(key)) != null)
				values.add(toKvStoreEntry((GlobalStringData)value));
		}
		return values;
	}
	
	@Override
	public void putOrUpdate(Folder folder, KVStoreEntry<String> entry, boolean checkVersion) {
		assertFolderNotNull(folder);
		// delegate to batch put
		putOrUpdateAll(folder, Arrays.asList(entry), checkVersion);
	}

	@Override
	public void putOrUpdateAll(Folder folder, Collection<KVStoreEntry<String>> entries, boolean checkVersion) {
		assertFolderNotNull(folder);
		assertKVEntriesValid(entries);
		if(logger.isDebugEnabled()) logger.debug(String.format("Received request for batchPut in folder = %s, size = %d", folder, entries.size()));
		// Unversioned path: toSerializables(…, true) leaves each GlobalStringData with its
		// constructor's version, and the final batchAction flag mirrors checkVersion.
		if (!checkVersion) {
			Set<IGlobalSerializable> toStore = toSerializables(folder, entries, true);
			persistenceBean.batchAction(addPrefixToFolder(folder), toStore, null, null, false);
		} else {
			/* Verify that each KVS has version != -1 when checkVersion = true */
			for (KVStoreEntry<String> e : entries) {
				// Every entry is checked before anything is written, so a single entry with
				// version -1 rejects the whole batch.
				Validate.isTrue(e.getVersion() != -1, "For versionCheck and Update, version cannot be -1");
			}
			Set<IGlobalSerializable> values = toSerializables(folder, entries, false);
			try {
				persistenceBean.batchAction(addPrefixToFolder(folder), values, null, null, true);
			} catch (GlobalDataVersionMismatchException ex) {
				logger.debug("Version check failed!", ex);
				throw new VersionMismatchException(folder, "Version check failed", ex);
			}
		}
	}
	
	@Override
	public void delete(Folder folder, String key) {
		assertFolderNotNull(folder);
		assertKeyNotNull(key);
		if(logger.isDebugEnabled()) logger.debug(String.format("Received request for deleting %s.%s", folder, key));
		// Deletion is a batch call with no puts and a single key to delete.
		persistenceBean.batchPutDeleteKeys(addPrefixToFolder(folder), null, Collections.singleton(key), true);
	}
	
	@Override
    public Set<String> getKeysOf(Folder folder) {
	    assertFolderNotNull(folder);
        Set<String> keys = persistenceBean.getAllKeys(addPrefixToFolder(folder));
        if(keys == null)
            return Collections.emptySet();
        // The store returns the keys of the folder's namespace as they were put.
        return new HashSet<String>(keys);
    }

	/********************************************
	 * Below are the helper methods
	 ********************************************/

	/*
	 * The prefix serves two purposes: 
	 * 1) Identifies keys belonging to global scope
	 * 2) Keys grouped under namespace
	 */
	private String addPrefixToFolder(Folder folder) {
	    // Relies on Folder.toString; a folder printing "alerts" maps to namespace "gs.alerts".
	    return GLOBAL_PREFIX + folder;
	}
	
	private KVStoreEntry<String> toKvStoreEntry(GlobalStringData dat) {
	    // the key is stored as the entry's key; the folder is the namespace
	    return KVStoreEntry.newEntry(dat.getKey(), dat.getContent(), dat.getFirstCreated(), dat.getVersion());
	}

	private GlobalStringData toGlobalStringData(String uniqueKey, String content, Folder dataFolder) {
	    // The timestamp is taken on every write, so it reflects this write, not the entry's own
	    // creation time.
	    return new GlobalStringData(uniqueKey, content, System.currentTimeMillis(), dataFolder);
	}
	
    private Set<IGlobalSerializable> toSerializables(Folder dataType, Collection<KVStoreEntry<String>> entries,
            boolean ignoreVersion) {
        // Sized to the entry count, since there is one GlobalStringData per entry.
        Set<IGlobalSerializable> toStore = new HashSet<IGlobalSerializable>(entries.size());
        GlobalStringData dat = null;
        for (KVStoreEntry<String> entry : entries) {
            dat = toGlobalStringData(entry.getKey(), entry.getValue(), dataType);
            if (!ignoreVersion)
                dat.setVersion(entry.getVersion());
            toStore.add(dat);
        }
        return toStore;
    }
	
	
	private void assertKeyNotNull(String key) {
		// Rejects null, "" and whitespace-only keys such as " ".
		if (key == null || StringUtils.isBlank(key))
			throw new IllegalArgumentException("Key cannot be empty or null.");
	}
	
	private void assertKeysNotNull(Set<String> keys) {
		Validate.notNull(keys, "Keys cannot be null");
		for (String key : keys) assertKeyNotNull(key);
	}
	
	private void assertFolderNotNull(Folder dataType) {
		Validate.notNull(dataType, "DataFolder canot be null. Please specify one...");
	}

	/**
	 * Write entries only need a non-null key; unlike reads, blank keys are not rejected here.
	 */
	private void assertKVEntriesValid(Collection<KVStoreEntry<String>> entryCollection) {
		Validate.notNull(entryCollection, "entries cannot be null.");
		Validate.noNullElements(entryCollection, "Null entries not accepted.");
		for(KVStoreEntry<String> e: entryCollection) assertKVEntryIsValid(e);
	}
	
	private void assertKVEntryIsValid(KVStoreEntry<String> entry) {
		Validate.notNull(entry, "KVStoreEntry cannot be null");
		Validate.notNull(entry.getKey(), "KVStoreEntry.key cannot be null");
	}
}
