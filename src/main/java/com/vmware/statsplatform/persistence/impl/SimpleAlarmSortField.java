/*
 * Defines the seven alarm fields a query may sort by and resolves an incoming QueryField to one of
 * them by name. convert looks the name up in sortFields and throws for anything else. toSqlField
 * then gives the SQL column for the four fields stored on the alarm row and throws for the three
 * that need a join. The static block fills the map and the list, and it must stay after the
 * constant declarations because static initializers run in textual order.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAlarmSortField<T> extends QueryField<T> {

   private SimpleAlarmSortField(String name, Class clas) {
      super(name, clas);
   }

   public static final SimpleAlarmSortField resourceName =
      create("ResourceName", String.class);

   public static final SimpleAlarmSortField start_time =
      create("StartTimeUTC", Long.class);

   public static final SimpleAlarmSortField metric_key =
      create("Condition/AttributeKey", String.class);

   public static final SimpleAlarmSortField cancel_time =
      create("CancelTimeUTC", Long.class);

   /**
    * Typed as String here, while the alarmLevel query field uses the criticality enum type.
    */
   public static final SimpleAlarmSortField alarmLevel =
      create("AlarmLevel", String.class);

   public static final SimpleAlarmSortField symptomName =
      create("SymptomName", String.class);

   public static final SimpleAlarmSortField resourceKindName =
      create("ResourceKindName", String.class);

   /**
    * Keyed by getFieldName and filled with the same seven constants as supportedSortFields.
    */
   private static final Map<String, SimpleAlarmSortField> sortFields =
      new HashMap<String, SimpleAlarmSortField>(7);

   public static final List<SimpleAlarmSortField> supportedSortFields;

   static {
      sortFields.put(resourceName.getFieldName(), resourceName);
      sortFields.put(start_time.getFieldName(), start_time);
      sortFields.put(metric_key.getFieldName(), metric_key);
      sortFields.put(cancel_time.getFieldName(), cancel_time);
      sortFields.put(alarmLevel.getFieldName(), alarmLevel);
      sortFields.put(symptomName.getFieldName(), symptomName);
      sortFields.put(resourceKindName.getFieldName(), resourceKindName);

      supportedSortFields = Arrays.asList(start_time, metric_key, resourceName, symptomName, cancel_time, alarmLevel,
         resourceKindName);
   }

   private static SimpleAlarmSortField create(String name, Class klas) {
      return new SimpleAlarmSortField(name, klas);
   }

   /**
    * convert() will throw exception if there is unsupportedField
    * 
    * resourceName, symptomName needs join operation,
    * so we will have different code for them.
    */
   public static SimpleAlarmSortField convert(QueryField from) {
      SimpleAlarmSortField field = sortFields.get(from.getFieldName());
      if (field == null) {
         throw new RuntimeException("unsupported sort field in alarm: " + from.getFieldName());
      }
      return field;
   }


   /**
    * NOTE: this function can throw exception if queryField is not
    * supported
    */
   public static boolean isSortFieldSupported(AlarmField val) {
      // convert returns one of the seven listed constants or throws, so this returns true or
      // throws, never false.
      SimpleAlarmSortField simpleOne = SimpleAlarmSortField.convert(val);
      return SimpleAlarmSortField.supportedSortFields.contains(simpleOne);
   }

   /*
    * Sorting by symptom name, resource name or resource kind name needs a
    * table join and is rejected here.
    */
   public String toSqlField() {
	   // Each check compares against a shared constant. The column names match
	   // SimpleAlarmQueryField's SQL mapping; for example, start_time gives start_time_utc in
	   // both.
	   if (this.equals(resourceName)) {
		   throw new RuntimeException("sort by resource name needs table join");
	   }
	   if (this.equals(symptomName)) {
		   throw new RuntimeException("sort by symptom name needs table join");
	   }
	   if (this.equals(start_time)) {
		   return "start_time_utc";
	   }
	   if (this.equals(metric_key)) {
		   return "attr_key_id";
	   }
	   if (this.equals(cancel_time)) {
		   return "cancel_time_utc";
	   }			   
	   if (this.equals(alarmLevel)) {
		   return "criticality";
	   }
	   if (this.equals(resourceKindName)) {
		   throw new RuntimeException("sort by resource kind name needs table join");
	   }	
	   // Reached only by an instance equal to none of the seven constants.
	   throw new RuntimeException("unsupported sort field in alarm:" + this.getFieldName() );
   } 
}
