/*
 * Holds one pairing of an integer, kept as a string key, with a parsed MetricKey, plus a shared
 * kvstore ClassType for the mapping built with version checking turned off.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.vcops.kvstore.model.ClassType;

public class IntegerToMetricKeyMapping {
   public static String ClassTypeName = "IntegerToMetricKeyMapping";

   public static ClassType IntegerToMetricKeyMappingClassType = new ClassType.Builder().setName(ClassTypeName)
         .setNeedVersionCheck(false).build();

   // String version of integer
   public String getUniqueKey() {
      return intVal;
   }

   String intVal;

   public String getMetricKeyInString() {
      return metricKey.toString();
   }

   public MetricKey getMetricKey() {
      return metricKey;
   }

   MetricKey metricKey;

   public IntegerToMetricKeyMapping(String intVal, String metricKeyInString) {
      this.intVal = intVal;
      // The string is parsed once here; getMetricKeyInString later renders it again with toString.
      metricKey = MetricKey.parseMetricKey(metricKeyInString);
   }

   IntegerToMetricKeyMapping(Integer intVal, MetricKey metricKey) {
      // Stores the integer as a decimal string, so 42 becomes "42"; a null Integer throws
      // NullPointerException.
      this.intVal = intVal.toString();
      this.metricKey = metricKey;
   }
}
