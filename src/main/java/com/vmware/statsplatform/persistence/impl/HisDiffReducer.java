/*
 * Decides whether a historical resource belongs to a volatile adapter-kind and resource-kind pair
 * listed under his.volatile.filter in configuration. The pairs are parsed once when an instance is
 * built, either from a supplied PropertiesConfiguration or by getInstance from the persistence
 * properties file. isFiltered answers for a single ResourceKey or HisResourceData, and
 * validateNotFiltered throws IllegalArgumentException for changelogs whose key matches. Matching
 * is exact, case-sensitive equality on both parts.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to HisDiffReducer instance.
 */
public class HisDiffReducer {
    private static final Logger logger = LoggerFactory.getLogger(HisDiffReducer.class);

    /**
     * Created on the first getInstance call and then reused; it is guarded by that method's class
     * lock.
     */
    private static HisDiffReducer instance;

    public static final String HIS_VOLATILE_FILTER = "his.volatile.filter";
    /**
     * Parsed filter pairs, built once in the constructor and only read afterwards.
     */
    private final List<ResourceKey> volatileFilterColl;

    /**
     * Gets shared instance.
     */
    public static synchronized HisDiffReducer getInstance() {
        // If loading fails, the exception is thrown before assignment and instance stays null, so
        // the next call tries again.
        if (instance == null) {
            try {
                String confFile = ConfigUtil.getPersistencePropertiesFile();
                // This constructor loads the file at once, so a missing or unreadable file
                // surfaces here as ConfigurationException.
                PropertiesConfiguration config = new PropertiesConfiguration(confFile);
                instance = new HisDiffReducer(config);
            }
            catch (ConfigurationException ex) {
                logger.error("Caught exception - message: " + ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
        }

        return instance;
    }

    /**
     * Constructor.
     */
    public HisDiffReducer(final PropertiesConfiguration propertiesConfiguration) {
        Validate.notNull(propertiesConfiguration, "propertiesConfiguration");
        this.volatileFilterColl = getVolatileFilterColl(propertiesConfiguration);
    }

    /**
     * Indicates whether resourceKey is filtered.
     */
    public boolean isFiltered(final HisResourceData hisResourceData) {
        Validate.notNull(hisResourceData, "hisResourceData");
        return isFiltered(hisResourceData.getResourceKey());
    }

    /**
     * Indicates whether resourceKey is filtered.
     */
    public boolean isFiltered(final ResourceKey resourceKey) {
        Validate.notNull(resourceKey, "resourceKey");
        return isFiltered(resourceKey, volatileFilterColl);
    }

    /**
     * Validates that changelog is not filtered.
     */
    public void validateNotFiltered(final HisChangeLogDb changelog) {
        Validate.notNull(changelog, "changelog");
        // The message names the adapter kind and resource kind that matched a filter.
        if (isFiltered(changelog.getResourceKey(), volatileFilterColl)) {
            String adapterKind = changelog.getResourceKey().getAdapterKind();
            String resourceKind = changelog.getResourceKey().getResourceKind();
            throw new IllegalArgumentException("Changelog is filtered - " + adapterKind + ":" + resourceKind);
        }
    }

    /**
     * Validates that changelogs contain no filtered resources.
     */
    public void validateNotFiltered(final List<HisChangeLogDb> changelogs) {
        Validate.notNull(changelogs, "changelogs");
        // Throws on the first filtered changelog, so later entries are not examined; a null entry
        // fails Validate.notNull.
        for (final HisChangeLogDb changelog : changelogs) {
            validateNotFiltered(changelog);
        }
    }

    /**
     * Gets the volatile filters from the given configuration,
     * which have following format:<br>
     * his.volatile.filter=adaptorKind:resourceKind
     * his.volatile.filter=GSI:OS
     */
    private static List<ResourceKey> getVolatileFilterColl(final PropertiesConfiguration propertiesConfiguration) {
        Validate.notNull(propertiesConfiguration, "propertiesConfiguration");
        final List<ResourceKey> volatileFilterColl = new ArrayList<>();

        // Each repeated key, and by default each comma-separated value, becomes one list element,
        // so several pairs can be configured.
        final List volatileFilterConfigColl = propertiesConfiguration.getList(HIS_VOLATILE_FILTER);
        if (null == volatileFilterConfigColl) {
            logger.info("HisVolatileFilter not found in config file - key: " +
                    HIS_VOLATILE_FILTER + ", file: " + propertiesConfiguration.getFileName());
        }
        else {
            for (final Object volatileFilterObj : volatileFilterConfigColl) {
                if (volatileFilterObj instanceof String) {
                    final String volatileFilterStr = (String) volatileFilterObj;
                    // Example: "GSI:OS" gives adapter kind GSI and resource kind OS; "GSI" and
                    // "A:B:C" give lengths 1 and 3 and are rejected. "GSI:" also gives length 1,
                    // because split drops trailing empty strings.
                    final String[] resourceKeyStrColl = volatileFilterStr.split(":");
                    if (resourceKeyStrColl.length == 2) {
                        final String adapterKind = resourceKeyStrColl[0];
                        final String resourceKind = resourceKeyStrColl[1];
                        // ":OS" splits into two parts with an empty adapter kind and is rejected
                        // here with a warning.
                        if (!adapterKind.isEmpty() && !resourceKind.isEmpty()) {
                            logger.debug("HisVolatileFilter is valid... adding - key: " +
                                    HIS_VOLATILE_FILTER + ", val: " + adapterKind + ":" + resourceKind);

                            final ResourceKey resourceKey = new ResourceKey();
                            resourceKey.setAdapterKind(adapterKind);
                            resourceKey.setResourceKind(resourceKind);
                            volatileFilterColl.add(resourceKey);
                        }
                        else {
                            logger.warn("HisVolatileFilter is invalid - key: " +
                                    HIS_VOLATILE_FILTER + ", val: " + volatileFilterStr +
                                    ", file: " + propertiesConfiguration.getFileName());
                        }
                    }
                    else {
                        logger.warn("HisVolatileFilter is invalid - key: " +
                                HIS_VOLATILE_FILTER + ", val: " + volatileFilterStr +
                                ", file: " + propertiesConfiguration.getFileName());
                    }
                }
                else {
                    logger.warn("HisVolatileFilter must be a string - key: " +
                            HIS_VOLATILE_FILTER + ", val: " + volatileFilterObj +
                            ", file: " + propertiesConfiguration.getFileName());
                }
            }
        }

        // Never null; when no pair is valid the list is empty and isFiltered always answers false.
        return volatileFilterColl;
    }

    /**
     * Indicates whether resourceKey is filtered.
     */
    private static boolean isFiltered(final ResourceKey resourceKey, final List<ResourceKey> volatileFilterColl) {
        Validate.notNull(resourceKey, "resourceKey");
        Validate.notNull(volatileFilterColl, "volatileFilterColl");
        final String adapterKindIn = resourceKey.getAdapterKind();
        final String resourceKindIn = resourceKey.getResourceKind();

        boolean isFiltered = false;
        for (final ResourceKey volatileFilter : volatileFilterColl) {
            final String adapterKindFilt = volatileFilter.getAdapterKind();
            final String resourceKindFilt = volatileFilter.getResourceKind();
            // Both parts of the incoming key must be non-null, since equals is called on them; the
            // loop stops at the first pair that matches.
            if (adapterKindIn.equals(adapterKindFilt) && resourceKindIn.equals(resourceKindFilt)) {
                isFiltered = true;
                logger.debug("Resource is filtered - " + adapterKindIn + ":" + resourceKindIn);
                break;
            }
        }

        return isFiltered;
    }
}
