/*
 * Immutable pair of a step type and its action string. The manager treats a SQL action as a script
 * file name under its script folder and a JAVA action as a class name.
 */
package com.vmware.statsplatform.persistence.util.sql;

public class Step {
   
   public enum StepType { EXEC, JAVA, SQL };
   
   private String action;
   private StepType type;
   
   public Step(String action, StepType type) {
      this.action = action;
      this.type = type;
   }
   
   public String getAction() {
      return action;
   }
   
   public StepType getType() {
      return type;
   }

   @Override
   public String toString() {
      return "Step [action=" + action + ", type=" + type + "]";
   }
   
}
