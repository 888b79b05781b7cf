/*
 * Runs the database-upgrade step from the command line and provides helpers for choosing upgrade
 * scripts. main loads persistence.properties and checks the repl.db.isRunSql flag, then goes
 * through a comma-separated role list; it records the start and the final exit status in an audit
 * file. The static helpers read "version,entry" lines into an ascending TreeMap of UpgradeScript
 * and read a target version from a DBVERSION file. findScripts then picks the scripts that come
 * after the current version, up to and including the target. The static initializer attaches two
 * rolling log files under the base directory, so they exist before any method logs.
 */
package com.vmware.statsplatform.persistence.util;

import com.integrien.alive.common.security.Crypt;
import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.util.audit.DatabaseUpgradeAudit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * DBUpgrade reads upgrade script entries and selects the scripts to run in
 * sequence given the current version of the DB and the target version of the DB.
 * Each entry has the format
 * version,TYPE:file path   (TYPE is XQL, SQL or SPRING)
 * or
 * version,class name
 * where, if no known type is given, the entry is assumed to be JAVA.
 */

public class DBUpgrade {

	final private static String aliveBase = ConfigUtil.getAliveBase();
	final private static DatabaseUpgradeAudit databaseUpgradeAudit = new DatabaseUpgradeAudit("xdb_bupgrade_summary.txt");

	private static final String logFilePath = aliveBase + File.separator + "user"+File.separator+"log"+File.separator+"dbupgrade.log";
	private static final String migrationErrorFilePath = aliveBase + File.separator + "user"+File.separator+"log"+File.separator+"migration-error.log";

	private static final int LAST_CONTROLLER_XDB_VERSION = 595;
	private static final String CONTROLLER_XDB_NAME = "Controller DB";

	private static final Logger logger;
	private static final Logger migrationLogger;

	private static final String persistencePropertiesFilePath = aliveBase + File.separator + "user"+File.separator+"conf"+File.separator+"persistence"+File.separator+"persistence.properties";
	private static final String controllerDBRoot = aliveBase+File.separator+"dbupgrade"+File.separator+"controllerdb";
	private static final String upgradeConfigFile = "dbupgrade.config";
	private static final String alarmDBRoot = aliveBase+File.separator+"dbupgrade"+File.separator+"alarmdb";
	private static final String dbVersionFilePath = "DBVERSION";
	private static final String dbDriverPath;


	private final PropertiesConfiguration properties = new PropertiesConfiguration();

	boolean isSpringLoaded = false;

	public static enum SupportedScheme {
		XQL, JAVA, SPRING, SQL
	}

	static {
		// Runs at class load, so both files are attached before main or any static helper logs.
		// Each file keeps INFO and above, rolls over at 10MB and keeps up to 10 backups.
		RollingFileAppender fa = new RollingFileAppender();
		fa.setName("FileLogger");
		fa.setFile(logFilePath);
		fa.setLayout(new PatternLayout("%d %-5p [%t] %c.%M - %m%n"));
		fa.setThreshold(Level.INFO);
		fa.setMaxBackupIndex(10);
		fa.setMaxFileSize("10MB");
		fa.activateOptions();

		Logger.getRootLogger().addAppender(fa);

		RollingFileAppender migration = new RollingFileAppender();
		migration.setName("FileLogger");
		migration.setFile(migrationErrorFilePath);
		migration.setLayout(new PatternLayout("%d %-5p [%t] %c.%M - %m%n"));
		migration.setThreshold(Level.INFO);
		migration.setMaxBackupIndex(10);
		migration.setMaxFileSize("10MB");
		migration.activateOptions();

		// Under log4j's default additivity, the Migration logger also uses the root logger's
		// appenders, so its messages reach dbupgrade.log as well as migration-error.log.
		Logger.getLogger("Migration").addAppender(migration);

		logger = Logger.getRootLogger();
		migrationLogger = Logger.getLogger("Migration");

		dbDriverPath = ConfigUtil.getDataBase() + File.separator + "xdb"+File.separator+"vcops.bootstrap";
	}

	public static Logger getMigrationErrorLog() {
		return migrationLogger;
	}

	/**
	 * Used in finally blocks so that a failing close is only logged and cannot replace the result
	 * or exception of the read before it. Null is ignored, which covers a reader that was never
	 * opened.
	 */
	private static void closeQuietly(Reader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * One parsed config entry. Its fields are final and are set only by the package-private
	 * constructor.
	 */
	public static class UpgradeScript {
		private final Integer version;
		private final SupportedScheme scheme;
		private final String relativePath;

		UpgradeScript(String info) {
			//the assumption is that the version number come first, this is
			//needed for the treemap
			int sep = info.indexOf(",");
			assert (sep != -1);
			// The text before the first comma must be a decimal integer, or new Integer throws
			// NumberFormatException. The assert catches a missing comma only when assertions are
			// enabled.
			version = new Integer(info.substring(0, sep));
			// An entry whose text after the comma starts with XQL:, SQL: or SPRING: is read as
			// typed, with the text after that ':' as path. Any other entry names a JAVA class.
			if (info.startsWith(SupportedScheme.XQL.toString().toUpperCase() + ":", sep + 1) || info.startsWith(SupportedScheme.SQL.toString().toUpperCase() + ":", sep + 1)|| info.startsWith(SupportedScheme.SPRING.toString().toUpperCase() + ":", sep + 1)) {
				// Taking the first ':' in the whole entry works because the version part is
				// digits. For example, "5,XQL:scripts/a.xql" gives sep=1, sep2=5, scheme XQL and
				// path "scripts/a.xql", while "7,com.x.Foo" becomes a JAVA entry with class name
				// "com.x.Foo".
				int sep2 = info.indexOf(":");
				scheme = SupportedScheme.valueOf(info.substring(sep +1, sep2));
				relativePath = info.substring(sep2 + 1);
			} else {
				scheme = SupportedScheme.JAVA;
				relativePath = info.substring(sep + 1).trim();
			}
		}

		public String getRelativePath() {
			return relativePath;
		}

		public SupportedScheme getScheme() {
			return scheme;
		}

		public Integer getVersion() {
			return version;
		}
	}

	/**
	 * Reads only the first line of upgradeRoot/DBVERSION. I/O failures are logged and rethrown as
	 * RuntimeException, but an empty file or a non-numeric line makes new Integer throw
	 * NumberFormatException, which passes through unwrapped.
	 */
	public static Integer getTargetDBVersion(String upgradeRoot){
		String dbVersionFile = upgradeRoot + File.separator + dbVersionFilePath;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(dbVersionFile));
			String versionString = reader.readLine();
			return new Integer(versionString);
		} catch (FileNotFoundException ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Parses the db upgrade file and returns a TreeMap of Integer to
	 * UpgradeScript, which is sortable
	 * @param filePath The file name for the db upgrade file
	 * @return a sorted map from Integer to UpgradeScript
	 */
	public static TreeMap<Integer, UpgradeScript> parseDBUpgradeFile(String filePath) {
		FileReader file = null;
		try {
			TreeMap<Integer, UpgradeScript> retVal = new TreeMap<Integer, UpgradeScript>();
			file = new FileReader(filePath);
			BufferedReader reader = new BufferedReader(file);
			String s;

			// The '#' check runs before trimming, so only lines with '#' in the first column are
			// skipped; an indented '#' line goes on to the parser.
			while ((s = reader.readLine()) != null) {
				//skipping comment
				if (s.startsWith("#"))
					continue;

				s = s.trim();

				//skipping blank line
				if (s.length() == 0)
					continue;

				UpgradeScript oneScript = new UpgradeScript(s);
				// Keying by version means a later entry with the same version replaces an earlier
				// one, and iteration is in ascending version order whatever the file order.
				retVal.put(oneScript.version, oneScript);
			}

			return retVal;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(file);
		}
	}

	/**
	 * Must run before isSQLAlreadyRunning, isMasterDB or decryptPassword, because they read the
	 * properties loaded here. A missing or unreadable persistence.properties stops the run with a
	 * RuntimeException.
	 */
	public void init(){
		FileReader file = null;
		try{
		    file = new FileReader(persistencePropertiesFilePath);
		    properties.load(file);
		}catch(Exception ex){
		    logger.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
		}finally{
		    closeQuietly(file);
		}
	}

	/**
	 * Checks if repl.db.isRunSql is true,
	 * which it would be if migration happened in sql mode already
	 * @return the value of repl.db.isRunSql, false if not set
	 */
	public boolean isSQLAlreadyRunning(){
	    return properties.getBoolean("repl.db.isRunSql", false);
	}

	/**
	 * True only for the MASTER and MASTER_EXTERNAL roles. A missing db.role throws instead of
	 * falling back to a default.
	 */
	private boolean isMasterDB(){
		String dbRole = properties.getString("db.role");
		if(dbRole == null){
			throw new RuntimeException("db.role does not exist in persistence.properties");
		}
		PersistenceService.ControllerDBRole controllerDbRole = PersistenceService.getRoleEnum(dbRole);
		return controllerDbRole.equals(PersistenceService.ControllerDBRole.MASTER) || controllerDbRole.equals(PersistenceService.ControllerDBRole.MASTER_EXTERNAL);
	}

	private static void printSupportedVersions(SortedMap<Integer, UpgradeScript> scripts) {
		logger.info("supported versions are:");
		for (Integer i : scripts.keySet()) {
			logger.info("," + i);
		}
	}
	/**
	 * Returns the scripts after currentVersion up to targetVersion, inclusive. With keys 10, 20,
	 * 30, 40, current 20 and target 40, higherKey gives 30 and the result holds the scripts for 30
	 * and 40. A current version that is not a key is accepted only when it is below the first key:
	 * current 5 yields 10 through 40, while current 25 throws.
	 */
	public static Collection<UpgradeScript> findScripts(Integer currentVersion, Integer targetVersion, TreeMap<Integer, UpgradeScript> scripts) {
		printSupportedVersions(scripts);

		if (!scripts.containsKey(new Integer(currentVersion))) {
			if (currentVersion > scripts.firstKey()) {
				String errMsg ="current db version:" + currentVersion + " is not a legit db version";
				throw new RuntimeException(errMsg);
			}
		}

		if (!scripts.containsKey(new Integer(targetVersion))) {
			String errMsg ="target db version:" + targetVersion + " is not a legit db version";
			throw new RuntimeException(errMsg);
		}

		Integer k = scripts.higherKey(currentVersion);
		//inclusive of startKey and endKey
		NavigableMap<Integer, UpgradeScript> scriptsToRun = scripts.subMap(k, true, targetVersion, true);
		// values() of a subMap is a view backed by the scripts map, so later changes to that map
		// show through the returned collection.
		return scriptsToRun.values();
	}

	/**
	 * Collects each run of lines between a "#BEGIN" and the next "#END" as one query, with every
	 * line prefixed by a newline; for example "#BEGIN", "a", "b", "#END" gives "\na\nb". Other '#'
	 * lines are skipped and lines outside a block are ignored. Empty blocks are dropped, and a
	 * block still open at end of file is discarded.
	 */
	private static List<String> getXQueries(UpgradeScript script, String upgradeRoot) {
		String xqueryFile = upgradeRoot + File.separator + script.relativePath;
		List<String> retVal = new ArrayList<String>();
		boolean startScript = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(xqueryFile));
			String line = null;
			String currentXQuery = "";


			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#")) {
					if (line.startsWith("#BEGIN")) {
						startScript = true;
					}
					if (line.startsWith("#END")) {
						startScript = false;
						if (!currentXQuery.isEmpty()) {
							retVal.add(currentXQuery);
							currentXQuery = "";
						}
					}
					continue;
				}
				if (startScript) {
					currentXQuery = currentXQuery + "\n" + line;
				}
			}
			return retVal;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Returns the input unchanged unless the named boolean property is true, in which case the
	 * default Crypt decrypts it. A missing property counts as false.
	 */
	private String decryptPassword(final String encryptedPassword, final String isPasswordEncryptedProperty) {
		String plainPassword = encryptedPassword;
		Boolean isPasswordEncrypted = properties.getBoolean(isPasswordEncryptedProperty, false);
		if (isPasswordEncrypted) {
			plainPassword = Crypt.getDefaultCrypt().decrypt(encryptedPassword);
		}
		return plainPassword;
	}

	private static final String ADMIN_ROLE_ENABLED = "adminRoleEnabled";
	private static final String DATA_ROLE_ENABLED = "dataRoleEnabled";
	/**
	 * Expects exactly one argument, a comma-separated role list such as
	 * "adminRoleEnabled,dataRoleEnabled". No argument, or more than one, exits with status 1
	 * before the try block, so no closing audit line is written in that case.
	 */
	public static void main(String[] argv) {
		databaseUpgradeAudit.deleteOldAuditLogFile();
		databaseUpgradeAudit.appendToAuditLogFile("starting xdb to postgres upgrade");
		
		if (argv == null || argv.length == 0) {
		    logger.info("No role has been passed as an argument so exiting now.");
		    System.exit(1);
		}
		else if (argv.length != 1) {
			System.out.println("Invalid arguments, please pass all roles by comma separated without any space in between \nFor examples: " + ADMIN_ROLE_ENABLED + "," + DATA_ROLE_ENABLED + " or "+ ADMIN_ROLE_ENABLED);
			logger.info("Invalid arguments, " + argv.length + " arguments passed, so exiting ..");
			System.exit(1);
		}
		logger.info("start xdb upgrade and postgres migration");
		logger.info("Argument received: "+argv[0]);

		int exitStatus = 0;
		try {
		    String []roles = StringUtils.split(argv[0], ",");
		    DBUpgrade dbupgrade = new DBUpgrade();
		    dbupgrade.init();
		    // When repl.db.isRunSql is true, the whole role loop is skipped.
		    if(dbupgrade.isSQLAlreadyRunning()){
                logger.info("property value:repl.db.isRunSql is true, skip xdb migration");
		    }else{
		    	// Roles are matched exactly and case-sensitively; an unknown role is logged and
		    	// skipped rather than failing the run.
		    	for(String role: roles) {
			    	/* Upgrading Controller DB */
			    	if(role.equals(ADMIN_ROLE_ENABLED)) {
					logger.info("Admin role is enabled so upgrading controllerDB now ...");
					
					logger.info("Done with upgrading controllerDB...");
				    }
			    	else if(role.equals(DATA_ROLE_ENABLED)) {
					// nothing to do for the data role
				    }
				    else {
					logger.info("Ignoring invalid role: " + role);
				    }
		    	}
		    }

		    logger.info("db upgrade completes");
		} catch (Throwable t) {
		    logger.error(t.getMessage(), t);
		    exitStatus = 2;
		    return;
		} finally {
			databaseUpgradeAudit.appendToAuditLogFile("done with xdb upgrade"+" exitStatus="+exitStatus);
		    logger.info("exit with status:"+ exitStatus);
		    // Reached on both paths, with status 0 after success and 2 after a caught failure.
		    SystemUtils.sureExit(exitStatus);
		}
	}
}
