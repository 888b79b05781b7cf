/*
 * Loads a properties file through the commons-configuration parent and attaches a
 * FileChangedReloadingStrategy, so later property reads pick up edits to the file, with the file's
 * modification time checked at most once per refresh delay in milliseconds.
 */
package com.vmware.statsplatform.persistence.configuration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * A properties file for configuration. 
 */
public class ConfigurationProperties extends PropertiesConfiguration {

    public ConfigurationProperties(String filename) throws ConfigurationException {
        super(filename);
        // reload every 30 seconds
        FileChangedReloadingStrategy reloadingStrategy = new FileChangedReloadingStrategy();
        reloadingStrategy.setRefreshDelay(30000L) ;
        this.setReloadingStrategy(reloadingStrategy);
    }
}
