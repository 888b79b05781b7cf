/*
 * Merges localized-name lists from a new adapter kind describe into the existing adapter kind.
 * Languages are matched with indexOf, so by LanguageNames.equals, and names within a language by
 * LocalizedName.equals. The first overload makes sure the existing adapter kind has a names list
 * and then delegates to the list overload, which is version-gated per language.
 * processDynamicAddedLocalizedNames does not replace text: it reuses a key for an identical name
 * or generates a new one, renumbers the incoming names, and returns the old-to-new key map so
 * callers can rewrite their references.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes localized names metadata
 */
public class LanguageNamesDescriber {
    
    /**
     * Both describes must be non-null, which is asserted. The existing names list is created and
     * attached first, so the merge below always has a list to add into.
     */
    public static void processLocalizedNamesDescribe(AdapterKind exAdapterDescribe,
            AdapterKind newAdapterDescribe, Set<String> forceUpdateLocalizedNames) {
        assert exAdapterDescribe != null && newAdapterDescribe != null;
        List<LanguageNames> exLangNames = exAdapterDescribe.getNamesMap();
        if(exLangNames == null) {
            exLangNames = new ArrayList<LanguageNames>();
            exAdapterDescribe.setNamesMap(exLangNames);
        }
        AdapterKindLanguageNamesUtil langNameUtil = exAdapterDescribe.getLangNamesUtil();
        // This runs on every call, even when the new describe carries no localized names at all.
        langNameUtil.setDynamicNameKeysTreshold();
        
        List<LanguageNames> newLangNames = newAdapterDescribe.getNamesMap();
        // A null or empty list in the new describe leaves the existing names untouched.
        if(newLangNames != null && !newLangNames.isEmpty()) {
            processLocalizedNamesDescribe(exLangNames, newLangNames, forceUpdateLocalizedNames);
        }
    }
    
    /**
     * Names are only added or overwritten, never removed. A language missing from the new list
     * keeps all of its existing entries.
     */
    public static void processLocalizedNamesDescribe(List<LanguageNames> existingLangNames,
            List<LanguageNames> newLangNames, Set<String> forceUpdateLocalizedNames) {
        assert newLangNames != null && existingLangNames != null;
        for(LanguageNames newLangName : newLangNames) {
            int exLangNameIndex;
            // indexOf returns -1 for a language not yet present, which sends it to the append
            // branch below.
            if((exLangNameIndex = existingLangNames.indexOf(newLangName)) >= 0) {
              List<LocalizedName> newNames = newLangName.getNames();
              // A matched language with a null names list is skipped entirely, and its existing
              // version is not changed.
              if (newNames == null) {
                continue;
              }
              // if we find exiting language names
              LanguageNames existingLangName = existingLangNames.get(exLangNameIndex);
              String lang = existingLangName.getLang();
              assert lang != null;
              
              // The force set may be null. It is checked against the existing entry's language
              // string.
              boolean isForceNameDescribe = forceUpdateLocalizedNames != null && 
                  forceUpdateLocalizedNames.contains(lang);
              
              // Examples: existing version 2 and new version 3 updates. Existing 3 and new null is
              // skipped unless forced. An existing null version always updates. The null check
              // comes first, so the less-than comparison never unboxes a null.
              if ((existingLangName.getVersion() == null) ||
                  ((newLangName.getVersion() != null) && 
                  (existingLangName.getVersion() < newLangName.getVersion())) || isForceNameDescribe) {
                // The new version is copied even on a forced update, so a forced older or null
                // version replaces a higher existing one.
                existingLangName.setVersion(newLangName.getVersion());
                
                List<LocalizedName> existingNames = existingLangName.getNames();
                if (existingNames == null) {
                  existingNames = new ArrayList<LocalizedName>();
                  existingLangName.setNames(existingNames);
                }
                for (LocalizedName newName : newNames) {
                  int exNameIndex;
                  // A matching name keeps its existing key and object; only its two descriptions
                  // are overwritten.
                  if ((exNameIndex = existingNames.indexOf(newName)) >= 0) {
                    LocalizedName existingName = existingNames.get(exNameIndex);
                    existingName.setShortDescription(newName.getShortDescription());
                    existingName.setLongDescription(newName.getLongDescription());
                  }
                  else {
                    // A new LocalizedName is built from the incoming fields instead of adding the
                    // incoming object itself.
                    LocalizedName addingName = new LocalizedName(newName.getShortDescription(), 
                        newName.getLongDescription(), newName.getKey());
                    existingNames.add(addingName);
                  }
                }
              }
            }
            else {
              // For an unknown language, the incoming names list is handed to the new
              // LanguageNames as-is. Its keys are not checked or regenerated here.
              LanguageNames addingLangName = new LanguageNames(newLangName.getLang(), 
                  newLangName.getVersion(), newLangName.getNames());
              existingLangNames.add(addingLangName);
            }
        }
    }

    /**
     * Generate new (dynamic) name keys in case of in this list of new names
     * @param adapterKind
     * @param newLangNames
     * @return Map where key is a dynamic key and value is the new static key
     */
    public static Map<Integer, Integer> processDynamicAddedLocalizedNames(AdapterKind adapterKind,
                List<LanguageNames> newLangNames) 
        {
        // Returns null, not an empty map, when no branch created the map. This happens for an
        // empty input list or when every matched language has null names, so callers must handle
        // null.
        assert newLangNames != null;
        List<LanguageNames> existingLangNames = adapterKind.getNamesMap();
        if(existingLangNames == null) {
            existingLangNames = new ArrayList<LanguageNames>();
            adapterKind.setNamesMap(existingLangNames);
        }
        AdapterKindLanguageNamesUtil langNameUtil = adapterKind.getLangNamesUtil();
        Map<Integer, Integer> keyConversion = null;;
        // Keys are generated per language through langNameUtil, so the same text in two languages
        // gets separate keys.
        for(LanguageNames newLangName : newLangNames) {
            String lang = newLangName.getLang();
            // check if names already exist 
            int exLangNameIndex;
            if((exLangNameIndex = existingLangNames.indexOf(newLangName)) >= 0) {
                List<LocalizedName> newNames = newLangName.getNames();
                if (newNames == null) {
                  continue;
                }
                if (keyConversion == null) {
                    keyConversion = new HashMap<Integer, Integer>();
                }
                
                LanguageNames existingLangName = existingLangNames.get(exLangNameIndex);
                
                // get existing or created new LocalizedName
                List<LocalizedName> existingNames = existingLangName.getNames();
                if (existingNames == null) {
                  existingNames = new ArrayList<LocalizedName>();
                  existingLangName.setNames(existingNames);
                }
                for (LocalizedName newName : newNames) {
                    // if name with the same short and long description already exists its key will be returned,
                    // otherwise 0 is returned and a new key is generated below
                    Integer newKey = existingLangName.getNameKey(newName.getShortDescription(), newName.getLongDescription());
                    if(newKey == 0) {
                        // dynamic name doesn't exists, add it with the newly generated key
                        newKey = langNameUtil.generateNameKey(lang);
                        LocalizedName locName = new LocalizedName(newName.getShortDescription(), newName.getLongDescription(), newKey);
                        existingLangName.addName(locName);
                    }
                    // Example: an incoming name with key 5 whose text already exists under key 12
                    // records 5→12. Its key is then set to 12. When the keys are already equal, no
                    // entry is recorded.
                    if(!newKey.equals(newName.getKey())) {
                        keyConversion.put(newName.getKey(), newKey);
                        // The caller's LocalizedName objects are mutated in place, so newLangNames
                        // holds the final keys after the call.
                        newName.setKey(newKey);
                    }
                }
            }
            else {
                // For an unknown language, every name gets a freshly generated key, even if its
                // incoming key would not clash. The renumbered list is then appended.
                List<LocalizedName> localizeNameList = newLangName.getNames();
                if(localizeNameList != null)
                for(LocalizedName newName : localizeNameList) {
                    Integer newKey = langNameUtil.generateNameKey(lang);
                    // Every freshly generated key here is recorded.
                    if(keyConversion == null) {
                        keyConversion = new HashMap<Integer, Integer>();
                    }
                    keyConversion.put(newName.getKey(), newKey);
                    newName.setKey(newKey);
                }
                LanguageNames addingLangName = new LanguageNames(newLangName.getLang(), 
                        newLangName.getVersion(), localizeNameList);
                existingLangNames.add(addingLangName);
            }
        }
        
        // A later language in newLangNames can overwrite an entry for the same old key recorded by
        // an earlier language.
        return keyConversion;
    }

}
