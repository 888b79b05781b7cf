/*
 * Holds one historical property reading: a name, a type, a value and a timestamp, set once in the
 * constructor and exposed through getters only. Equality and hashing use all four fields. The
 * value may be null, but the name, type and time are dereferenced directly there, so they must be
 * non-null.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.statsplatform.persistence.util.TimeUtils;

import java.io.Serializable;
import java.util.Date;

public class HisResourcePropertyResult implements Serializable {
   private static final long serialVersionUID = 5708473767766830991L;
   private String propertyName;
   private ResourcePropertyType propertyType;
   private String propertyValue;
   private Date propertyTime;

   public HisResourcePropertyResult(String propertyName, ResourcePropertyType propertyType,
      String propertyValue, Date propertyTime) {
      this.propertyName = propertyName;
      this.propertyType = propertyType;
      this.propertyValue = propertyValue;
      this.propertyTime = propertyTime;
   }

   public String getPropertyName() {
      return propertyName;
   }

   public ResourcePropertyType getPropertyType() {
      return propertyType;
   }

   public String getPropertyValue() {
      return propertyValue;
   }

   public Date getPropertyTime() {
      return propertyTime;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      HisResourcePropertyResult that = (HisResourcePropertyResult) o;

      // A null name or time in this object throws NullPointerException here. The type is compared
      // by reference rather than with equals.
      if (!propertyName.equals(that.propertyName)) {
         return false;
      }
      if (!propertyTime.equals(that.propertyTime)) {
         return false;
      }
      if (propertyType != that.propertyType) {
         return false;
      }
      // Two null values count as equal, and exactly one null counts as unequal, matching how
      // hashCode treats a null value.
      if (propertyValue == null && that.propertyValue == null) {
         return true;
      }
      if (propertyValue == null || that.propertyValue == null) {
         return false;
      }
      return propertyValue.equals(that.propertyValue);
   }

   @Override
   public int hashCode() {
      int result = propertyName.hashCode();
      result = 31 * result + propertyType.hashCode();
      // A null value is left out of the hash rather than mixed in, so two equal objects with null
      // values still produce the same hash.
      if (propertyValue != null) {
         result = 31 * result + propertyValue.hashCode();
      }
      result = 31 * result + propertyTime.hashCode();
      return result;
   }

   @Override
   public String toString() {
      // The time is printed twice under the same label, first as an ISO string through TimeUtils
      // and then as epoch milliseconds.
      return "HisResourcePropertyResult{" +
            "propertyName='" + propertyName + '\'' +
            ", propertyType=" + propertyType +
            ", propertyValue='" + propertyValue + '\'' +
            ", propertyTime=" + TimeUtils.dateToIsoString(propertyTime) +
            ", propertyTime=" + propertyTime.getTime() +
            '}';
   }
}
