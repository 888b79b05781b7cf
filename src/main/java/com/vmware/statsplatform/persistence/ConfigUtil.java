/*
 * Builds file-system paths for persistence configuration under the ALIVE_BASE directory. It also
 * reads database version numbers, persistence properties and the home LDU id from files there.
 * Directory roots come from a system property first and an environment variable second, and a
 * missing root throws RuntimeException. File read failures are logged through the static logger
 * and rethrown as RuntimeException.
 */
package com.vmware.statsplatform.persistence;

import com.integrien.alive.common.util.CommonUtils;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Utility functions for config file management.
 */
public class ConfigUtil {
	
    /**
     * Static and replaceable through setLogger, so a replacement applies to every later call in
     * the process.
     */
    static Logger logger = Logger.getLogger("ConfigUtil");
    
	/**
	 * Relative to ALIVE_BASE; on Unix this is dbupgrade/controllerdb/DBVERSION.
	 */
	private final static String ControllerDBVersionPath = "dbupgrade" 
			+ File.separator + "controllerdb" + File.separator + "DBVERSION";
	
	private final static String AlarmDBVersionPath = "dbupgrade"    
			+ File.separator + "alarmdb" 
			+ File.separator + "DBVERSION";
	
	private final static String HisDBVersionPath = "dbupgrade"  
			+ File.separator + "hisdb"
			+ File.separator + "DBVERSION";
	
	/**
	 * With ALIVE_BASE set to base, this gives base/user/conf/persistence on Unix; each spring file
	 * getter below appends a file name to it.
	 */
	public static String getPersistenceConfigDir() {
		return getAliveBase() 
    			+ File.separator + "user" 
    			+ File.separator + "conf"
    			+ File.separator + "persistence";
	}
	
	public static String getDefaultSpringConfigFileV2() {
		return getPersistenceConfigDir() 
			+ File.separator + "spring-v2.xml";
	}
	
	public static String getDefaultSpringConfigFile() {
		return getPersistenceConfigDir() 
    			+ File.separator + "spring.xml";
	}
	
	public static String getDefaultSpringConfigFileForPersistenceTool() {
		return getPersistenceConfigDir() 
			+ File.separator + "springForPersistenceTool.xml";
	}
	
    public static String getSQLSpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-sql.xml";
    }
	
    public static String getKVCassandraConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-globalkv.xml";
    }
    
    public static String getMainDBSQLSpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-centraldb-sql.xml";
    }
    
    public static String getMainProxySpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-proxy.xml";
    }
    
    public static String getProxyDBSpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-proxy-db.xml";
    }
    
    public static String getSpringUpgradeFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-upgrade.xml";
    }
    
    public static String getSpringUpgrade2File() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-upgrade-2.xml";
    }
    
    public static String getHistoricalDBSQLSpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-historicaldb-sql.xml";
    }
    
    public static String getHistoricalDBSQLUpgradeSpringConfigFile() {
    	return getPersistenceConfigDir() 
    			+ File.separator + "spring-historicaldb-sql-upgrade.xml";
    }
    
    public static String getPersistencePropertiesFile() {
    	String basePath = getPersistenceConfigDir() + File.separator + "persistence";
    	String extension = ".properties";
    	String defaultPath = basePath + extension;
    	// Example: process instance id 2 gives persistence-2.properties, used only if that file
    	// exists. Otherwise, or if the existence check throws, the shared persistence.properties
    	// path is returned without checking that it exists.
    	String instancePath = basePath + "-" + PlatformEnvironment.getProcessInstanceId() + extension;
    	
    	File persistencePropFile = new File(instancePath);
    	try {
    		if (persistencePropFile.exists() == false) {
    			return defaultPath;
    		}
    	} catch (Exception e) {
    		return defaultPath;
    	}
    	
    	return instancePath;
    	
    }
	
	public static String getAliveBase() {
		// System property wins over the environment variable; getConfigHomeLDU checks the two in
		// the opposite order.
		String aliveBase = System.getProperty("ALIVE_BASE");
		if (aliveBase == null) {
			aliveBase = System.getenv("ALIVE_BASE");
		}
		
		if (aliveBase == null) {
			String errMsg = "cannot get ALIVE_BASE";
			throw new RuntimeException(errMsg);
		}

		return aliveBase;
	}
	
	public static String getDataBase() {
		// Same lookup order and failure behavior as getAliveBase.
		String dataBase = System.getProperty("VCOPS_DATA_VCOPS"); 
		if (dataBase == null) {
			dataBase = System.getenv("VCOPS_DATA_VCOPS");
		}
		
		if (dataBase == null) {
			String errMsg = "cannot VCOPS_DATA_VCOPS";
			throw new RuntimeException(errMsg);
		}

		return dataBase;
	}
	
	public static Integer getControllerDBVersion() {
		String dbVersionFilePath = getAliveBase()
				+ File.separator 
				+ ControllerDBVersionPath;
		
		return (getDBVersion(dbVersionFilePath));
	}
	

	public static Integer getAlarmDBVersion() {
		return (getDBVersion(getAliveBase() 
				+ File.separator 
				+ AlarmDBVersionPath));
	}
	
	public static Integer getHisDBVersion() {
		return (getDBVersion(getAliveBase() 
				+ File.separator 
				+ HisDBVersionPath));
	}
	
	/**
	 * Reads only the first line and parses it as a decimal integer. A non-numeric line throws
	 * NumberFormatException, and so does an empty file, where readLine returns null.
	 */
	private static Integer getDBVersion(String dbVersionFilePath) {
		BufferedReader reader;
		String versionString;
		
		try {
			reader = new BufferedReader(new FileReader(dbVersionFilePath));
			versionString = reader.readLine();
			reader.close();
			
			return (new Integer(versionString));
		} catch (FileNotFoundException ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	public static void setLogger(Logger loggerToUse) {
		ConfigUtil.logger = loggerToUse;
	}
	
	/**
	 * Loads a fresh Properties object on each call from the path chosen by
	 * getPersistencePropertiesFile; the stream is closed in finally and close failures are
	 * ignored.
	 */
	public static Properties getPersistenceProperties() {
		FileInputStream fis = null;
        try {
            fis = new FileInputStream(ConfigUtil.getPersistencePropertiesFile());
            Properties retVal = new Properties();
             retVal.load(fis);
             return (retVal);
        } catch (FileNotFoundException ex) {
            logger.error("caught FileNotFoundException:" + ex, ex);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
        	logger.error("caught IOException:" + ex, ex);
            throw new RuntimeException(ex);
        } finally {
        	try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignored) {
				// no-op
			}
        }
	}
	
	/**
	 * Get the home LDU id of this machine, taken from the MY_LDUID environment variable,
	 * system property, or cis.properties file (in that order).
	 * 
	 * @return home LDU id of this machine
	 */
	static String getConfigHomeLDU() {
		// Lookup order is environment variable, then system property, then the MY_LDUID key in
		// cis.properties; the result is null if that key is absent from the file.
		final String lduVar = "MY_LDUID";
		String homeldu = null;
		Map<String, String> env = System.getenv();
		homeldu = env.get(lduVar);
		if (homeldu == null) {
			// try to find it from system properties
			homeldu = System.getProperty(lduVar);
		}
		if (homeldu != null) {
			logger.debug("use " + lduVar + " environment (or system) variable:" + homeldu);
			return (homeldu);
		}
		
		Properties prop = new Properties();
		FileInputStream fis = null;
		try {
			// Only reached when neither variable is set; a missing file throws RuntimeException
			// rather than returning null.
			fis = new FileInputStream(ConfigUtil.getAliveBase() + File.separator + "user" + File.separator + "conf" + File.separator + "cis.properties");
			prop.load(fis);
			homeldu = prop.getProperty("MY_LDUID");
		} catch (FileNotFoundException ex) {
			logger.error("caught an error:" + ex, ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			logger.error("caught an error:" + ex, ex);
			throw new RuntimeException(ex);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignored) {
				// no-op
			}
		}
		logger.debug("get home ldu:" + homeldu);
		return (homeldu);
	}
	
	public static String getLocalHostName() {
		// Returns the IP address text of the address CommonUtils picks, not a host name, and falls
		// back to the literal localhost when it returns null.
		InetAddress localAddr = CommonUtils.getIpAddress();
		if (localAddr == null) {
			return "localhost";
		} else {
			return (localAddr.getHostAddress());
		}
		
	}
}
