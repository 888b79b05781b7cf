/*
 * Exercises the localization data service: names are written under a source key built from a
 * random adapter id, read back through the service and straight from the store, resolved through
 * the fallback chain, and then deleted. Both tests share one service instance fetched once in the
 * class setup. Each test uses a fresh UUID, so runs do not see each other's data. The helpers
 * build one-entry name lists and reduce results to their language codes, so order and repeated
 * languages do not matter.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.vcops.common.l10n.LocaleUtils;
import com.vmware.vcops.common.l10n.LocaleUtils.LocalizationSourceKindEnum;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Localized names per source and language: stored in the key-value store, read through the Geode
 * cache, and looked up along the locale's fallback languages.
 */
public class LocalizationDataServiceImplTest {

    private static LocalizationDataService localization;

    @BeforeClass
    public static void start() {
        // The example stack is started before the lookup below, which takes the bean from
        // SpringService.
        StartExample.start();
        localization = SpringService.getBean(SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE,
                LocalizationDataService.class);
    }

    /**
     * Builds one language entry with a single name under the given key; the long description is
     * the short text plus " long", so names("en", 1, "Disk") gives short "Disk", long "Disk long"
     * and key 1.
     */
    private static LanguageNames names(String lang, int key, String text) {
        return new LanguageNames(lang, 1, Arrays.asList(new LocalizedName(text, text + " long", key)));
    }

    /**
     * Collapses results to a set of language codes, so the comparisons ignore order and
     * duplicates.
     */
    private static Set<String> langs(Collection<LanguageNames> all) {
        Set<String> result = new HashSet<String>();
        for (LanguageNames n : all) {
            result.add(n.getLang());
        }
        return result;
    }

    @Test
    public void namesAreStoredPerLanguageReadBackAndDeleted() throws Exception {
        // A random adapter id keeps the source key unique, so leftovers of earlier runs cannot
        // match.
        String adapter = UUID.randomUUID().toString();
        String sourceKey = LocaleUtils.constructSourceKey(LocalizationSourceKindEnum.ADAPTER, adapter);
        // Key 1 exists only in "en" and key 2 only in "xx", which is what the fallback checks
        // below rely on.
        localization.setLocalization(sourceKey, Arrays.asList(names("en", 1, "Disk"), names("xx", 2, "Xdisk")));

        Set<String> expected = new HashSet<String>(Arrays.asList("en", "xx"));
        assertEquals(expected, langs(localization.getLocalization(sourceKey)));
        // the store itself holds both, not only the cache
        assertEquals(expected, langs(((LocalizationDataServiceImpl) localization).getFromDB(sourceKey)));

        // only the locale's fallback languages (ending with "en") are searched
        FullFallBackNames fallback = localization.getFullFallBackNames(LocalizationSourceKindEnum.ADAPTER, adapter);
        // Key 1 is present under "en", so it resolves to its short text.
        assertEquals("Disk", fallback.getLocalizedName(1).getShortDescription());
        // Key 2 exists only under "xx", so the lookup finds nothing and gives null.
        assertNull(fallback.getLocalizedName(2));

        // After the delete, both the service read and the direct store read must be empty, so the
        // delete has to reach both.
        localization.deleteLocalization(sourceKey);
        assertTrue(localization.getLocalization(sourceKey).isEmpty());
        assertTrue(((LocalizationDataServiceImpl) localization).getFromDB(sourceKey).isEmpty());
    }

    @Test
    public void anUnknownSourceHasNoNamesAndAnUnknownSolutionKeepsItsId() throws Exception {
        String sourceKey = LocaleUtils.constructSourceKey(LocalizationSourceKindEnum.ADAPTER, UUID.randomUUID().toString());
        // A source that was never written reads as an empty collection rather than null, and
        // deleting it does not throw.
        assertTrue(localization.getLocalization(sourceKey).isEmpty());
        localization.deleteLocalization(sourceKey);
        // A solution id with no localization comes back unchanged as its own name.
        String pak = "pak-" + UUID.randomUUID();
        assertEquals(pak, localization.getLocalizedSolutionName(pak));
    }
}
