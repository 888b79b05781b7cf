/*
 * Loads activity settings from a properties file under ALIVE_BASE/user/conf and returns executor
 * and shutdown settings kept within fixed ranges. The single instance is built when the class
 * loads. A file named for the current process instance is used when it exists; otherwise the
 * shared activity.properties is used. If loading fails, the configuration stays null, every
 * numeric getter returns its default and getString returns null.
 */
package com.vmware.statsplatform.activity.impl.v2;

import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class ActivityProperties {
    private PropertiesConfiguration properties = null;

    private final static Logger logger = Logger.getLogger(ActivityProperties.class);

    /**
     * Built eagerly, so a missing ALIVE_BASE throws from the constructor during class
     * initialization and the class cannot be used at all.
     */
    private static ActivityProperties instance = new ActivityProperties();

    public static ActivityProperties getInstance() {
	return instance;
    }

    ActivityProperties() {
	// read properties file
	String aliveBase = getSystemVariable("ALIVE_BASE");
	if (aliveBase == null)
	    throw new RuntimeException("ALIVE_BASE is not set");

	// Ends with a separator so the file names below can be appended directly.
	String propertyDir = aliveBase + File.separator + "user" + File.separator + "conf" + File.separator;
	String propertyFile = propertyDir + "activity.properties";
	
        // per-instance property file, preferred over the shared one when present
        String instancePropertyFile = propertyDir + "activity-" + PlatformEnvironment.getProcessInstanceId() + ".properties";

        try {
        // The instance file is used only if it already exists; otherwise the shared file is
        // loaded, and any load failure leaves properties null.
        if(new File(instancePropertyFile).exists()) {
            properties = new PropertiesConfiguration(instancePropertyFile);
        }
        else {
            properties = new PropertiesConfiguration(propertyFile);
        }
        } catch (Exception e) {
	    logger.warn("Activity properties file was not found, using defaults: " + propertyFile + " : " + e.getMessage());
	    properties = null;
	}
    }
    
    public int getNumberHdsExecutorThreads() {
        // The default follows the core count, clamped to 4..12: 2 cores give 4, 8 cores give 8, 16
        // cores give 12.
        int DEFAULT_NUM_EXECUTOR_THREADS = Math.max(4, Math.min(Runtime.getRuntime().availableProcessors(), 12));
        if(properties == null)
            return DEFAULT_NUM_EXECUTOR_THREADS;
        
        String propertyName = "executor.hdsThreadCount";
        int val = properties.getInt(propertyName, DEFAULT_NUM_EXECUTOR_THREADS);
        // A configured value outside 1..32 falls back to the default, so 0 or 40 both yield the
        // core-based value.
        if(val <= 0 || val > 32)
            val = DEFAULT_NUM_EXECUTOR_THREADS;
        return val;
    }
    
    public int getNumberExecutorThreads() {
        // Fixed default that does not depend on the core count, unlike the HDS thread default.
        final int DEFAULT_NUM_EXECUTOR_THREADS = 8;
        if(properties == null)
            return DEFAULT_NUM_EXECUTOR_THREADS;
        
        String propertyName = "executor.threadCount";
        int val = properties.getInt(propertyName, DEFAULT_NUM_EXECUTOR_THREADS);
        if(val <= 0 || val > 32)
            val = DEFAULT_NUM_EXECUTOR_THREADS;
        return val;
    }

    public int getShutdownWaitSeconds() {
        final int DEFAULT_SHUTDOWN_WAIT_SECONDS = 30;
        if(properties == null)
            return DEFAULT_SHUTDOWN_WAIT_SECONDS;
        
        String propertyName = "executor.shutdownWaitSeconds";
        int val = properties.getInt(propertyName, DEFAULT_SHUTDOWN_WAIT_SECONDS);
        // Zero is accepted as a valid wait; only negative values revert to 30.
        if(val < 0)
            val = DEFAULT_SHUTDOWN_WAIT_SECONDS;
        return val;
    }
    
    public String getString(String propertyName) {
	if(properties == null)
	    return null;

	// Returns null when the key is absent, the same as when no file was loaded.
	return properties.getString(propertyName);
    }

    private String getSystemVariable(String name) {
	 String value = System.getProperty(name);
	    if (value == null) {
	        value = System.getenv(name);
	    }
	    return value;
    }
}
