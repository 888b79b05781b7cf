/*
 * Each test runs SqlDbUpgrade through UpgradeProgram against a scratch database, which is created
 * before the test and dropped after it, with alarm.jdbc.url pointed at that database. The first
 * test seeds the schema and one alert row, then runs the upgrade. It checks the recorded build, a
 * table comment and the rewritten contributing_alarms JSON, and a second run must also exit 0. The
 * second test plants a version row with build 99 and expects exit 255, a log message and the row
 * left unchanged. The third builds its own ALIVE_BASE with one action of two SQL steps, the second
 * failing, and expects nothing of that action to remain.
 */
package com.vmware.statsplatform.persistence.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.util.UpgradeProgram;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SqlDbUpgrade on a scratch database through spring-sql-dbupgrade.xml and
 * ALIVE_BASE/dbupgrade/sqldb of the project.
 */
public class SqlDbUpgradeTest {

   /** A database of this run's own: other runs use the same server. */
   private static final String DB = "sqldbupgrade_" + UUID.randomUUID().toString().replace("-", "");
   /**
    * The property override handed to every run; the map cannot be changed, so a test that needs
    * more properties copies it first.
    */
   private static final Map<String, String> SCRATCH_URL =
            Collections.singletonMap("alarm.jdbc.url", UpgradeProgram.SERVER_URL + DB);

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File storage;

   @Before
   public void setUp() throws Exception {
      UpgradeProgram.createDatabase(DB);
      storage = tmp.getRoot();
   }

   @After
   public void tearDown() throws Exception {
      // DB is static, so every test of a run reuses the same name; dropping it here keeps one
      // test's tables out of the next.
      UpgradeProgram.dropDatabase(DB);
   }

   @Test
   public void appliesTheConfiguredActionsAndRecordsTheVersion() throws Exception {
      UpgradeProgram.createSchema(DB);
      try (Connection c = UpgradeProgram.connect(DB);
               PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO alert (alert_id, resource_id, contributing_alarms) VALUES (?::uuid, ?, ?)")) {
         ps.setString(1, "00000000-0000-0000-0000-000000000001");
         ps.setInt(2, 1);
         // The old shape with a single symptomDefId; action 3 is expected to turn it into a
         // symptomDefIds array.
         ps.setString(3, "{\"symptomDefId\":\"sd-1\",\"resourceId\":7}");
         ps.executeUpdate();
      }

      UpgradeProgram.Result result = UpgradeProgram.run(SqlDbUpgrade.class, SCRATCH_URL, storage);

      // The program's output is the assertion message, so a failed exit code shows what the
      // upgrade printed.
      assertEquals(result.output, 0, result.exitCode);
      try (Connection c = UpgradeProgram.connect(DB); Statement s = c.createStatement()) {
         assertEquals(3, queryInt(s, "SELECT build FROM version WHERE version_id = 1"));
         // action 1, the SQL script
         assertEquals("Upgrade bookkeeping: build is the last upgrade action applied",
                  queryString(s, "SELECT obj_description('version'::regclass, 'pg_class')"));
         // action 3, UpdateAlertContributingAlarms
         assertEquals("{\"symptomDefIds\":[\"sd-1\"],\"resourceId\":7}",
                  queryString(s, "SELECT contributing_alarms FROM alert"));
      }

      // a second run finds the database at the configured version
      assertEquals(0, UpgradeProgram.run(SqlDbUpgrade.class, SCRATCH_URL, storage).exitCode);
   }

   @Test
   public void refusesADatabaseNewerThanTheConfig() throws Exception {
      // Only a version table is created, not the schema, so the run has to stop at the version
      // check.
      try (Connection c = UpgradeProgram.connect(DB); Statement s = c.createStatement()) {
         s.execute("CREATE TABLE version (version_id integer PRIMARY KEY, major integer, minor integer, build integer)");
         s.execute("INSERT INTO version VALUES (1, 1, 0, 99)");
      }

      UpgradeProgram.Result result = UpgradeProgram.run(SqlDbUpgrade.class, SCRATCH_URL, storage);

      assertEquals(result.output, 255, result.exitCode);
      // The log is read from the project's ALIVE_BASE, since this run does not override
      // ALIVE_BASE.
      String log = new String(Files.readAllBytes(new File(UpgradeProgram.aliveBase(), "user/log/sqldbupgrade.log").toPath()),
               StandardCharsets.UTF_8);
      assertTrue(log, log.contains("the database has a newer version than the upgrade"));
      try (Connection c = UpgradeProgram.connect(DB); Statement s = c.createStatement()) {
         // Build 99 is still there, so the refusal wrote nothing to the version row.
         assertEquals(99, queryInt(s, "SELECT build FROM version WHERE version_id = 1"));
      }
   }

   @Test
   public void anActionWhoseLaterStepFailsLeavesNothingApplied() throws Exception {
      // The schema provides the version row, whose build must still read 0 at the end.
      UpgradeProgram.createSchema(DB);
      // an ALIVE_BASE of the project's configuration with one action of two SQL steps
      File aliveBase = tmp.newFolder("alive_base");
      File conf = new File(aliveBase, "user/conf/persistence");
      File scripts = new File(aliveBase, "dbupgrade/sqldb/postgres");
      // mkdirs returns false for a folder that already exists or could not be made, and && stops
      // at the first false, so the assertion fails unless all three were created.
      assertTrue(conf.mkdirs() && scripts.mkdirs() && new File(aliveBase, "user/log").mkdirs());
      for (String name : new String[] { "persistence.properties", "spring-sql-dbupgrade.xml" }) {
         // Only the two configuration files are copied, so the project's wiring is kept while the
         // action list and scripts come from this folder.
         Files.copy(new File(UpgradeProgram.aliveBase(), "user/conf/persistence/" + name).toPath(), new File(conf, name).toPath());
      }
      // Action 1 runs create.sql, which succeeds, then fail.sql, which queries a table that does
      // not exist.
      Files.write(new File(aliveBase, "dbupgrade/sqldb/dbupgrade.config").toPath(),
               "1,SQL:create.sql,SQL:fail.sql\n".getBytes(StandardCharsets.UTF_8));
      Files.write(new File(scripts, "create.sql").toPath(), "CREATE TABLE upgrade_step (id integer)".getBytes(StandardCharsets.UTF_8));
      Files.write(new File(scripts, "fail.sql").toPath(), "SELECT * FROM no_such_table".getBytes(StandardCharsets.UTF_8));
      Map<String, String> properties = new HashMap<String, String>(SCRATCH_URL);
      properties.put("ALIVE_BASE", aliveBase.getPath());

      UpgradeProgram.Result result = UpgradeProgram.run(SqlDbUpgrade.class, properties, storage);

      assertEquals(result.output, 255, result.exitCode);
      try (Connection c = UpgradeProgram.connect(DB); Statement s = c.createStatement()) {
         assertEquals(0, queryInt(s, "SELECT build FROM version WHERE version_id = 1"));
         // A count of 0 shows that the table made by the first step was undone along with the
         // failed second step.
         assertEquals(0, queryInt(s, "SELECT count(*) FROM information_schema.tables WHERE table_name = 'upgrade_step'"));
      }
   }

   /**
    * Moves to the first row and returns its first column; the ResultSet is closed here, but the
    * Statement stays open for the caller's next query.
    */
   private static int queryInt(Statement s, String sql) throws Exception {
      try (ResultSet rs = s.executeQuery(sql)) {
         rs.next();
         return rs.getInt(1);
      }
   }

   private static String queryString(Statement s, String sql) throws Exception {
      try (ResultSet rs = s.executeQuery(sql)) {
         rs.next();
         return rs.getString(1);
      }
   }
}
