/*
 * Declares the persistence operations for alert plugins. Plugin metadata is saved, listed, and
 * looked up by plugin type id. Plugin instance configs are saved, deleted, listed per plugin, and
 * found by instance id, by plugin name plus instance name, or by instance name alone.
 */
package com.vmware.statsplatform.persistence.plugin;

import java.util.Collection;

/**
 * Data Service for AlertPlugin.
 *
 */
public interface IAlertPluginDataService {

    public AlertPluginMetadata saveAlertPluginMetadata(AlertPluginMetadata pluginMetadata);

    public AlertPluginMetadata getAlertPluginMetadata(String pluginTypeId);

    public boolean isAlertPluginInstanceExist(String pluginName);

    public AlertPluginInstanceConfig getAlertPluginInstanceById(String instanceId);

    public Collection<AlertPluginMetadata> getAllAlertPluginMetadata();

    public AlertPluginInstanceConfig saveAlertPluginInstanceConfig(AlertPluginInstanceConfig pluginConfig);

    public boolean deleteAlertPluginInstanceConfig(String instanceId);

    public Collection<AlertPluginInstanceConfig> getAlertPluginInstances(String pluginId);

    //Get instance by key(pluginName instanceName)
    public AlertPluginInstanceConfig getAlertPluginInstance(String pluginName, String instanceName);

    //Get instance by key(instanceName)
    public AlertPluginInstanceConfig getAlertPluginInstance(String instanceName);
}
