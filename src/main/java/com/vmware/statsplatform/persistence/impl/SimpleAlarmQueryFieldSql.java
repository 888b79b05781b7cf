/*
 * Holds a SQL column name and the Java type of its values, as returned by
 * SimpleAlarmQueryField.convertToSql, both set once in the constructor.
 */
package com.vmware.statsplatform.persistence.impl;

public class SimpleAlarmQueryFieldSql {
   String fieldName;

   Class dataType;

   public SimpleAlarmQueryFieldSql(String fieldName, Class dataType) {
      this.fieldName = fieldName;
      this.dataType = dataType;
   }

   public Class getDataType() {
      return dataType;
   }

   public String getFieldName() {
      return fieldName;
   }
}
