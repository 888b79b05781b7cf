/*
 * Runs DBUpgrade in its own JVM through UpgradeProgram and checks its exit code and audit summary,
 * with and without the role argument. It also parses one upgrade-script entry directly.
 */
package com.vmware.statsplatform.persistence.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DBUpgrade with its role argument on the project's ALIVE_BASE tree.
 */
public class DBUpgradeTest {

   /**
    * Name of the summary file the program writes under the storage folder.
    */
   private static final String AUDIT = "xdb_bupgrade_summary.txt";
   private static final Map<String, String> NONE = Collections.emptyMap();

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void runsTheRolesAndAuditsTheRun() throws Exception {
      File storage = tmp.getRoot();

      UpgradeProgram.Result result = UpgradeProgram.run(DBUpgrade.class, NONE, storage, "adminRoleEnabled,dataRoleEnabled");

      assertEquals(result.output, 0, result.exitCode);
      String audit = UpgradeProgram.audit(storage, AUDIT);
      assertTrue(audit, audit.contains("starting xdb to postgres upgrade"));
      assertTrue(audit, audit.contains("done with xdb upgrade exitStatus=0"));
   }

   @Test
   public void exitsWithOneWithoutARoleArgument() throws Exception {
      File storage = tmp.getRoot();

      // With no arguments, the exit code is 1 and the audit has the start line but not the done
      // line, so the run stopped after starting.
      UpgradeProgram.Result result = UpgradeProgram.run(DBUpgrade.class, NONE, storage);

      assertEquals(result.output, 1, result.exitCode);
      String audit = UpgradeProgram.audit(storage, AUDIT);
      assertTrue(audit, audit.contains("starting xdb to postgres upgrade"));
      assertTrue(audit, !audit.contains("done with xdb upgrade"));
   }

   @Test
   public void aJavaEntryWhoseClassNameHoldsASchemeNameStaysJava() {
      // An entry is a number, a comma and a path. A class name containing a scheme-like substring
      // must still be read as JAVA, with the whole name kept as the path.
      DBUpgrade.UpgradeScript script = new DBUpgrade.UpgradeScript("13,com.x.MySQLStep");

      assertEquals(DBUpgrade.SupportedScheme.JAVA, script.getScheme());
      assertEquals("com.x.MySQLStep", script.getRelativePath());
   }
}
