package com.vmware.statsplatform.persistence.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the upgrade programs through its own main, in a JVM of its own (they end with
 * System.exit), on the project's ALIVE_BASE tree, and gives scratch databases on 127.0.0.1.
 */
public class UpgradeProgram {

   public static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";

   /** Exit code and console output of one run. */
   public static class Result {
      public final int exitCode;
      public final String output;

      Result(int exitCode, String output) {
         this.exitCode = exitCode;
         this.output = output;
      }
   }

   public static String aliveBase() {
      String aliveBase = System.getProperty("ALIVE_BASE");
      if (aliveBase == null) {
         aliveBase = System.getenv("ALIVE_BASE");
      }
      return aliveBase;
   }

   /**
    * Runs mainClass with args; systemProperties are handed on as -D options (an ALIVE_BASE among
    * them replaces the project's tree). STORAGE (the audit folder) is a folder of the run, returned
    * in storage.
    */
   public static Result run(Class<?> mainClass, Map<String, String> systemProperties, File storage, String... args)
            throws Exception {
      String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      List<String> command = new ArrayList<String>();
      command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
         if (jvmArg.startsWith("--add-")) {
            command.add(jvmArg);
         }
      }
      if (!systemProperties.containsKey("ALIVE_BASE")) {
         command.add("-DALIVE_BASE=" + aliveBase());
      }
      command.add("-DVCOPS_DATA_VCOPS=" + new File(storage, "data").getPath());
      for (Map.Entry<String, String> property : systemProperties.entrySet()) {
         command.add("-D" + property.getKey() + "=" + property.getValue());
      }
      command.add("-cp");
      command.add(classPath);
      command.add(mainClass.getName());
      command.addAll(Arrays.asList(args));

      File out = new File(storage, "console.txt");
      ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
      pb.environment().put("STORAGE", storage.getPath());
      Process p = pb.start();
      if (!p.waitFor(5, TimeUnit.MINUTES)) {
         p.destroyForcibly();
         throw new AssertionError(mainClass.getSimpleName() + " did not end within 5 minutes");
      }
      return new Result(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
   }

   /** The audit summary file the programs write under STORAGE. */
   public static String audit(File storage, String fileName) throws Exception {
      File file = new File(storage, "db/vcops/upgrade_summary/db_upgrades/" + fileName);
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
   }

   public static Connection connect(String database) throws SQLException {
      return DriverManager.getConnection(SERVER_URL + database, "vcops", "vcops");
   }

   /** Creates an empty database of that name, dropping an older one left behind. */
   public static void createDatabase(String database) throws SQLException {
      dropDatabase(database);
      try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
         s.execute("CREATE DATABASE " + database);
      }
   }

   public static void dropDatabase(String database) throws SQLException {
      try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
         s.execute("DROP DATABASE IF EXISTS " + database);
      }
   }

   /** Lays the schema files of ALIVE_BASE/user/conf/persistence/vpostgres down, as the installer does. */
   public static void createSchema(String database) throws Exception {
      File dir = new File(aliveBase(), "user/conf/persistence/vpostgres");
      try (Connection c = connect(database); Statement s = c.createStatement()) {
         for (String name : new String[] { "create_alarm_schema.sql", "create_historicaldb_schema.sql",
                  "create_historicaldb_seed_data.sql" }) {
            s.execute(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
         }
      }
   }
}
