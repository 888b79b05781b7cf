/*
 * Parses the text upgrade config into UpgradeAction objects: one action per numbered line, plus
 * three shared definitions for the DATACHANGED, ROLLINGSUM_CHANGED and CLEANUP_BAD_DATA keywords.
 * Each non-comment line holds a first column, which is a version number or one of those keywords,
 * followed by comma-separated TYPE:value steps. load resets every field and then fills them,
 * tracking the highest version seen. The getters return those same objects and that same list, so
 * callers share and can reorder them. load must run before any getter, or the getters return null
 * and 0.
 */
package com.vmware.statsplatform.persistence.util.sql;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ConfigFile {

   private static final Logger logger = Logger.getLogger(ConfigFile.class);
   
   /**
    * Shared definitions that hold the steps of a keyword line and the highest version of any
    * numbered line flagged with that keyword.
    */
   private UpgradeAction dataChangedActionDefinition;
   private UpgradeAction rollingSumChangedActionDefinition;
   private UpgradeAction cleanUpBadDataActionDefinition;
   /**
    * Highest version among numbered lines; it stays 0 when the file has none.
    */
   private int upgradeVersion = 0;
   private ArrayList<UpgradeAction> upgradeActions;
   
   public UpgradeAction getDataChangedSteps() {
      return dataChangedActionDefinition;
   }
   
   public UpgradeAction getRollingSumChangedSteps() {
      return rollingSumChangedActionDefinition;
   }
   
   public UpgradeAction getCleanUpBadDataSteps() {
      return cleanUpBadDataActionDefinition;
   }
   
   public int getUpgradeVersion() {
      return upgradeVersion;
   }
   
   /**
    * Returns the internal list, not a copy, holding the numbered lines in file order.
    */
   public List<UpgradeAction> getUpgradeActions() {
      return upgradeActions;
   }
   
   /**
    * Returns false, after logging the line number, for a line with no comma or a step that is
    * neither SQL, EXEC, JAVA nor a keyword. Read failures and number-parsing failures are logged
    * and rethrown as RuntimeException. Fields are reset on each call, so a second load does not
    * add to the first.
    */
   public boolean load (String inputFileName) {
      upgradeActions = new ArrayList<UpgradeAction>();
      dataChangedActionDefinition = new UpgradeAction(0);
      rollingSumChangedActionDefinition = new UpgradeAction(0);
      cleanUpBadDataActionDefinition = new UpgradeAction(0);
      try {
         List<String> lines = Files.readAllLines(Paths.get(inputFileName), Charset.defaultCharset());
         int lineNumber = 0;
         for(String line : lines) {
            line = line.trim();
            lineNumber++;
            // Lines are trimmed first, so indented comments and whitespace-only lines are skipped
            // as well.
            if (line.startsWith("#")) {
               continue;
            }
            if (line.length() <= 0) {
               continue;
            }
            
            // split drops trailing empty strings, so a line such as "3," yields one column and is
            // rejected below.
            String[] columns = line.split(",");
            if (columns.length < 2) {
               logger.error("Incorrect number of columns in line " + lineNumber + " in file " + 
                  inputFileName + ". Missing ',' ?");
               return false;
            }

            UpgradeAction ua = null;
            
            String trimmedFirstColumn = columns[0].trim();
            boolean isDataChangedDefinition = trimmedFirstColumn.equalsIgnoreCase("DATACHANGED");
            boolean isRollingSumChangedDefinition = trimmedFirstColumn.equalsIgnoreCase("ROLLINGSUM_CHANGED");
            boolean isCleanUpBadDataDefinition = trimmedFirstColumn.equalsIgnoreCase("CLEANUP_BAD_DATA");
            if (isDataChangedDefinition || isRollingSumChangedDefinition || isCleanUpBadDataDefinition) {
               // Keyword lines build a throwaway action of version 0; only their steps are kept,
               // by copying them into the matching shared definition below.
               ua = new UpgradeAction(0);
            } else {
               // A first column that is not a keyword must be an integer, or NumberFormatException
               // reaches the outer catch. Example: "3,SQL:a.sql,DATACHANGED" gives version 3,
               // raises upgradeVersion to 3 if it was lower, adds one SQL step, and marks both
               // this action and the DATACHANGED definition.
               ua = new UpgradeAction(Integer.parseInt(trimmedFirstColumn));
               if (upgradeVersion < ua.getVersion()) {
                  upgradeVersion = ua.getVersion();
               }
            }
            ua.setTransactional(true);
            List<Step> steps = new ArrayList<Step>();

            for(int i = 1; i < columns.length; i++) {
               // Step columns are not trimmed, so " SQL:a.sql" has the type " SQL", matches no
               // type and makes load return false.
               String[] stepElements = columns[i].split(":");
               String firstStepElement = stepElements[0];
               // Keywords may stand without a colon; every other step needs exactly TYPE:value, so
               // a value that contains ':' is rejected.
               if ((stepElements.length != 2) &&
                   (!firstStepElement.equalsIgnoreCase("DATACHANGED")) &&
                   (!firstStepElement.equalsIgnoreCase("ROLLINGSUM_CHANGED")) &&
                   (!firstStepElement.equalsIgnoreCase("CLEANUP_BAD_DATA"))) {
                  logger.error("Incorrect step definition: " + columns[i] + " in line " + 
                     lineNumber + " in file " + inputFileName);
                  return false;
               }
               Step.StepType st = null;
               if (stepElements[0].equalsIgnoreCase("SQL")) {
                  st = Step.StepType.SQL;
               } else if (stepElements[0].equalsIgnoreCase("EXEC")) {
                  st = Step.StepType.EXEC;
               } else if (stepElements[0].equalsIgnoreCase("JAVA")) {
                  st = Step.StepType.JAVA;
               } else if (stepElements[0].equalsIgnoreCase("DATACHANGED")) {
                  // Keyword steps add no Step; they flag this line's action and lift the shared
                  // definition's version to this line's version when that is higher.
                  ua.setDataChanged(true);
                  dataChangedActionDefinition.setDataChanged(true);
                  dataChangedActionDefinition.setVersionIfHigher(ua.getVersion());
                  dataChangedActionDefinition.setTransactional(true);
                  continue;
               } else if (stepElements[0].equalsIgnoreCase("ROLLINGSUM_CHANGED")) {
                  rollingSumChangedActionDefinition.setVersionIfHigher(ua.getVersion());
                  rollingSumChangedActionDefinition.setTransactional(true);
                  continue;
               } else if (stepElements[0].equalsIgnoreCase("CLEANUP_BAD_DATA")) {
                  // A cleanup step makes both this action and the shared cleanup definition
                  // non-transactional, overriding the true set earlier.
                  ua.setCleanUpBadData(true);
                  ua.setTransactional(false);
                  cleanUpBadDataActionDefinition.setCleanUpBadData(true);
                  cleanUpBadDataActionDefinition.setVersionIfHigher(ua.getVersion());
                  cleanUpBadDataActionDefinition.setTransactional(false);
                  continue;
               }
               if (st == null) {
                  logger.error("Incorrect step definition: " + columns[i] + " in line " + 
                     lineNumber + " in file " + inputFileName);
                  return false;
               }
               Step step = new Step(stepElements[1], st);
               steps.add(step);
            }
            // A later line for the same keyword replaces the steps of an earlier one.
            if (isDataChangedDefinition) {               
               dataChangedActionDefinition.setSteps(steps);
            } else if (isRollingSumChangedDefinition) {
               rollingSumChangedActionDefinition.setSteps(steps);
            } else if (isCleanUpBadDataDefinition) {
               cleanUpBadDataActionDefinition.setSteps(steps);
            } else {
               ua.setSteps(steps);
               upgradeActions.add(ua);
            }
         }
      } catch (Exception e) {
         logger.error("Failed to process upgrade configuration file: " + inputFileName, e);
         throw new RuntimeException(e);
      }
      return true;
   }
   
}
