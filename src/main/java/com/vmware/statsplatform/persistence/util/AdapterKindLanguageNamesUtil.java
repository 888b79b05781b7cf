/*
 * Manages the localized names of one AdapterKind: it hands out new name keys above a fixed
 * threshold, puts a marker name at that threshold in the "en" names, and resolves names through
 * the locale fallback chain from CommonUtils. Each language lookup scans the adapter's names map
 * and compares language codes without regard to case. FullFallBackNames holds the matching
 * language sets in fallback order and returns the first name found for a key. generateNameKey
 * keeps a counter in the instance, so its results depend on earlier calls on the same object.
 */
package com.vmware.statsplatform.persistence.util;

import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to manage localized names for AdapterKind.
 */
public class AdapterKindLanguageNamesUtil {

    private final Logger logger = LoggerFactory.getLogger(AdapterKindLanguageNamesUtil.class);
    private AdapterKind adapterKind;
    /**
     * Zero means the highest key has not been computed yet. After the first generateNameKey call
     * it holds the last key handed out.
     */
    private int maxKey;


    public AdapterKindLanguageNamesUtil(AdapterKind adapterKind) {
        this.adapterKind = adapterKind;
        this.maxKey = 0;
    }


    /**
     * Generated name keys start above the dynamic name key threshold (10000000),
     * or above the largest existing name key if that is higher.
     */
    public int generateNameKey(String langCode) {
        assert adapterKind != null;
        // The names map is scanned only on the first call, and later calls only increment. Names
        // added to the adapter kind by other code afterwards are therefore not seen. Example:
        // existing keys topping out at 10000005 give 10000006 and then 10000007. If every key is
        // below the threshold, the first call returns 10000001.
        if (maxKey == 0) {
            maxKey = 10000000;
            List<LanguageNames> namesMap = adapterKind.getNamesMap();
            if (namesMap != null) {
                for (LanguageNames langNames : namesMap) {
                    // A null or empty language set yields 0 here, so it never raises maxKey above
                    // the threshold.
                    int langMaxKey = getMaxNameKey(langNames);
                    if (maxKey < langMaxKey) {
                        maxKey = langMaxKey;
                    }
                }
            }
        }
        return ++maxKey;
    }

    private int getMaxNameKey(final LanguageNames languageNames) {
        int maxKey = 0;
        if (languageNames != null) {
            List<LocalizedName> names = languageNames.getNames();
            if (names != null && !names.isEmpty()) {
                // The comparator orders names by their int key. The list is known to be non-empty
                // at this point, so Collections.max always has an element to return.
                LocalizedName maxLocalizedName = Collections.max(names, new Comparator<LocalizedName>() {

                    @Override
                    public int compare(LocalizedName o1, LocalizedName o2) {
                        return Integer.compare(o1.getKey(), o2.getKey());
                    }
                });
                maxKey = maxLocalizedName.getKey();
            }
        }
        return maxKey;
    }

    /**
     * Adds a marker name under the dynamic name key threshold key.
     */
    public void addThreshold(LanguageNames languageNames) {
        // The marker uses the same threshold key that generateNameKey starts above, so generated
        // keys always land above it.
        String dynamicShortName = "System: The name key was added as a sign for dynamic name key generation";
        languageNames.addName(new LocalizedName(dynamicShortName, "",
                10000000));
    }

    public void setDynamicNameKeysTreshold() {
        LanguageNames languageNames = adapterKind.getLanguageNames("en", true);
        // This existence check stops repeated calls from adding the marker a second time.
        if (languageNames.getByKey(10000000) == null) {
            addThreshold(languageNames);
        }
    }

    /**
     * Retrieve name short description name from localized names name map; check based on locale,
     * and if not existing search for rest
     *
     * @param grepFilter a grep filter for the short description feature
     * @return short description, or null if not found
     */
    public String getByKeyAndGrepShortDesc(final int key, final ICondition<String> grepFilter) {
        // A fresh fallback list is built on every call, so changes in the locale settings are
        // picked up each time.
        AdapterKindLanguageNamesUtil.FullFallBackNames fullFallBackNames = getFullFallBackNames();
        assert fullFallBackNames != null;
        LocalizedName localizedName = fullFallBackNames.getLocalizedName(key);

        // Null here means that no fallback language defines the key.
        if (localizedName == null){
            return null;
        }

        // if grep filter passed and condition is not matched
        if (grepFilter != null && !grepFilter.isTrue(localizedName.getShortDescription())) {
            return null;
        }

        return localizedName.getShortDescription();
    }

    /**
     * You can get LocalizedName objects for all fallback languages from  AdapterKindLanguageNamesUtil.FullFallBackNames.getLocalizedName
     */
    public AdapterKindLanguageNamesUtil.FullFallBackNames getFullFallBackNames() {
        if (adapterKind == null) {
            // This throws instead of asserting, so a null adapter kind fails even when assertions
            // are disabled.
            throw new IllegalArgumentException("adapter kind is null.");
        }
        final String[] fallbackLocaleLanguages = CommonUtils.getFallbackLocaleLanguages();
        String localeLang = CommonUtils.getLocaleLanguage();
        assert localeLang != null;
        assert fallbackLocaleLanguages != null && fallbackLocaleLanguages.length > 0;

        // The list follows the fallback order, and FullFallBackNames relies on that order for
        // precedence. Languages without names are skipped, so the list can be empty, and then
        // every lookup returns null.
        List<LanguageNames> allFallbackNames = new ArrayList<LanguageNames>(fallbackLocaleLanguages.length);
        for (final String languageCode : fallbackLocaleLanguages) {
            LanguageNames localizedNames = getLocalizedNames(languageCode);
            if (localizedNames != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("foud LanguageNames for language = " + languageCode);
                }
                allFallbackNames.add(localizedNames);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("LanguageNames is null for language = " + languageCode);
                }
            }
        }
        return new AdapterKindLanguageNamesUtil.FullFallBackNames(allFallbackNames, localeLang);
    }

    /**
     * With respecting of fallback locales.
     */
    private LanguageNames getLocalizedNames(AdapterKind adapter) {
        // Returns the first fallback language that has names. The adapter argument only feeds the
        // log text, while the lookup itself uses the adapterKind field.
        final String[] fallbackLocaleLanguages = CommonUtils.getFallbackLocaleLanguages();
        assert fallbackLocaleLanguages != null && fallbackLocaleLanguages.length > 0;
        for (final String languageCode : fallbackLocaleLanguages) {
            LanguageNames localizedNames = getLocalizedNames(languageCode);
            if (localizedNames != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("found localized names for adapter = " + adapter.getKey() + " with language code = " + languageCode);
                }
                return localizedNames;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(adapter.getKey() + " adapter does not have localized names for language code " + languageCode);
                }
            }
        }
        // A warning is logged, and null is returned, only after every fallback language has
        // missed.
        logger.warn(adapter.getKey() + " adapter does not have localized names for any of language codes = " + Arrays.toString(fallbackLocaleLanguages));
        return null;
    }


    private LanguageNames getLocalizedNames(final String languageCode) {
        assert adapterKind != null;
        final List<LanguageNames> langNames = adapterKind.getNamesMap();
        // A null or empty names map logs a warning on every call, once per language code tried.
        if (langNames == null || langNames.isEmpty()) {
            logger.warn("adapter with key = " + adapterKind.getKey() + " does not have localized names");
            return null;
        } else {
            for (LanguageNames langName : langNames) {
                // Codes match without regard to case, and the first matching entry wins if a
                // language appears more than once.
                if (langName.getLang().equalsIgnoreCase(languageCode)) {
                    return langName;
                }
            }
        }
        return null;
    }

    /**
     * @param returnDefaultIfNull whether to return "en" when no localized names are found
     * @return language code of the first fallback language that has localized names.
     */
    public String getBestExistingLanguageCode(boolean returnDefaultIfNull) {
        LanguageNames localizedNames = getLocalizedNames(adapterKind);
        // Example: with fallback languages "de" and "en" and names only for "en", the result is
        // "en". With no names at all, the result is "en" when the flag is true and null when it is
        // false.
        String result = returnDefaultIfNull ? "en" : null;
        if (localizedNames != null && localizedNames.getLang() != null) {
            result = localizedNames.getLang();
        }
        return result;
    }



    /**
     * Holds the language sets in fallback order together with the current locale language. The
     * list is kept as it was passed in.
     */
    public static class FullFallBackNames {
        private final Logger logger = LoggerFactory.getLogger(AdapterKindLanguageNamesUtil.FullFallBackNames.class);
        private final List<LanguageNames> allFallbackNames;
        private final String localeLang;


        public FullFallBackNames(List<LanguageNames> allFallbackNames, String localeLang) {
            assert allFallbackNames != null;
            assert localeLang != null;
            this.allFallbackNames = allFallbackNames;
            this.localeLang = localeLang;
        }

        /**
         * @return LocalizedName for nameKey from the first language that has it.
         */
        public LocalizedName getLocalizedName(final Integer nameKey) {
            // The key is a boxed Integer, so null is rejected here before the lookup uses it.
            if (nameKey == null) {
                logger.warn("nameKey is null");
                return null;
            }
            // Example: with order "de", "en" and key 5 present only in "en", the "de" set misses,
            // the loop moves on, and the "en" name is returned.
            for (LanguageNames lNames : allFallbackNames) {
                final String lang = lNames.getLang();
                LocalizedName localizedName = lNames.getByKey(nameKey);
                if (localizedName != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("localized name for  lang " + lang + " = " + localizedName);
                    }
                    return localizedName;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("localized name for  lang " + lang + " is null, trying the next language.");
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("localized name not found for key = " + nameKey);
            }
            return null;
        }

        /**
         * The locale language is carried along for callers, but getLocalizedName does not use it
         * when choosing a name.
         */
        public String getLocaleLang() {
            return localeLang;
        }
    }
}
