/*
 * Extends Spring's PropertyPlaceholderConfigurer so that every property it resolves is also kept
 * in a static map, readable through getProperty anywhere in the process. processProperties runs
 * when Spring applies the configurer and creates the map, so it must run before any getProperty
 * call.
 */
package com.vmware.statsplatform.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Gets property from Spring app context
 *
 */
public class SpringPropertiesUtil extends PropertyPlaceholderConfigurer
{
    static Logger logger = LoggerFactory.getLogger(SpringPropertiesUtil.class);
    
   private static Map<String , String> propertiesMap;
   // system properties are consulted only when a key is not found in the given properties
   private int springSystemPropertiesMode = SYSTEM_PROPERTIES_MODE_FALLBACK;

   @Override
   public void setSystemPropertiesMode(int systemPropertiesMode)
   {
       super.setSystemPropertiesMode(systemPropertiesMode);
       // Kept so that processProperties resolves each key with the same system properties mode
       // Spring was configured with.
       springSystemPropertiesMode = systemPropertiesMode;
   }

   @Override
   protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
           throws BeansException
   {

       super.processProperties(beanFactoryToProcess, props);

       // keep a resolved copy of every property for static lookup
       propertiesMap = new HashMap<String, String>();
       for (Object key : props.keySet())
       {
           String keyStr = key.toString();
           // Spring's three-argument resolvePlaceholder calls the two-argument override below, so
           // the map gets the same db.driver substitution that bean definitions get.
           String valueStr = resolvePlaceholder(keyStr, props, springSystemPropertiesMode);
           propertiesMap.put(keyStr, valueStr);
       }

   }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        // When central DB SQL is enabled, db.driver, matched in any case, resolves to the
        // replicadb.driver value instead of its own.
        if (PersistenceService.isCentralDBSqlEnabled() && placeholder.equalsIgnoreCase("db.driver")) {
            logger.info("postgres is enabled for central db, override db.driver to be just local until code cleanup");
            String localDriver = props.getProperty("replicadb.driver");
            logger.info("return local driver:" + localDriver);
            return localDriver;
        } else {
            return super.resolvePlaceholder(placeholder, props);
        }
    }

    public static String getProperty(String name)
   {
       // The key must exist after processProperties has run. Callers with optional keys use the
       // two-argument form, which returns defaultValue for a missing or null entry.
       return propertiesMap.get(name).toString();
   }
   
   public static String getProperty(String name, String defaultValue)
   {
       if (propertiesMap.get(name) == null)
       {
           return defaultValue;
       }
       else
       {
           return getProperty(name);
       }
   }
}
