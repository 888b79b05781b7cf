/*
 * Keeps the localized names (LanguageNames) of each source in a key-value store namespace, with
 * two replicated Geode regions in front of it that act as read-through caches. Writes and deletes
 * go to the store first and only then update or evict the caches, so a failed store call leaves
 * the caches as they were. Reads check the region and, on a miss, query the store by the
 * "sourcekey" metadata value. Localized solution names are read from a separate solution
 * namespace, cached under a SOLUTION source key and resolved against the current locale.
 * initGemfireCache must run before any cache-backed method, because both region fields stay null
 * until then.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.globaldata.XStreamUtil;
import com.vmware.statsplatform.persistence.localization.LocalizationData;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.statsplatform.persistence.localization.LocalizationDataServiceException;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.common.l10n.LocaleUtils;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.ComparisonOperator;
import com.vmware.vcops.kvstore.model.Condition;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryByMetadataRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.kvstore.model.data.MetadataValue;
import com.vmware.vcops.kvstore.model.data.StringMetadataValue;
import com.vmware.vcops.platform.api.model.common.info.SolutionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalizationDataServiceImpl implements LocalizationDataService {

	private static final Logger logger = LoggerFactory.getLogger(LocalizationDataServiceImpl.class);
	
	/**
	 * Holds every LanguageNames of a source under its source key. Entries are filled by
	 * setLocalization and on read misses, and evicted by deleteLocalization.
	 */
	private Region<String, Collection<LanguageNames>> localizationCache;

	
	// Initialize localization cache per sourcekind:sourcename 
	private Region<String, SolutionInfo> solutionInfoLocalizationCache;
	
	/**
	 * Namespace, class type and metadata key shared by setInDB, getFromDB and deleteFromDB. The
	 * metadata key tags each stored item with its source key, so all items of one source can be
	 * found without knowing their item keys.
	 */
	private static final String LOCALIZATION_NAMESPACE = "localization";
	private static final String LOCALIZATION_CLASS_TYPE = "localization";
	private static final String METADATA_KEY = "sourcekey";
	
	private KvStore kvStore;
	
	/**
	 * Serialization format used both to write localization data and to read localization and
	 * solution items, so it has to match the format the stored values were written in.
	 */
	private XStreamUtil.XStreamType type = XStreamUtil.XStreamType.XML;
	
	
	public LocalizationDataServiceImpl(KvStore kvStore) {
		this.kvStore = kvStore;
	}

	/**
	 * Affects only calls made after it; values already in the store keep the format they were
	 * written with.
	 */
	public void setType(XStreamUtil.XStreamType type) {
		this.type = type;
	}
	
	@Override
	public void initGemfireCache(Cache gemfireCache) {
		logger.info("create gemfire cache regions:");
		
		/* Localization cache */
		RegionFactory<String, Collection<LanguageNames>> factory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
		localizationCache = factory.create("LOCALIZATION_MAP");
		
		/* Solution info Localization Cache */
		logger.info("create gemfire solution localization cache regions:");
		RegionFactory<String, SolutionInfo>  solutionInfoFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
		solutionInfoLocalizationCache = solutionInfoFactory.create("SOLUTIONINFO_LOCALIZATION_MAP");		
	}

	@Override
	public void setLocalization(String sourceKey, Collection<LanguageNames> sourceLocalization) throws LocalizationDataServiceException {
		// The store write comes first, so if it throws, the cache keeps its old entry. Evicting
		// the solution entry stored under the same key makes the next solution lookup for that key
		// reload from the store.
		setInDB(sourceKey, sourceLocalization);
		localizationCache.put(sourceKey, sourceLocalization);
		solutionInfoLocalizationCache.remove(sourceKey);
	}
	
	/**
	 * Builds one PUT item per LanguageNames, each under the unique key of its LocalizationData and
	 * tagged with the source key as metadata. All items go in a single batch, and any item failure
	 * raises LocalizationDataServiceException. Items already stored for this source but absent
	 * from the collection are not removed here.
	 */
	public void setInDB(String sourceKey, Collection<LanguageNames> sourceLocalization) throws LocalizationDataServiceException {
		//create a list of action_item items
		LinkedHashSet<ActionItem> actionItems = new LinkedHashSet<ActionItem>();
		// One metadata value object is shared by every item, since they all carry the same source
		// key.
		MetadataValue metadataValue = new StringMetadataValue(sourceKey);
		
		for (LanguageNames languageNames : sourceLocalization) {
		    ActionItem actionItem = new ActionItem();
		    actionItem.setAction(Action.PUT); 
		    actionItem.setClassType(LOCALIZATION_CLASS_TYPE);
		    
		    LocalizationData localizationData = new LocalizationData(languageNames, sourceKey);
		    
		    //serialize value
		    String value = XStreamUtil.serialize(localizationData, type);
		    actionItem.setValue(new StringValue(value));
		    
		    //set metadata
		    actionItem.setMetadata(Collections.singletonMap(METADATA_KEY, metadataValue));

		    //set the unique key of the localization data
		    actionItem.setKey(localizationData.getUniqueKey());
		    actionItems.add(actionItem);
		}
		
		BatchActionRequest batchRequest = new BatchActionRequest.Builder()
		.setNamespace(LOCALIZATION_NAMESPACE)
		.setActionItems(actionItems).build();
		
		BatchActionResult actionResult = kvStore.batchAction(batchRequest);				
		if (actionResult.anyFailure()) {
			throw new LocalizationDataServiceException("Unable to delete save localized messages for " + sourceKey + " sourceKey: " + actionResult.getErrorString());
		}
	}


	@Override
	public Collection<LanguageNames> getLocalization(String sourceKey) throws LocalizationDataServiceException {
		Collection<LanguageNames> sourceLocalization = localizationCache.get(sourceKey);
		if (sourceLocalization == null) {
			// getFromDB returns an empty list rather than null when nothing is stored, so this
			// null check always passes and an empty result is cached too. Later calls then skip
			// the store until setLocalization or deleteLocalization changes the entry.
			sourceLocalization = getFromDB(sourceKey); 
			if (sourceLocalization != null) {
				localizationCache.put(sourceKey, sourceLocalization);
			}
		}
		return sourceLocalization;
		
	}

	/**
	 * Queries the string items of the localization class whose sourcekey metadata equals
	 * sourceKey, and deserializes each one into LocalizationData. Items that deserialize to null
	 * are skipped, no match yields an empty list, and a store failure throws
	 * GlobalDataPersistenceException.
	 */
	public Collection<LanguageNames> getFromDB(String sourceKey) throws LocalizationDataServiceException {
        Collection<LanguageNames> languageNames = new ArrayList<LanguageNames>();
		
		QueryByMetadataRequest request = new QueryByMetadataRequest.Builder()
		.setNamespace(LOCALIZATION_NAMESPACE)
		.setClassType(LOCALIZATION_CLASS_TYPE).setValueType(ValueType.STRING)
		.addCondition(new Condition.Builder().setComparisonOperator(ComparisonOperator.EQ).setMetadataKey(METADATA_KEY).setMetadataValue(new StringMetadataValue(sourceKey)).build())
		.build();
		
		QueryResult result = kvStore.query(request);
		
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException("Unable to read localization for " + sourceKey + " sourceKey: " + result.getErrorString());
		}

		Set<Item> results = result.getResults();
		if (results == null || results.isEmpty()) {
			return languageNames;
		}
							
		for (Item item : results) {
			// The request asks for STRING values, which is what this cast relies on.
			StringValue value = (StringValue) item.getValue();
			LocalizationData localizationData = (LocalizationData) XStreamUtil.deserialize(value.getValue(), type);
			if (localizationData != null) {
			    languageNames.add(localizationData.getLanguageNames());
			}
		}
		return languageNames;
	}


	@Override
	public void deleteLocalization(String sourceKey) throws LocalizationDataServiceException {
	    // Deletes from the store first and then clears both caches, as setLocalization does, so
	    // the caches are cleared only after the store delete succeeded.
	    deleteFromDB(sourceKey);
	    localizationCache.remove(sourceKey);
		solutionInfoLocalizationCache.remove(sourceKey);
	}
	
	public void deleteFromDB(String sourceKey) throws LocalizationDataServiceException {
	    
        // Deleting needs only the keys, so neither metadata nor values are returned.
        QueryByMetadataRequest queryRequest = new QueryByMetadataRequest.Builder()
        .setNamespace(LOCALIZATION_NAMESPACE)
        .setClassType(LOCALIZATION_CLASS_TYPE)
        .setReturnMetadata(false)
        .setReturnValue(false)
        .addCondition(new Condition.Builder()
        .setMetadataKey(METADATA_KEY).setMetadataValue(MetadataValue.withString(sourceKey))
        .setComparisonOperator(ComparisonOperator.EQ).build())
        .build();

        QueryResult result = kvStore.query(queryRequest);
        if (result.anyFailure()) {
            throw new LocalizationDataServiceException("Unable to get keys for " + sourceKey + " sourceKey: " + result.getErrorString());
        }

        Set<String> keys = result.getKeys();
        // A source with nothing stored is not an error: a warning is logged and no batch is sent.
        if (keys == null || keys.isEmpty()) {
            logger.warn("Localization messages for {} source key not found, nothing to delete", sourceKey);
            return;   
        }
        
        LinkedHashSet<ActionItem> actionItems = new LinkedHashSet<ActionItem>();
        for (String key : keys) {
            logger.info("Preparing to delete localization by key = {}",key);
            // With the version check off, each item is deleted whatever version it currently has.
            actionItems.add(new ActionItem.Builder().setClassType(LOCALIZATION_CLASS_TYPE).setAction(Action.DELETE).setKey(key).setValue(null).setVersionCheck(false).build());
        }
        
        BatchActionRequest batchRequest = new BatchActionRequest.Builder()
        .setNamespace(LOCALIZATION_NAMESPACE)
        .setActionItems(actionItems).build();
                
        BatchActionResult actionResult = kvStore.batchAction(batchRequest);              
        if (actionResult.anyFailure()) {
            throw new LocalizationDataServiceException("Unable to delete localization messages for " + sourceKey + " sourceKey: " + actionResult.getErrorString());
        }
	}

	@Override
	public AdapterKindLanguageNamesUtil.FullFallBackNames getFullFallBackNames(LocaleUtils.LocalizationSourceKindEnum sourceKind, String sourceName) {
	    // Builds the list in the order of the configured fallback languages and skips any language
	    // that has no matching LanguageNames. The result pairs that list with the current locale
	    // language. The asserts run only when assertions are enabled.
	    String sourceKey = LocaleUtils.constructSourceKey(sourceKind, sourceName);
	    final String[] fullFallBackLangCodes = CommonUtils.getFallbackLocaleLanguages();
	    final String localeLang = CommonUtils.getLocaleLanguage();
	    assert localeLang != null;
	    assert fullFallBackLangCodes != null && fullFallBackLangCodes.length > 0;
        List<LanguageNames> allFallbackNames = new ArrayList<LanguageNames>(fullFallBackLangCodes.length);
	    for (String languageCode : fullFallBackLangCodes) {
            // Each call goes through getLocalization, so after the first successful load the
            // remaining languages are served from the cache entry it filled.
            LanguageNames localizedNames = getLocalizedNames(languageCode, sourceKey);
            if (localizedNames != null) {
                if (logger.isDebugEnabled())
                    logger.debug("found LanguageNames for language = " + languageCode);
                allFallbackNames.add(localizedNames);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("LanguageNames is null for language = " + languageCode);
            }
	    }
	    return new AdapterKindLanguageNamesUtil.FullFallBackNames(allFallbackNames, localeLang);
	}

	/**
	 * Returns null instead of throwing when loading fails, when the source has no names, or when
	 * no entry's language equals languageCode ignoring case. If several entries match, the first
	 * one in iteration order wins.
	 */
	private LanguageNames getLocalizedNames(String languageCode, String sourceKey) {
		
		Collection<LanguageNames> langNames = null;
		try {
		    langNames = this.getLocalization(sourceKey);
		} catch (LocalizationDataServiceException e) {
			logger.error("Exception while getting localization for language = " + languageCode + e);
			return null;
		}

		if (langNames == null || langNames.isEmpty()) {
		    logger.warn("Localization source " + sourceKey + " does not have localized names");
		    return null;
		}
		
		for (LanguageNames langName : langNames) {
            if (langName.getLang().equalsIgnoreCase(languageCode)) {
                return langName;
            }
        }
		return null;
	}

	@Override
	public String getLocalizedSolutionName(String pakId) {
	    // The cache key is the SOLUTION source key for pakId, while the store lookup uses
	    // SolutionInfo's own unique key. A value that is found gets cached under the source key; a
	    // missing one is not cached, so later calls query the store again.
	    SolutionInfo solutionInfo = solutionInfoLocalizationCache.get(LocaleUtils.constructSourceKey(
                LocaleUtils.LocalizationSourceKindEnum.SOLUTION, pakId));

		if (solutionInfo == null) {
		    // The cast assumes that the solution namespace stores a SolutionInfo under this key.
		    solutionInfo = (SolutionInfo)
		            getSolutionInfoFromKVStore(SolutionInfo.constructUniqueKey(pakId));
		    if (solutionInfo != null) {
		        solutionInfoLocalizationCache.put(LocaleUtils.constructSourceKey(
	                    LocaleUtils.LocalizationSourceKindEnum.SOLUTION, pakId), solutionInfo);
		    }
		}
		if (solutionInfo != null) {
		    String name = getLocalizedValue(solutionInfo.getLocalizedNames());
		    if (name != null && !name.isEmpty()) return name;
		}

	    // Falls back to the pak id itself when there is no solution info or no non-empty localized
	    // name.
	    return pakId;
	}
		
	/**
	 * Tries the map with getLocaleLanguage(true), then getLocaleLanguage(false), then "en", and
	 * treats empty strings like missing entries. For example, {"en":"Foo"} gives "Foo" when
	 * neither locale code is present, and an empty map gives null.
	 */
	private static String getLocalizedValue(Map<String, String> localizedMap) {
	    if (localizedMap == null || localizedMap.isEmpty())
	        return null;

	    String languageCode = CommonUtils.getLocaleLanguage(true);
	    String value = localizedMap.get(languageCode);
	    if (value ==  null || value.isEmpty()) {
	        languageCode = CommonUtils.getLocaleLanguage(false);
	        value = localizedMap.get(languageCode);
	        if (value == null || value.isEmpty()) {
	            value = localizedMap.get("en");
	        }
	    }
	    return value;
	}
	
	/**
	 * Reads one item by key from the solution namespace as a string, deserializes it and stamps it
	 * with the item's store version. A null key or no result gives null, and a store failure
	 * throws GlobalDataPersistenceException. Only the first returned item is used.
	 */
	public IGlobalSerializable getSolutionInfoFromKVStore(String key) {
		
		if (key == null) {
			return null;
		}
		
		QueryByKeysRequest queryRequest = new QueryByKeysRequest.Builder()
									.setNamespace("SolutionNamespace")
									.setClassType("SolutionNamespace")
									.setKeys(Collections.singleton(key))
									.setValueType(ValueType.STRING)
									.setReturnMetadata(false)
									.setReturnValue(true)
									.build();		

		QueryResult result = kvStore.query(queryRequest);
		
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException("Unable to perform get request " + result.getErrorString());
		}

		Iterator<Item> iterator = result.getResults().iterator(); 
		if (iterator.hasNext()) {
			Item item = iterator.next();
			StringValue value = (StringValue) item.getValue();
			IGlobalSerializable igsVal = XStreamUtil.deserialize(value.getValue(), type);
			igsVal.setVersion(item.getVersion());
			return igsVal;
		} else {
		    return null;
		}
	}
}
