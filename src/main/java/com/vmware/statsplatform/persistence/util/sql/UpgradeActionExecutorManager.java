/*
 * Runs the SQL database upgrade described by the config file under ALIVE_BASE. execute loads the
 * config and makes sure the schema has a version table, rebuilding it with psql scripts when it is
 * missing except on Windows. It then reads the current build from that table and, when the config
 * lists a higher version, runs every later action in ascending version order. Each action's steps
 * and its version-row update run inside one TransactionTemplate callback, so the stored build
 * advances one action at a time. The ConfigFile is shared state: it must be loaded before any
 * version check, and its action list is sorted in place here.
 */
package com.vmware.statsplatform.persistence.util.sql;

import com.vmware.statsplatform.persistence.ConfigUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class UpgradeActionExecutorManager extends JdbcDaoSupport implements ApplicationContextAware, UpgradeActionExecutor {

    private static final String ALIVE_BASE = ConfigUtil.getAliveBase();

    /**
     * The config file and the SQL scripts both sit under ALIVE_BASE/dbupgrade/sqldb; SQL step
     * names resolve against its postgres subfolder.
     */
    private static final String DB_UPGRADE_PATH = ALIVE_BASE + File.separator + "dbupgrade" + File.separator + "sqldb";
    private static final String CONFIG_FILE = DB_UPGRADE_PATH + File.separator + "dbupgrade.config";
    private static final String SCRIPT_FOLDER = DB_UPGRADE_PATH + File.separator + "postgres";
    /**
     * The current build is kept in the single version row whose version_id is 1.
     */
    private static final String UPDATE_DB_VERSION = "update version set build = ? where version_id = 1";
    private static final String GET_DB_VERSION = "select build from version where version_id = 1";

    private static final Logger logger = Logger.getLogger(UpgradeActionExecutorManager.class);

    private ConfigFile configFile;
    
    private ApplicationContext applicationContext;
    
    /**
     * Counts tables named version in the public schema; isValidSchema treats a count above zero as
     * a usable schema.
     */
    private static final String CHECK_VALID_SCHEMA = "SELECT COUNT(*) FROM information_schema.tables " +
       " WHERE table_schema = 'public' AND table_name = 'version'";
    
    public UpgradeActionExecutorManager() { 
       configFile = new ConfigFile();
    }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext)
      throws BeansException {
      this.applicationContext = applicationContext;
   }

   @Override
   public int execute() {
      logger.info("SQL database upgrade started");
      try {
         if (ALIVE_BASE == null || ALIVE_BASE.isEmpty()) {
            logger.error("ALIVE_BASE is not set");
            return -1;
         }
         logger.info("Load config file: " + CONFIG_FILE);
         configFile.load(CONFIG_FILE);
         logger.info("Show upgrade actions:");
         for(UpgradeAction ua : configFile.getUpgradeActions()) {
            logger.info(ua.toString());
         }
         // The schema check comes before reading the version, because that query needs the version
         // table.
         validateSchema();
         int currentVersion = getCurrentVersion();
         logger.info("Current database version: " + currentVersion);
         if (!isUpgradeNeeded(currentVersion)) {
            logger.info("No upgrade needed, the database has the latest version");
            return 0;
         }
         List<UpgradeAction> upgradeActions = getUpgradeActions(currentVersion);
         upgradeDatabase(upgradeActions, currentVersion);
         logger.info("SQL database upgrade completed");
      return 0;
      } catch (Exception e) {
         logger.error("Upgrade failed", e);
         return -1;
      }
   }

   @Transactional(readOnly = true)
   private void validateSchema() {
     // On Windows the schema check is skipped altogether.
     if (SystemUtils.IS_OS_WINDOWS) {
        return;
     }

      logger.info("Validating schema...");
      if (isValidSchema()) {
         logger.info("Valid schema");
         return;
      }
      logger.info("Invalid schema, recreating it");
      try {
         String logFile = ALIVE_BASE + File.separator + "user" + File.separator + "log" + File.separator + "dbschema.log";
         File log = new File(logFile);
         // Three psql scripts run as the postgres user, each waited for before the next starts,
         // with output and errors appended to dbschema.log.
         ProcessBuilder pb = new ProcessBuilder("su", "-", "postgres", "-c", "/opt/vmware/vpostgres/current/bin/psql -U vcops "
            + "-d vcopsdb -f " + ALIVE_BASE + "/user/conf/persistence/vpostgres/create_alarm_schema.sql").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
         Process p = pb.start();
         int code = p.waitFor();
         pb = new ProcessBuilder("su", "-", "postgres", "-c", "/opt/vmware/vpostgres/current/bin/psql -U vcops "
            + "-d vcopsdb -f " + ALIVE_BASE + "/user/conf/persistence/vpostgres/create_historicaldb_schema.sql").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
         p = pb.start();
         code = p.waitFor();
         pb = new ProcessBuilder("su", "-", "postgres", "-c", "/opt/vmware/vpostgres/current/bin/psql -U vcops "
            + "-d vcopsdb -f " + ALIVE_BASE + "/user/conf/persistence/vpostgres/create_historicaldb_seed_data.sql").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
         p = pb.start();
         code = p.waitFor();
         // Success is judged by checking the schema again; the code logged below is the exit value
         // of the last script only.
         if (!isValidSchema()) {
            throw new RuntimeException("Invalid schema after upgrade");
         }
         logger.info("Recreated the schema successfully: " + code);
      } catch (Exception e) {
         logger.error("Failed to recreate the schema", e);
         throw new RuntimeException(e);
      }
   }
   
   @Transactional(readOnly = true)
   private boolean isValidSchema() {
      // queryForObject returns the COUNT as an Integer, which is unboxed for the comparison.
      return (getJdbcTemplate().queryForObject(CHECK_VALID_SCHEMA, Integer.class)) > 0;
   }
   
   @Transactional(readOnly = true)
   private int getCurrentVersion() {
      // Spring's queryForObject throws when the row is missing, and execute reports that as a
      // failure.
      return  getJdbcTemplate().queryForObject(GET_DB_VERSION, Integer.class);
   }
   
   /**
    * Compares the database build with the highest version in the config. With a config maximum of
    * 7, a build of 5 needs an upgrade, 7 does not, and 8 throws because the database is ahead of
    * the config.
    */
   private boolean isUpgradeNeeded(int currentVersion) {
      int upgradeVersion = configFile.getUpgradeVersion();
      if (currentVersion > upgradeVersion) {
         throw new RuntimeException("Invalid state, the database has a newer version than the upgrade");
      }
      return currentVersion < upgradeVersion;
   }
   
   private List<UpgradeAction> getUpgradeActions(int currentVersion) {
      List<UpgradeAction> allActions = configFile.getUpgradeActions();
      
      if (allActions.isEmpty()) {
         return Collections.emptyList();
      }
      
      // need to do the following:
      // 1. sort the versions
      // 2. find the index of the action with currentVersion
      // 3. take the sublist starting with the next element after (2)
      Collections.sort(allActions);
      // binarySearch relies on the sort above. With versions [3,5,7] and a current version of 5 it
      // finds index 1, and the sublist holds only 7. When the current version is absent, the
      // result is negative and the whole list is returned. The sublist is a view of ConfigFile's
      // own list.
      int currentVersionUpgradeActionIndex = Collections.binarySearch(allActions, new UpgradeAction(currentVersion));
      // need to upgrade all actions after currentVersion
      if (currentVersionUpgradeActionIndex > 0) {
         return allActions.subList(currentVersionUpgradeActionIndex + 1, allActions.size());
      }
      return allActions;
   }
   
   /**
    * Runs actions in list order while tracking the version reached so far, and skips any action at
    * or below it. For [4,4,6] from build 3, the first 4 runs and moves the build to 4, the second
    * 4 is skipped, and 6 runs.
    */
   private void upgradeDatabase(List<UpgradeAction> actions, int currentVersion) {
      if (actions == null || actions.isEmpty()) {
         logger.info("No upgrade actions to execute");
         return;
      }
      for (UpgradeAction action : actions) {
         if (action == null) {
            continue;
         }
         if (action.getVersion() <= currentVersion) {
            logger.warn("Ignoring an upgrade action with an older version than the database's: " + currentVersion
                  + ", action: " + action);
            continue;
         }
         try {
            logger.info("Upgrading to version: " + action.getVersion());
            currentVersion = executeSteps(action);
            logger.info("Upgraded to version: " + currentVersion);
         } catch (Exception e) {
            // The first failing action stops the loop; actions that already ran keep their version
            // update, since each finished its own callback.
            logger.error("Upgrade failed on action: " + action, e);
            throw new RuntimeException(e);
         }
      }
   }
   
   @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
   private int executeSteps(final UpgradeAction action) {
      // A new transaction manager is built over the same DataSource for each action. Transactional
      // actions get a new transaction, while non-transactional ones, which the parser makes from
      // cleanup lines, run with none.
      TransactionTemplate transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(getDataSource()));
      transactionTemplate.setPropagationBehavior(action.isTransactional() ? TransactionDefinition.PROPAGATION_REQUIRES_NEW : TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
      return transactionTemplate.execute(new TransactionCallback<Integer>() {
         @Override
         public Integer doInTransaction(TransactionStatus status) {
            int version = action.getVersion();
            try {
               // Steps run in config order. getConnection and getJdbcTemplate go through Spring's
               // DataSourceUtils, so within a transaction every step and the version update share
               // the connection that the template bound.
               List<Step> steps = action.getSteps();
               if (steps != null) {
                  for(Step step : steps) {
                     switch (step.getType()) {
                     case SQL:
                        executeSql(step.getAction());
                        break;
                     case JAVA:
                        executeJava(step.getAction());
                        break;
                     }
                  }
               }
               // The version row is updated only after all steps finish; when the action is
               // transactional, an exception rolls back the steps and this update together.
               updateDbVersion(version);
               return version;
            } catch (Exception e) {
               // Wrapping the exception in RuntimeException lets TransactionTemplate see the
               // failure and roll back before it rethrows.
               throw new RuntimeException(e);
            }
         }
      });
   }

   @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
   private void executeJava(String action) {
      logger.info("Executing java class: " + action);
      if (action == null || action.isEmpty()) {
         return;
      }
      Connection connection = null;
      try {
         connection = getConnection();
         Class <?> c = Class.forName(action);
         Constructor<?> ct = c.getConstructor(Connection.class);
         Object obj = ct.newInstance(connection);
         Method m = c.getMethod("execute");
         m.invoke(obj);
         logger.info("Executed java class: " + action);
      } catch (Exception e) {
         logger.error("Failed to execute java class: " + action, e);
         throw new RuntimeException(e);
      } finally {
         if (connection != null) {
            // releaseConnection leaves a transaction-bound connection open and closes one that was
            // obtained outside a transaction.
            releaseConnection(connection);
         }
      }
      
   }

   @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
   private void executeSql(String script) {
      String fullPath = SCRIPT_FOLDER + File.separator + script;
      logger.info("Executing sql script: " + fullPath);
      if (script == null || script.isEmpty()) {
         return;
      }
      try {
         String query = FileUtil.readFile(fullPath);
         if (query == null) {
            logger.warn("Empty sql script: " + fullPath);
            return;
         }
         query = query.trim();
         if (query.isEmpty()) {
            logger.warn("Empty sql script: " + fullPath);
            return;
         }
         executeQuery(query);
         logger.info("Executed sql script: " + fullPath);
      } catch (Exception e) {
         logger.error("Failed to execute sql script: " + fullPath, e);
         throw new RuntimeException(e);
      }
   }

   @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
   private void executeQuery(String query){
      Statement statement = null;
      ResultSet resultSet = null;
      Connection connection = null;
      try {
         connection = getConnection();
         statement = connection.createStatement();
         statement.execute(query);
         // Warnings raised by the statement are logged as a chain before being cleared.
         printAllWarningExceptions(statement.getWarnings());
         statement.clearWarnings();
         logger.info("Sql query executed successfully");
      } catch (SQLException e) {
         logger.error("Failed to execute sql query", e);
         // A SQLException may chain further exceptions, and all of them are logged before the
         // wrap.
         printAllErrorExceptions(e);
         throw new RuntimeException(e);
      } catch (Exception e) {
         logger.error("Failed to execute sql query", e);
         throw new RuntimeException(e);
      } finally {
         if (resultSet != null) {
            try {
               resultSet.close();
            } catch (Exception e) {}
         }
         // Close failures are swallowed so that they cannot replace the outcome of the statement.
         if (statement != null) {
            try {
               statement.close();
            } catch (Exception e) {}
         }
         if (connection != null) {
            releaseConnection(connection);
         }
      }
   }

   @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
   private void updateDbVersion(int version) {
      try {
         // A failed update is logged and rethrown, which fails the whole action.
         getJdbcTemplate().update(UPDATE_DB_VERSION, version);
      } catch (Exception e) {
         logger.error("Update Version failed", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Walks the getNextException chain, logging the SQL state, message and vendor error code of
    * each link.
    */
   private void printAllErrorExceptions(SQLException sqle) {
      while (sqle != null) {
         logger.error("SQLException : SQL state: "+ sqle.getSQLState() + " " + sqle.toString() + " ErrorCode: " + sqle.getErrorCode());
         sqle = sqle.getNextException();
      }
   }

   /**
    * getWarnings returns an SQLWarning, which is itself an SQLException, so the same chain walk is
    * used at warning level.
    */
   private void printAllWarningExceptions(SQLException sqle) {
      while (sqle != null) {
         logger.warn("SQLException : SQL state: "+ sqle.getSQLState() + " " + sqle.toString() + " ErrorCode: " + sqle.getErrorCode());
         sqle = sqle.getNextException();
      }
   }

}
