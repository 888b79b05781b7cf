package com.vmware.statsplatform.persistence;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Holds one process-wide persistence Spring context. The static instance is null until init or
 * setInstance runs, so getInstance() returns null and the static getBean throws
 * NullPointerException before that.
 */
public class SpringService {

    /**
     * Beans available in Persistence Spring context
     * 
     */
    public static class Beans {
        /** XDB DocumentID uid generator */
        public static final String UID_GENERATOR = "uidGenerator";

        /** Enum containing all the spring wired data service beans */
        public static enum DataService {
            ALARM("alarmDataService"),
            ALARM_SHARDING_CLIENT("alarmShardingClient"),
            ALERT("alertDataService"),
            ALERT_NOTE("alertNoteDataService"),
            ALERT_SHARDING_CLIENT("alertShardingClient"),
            ALERT_NOTE_SHARDING_CLIENT("alertNoteShardingClient"),
            DERIVED_ATTRIBUTE("derivedAttributeDataService"),
            DESCRIBE("describeDataService"),
            DESCRIBE_RESOLVER("describeResolverDataService"),
            METRIC_VIOLATION("metricViolationDataService"),
            METRIC_VIOLATION_SHARDING_CLIENT("metricViolationShardingClient"),
            SM_PACKAGE("smPackageDataService"),
            STATS_ATTRIBUTE_PACKAGE("statsAttributePackageDataService"),
            SUPER_METRIC("superMetricDataService"),
            SYMPTOM("symptomDataService"),
            SYMPTOM_TYPE("symptomTypeDataService"),
            RESOURCE("resourceDataService"),
            LOCAL_CACHING("resourceDataCachingService"),
            GLOBAL_CACHING("globalResourceDataService"),
            GROUP_NAMED_SETTING("groupNamedSettingDataService"),
            RESOURCE_HEALTH("resourceHealthDataService"),
            RESOURCE_HEALTH_SHARDING_CLIENT("resourceHealthShardingClient"),
            ROOT_CAUSE("rootCauseDataService"),
            ROOT_CAUSE_SHARDING_CLIENT("rootCauseShardingClient"),
            USER_DATA("userDataService"),
            METRIC_KEY("metricKeyDataService"),
            ACTIVITY("activityDataService"),
            HISTORICAL("historicalDataService"),
            HIS_SHARDING_CLIENT("hisShardClient"),
            QUERY_DATA_SERVICE("queryDataService"),
            OBSERVER_SERVICE("observerService"),
            ALERT_PLUGIN_METADATA("alertPluginDataService"),
            NOTIFICATION_RULE("notificationRuleDataService"),
            EMAIL_TEMPLATE("emailTemplateDataService"),
            EMAIL_TEMPLATE_RULE("emailTemplateRuleDataService"),
            QUERY_SERVICE("persistenceQueryService"),
            WHAT_IF("whatIfDataService"),
            SYMPTOM_DEFINITION("symptomDefinitionDataService"),
            RESOURCE_VIOLATION_INFO("resourceViolationInfoDataService"),
            USER_SESSION_DATA_SERVICE("userSessionDataService"),
            POLICY("policyDataService"),
            CERTIFICATE("certificateDataService"),
            RECOMMENDATION("recommendationDataService"),
            METRIC_GROUP("metricGroupDataService"),
            LOCALIZATION_DATA_SERVICE("localizationDataService");

            /**
             * This is the Spring bean id, which differs from the constant name; for example,
             * LOCAL_CACHING looks up "resourceDataCachingService". Renaming a bean in the XML
             * means changing the string here too.
             */
            final String name;

            /**
             * Constructor
             * 
             * @param name
             */
            private DataService(String name) {
                this.name = name;
            }

            /**
             * Obtain the name of the data service bean
             * 
             * @return String containing the name of the data service bean
             */
            public String getName() {
                return this.name;
            }
        }
    }

    private static Logger                 logger   = LoggerFactory.getLogger(SpringService.class);
    /**
     * A later init or setInstance replaces this reference without closing the context that was
     * held before.
     */
    private static SpringService          springServiceInstance;

    private AbstractApplicationContext springContext;

    /**
     * Getter for the single instance object.
     * 
     * @return SpringService Singleton instance
     */
    public static SpringService getInstance() {
        return springServiceInstance;
    }

    /**
     * call this to provide expert a reference to a spring context that already
     * exists
     * 
     * @param ctx
     */
    public static void setInstance(AbstractApplicationContext ctx) {
        // The given context is wrapped as is and never refreshed here, so it must already be
        // refreshed or Spring's getBean throws IllegalStateException.
        SpringService.springServiceInstance = new SpringService(ctx);
    }

    /**
     * get a Persistence bean with the specified name and cast it to the
     * specified class
     * 
     * @param ds
     * @param clazz
     */
    public static <T> T getBean(Beans.DataService ds, Class<T> clazz) {
        // Throws ClassCastException when the bean is not a clazz, and NullPointerException when no
        // instance has been set.
        return clazz.cast(getInstance().getBean(ds));
    }

    /**
     * Call this method ON STARTUP to provide the starup class's reference to
     * the spring context
     * 
     * @param xmlFileNames
     */
    public static void init(String[] xmlFileNames) {
        List<String> files = new ArrayList<String>();

        for (String xmlFile : xmlFileNames) {
            // The "file:" prefix makes Spring load each entry as a file-system resource; for
            // example, "conf/a.xml" becomes "file:conf/a.xml".
            files.add("file:" + xmlFile);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Using spring config files:");
            for (String xmlFile : files) {
                logger.info(xmlFile);
            }
        }

        String[] convertedStringArray = files.toArray(new String[files.size()]);
        FileSystemXmlApplicationContext ctxt = new FileSystemXmlApplicationContext();
        // A bean id defined again in a later file replaces the earlier definition instead of
        // failing the load, so the order of xmlFileNames matters.
        ctxt.setAllowBeanDefinitionOverriding(true);
        ctxt.setConfigLocations(convertedStringArray);

        // refresh the context with a small retry logic
        refreshContext(ctxt);

        // The instance is published only after refresh succeeds. If refresh throws, any previous
        // instance stays in place.
        SpringService.springServiceInstance = new SpringService(ctxt);
        logger.info("Successfully initialized");
    }

    /**
     * Makes at most 3 refresh attempts with 2 s between them. Attempts 1 and 2 warn and sleep, and
     * attempt 3 logs an error and rethrows without sleeping, for about 4 s of waiting in the worst
     * case.
     */
    private static void refreshContext(FileSystemXmlApplicationContext ctxt) {
        int maxRetries = 3;
        long retryDelayMs = TimeUnit.SECONDS.toMillis(2);
        int retryCnt = 1;

        // do refresh with retry
        boolean isContinue = true;
        while (isContinue) {
            try {
                ctxt.refresh();
                isContinue = false;
            } catch (Exception ex) {
                if (retryCnt >= maxRetries) {
                    logger.error("Retry count exceeded - retryCnt: " + retryCnt + ", maxRetries: " + maxRetries + ", msg: "
                            + ex.getMessage());
                    // Rethrowing the caught Exception compiles without a throws clause because
                    // refresh() declares only unchecked exceptions.
                    throw ex; // throw to caller that retry count execeeded
                } else {
                    logger.warn("Retrying... retryCnt: " + retryCnt + ", maxRetries: " + maxRetries
                            + ", retryDelayMs: " + retryDelayMs + ", msg: " + ex.getMessage());

                }

                // sleep for some time before retrying
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException iex) {
                    // After an interrupt the retry goes ahead at once, and the thread's interrupt
                    // flag stays cleared.
                    logger.error("sleep interrupted");
                }
                retryCnt++;
            }

        }

    }

    /**
     * Constructor
     */
    private SpringService(AbstractApplicationContext context) {
        this.springContext = context;
    }

    /**
     * dumps jvm system properties if the system property 'dumpProps' is
     * non-null and debug logging is enabled
     */
    void printSystemProperties() {
        // Output needs both conditions: dumpProps set to any value and debug logging enabled.
        if (System.getProperty("dumpProps") != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("System properties: ");
            } else {
                return;
            }
            Properties props = System.getProperties();
            Enumeration<Object> keys = props.keys();
            while (keys.hasMoreElements()) {
                // Both casts assume every system property key and value is a String. A non-String
                // entry throws ClassCastException.
                String key = (String) keys.nextElement();
                String value = (String) props.get(key);
                logger.debug("  " + key + ": " + value);
            }
        }
    }

    /**
     * get a bean with the specified name
     * 
     * @param bean
     * @return Object
     */
    public Object getBean(Beans.DataService bean) {
        return getBean(bean.getName());
    }

    /**
     * get a bean with the specified name
     * 
     * @param beanName
     * @return Object
     */
    public Object getBean(String beanName) {
        return springContext.getBean(beanName);
    }
    
    /**
     * Closing destroys the context's singleton beans. The static instance still points at the
     * closed context, so later getBean calls throw.
     */
    public void shutdown() {
        logger.info("shutting down persistence spring application context");
        springContext.close();
        logger.info("persistence spring application context has been shut down");
    }

    /**
     * get a bean with the specified name and cast it to the specified class
     * 
     * @param beanName
     * @param clazz
     */
    public <T> T getBean(String beanName, Class<T> clazz) {
        return clazz.cast(springContext.getBean(beanName));
    }
    
    /**
     * get a bean with the specified name using arguments and cast it to the specified class
     * 
     * @param name
     * @param clazz
     * @param arguments
     */
    public <T> T getBean(String name, Class<T> clazz, Object[] arguments) {
        // The arguments are passed to Spring as explicit construction arguments for the named
        // bean.
        return clazz.cast(springContext.getBean(name, arguments));
    }

    public ApplicationContext getSpringContext() {
        return springContext;
    }
}
