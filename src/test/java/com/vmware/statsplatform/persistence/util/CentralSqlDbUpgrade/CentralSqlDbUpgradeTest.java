package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.util.UpgradeProgram;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CentralSqlDbUpgrade with its role argument through the persistence Spring files of the
 * project's ALIVE_BASE tree, on the central database they name (repl.jdbc.url); the build found
 * there is put back afterwards.
 */
public class CentralSqlDbUpgradeTest {

   private static final String AUDIT = "central_sql_dbupgrade_summary.txt";
   private static final Map<String, String> NONE = Collections.emptyMap();

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void upgradesTheCentralDatabaseToDbVersion() throws Exception {
      File storage = tmp.getRoot();
      int buildBefore = getBuild();
      try {
         // the build SqlDbUpgrade leaves (dbupgrade/sqldb)
         setBuild(3);

         UpgradeProgram.Result result = UpgradeProgram.run(CentralSqlDbUpgrade.class, NONE, storage,
                  "adminRoleEnabled,dataRoleEnabled");

         String audit = UpgradeProgram.audit(storage, AUDIT);
         assertEquals(result.output + audit, 0, result.exitCode);
         // DBVERSION of dbupgrade/centralSQLdb
         assertEquals(5, getBuild());
         assertTrue(audit, audit.contains("targetVersion=5 , currentDBVersion=3"));
         assertTrue(audit, audit.contains("Successfully ran upgrade script: "
                  + JavaNoOpUpgrader.class.getName()));
         assertTrue(audit, audit.contains("Successfully ran upgrade script: postgres/5_build_comment.sql"));
         assertTrue(audit, audit.contains("done with xdb upgrade exitStatus=0"));
         try (Connection c = UpgradeProgram.connectCentral();
                  ResultSet rs = c.createStatement().executeQuery(
                           "SELECT col_description(attrelid, attnum) FROM pg_attribute"
                                    + " WHERE attrelid = 'version'::regclass AND attname = 'build'")) {
            rs.next();
            assertEquals("Last upgrade script applied", rs.getString(1));
         }
      } finally {
         setBuild(buildBefore);
      }
   }

   @Test
   public void exitsWithOneOnTwoArguments() throws Exception {
      File storage = tmp.getRoot();

      UpgradeProgram.Result result = UpgradeProgram.run(CentralSqlDbUpgrade.class, NONE, storage,
               "adminRoleEnabled", "dataRoleEnabled");

      assertEquals(result.output, 1, result.exitCode);
      assertTrue(result.output, result.output.contains("Invalid arguments"));
      assertTrue(UpgradeProgram.audit(storage, AUDIT), !UpgradeProgram.audit(storage, AUDIT).contains("done with"));
   }

   private static int getBuild() throws Exception {
      try (Connection c = UpgradeProgram.connectCentral();
               ResultSet rs = c.createStatement().executeQuery("SELECT build FROM version WHERE major = 1 AND minor = 0")) {
         rs.next();
         return rs.getInt(1);
      }
   }

   private static void setBuild(int build) throws Exception {
      try (Connection c = UpgradeProgram.connectCentral();
               PreparedStatement ps = c.prepareStatement("UPDATE version SET build = ? WHERE major = 1 AND minor = 0")) {
         ps.setInt(1, build);
         ps.executeUpdate();
      }
   }
}
