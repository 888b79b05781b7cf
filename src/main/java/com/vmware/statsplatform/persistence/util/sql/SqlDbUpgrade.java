/*
 * Command-line entry point for the SQL database upgrade. It sets up file logging, builds a Spring
 * context from an XML file under ALIVE_BASE, fetches the upgradeActionExecutorManager bean and
 * exits the JVM with the code that bean returns. The static block runs when the class loads, so
 * the log file is attached before main logs anything.
 */
package com.vmware.statsplatform.persistence.util.sql;

import com.vmware.statsplatform.persistence.ConfigUtil;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SqlDbUpgrade {

   private static final Logger logger = Logger.getLogger(SqlDbUpgrade.class);

   private static final String ALIVE_BASE = ConfigUtil.getAliveBase();

   static {
      // The appender writes sqldbupgrade.log under ALIVE_BASE, truncating it on each run because
      // append is false, and rolls it at 10MB with up to 10 backups.
      String logFile = ALIVE_BASE + File.separator + "user" + File.separator + "log" + File.separator + "sqldbupgrade.log";
      RollingFileAppender fa = new RollingFileAppender();
      fa.setName("FileLogger");
      fa.setFile(logFile);
      fa.setLayout(new PatternLayout("%d %-5p [%t] %c.%M - %m%n"));
      fa.setThreshold(Level.DEBUG);
      fa.setAppend(false);
      fa.setMaxBackupIndex(10);
      fa.setMaxFileSize("10MB");
      // activateOptions opens the file with the settings above; attaching the appender to the root
      // logger sends every class's log output to it.
      fa.activateOptions();
      Logger.getRootLogger().addAppender(fa);
   }

   public static void main(String[] args) {
      logger.info("Sql database upgrade started");
      if ((ALIVE_BASE == null) || (ALIVE_BASE.isEmpty())) {
         logger.error("ALIVE_BASE is not set");
         System.exit(-1);
      }

      ConfigurableApplicationContext ctx = null;
      int code = 0;
      try {
         // The "file:" prefix makes Spring load this XML from the file system even though the
         // context class is ClassPathXmlApplicationContext.
         String springConfigFile = "file:" + ALIVE_BASE + File.separator + "user" + File.separator + "conf" + File.separator + "persistence"
            + File.separator + "spring-sql-dbupgrade.xml";
         ctx = new ClassPathXmlApplicationContext(springConfigFile);
         UpgradeActionExecutorManager upgradeActionExecutorManager = (UpgradeActionExecutorManager) ctx.getBean("upgradeActionExecutorManager");
         code = upgradeActionExecutorManager.execute();
         logger.info("Sql database upgrade finished");

      } catch (Throwable t) {
         // Any Throwable, including a context startup failure, becomes exit code -1.
         logger.error("Sql database upgrade failed with error: " + t.getMessage(), t);
         code = -1;
      } finally {
         // Closing the context before System.exit runs its bean shutdown callbacks on both success
         // and failure.
         if (ctx != null) {
            ctx.close();
         }
      }

      System.exit(code);
   }
}
