/*
 * Holds one upgrade version's ordered steps and the flags that the parser sets and the manager
 * reads: whether the action runs in a transaction, plus the data-changed and cleanup markers.
 * Actions are ordered by version alone, and the manager's sort and binary search rely on that
 * order.
 */
package com.vmware.statsplatform.persistence.util.sql;

import java.util.ArrayList;
import java.util.List;

public class UpgradeAction implements Comparable<UpgradeAction> {
   
   private boolean dataChanged;
   private boolean cleanUpBadData;
   private List<Step> steps;
   private int version;
   private boolean transactional;

   public UpgradeAction(int version) {
      this.version = version;
      this.steps = new ArrayList<Step>();
   }

   @Override
   public int compareTo(UpgradeAction anotherAction) {
      // Two actions with the same version compare as 0 even when their steps differ.
      return version < anotherAction.version ? -1 : ((version == anotherAction.version) ? 0 : 1);
   }
   
   public List<Step> getSteps() {
      return this.steps;
   }
   
   public int getVersion() {
      return this.version;
   }

   public boolean isDataChanged() {
      return dataChanged;
   }
   
   public boolean isCleanUpBadData() {
      return cleanUpBadData;
   }
   
   public boolean isTransactional() {
      return this.transactional;
   }

   public void setDataChanged(boolean dataChanged) {
      this.dataChanged = dataChanged;
   }
   
   public void setCleanUpBadData(boolean cleanUpBadData) {
      this.cleanUpBadData = cleanUpBadData;
   }
   
   /**
    * Replaces the list by reference; the parser passes a new list for each line.
    */
   public void setSteps(List<Step> steps) {
      this.steps = steps;
   }

   /**
    * Only ever raises the version, returning true when it does. For example, version 3 with
    * argument 5 becomes 5, while argument 2 leaves it at 3.
    */
   public boolean setVersionIfHigher(int higherVersion) {
      if (this.version < higherVersion) {
         this.version = higherVersion;
         return true;
      }
      return false;
   }

   public void setTransactional(boolean transactional) {
      this.transactional = transactional;
   }

   @Override
   public String toString() {
      return "UpgradeAction [dataChanged=" + dataChanged + ", cleanUpBadData=" + cleanUpBadData + ", steps=" + steps + ", version=" + version + ", transactional=" + transactional + "]";
   }

}
