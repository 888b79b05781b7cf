/*
 * Manages notification plugin metadata and plugin instance configurations by delegating to
 * IUserDataService. The constructor registers the NotificationPlugin namespace and its ObjectType,
 * PluginType and PluginId metadata keys before any other call can run. Most calls that reach the
 * service log any failure and rethrow it wrapped in a RuntimeException, while several null or
 * empty arguments are answered with null or false without a service call. The save methods assign
 * document ids, and instance saves first check, case-insensitively, that no other instance of any
 * plugin type uses the same name.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Sets;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class to manage Alert Notification plugin specific data in Global Data Service
 *
 */
public class AlertPluginDataService implements IAlertPluginDataService {

   static Logger logger = LoggerFactory.getLogger(AlertPluginDataService.class);
   private IUserDataService userDataService;
   private IGlobalPersistence globalPersistence;

   public AlertPluginDataService(IUserDataService userDataService, IGlobalPersistence globalPersistence) {
      this.userDataService = userDataService;
      this.globalPersistence = globalPersistence;
      // Runs on every construction, so the namespace and metadata keys exist before the first read
      // or write.
      this.userDataService.createNamespace("NotificationPlugin");
      Set<String> metadataKeys = Sets.newHashSet("ObjectType", "PluginType", "PluginId");
      this.globalPersistence.addMetadata("NotificationPlugin", metadataKeys);
   }

   @Override
   public AlertPluginMetadata getAlertPluginMetadata(String pluginType) {
      if (pluginType == null || pluginType.isEmpty()) {
         logger.info("null or empty plugin type requested");
         return null;
      }
      AlertPluginMetadata metadata = null;
      try {
         // A null result is logged at info level and returned as null, the same as a null or empty
         // type.
         metadata = userDataService.getAlertPluginMetadata(pluginType);
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
      if (metadata == null) {
         logger.info("Plugin Metadata not found: " + pluginType);
         return null;
      }
      return metadata;
   }

   @Override
   public Collection<AlertPluginMetadata> getAllAlertPluginMetadata() {
      try {
         return userDataService.getAllAlertPluginMetadata();
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public Collection<AlertPluginInstanceConfig> getAlertPluginInstances(String pluginType) {
      try {
         return userDataService.getAlertPluginInstances(pluginType);
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public boolean isAlertPluginInstanceExist(String pluginId) {
      // The service is asked for the instance itself; only the null test of the result is used.
      try {
         // A missing instance is reported as "does not exist". Other service failures are logged
         // and rethrown unchecked, as in the other methods.
         return null != userDataService.getAlertPluginInstanceById(pluginId);
      } catch (IllegalArgumentException e) {
         // An IllegalArgumentException from the service is treated as absence and is not logged.
         return false;
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public AlertPluginInstanceConfig getAlertPluginInstanceById(String pluginId) {
      try {
         return userDataService.getAlertPluginInstanceById(pluginId);
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public AlertPluginInstanceConfig getAlertPluginInstance(String key) {
      if (key == null ) {
         logger.info("null plugin key requested");
         return null;
      }
      try {
         return userDataService.getAlertPluginInstance(key);
      } catch (Exception e) {
         logger.error("UserDataService request failed", e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public AlertPluginMetadata saveAlertPluginMetadata(AlertPluginMetadata pluginMetadata) {
      if (pluginMetadata == null) {
         logger.info("null plugin metadata requested");
         return null;
      }
      // A fresh id is always assigned, replacing any id the object already had, so each call
      // creates a new metadata record.
      pluginMetadata.setId(PersistenceService.createXDBDocumentID(ObjectType.ALERT_PLUGIN_METADATA, null));
      try {
         userDataService.saveAlertPluginMetadata(pluginMetadata);
         return pluginMetadata;
      } catch (Exception e) {
         //Reset id
         pluginMetadata.setId(null);
         // The id was cleared just above, so the caller's object is left without an id that was
         // never stored.
         logger.error("UserDataService request failed, unable to create plugin Metadata " + pluginMetadata.getUniqueKey(), e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public AlertPluginInstanceConfig saveAlertPluginInstanceConfig(AlertPluginInstanceConfig instanceConfig) {
      if (instanceConfig == null) {
         logger.info("null plugin instance requested");
         return null;
      }
      // Check whether the plugin instance name is already exists (case insensitive)
      if (!isPluginNameValid(instanceConfig)) {
         LocalizedMsg errMsg = LocalizedMsg._tr("Plugin with name %1 is already exists", instanceConfig.getName());
         logger.error(errMsg.toString());
         throw new LocalizedRuntimeException(errMsg);
      }

      // Only new configs get an id; a config that already has one keeps it, so the service save
      // acts as an update.
      if (instanceConfig.getId() == null) {
         instanceConfig.setId(PersistenceService.createXDBDocumentID(ObjectType.ALERT_PLUGIN_INSTANCE_CONFIG, null));
      }
      try {
         userDataService.saveAlertPluginInstanceConfig(instanceConfig);
         return instanceConfig;
      } catch (Exception e) {
         logger.error("UserDataService request failed, unable to create or update plugin instance configuration " + instanceConfig.getUniqueKey(), e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Costs one metadata listing plus one instance listing per plugin type, and any service failure
    * in them propagates as a RuntimeException. The config's name must not be null, because
    * equalsIgnoreCase is called on it.
    */
   private boolean isPluginNameValid(AlertPluginInstanceConfig instanceConfig) {
      //Iterate over all plugin metadata
      List<String> pluginTypes = getAllPluginTypes();
      String pluginName = instanceConfig.getName();

      for (String pluginType : pluginTypes) {

         //Iterate over all plugin instance configuration
         Collection<AlertPluginInstanceConfig> alertPluginInstances = getAlertPluginInstances(pluginType);
         for (AlertPluginInstanceConfig pluginConf : alertPluginInstances) {

            //Name match is case insensitive
            if (!pluginName.equalsIgnoreCase(pluginConf.getName())) {
               continue;
            }
            //If instance uniquekey is null then its requested for create && name is already exists
            if (instanceConfig.getUniqueKey() == null) {
               // For example, an existing instance "Email" with key K1 blocks a new config named
               // "email" that has no key.
               return false;
            }
            //If we get requrest for update then check its for same instance or different instance
            if (!instanceConfig.getUniqueKey().equals(pluginConf.getUniqueKey())) {
               // An update with key K1 may keep the name "Email", but a config with key K2 using
               // that name is rejected.
               return false;
            }
         }
      }
      return true;
   }

   private List<String> getAllPluginTypes() {
      // Types are collected in the order the metadata collection iterates, and a duplicate type
      // would be checked twice.
      Iterator<AlertPluginMetadata> alertPluginMetadataIterator = getAllAlertPluginMetadata().iterator();
      ArrayList<String> pluginTypes = new ArrayList<String>();
      while (alertPluginMetadataIterator.hasNext()) {
         String pluginType = alertPluginMetadataIterator.next().getPluginType();
         pluginTypes.add(pluginType);
      }
      return pluginTypes;
   }

   @Override
   public boolean deleteAlertPluginInstanceConfig(String pluginId) {
      // Returns false without calling the service; otherwise the service's own result is returned.
      if (pluginId == null || pluginId.isEmpty()) {
         logger.info("null or empty plugin id requested");
         return false;
      }
      try {
         return userDataService.deleteAlertPluginInstanceConfig(pluginId);
      } catch (Exception e) {
         logger.error("UserDataService request failed, unable to delete plugin instance configuration " + pluginId, e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public AlertPluginInstanceConfig getAlertPluginInstance(String pluginType, String pluginId) {
      // The unique key is built from the type and id, and the lookup then goes through the
      // single-key method, which answers a null key with null.
      String pluginKey = AlertPluginInstanceConfig.constructUniqueKey(pluginType, pluginId);
      return getAlertPluginInstance(pluginKey);
   }
}
