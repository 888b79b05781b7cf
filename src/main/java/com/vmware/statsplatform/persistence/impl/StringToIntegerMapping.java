/*
 * Pairs an integer with a string for IGlobalSerializable storage, using the string as the unique
 * key; versionNum starts at 0 and changes only through setVersion.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

public class StringToIntegerMapping implements IGlobalSerializable {

   long versionNum=0;
   public String getUniqueKey() {
      return strVal;
   }

   public long getVersion() {
      return versionNum;
   }

   public void setVersion(long v) {
      this.versionNum=v;
   }

   Integer intVal;
   String strVal;
   
   public StringToIntegerMapping(Integer intVal, String strVal) {
      this.intVal=intVal;
      this.strVal=strVal;
   }
   
}
