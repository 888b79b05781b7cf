/*
 * Defines a fixed set of alarm query fields, each a path-like name plus a value type, and builds
 * two lookup tables once at class load: one from a field name to its constant, and one from a
 * constant to its SQL column and type. convert turns an incoming AlarmField into the matching
 * constant by name, and convertToSql then turns that constant into a column descriptor. Names
 * missing from the first table make convert throw, while constants missing from the second make
 * convertToSql return null.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.api.model.alarm.query.QueryTimeRange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAlarmQueryField<T> extends QueryField<T> {

   private static final long serialVersionUID = -6109154043346466215L;

   /**
    * Private, so instances are made only inside this class, mainly as the constants built through
    * create.
    */
   private SimpleAlarmQueryField(String name, Class clas) {
      super(name, clas);
   }

   public static final SimpleAlarmQueryField alarmID =
      create("id/@UUID", String.class);

   public static final SimpleAlarmQueryField symptomDefinitionId =
      create("SymptomDefinitionId", String.class);

   public static final SimpleAlarmQueryField start_time =
      create("StartTimeUTC", Long.class);

   public static final SimpleAlarmQueryField cancel_time =
      create("CancelTimeUTC", Long.class);

   public static final SimpleAlarmQueryField metric_key =
      create("Condition/AttributeKey", String.class);

   public static final SimpleAlarmQueryField resourceId =
      create("ResourceId/@UUID", String.class);

   public static final SimpleAlarmQueryField alarmType =
      create("AlarmType", Integer.class);

   public static final SimpleAlarmQueryField alarmLevel =
      create("AlarmLevel", EventConstants.AlertCriticalityEnum.class);

   public static final SimpleAlarmQueryField start_time_range =
      create("StartTimeRange", QueryTimeRange.class);

   public static final SimpleAlarmQueryField cancel_time_range =
      create("CancelTimeRange", QueryTimeRange.class);

   /**
    * Lists all ten constants, including the two time-range fields that keyToQueryFieldMap leaves
    * out, so membership here does not mean convert can resolve a field by name.
    */
   public static final List<SimpleAlarmQueryField> supportedQueryFields =
      Arrays.asList(alarmID, symptomDefinitionId, start_time, cancel_time, metric_key, resourceId, alarmType, alarmLevel,
         start_time_range, cancel_time_range);

   /**
    * Keyed by getFieldName and filled with eight of the ten constants, so StartTimeRange and
    * CancelTimeRange cannot be resolved by convert.
    */
   public static final Map<String, SimpleAlarmQueryField> keyToQueryFieldMap =
      new HashMap<String, SimpleAlarmQueryField>();

   /**
    * Holds seven entries; resourceId and both time-range constants have none, so convertToSql
    * returns null for them. metric_key is a String query field but maps to the Integer column
    * attr_key_id.
    */
   public static final Map<SimpleAlarmQueryField, SimpleAlarmQueryFieldSql> toSqlMap;

   static {
      // This block must stay after the constant declarations: static initializers run in textual
      // order, and moving it up would read the constants while they are still null.
      keyToQueryFieldMap.put(alarmID.getFieldName(), alarmID);
      keyToQueryFieldMap.put(symptomDefinitionId.getFieldName(), symptomDefinitionId);
      keyToQueryFieldMap.put(start_time.getFieldName(), start_time);
      keyToQueryFieldMap.put(cancel_time.getFieldName(), cancel_time);
      keyToQueryFieldMap.put(metric_key.getFieldName(), metric_key);
      keyToQueryFieldMap.put(resourceId.getFieldName(), resourceId);
      keyToQueryFieldMap.put(alarmType.getFieldName(), alarmType);
      keyToQueryFieldMap.put(alarmLevel.getFieldName(), alarmLevel);

      // resourceId has no SQL column mapping here
      toSqlMap = new HashMap<SimpleAlarmQueryField, SimpleAlarmQueryFieldSql>();
      toSqlMap.put(alarmID,
         new SimpleAlarmQueryFieldSql("alarm_id", String.class));

      toSqlMap.put(symptomDefinitionId,
         new SimpleAlarmQueryFieldSql("symptom_def_id", String.class));

      toSqlMap.put(start_time,
         new SimpleAlarmQueryFieldSql("start_time_utc", Long.class));

      toSqlMap.put(cancel_time,
         new SimpleAlarmQueryFieldSql("cancel_time_utc", Long.class));

      toSqlMap.put(metric_key,
         new SimpleAlarmQueryFieldSql("attr_key_id", Integer.class));

      toSqlMap.put(alarmType,
         new SimpleAlarmQueryFieldSql("type", Integer.class));

      toSqlMap.put(alarmLevel,
         new SimpleAlarmQueryFieldSql("criticality", Integer.class));
   }

   private static SimpleAlarmQueryField create(String name, Class klas) {
      return new SimpleAlarmQueryField(name, klas);
   }

   /**
    * NOTE: this function can throw exception if queryField is not
    * supported
    */
   public static boolean isQueryFieldSupported(AlarmField val) {
      // convert either returns one of the constants listed in supportedQueryFields or throws, so
      // this returns true or throws rather than returning false.
      SimpleAlarmQueryField simpleOne = SimpleAlarmQueryField.convert(val);
      return SimpleAlarmQueryField.supportedQueryFields.contains(simpleOne);
   }

   /**
    * NOTE: this function can throw exception if queryField is not
    * supported
    */
   public static SimpleAlarmQueryField convert(AlarmField val) {
      // Lookup is by name only, so any AlarmField whose getFieldName is, for example,
      // "StartTimeUTC" resolves to the shared start_time constant.
      SimpleAlarmQueryField newQueryField =
         SimpleAlarmQueryField.keyToQueryFieldMap.get(val.getFieldName());
      if (newQueryField == null) {
         throw new RuntimeException("simple alarm query does not support:" + val.getFieldName());
      }
      return newQueryField;
   }

   public SimpleAlarmQueryFieldSql convertToSql() {
      // Returns null when the map has no entry for this field; the HashMap lookup depends on
      // QueryField's equals and hashCode.
      return toSqlMap.get(this);
   }

   public static void main(String[] argv) {
      SimpleAlarmQueryFieldSql fld1;
      fld1 = SimpleAlarmQueryField.alarmID.convertToSql();

      System.out.println(fld1.getFieldName());
      fld1 = SimpleAlarmQueryField.symptomDefinitionId.convertToSql();
      System.out.println(fld1.getFieldName());

      // A fresh instance named like alarmID finds the alarm_id entry only if QueryField's equals
      // and hashCode compare by name; otherwise convertToSql returns null for it.
      SimpleAlarmQueryField fldtest = new SimpleAlarmQueryField("id/@UUID", String.class);
      fld1 = fldtest.convertToSql();
      System.out.println(fld1.getFieldName());

   }
}
