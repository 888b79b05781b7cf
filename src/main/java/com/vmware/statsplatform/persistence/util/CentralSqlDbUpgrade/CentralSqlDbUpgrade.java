/*
 * Command-line tool that raises the build number of the central SQL database to the target version
 * defined under the dbupgrade/centralSQLdb directory. main checks the role argument and, for the
 * admin role, calls upgradeControllerDB. That method initializes Spring and the DAO, reads the
 * current and target versions, then validates and runs each selected script in turn. A SQL script
 * runs together with its version update in one transaction. A Java script is loaded by class name,
 * given the Spring context and run, and the version is then updated in its own transaction.
 * Progress goes to a rolling log file and to an audit summary file.
 */
package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.IUUIDConverter;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.util.DBUpgrade;
import com.vmware.statsplatform.persistence.util.DBUpgrade.SupportedScheme;
import com.vmware.statsplatform.persistence.util.DBUpgrade.UpgradeScript;
import com.vmware.statsplatform.persistence.util.SystemUtils;
import com.vmware.statsplatform.persistence.util.audit.DatabaseUpgradeAudit;
import com.vmware.statsplatform.persistence.util.sql.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class CentralSqlDbUpgrade {

   private final static String aliveBase = ConfigUtil.getAliveBase();
   private static final DatabaseUpgradeAudit databaseUpgradeAudit = new DatabaseUpgradeAudit(
            "central_sql_dbupgrade_summary.txt");

   private static final String logFilePath = aliveBase + File.separator
            + "user" + File.separator + "log"
            + File.separator + "centralsqldbupgrade.log";

   static {
      
		// Attaches a rolling file appender to the root logger when the class loads, so every
		// logger writes INFO and above to centralsqldbupgrade.log, keeping ten 10MB backups.
		// Static initializers run in source order, so logFilePath must be assigned above this
		// block.
		RollingFileAppender fa = new RollingFileAppender();
		fa.setName("FileLogger");
		fa.setFile(logFilePath);
		fa.setLayout(new PatternLayout("%d %-5p [%t] %c.%M - %m%n"));
		fa.setThreshold(Level.INFO);
		fa.setMaxBackupIndex(10);
		fa.setMaxFileSize("10MB");
		fa.activateOptions();
		Logger.getRootLogger().addAppender(fa);
   }
   /**
    * This is the root logger itself, so messages go to the file appender above as well as to any
    * appenders configured elsewhere.
    */
   static final Logger logger = Logger.getRootLogger();

   private static final String ADMIN_ROLE_ENABLED = "adminRoleEnabled";
   private static final String DATA_ROLE_ENABLED = "dataRoleEnabled";

   private static final String persistencePropertiesFilePath = aliveBase + File.separator + "user"
         + File.separator + "conf" + File.separator + "persistence"
         + File.separator + "persistence.properties";

   /**
    * Filled by init from persistence.properties and handed to PersistenceService to find extra
    * Spring config files.
    */
   private final PropertiesConfiguration properties = new PropertiesConfiguration();
   private static final String centralDBRoot = aliveBase + File.separator + "dbupgrade"
         + File.separator + "centralSQLdb";
   private static final String upgradeConfigFile = "dbupgrade.config";

   // major and minor of the row in the version table that holds the build
   final static int major = 1;
   final static int minor = 0;

   /**
    * Both stay null until init runs; every transaction helper and version query needs init to have
    * been called first.
    */
   private DataSourceTransactionManager txnManager = null;
   private DBVersionDao dao = null;

   /**
    * init db connections and helpers
    */
   private void init() {
      try {
         // try-with-resources closes the reader; a missing or unreadable file throws and is
         // rethrown as a RuntimeException below.
         try (FileReader reader = new FileReader(persistencePropertiesFilePath)) {
            properties.load(reader);
         }
         List<String> springFiles = new ArrayList<String>();
         // The default Spring config is loaded first, then any files PersistenceService lists; a
         // null list means only the default is loaded.
         springFiles.add(ConfigUtil.getDefaultSpringConfigFile());
         List<String> otherSpringFiles = PersistenceService.getSpringFilesToLoad(properties);
         if (otherSpringFiles != null) springFiles.addAll(otherSpringFiles);
         SpringService.init(springFiles.toArray(new String[springFiles.size()]));
         txnManager = SpringService.getInstance().getBean("mainTxnManager",
                  DataSourceTransactionManager.class);

         IUUIDConverter converter = SpringService.getInstance().getBean("uuidConverter",
                  IUUIDConverter.class);
         JdbcTemplate template = SpringService.getInstance().getBean("mainjdbcTemplate", JdbcTemplate.class);
         // The DAO is built by hand rather than taken from Spring, so its converter and
         // JdbcTemplate are set here.
         dao = new DBVersionDao();
         dao.setConverter(converter);
         dao.setJdbcTemplate(template);
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
         throw new RuntimeException(ex);
      }
   }

   /**
    * PROPAGATION_REQUIRED joins a transaction already bound to the thread or starts a new one;
    * each caller pairs it with one commit or rollback.
    */
   protected TransactionStatus getDefaultTransaction() {
      return txnManager.getTransaction(new DefaultTransactionDefinition(
               TransactionDefinition.PROPAGATION_REQUIRED));
   }

   /**
    * Exceptions from rollback are swallowed so the caller's rethrow carries the original failure.
    * A null status, which means getTransaction itself failed, is skipped.
    */
   protected void rollback(TransactionStatus st) {
      try {
         if (st != null) txnManager.rollback(st);
      } catch (Throwable e) {
         // ignore the potential exception during rollback
      }
   }

   /**
    * Unlike rollback, a null status is treated as an error here, since there is nothing to commit.
    */
   protected void commit(TransactionStatus st) {
      if (st == null) {
         throw new RuntimeException("null TransactionStatus");
      }
      txnManager.commit(st);
   }

   /**
    * Reads the build in a short transaction committed straight after the read. The DAO's int is
    * boxed, so the result is never null.
    */
   private Integer getCurrentDBVersion() {
      TransactionStatus st = getDefaultTransaction();
      try {
         Integer retVal = dao.getCurrentDBVersion(major, minor);
         commit(st);
         return retVal;
      } catch (Exception ex) {
         logger.error("error:", ex);
         rollback(st);
         throw new RuntimeException(ex);
      }
   }


   /**
    * validate the scripts
    */
   private void validateScripts(Collection<UpgradeScript> scripts) {
      // Checks every script before any runs, so a bad entry aborts with nothing executed. Java
      // entries must name a loadable class implementing ICentralDBJavaUpgrader, SQL entries must
      // name an existing file under centralDBRoot, and any other scheme fails.
      for (UpgradeScript oneScript : scripts) {
         if (oneScript.getScheme().equals(SupportedScheme.JAVA)) {
            try {
               // for java, real path is really class name
               Class<?> clazz = Class.forName(oneScript.getRelativePath());
               if (!ICentralDBJavaUpgrader.class.isAssignableFrom(clazz)) {
                  logger.error("upgrade impl:" + oneScript.getRelativePath()
                           + " does not implement ICentralDBJavaUpgrader interface");
                  throw new RuntimeException(
                           "upgrade impl should implement ICentralDBJavaUpgrader");
               }
            } catch (ClassNotFoundException ex) {
               logger.error("error:", ex);
               throw new RuntimeException(ex);
            }
         } else if (oneScript.getScheme().equals(SupportedScheme.SQL)) {
            // Only existence is checked here; content is read later in processSQL.
            String fullPath = centralDBRoot + File.separator + oneScript.getRelativePath();
            File file = new File(fullPath);
            if (!file.exists()) {
               throw new RuntimeException("sql file:" + fullPath + " does not exist");
            }
         } else {
            throw new RuntimeException("unsupported scheme:" + oneScript.getScheme());
         }
      }
   }

   /**
    * Sends the file's whole trimmed text to JdbcTemplate.execute as one string. A null or blank
    * file is skipped with a warning, and the version is not advanced for that script.
    */
   private void processSQL(UpgradeScript script) {
      String fullPath = centralDBRoot + File.separator + script.getRelativePath();
      String query = null;
      try {
         query = FileUtil.readFile(fullPath);
         if (query == null) {
            // empty file
            logger.warn("Empty sql script: " + fullPath);
            return;
         }
         query = query.trim();
         if (query.isEmpty()) {
            logger.warn("Empty sql script: " + fullPath);
            return;
         }
      } catch (IOException ex) {
         logger.error("error:", ex);
         throw new RuntimeException(ex);
      }

      // execute sql file and update version in version table
      TransactionStatus st = null;
      try {
         // The script and the version update share one transaction that is committed only after
         // both succeed. On failure the version update is not committed, and the version stays at
         // the last committed value.
         st = getDefaultTransaction();
         dao.getJdbcTemplate().execute(query);
         logger.info("sql script is successful, now update db version to:" + script.getVersion());
         dao.updateDBVersion(major, minor, script.getVersion());
         commit(st);
      } catch (Exception ex) {
         logger.error("error:", ex);
         // this is called from upgrader framework; we are in upgrader and call
         // rollback is safe
         rollback(st);
         throw new RuntimeException(ex);
      }

   }

   /**
    * for java, we run java class one by one
    */
   private void processJAVA(UpgradeScript script) {
      int dbVersion = script.getVersion();
      ICentralDBJavaUpgrader upgrader = null;
      try {
         // Needs a public no-argument constructor; the cast holds because validateScripts already
         // checked the interface.
         upgrader = (ICentralDBJavaUpgrader) Class.forName(script.getRelativePath()).newInstance();
      } catch (Exception ex) {
         logger.error("error:", ex);
         throw new RuntimeException(ex);
      }

      // The context is set before upgrade(), which may depend on it, as JavaNoOpUpgrader does.
      upgrader.setUpgradeApplicationContext(SpringService.getInstance().getSpringContext());
      // Runs outside any transaction opened here; if it throws, the exception propagates and the
      // version is left unchanged.
      upgrader.upgrade();

      // update the version in version table
      logger.info("upgrader is successful, now update db version to:" + dbVersion);
      TransactionStatus st = null;
      try {
         st = getDefaultTransaction();
         dao.updateDBVersion(major, minor, dbVersion);
         commit(st);
      } catch (Exception ex) {
         logger.error("error:", ex);
         // this is called from upgrader framework; we are in upgrader and call
         // rollback is safe
         rollback(st);
         throw new RuntimeException(ex);
      }
   }

   /**
    * upgrade controllerDB
    */
   private void upgradeControllerDB() {
      // init must come first because getCurrentDBVersion and the script processors use dao and
      // txnManager.
      init();

      // get the target db version
      Integer targetVersion = DBUpgrade.getTargetDBVersion(centralDBRoot);
      Integer currentDBVersion = getCurrentDBVersion();
      logger.info("current db version :" + currentDBVersion + ", target:"
               + targetVersion);
      databaseUpgradeAudit.appendToAuditLogFile("targetVersion=" + targetVersion
            + " , currentDBVersion=" + currentDBVersion);

      // Example: current 7 and target 7 returns with no work, current 7 and target 5 throws, and
      // current 5 and target 7 goes on to run scripts.
      if (currentDBVersion.equals(targetVersion)) {
         logger.info("There is no need for upgrading ");
         return;
      } else if (targetVersion < currentDBVersion) {
         String errMsg = "target version:" + targetVersion
                  + " is less than current version:" + currentDBVersion;
         throw new RuntimeException(errMsg);
      }

      // findScripts picks from this map the scripts that lead from currentDBVersion to
      // targetVersion.
      TreeMap<Integer, UpgradeScript> dbConfigMap = DBUpgrade
               .parseDBUpgradeFile(centralDBRoot + File.separator + upgradeConfigFile);

      Collection<UpgradeScript> scripts = DBUpgrade.findScripts(currentDBVersion,
               targetVersion, dbConfigMap);

      // validate the scripts
      validateScripts(scripts);
      
      // The planned script list is written to the audit file before any script runs.
      List<String> scriptNames = new ArrayList<String>();
      for(UpgradeScript script: scripts){
          scriptNames.add(script.getRelativePath() + ",version=" + script.getVersion());
      }
      databaseUpgradeAudit.appendToAuditLogFile("upgrade scripts to be run: " + scriptNames);
      
      // now process the scripts
      for (UpgradeScript oneScript : scripts) {
         
         databaseUpgradeAudit.appendToAuditLogFile("Running upgrade script: "
               + oneScript.getRelativePath() + " ,version=" + oneScript.getVersion());
         // After validateScripts only JAVA and SQL remain. Each script updates the version itself,
         // so an exception stops the loop with the version at the last script that committed.
         if (oneScript.getScheme().equals(SupportedScheme.JAVA)) {
            processJAVA(oneScript);
         } else if (oneScript.getScheme().equals(SupportedScheme.SQL)) {
            processSQL(oneScript);
         }
         databaseUpgradeAudit.appendToAuditLogFile("Successfully ran upgrade script: "
               + oneScript.getRelativePath());
      }
   }

   /**
    * @param argv
    *           the roles which are enabled separated by comma
    */
   public static void main(String[] argv) {

      // Removes the old audit file so the summary covers only this run.
      databaseUpgradeAudit.deleteOldAuditLogFile();
      
      databaseUpgradeAudit.appendToAuditLogFile("starting xdb to postgres upgrade");
      
      // Exit codes are 1 for missing or extra arguments, 0 when central SQL is disabled, 2 when
      // the upgrade throws, and 0 otherwise.
      if (argv == null || argv.length == 0) {
         logger.info("No role has been passed as an argument so exiting now.");
         System.exit(1);
      }
      // Roles must come as one comma-joined argument; passing two separate arguments is rejected.
      if (argv.length != 1) {

         System.out
                  .println("Invalid arguments, please pass all roles by comma separated without any space in between \nFor examples: "
                         + ADMIN_ROLE_ENABLED
                         + "," + DATA_ROLE_ENABLED + " or " + ADMIN_ROLE_ENABLED);
         logger.info("Invalid arguments, " + argv.length + " arguments passed, so exiting ..");
         System.exit(1);
      }

      logger.info("start central postgres db upgrade");
      logger.info("Argument received: " + argv[0]);

      // StringUtils.split treats adjacent commas as one separator and drops empty tokens, so
      // "adminRoleEnabled,,dataRoleEnabled" yields two roles.
      String roles[] = StringUtils.split(argv[0], ",");
      PersistenceService.loadPersistenceProps();
      // This exit happens before the try, so the Spring shutdown and the final audit line in the
      // finally block do not run on this path.
      if (!PersistenceService.isCentralDBSqlEnabled()) {
         logger.info("central postgres is disabled, skipping upgrade.");
         System.exit(0);
      }

      int exitCode = 0;
      try {
         CentralSqlDbUpgrade dbupgrade = new CentralSqlDbUpgrade();
         // Roles are handled in order; only adminRoleEnabled does work, and each occurrence of it
         // calls upgradeControllerDB. Unknown roles are logged and skipped.
         for (String role : roles) {
            if (role.equals(ADMIN_ROLE_ENABLED)) {
               logger.info("Admin role is enabled so upgrading controllerDB now ...");
               dbupgrade.upgradeControllerDB();
               logger.info("Done with upgrading controllerDB...");
            } else if (role.equals(DATA_ROLE_ENABLED)) {
               logger.info("Data role is enabled so skipping upgrade...");
            } else {
               logger.info("Ignoring invalid role: " + role);
            }
         }
      } catch (Throwable t) {
         // Any Throwable, including errors from class loading, is logged, written with its stack
         // trace to the audit file, and turned into exit code 2.
         logger.error(t.getMessage(),t);
         databaseUpgradeAudit.appendToAuditLogFile("exception when performing the upgrade reason="
                  + t.getMessage());
         databaseUpgradeAudit.appendToAuditLogFile(ExceptionUtils.getStackTrace(t));
         exitCode = 2;
      } finally {
         // Spring is shut down whether or not the upgrade worked; a failure here is only logged
         // and leaves exitCode unchanged.
         try {
            if (SpringService.getInstance() != null){
               SpringService.getInstance().shutdown();
            }
            
         } catch (Throwable ex) {
            logger.error("caught an exception shutting down spring.", ex);
         }
         logger.info("exit with status:" + exitCode);
         databaseUpgradeAudit.appendToAuditLogFile("done with xdb upgrade exitStatus="
                  + exitCode);
         SystemUtils.sureExit(exitCode);
      }

   }
}
