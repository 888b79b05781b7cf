/*
 * Runs an external command as a child process and reports how it ended in a Result. The caller
 * builds the helper with the command and its arguments, may call setEnvironment, and then calls
 * execute. execute adds the extra variables on top of the inherited environment and merges stderr
 * into stdout. It then reads all of the output, waits for the exit code, and returns the output
 * and exit code, or the exception message if the launch or wait failed.
 */
package com.vmware.statsplatform.persistence.sqldb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalScriptHelper {
  static Logger logger = LoggerFactory.getLogger(ExternalScriptHelper.class);
  private final List<String> command;
  /**
   * Extra variables to merge over the inherited environment. setEnvironment replaces this map as a
   * whole, and an empty map adds nothing.
   */
  Map<String, String> env = new HashMap<String, String>();

  /**
   * bSuccess is true only for exit code 0. When starting or waiting throws, errorCode stays 0 and
   * errorMsg holds the exception message instead of the output.
   */
  public static class Result {
    public boolean bSuccess;
    public int errorCode;
    public String errorMsg = "";

    @Override
    public String toString() {
      return "bSuccess:" + bSuccess + ", errorCode:" + errorCode + ", errorMsg:" + errorMsg;
    }
  }

  public ExternalScriptHelper(List<String> commandAndArguments) {
    this.command = commandAndArguments;
  }

  public void setEnvironment(Map<String, String> environment) {
    env = environment;
  }

  public Result execute() {
    logger.info("about to execute command.");
    StringBuilder commandStr = new StringBuilder();
    for (String str : command) {
      commandStr.append(str);
      commandStr.append(" ");
    }
    logger.info(commandStr.toString());
    ProcessBuilder builder = new ProcessBuilder(command);
    // With stderr merged, one read drains everything, so the child cannot stall on a full error
    // pipe that nobody reads.
    builder.redirectErrorStream(true);
    Result retVal = new Result();
    Process p = null;
    if (!env.isEmpty()) {
      Map<String, String> pEnv = builder.environment();
      pEnv.putAll(env);
    }
    try {
      // This local shadows the field and holds the whole merged environment, so inherited names
      // are logged as well.
      Map<String, String> env = builder.environment();
      if (env != null && !env.isEmpty()) {
        for (Map.Entry<String, String> val : env.entrySet()) {
          // values may hold credentials, so only the names are logged
          logger.info("env name:" + val.getKey());
        }
      }
      p = builder.start();

      // This blocks until the child closes its output, so waitFor is called only after all output
      // has been captured.
      String anyOutput = IOUtils.toString(p.getInputStream(), "UTF-8");
      p.waitFor();
      int retCode = p.exitValue();
      logger.info("process exit value:" + retCode);
      logger.info("process output:" + anyOutput);
      retVal.bSuccess = (retCode == 0);
      retVal.errorCode = retCode;
      retVal.errorMsg = anyOutput;
    } catch (IOException ex) {
      retVal.bSuccess = false;
      retVal.errorMsg = "IOException:" + ex.getMessage();
    } catch (RuntimeException ex) {
      retVal.bSuccess = false;
      retVal.errorMsg = ex.getMessage();
    } catch (InterruptedException ex) {
      retVal.bSuccess = false;
      retVal.errorMsg = ex.getMessage();
    } finally {
      // p is still null if start threw. Otherwise the streams are closed and the process is
      // destroyed on every path, including after an exception.
      if (p != null) {
        IOUtils.closeQuietly(p.getInputStream());
        IOUtils.closeQuietly(p.getOutputStream());
        IOUtils.closeQuietly(p.getErrorStream());
        p.destroy();
      }
    }
    return retVal;
  }

  //test
  public static void main(String[] argv) {
    List<String> command = new ArrayList<String>();
    command.add("C:\\users\\sampleuser\\test.bat");
    command.add("noway");

    ExternalScriptHelper test = new ExternalScriptHelper(command);
    Result retVal = test.execute();
    System.out.println(retVal.toString());
  }
}
