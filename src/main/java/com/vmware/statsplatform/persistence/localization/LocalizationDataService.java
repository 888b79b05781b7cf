package com.vmware.statsplatform.persistence.localization;

import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.common.l10n.LocaleUtils;

import java.util.Collection;

import org.apache.geode.cache.Cache;

/**
 * Stores, reads and deletes localized language names grouped under a source key.
 */
public interface LocalizationDataService
{
    /**
     * Gives the service the Geode cache it works against, so call this before the other methods.
     */
    public abstract void initGemfireCache(Cache cache);

    /**
     * Set localization data for the given locale source.
     * 
     * @param sourceKey
     *            Locale source key.
     * @param languageNamesCollection
     *            Data collection for given locale.
     * @throws LocalizationDataServiceException
     */
    public abstract void setLocalization(
        String sourceKey,
        Collection<LanguageNames> languageNamesCollection )
        throws LocalizationDataServiceException;

    /**
     * Get localization data for the given locale source key.
     * 
     * @param sourceKey
     *            Locale source key.
     * @return localization data collection.
     * @throws LocalizationDataServiceException
     */
    public abstract Collection<LanguageNames> getLocalization(String sourceKey )
        throws LocalizationDataServiceException;

    /**
     * Delete localization data for the given source key.
     * 
     * @param sourceKey
     *            Locale source key.
     * @throws LocalizationDataServiceException
     */
    public abstract void deleteLocalization(String sourceKey )
        throws LocalizationDataServiceException;
    
    /**
     * Looks up fallback names for a metric key within the given localization source kind.
     */
    public abstract AdapterKindLanguageNamesUtil.FullFallBackNames getFullFallBackNames(LocaleUtils.LocalizationSourceKindEnum sourceKind, String metricKey);
    /**
     * Returns the solution name for the given language code.
     */
    public abstract String getLocalizedSolutionName( String langCode );
}
