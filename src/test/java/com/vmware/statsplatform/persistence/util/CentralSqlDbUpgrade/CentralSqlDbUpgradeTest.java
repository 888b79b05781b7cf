/*
 * Creates a scratch database, lays down the installer schema, winds its version build back and
 * seeds rows that two upgraders must repair. It then runs CentralSqlDbUpgrade in its own JVM
 * against a copied tree whose properties point at that database. Results are read back two ways:
 * from the audit summary written under the temporary storage folder, and by querying the database
 * directly. The finally block drops the database whatever the outcome. A second test checks that
 * two separate role arguments are refused before any upgrade work is done.
 */
package com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.util.UpgradeProgram;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CentralSqlDbUpgrade with its role argument through the persistence Spring files of a copy of
 * the project's ALIVE_BASE tree, on the central database they name (repl.jdbc.url): a scratch
 * database of this run, as the shared one's version row is not the test's to change.
 */
public class CentralSqlDbUpgradeTest {

   /**
    * Name of the summary file the program writes; UpgradeProgram.audit reads it under the storage
    * folder.
    */
   private static final String AUDIT = "central_sql_dbupgrade_summary.txt";
   /**
    * No extra system properties are passed.
    */
   private static final Map<String, String> NONE = Collections.emptyMap();
   /**
    * The random suffix with its dashes removed keeps the name unique per run and a plain
    * identifier, so it can go unquoted into CREATE DATABASE and DROP DATABASE.
    */
   private static final String DB = "centralsqldbupgrade_" + UUID.randomUUID().toString().replace("-", "");

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void upgradesTheCentralDatabaseToDbVersion() throws Exception {
      File storage = tmp.getRoot();
      // createDatabase first drops any leftover of the same name. Everything after this line sits
      // inside the try, so the finally drop always runs.
      UpgradeProgram.createDatabase(DB);
      try {
         UpgradeProgram.createSchema(DB);
         // the build SqlDbUpgrade leaves (dbupgrade/sqldb)
         setBuild(3);
         // an older database: two collector groups of one name, a resource related to itself and another
         String resource = UUID.randomUUID().toString();
         String other = UUID.randomUUID().toString();
         // A relationship JSON template, filled in with a resource UUID and an internal id.
         String relation = "{\"relation\":\"CHILD\",\"resourceId\":{\"type\":\"RESOURCE\",\"uuid\":\"%s\",\"internalId\":%d}}";
         try (Connection c = UpgradeProgram.connect(DB); Statement s = c.createStatement();
                  PreparedStatement group = c.prepareStatement(
                           "INSERT INTO collector_group (collector_group_id, collector_group_name) VALUES (?::uuid, 'grp')");
                  PreparedStatement self = c.prepareStatement("INSERT INTO resource (resource_id, internal_id,"
                           + " resource_flag, relationships) VALUES (?::uuid, 1, 'RESOURCE_STATE_NORMAL', ?)")) {
            // Dropping the unique constraint lets two groups with the same name be inserted, as in
            // an older database; the upgrade must add the constraint back.
            s.execute("ALTER TABLE collector_group DROP CONSTRAINT uniq_group_name");
            // Two groups, both named grp, with different random ids.
            for (int i = 0; i < 2; i++) {
               group.setString(1, UUID.randomUUID().toString());
               group.executeUpdate();
            }
            self.setString(1, resource);
            // One relationship points at the resource itself (internal id 1), the other at an
            // unrelated UUID (internal id 2).
            self.setString(2, "[" + String.format(relation, resource, 1) + "," + String.format(relation, other, 2) + "]");
            self.executeUpdate();
         }

         // Both roles are given as one comma-joined argument. ALIVE_BASE is passed as a property,
         // which replaces the project's tree, so the program reads the copied properties.
         UpgradeProgram.Result result = UpgradeProgram.run(CentralSqlDbUpgrade.class,
                  Collections.singletonMap("ALIVE_BASE", aliveBaseOnScratch().getPath()), storage,
                  "adminRoleEnabled,dataRoleEnabled");

         String audit = UpgradeProgram.audit(storage, AUDIT);
         // The output and the audit form the failure message, so a non-zero exit shows what the
         // program printed.
         assertEquals(result.output + audit, 0, result.exitCode);
         // DBVERSION of dbupgrade/centralSQLdb
         assertEquals(10, getBuild());
         // The audit must record the move from build 3 to 10, a Java step, a SQL step and a zero
         // exit status.
         assertTrue(audit, audit.contains("targetVersion=10 , currentDBVersion=3"));
         assertTrue(audit, audit.contains("Successfully ran upgrade script: "
                  + JavaNoOpUpgrader.class.getName()));
         assertTrue(audit, audit.contains("Successfully ran upgrade script: postgres/5_build_comment.sql"));
         assertTrue(audit, audit.contains("done with xdb upgrade exitStatus=0"));
         // The SQL step is checked by its effect: a comment on the column version.build.
         try (Connection c = UpgradeProgram.connect(DB);
                  ResultSet rs = c.createStatement().executeQuery(
                           "SELECT col_description(attrelid, attnum) FROM pg_attribute"
                                    + " WHERE attrelid = 'version'::regclass AND attname = 'build'")) {
            rs.next();
            assertEquals("Last upgrade script applied", rs.getString(1));
         }
         // AddUniqueCollectorGroupNameConstraint renames the second group and adds the constraint,
         // SelfRelationshipDeleter keeps the relation to the other resource alone
         try (Connection c = UpgradeProgram.connect(DB);
                  ResultSet rs = c.createStatement().executeQuery("SELECT (SELECT string_agg(collector_group_name, ','"
                           + " ORDER BY collector_group_name) FROM collector_group), (SELECT count(*) FROM pg_constraint"
                           + " WHERE conname = 'uniq_group_name'), (SELECT relationships FROM resource)")) {
            rs.next();
            // Sorted, the first name stays grp and the second gets -RENAMED- plus a 36-character,
            // UUID-shaped suffix.
            assertTrue(rs.getString(1), rs.getString(1).matches("grp,grp-RENAMED-[0-9a-f-]{36}"));
            // Exactly one constraint with that name.
            assertEquals(1, rs.getInt(2));
            // The reference to the resource itself is gone, and the reference to the other
            // resource remains.
            assertTrue(rs.getString(3), !rs.getString(3).contains(resource) && rs.getString(3).contains(other));
         }
      } finally {
         // Runs even on failure, so no scratch database is left behind.
         UpgradeProgram.dropDatabase(DB);
      }
   }

   @Test
   public void exitsWithOneOnTwoArguments() throws Exception {
      File storage = tmp.getRoot();

      // Two separate role arguments instead of one comma-joined argument; with no properties, the
      // project's tree is used.
      UpgradeProgram.Result result = UpgradeProgram.run(CentralSqlDbUpgrade.class, NONE, storage,
               "adminRoleEnabled", "dataRoleEnabled");

      // Exit code 1, with "Invalid arguments" printed.
      assertEquals(result.output, 1, result.exitCode);
      assertTrue(result.output, result.output.contains("Invalid arguments"));
      // The audit, empty if it was never written, must not contain "done with".
      assertTrue(UpgradeProgram.audit(storage, AUDIT), !UpgradeProgram.audit(storage, AUDIT).contains("done with"));
   }

   /** A copy of the project's tree whose persistence.properties names the scratch database as central. */
   private File aliveBaseOnScratch() throws Exception {
      // Copies every regular file of the tree, creating parent folders as needed. Directories are
      // not copied in their own right, so empty ones are not reproduced.
      Path from = Paths.get(UpgradeProgram.aliveBase());
      Path to = tmp.newFolder("alive_base").toPath();
      // try-with-resources closes the walk stream. The method reference turns the stream into an
      // Iterable, so the checked IOException of each copy can propagate.
      try (Stream<Path> files = Files.walk(from)) {
         for (Path f : (Iterable<Path>) files::iterator) {
            if (!Files.isDirectory(f)) {
               Files.createDirectories(to.resolve(from.relativize(f)).getParent());
               Files.copy(f, to.resolve(from.relativize(f)));
            }
         }
      }
      // Only the repl.jdbc.url line is rewritten to point at the scratch database; every other
      // line is written back as read.
      Path properties = to.resolve("user/conf/persistence/persistence.properties");
      List<String> lines = new ArrayList<String>();
      // ISO-8859-1 is used for both the read and the write, the encoding of properties files, so
      // the untouched lines keep their bytes.
      for (String line : Files.readAllLines(properties, StandardCharsets.ISO_8859_1)) {
         lines.add(line.startsWith("repl.jdbc.url=") ? "repl.jdbc.url=" + UpgradeProgram.SERVER_URL + DB : line);
      }
      Files.write(properties, lines, StandardCharsets.ISO_8859_1);
      return to.toFile();
   }

   /**
    * Reads the build of the version row with major 1 and minor 0. The seed data must lay that row
    * down; without it, rs.next() returns false and getInt throws.
    */
   private static int getBuild() throws Exception {
      try (Connection c = UpgradeProgram.connect(DB);
               ResultSet rs = c.createStatement().executeQuery("SELECT build FROM version WHERE major = 1 AND minor = 0")) {
         rs.next();
         return rs.getInt(1);
      }
   }

   /**
    * Sets the build of the same row; the audit's "currentDBVersion=3" shows the upgrade reading it
    * as the current version.
    */
   private static void setBuild(int build) throws Exception {
      try (Connection c = UpgradeProgram.connect(DB);
               PreparedStatement ps = c.prepareStatement("UPDATE version SET build = ? WHERE major = 1 AND minor = 0")) {
         ps.setInt(1, build);
         ps.executeUpdate();
      }
   }
}
