/*
 * Narrows SortCriteria to SimpleAlarmSortField and adds two renderings: an XQuery order-by clause
 * and a debug line used by SimpleAlarmQuerySpec.writeToString. convert resolves an incoming sort
 * field by name.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

public class SimpleAlarmSortCriteria<T> extends
      SortCriteria<SimpleAlarmSortField<T>> {

   public SimpleAlarmSortCriteria(SimpleAlarmSortField<T> sortBy) {
      super(sortBy, true);
   }

   /**
    * @param sortBy
    *        sort field
    * @param ascending
    *        true if ascending order false if descending order
    */
   public SimpleAlarmSortCriteria(SimpleAlarmSortField<T> sortBy,
      boolean ascending) {
      super(sortBy, ascending);
   }

   /**
    * For example, start_time ascending yields "\n order by $alarm/StartTimeUTC ascending".
    */
   public String generateXQueryString() {
      String val;
      if (ascending) {
         val = "ascending";
      } else {
         val = "descending";
      }
      return "\n order by $alarm/" + sortBy.getFieldName() + " " + val;
   }

	/**
	 * Throws through SimpleAlarmSortField.convert when the field name is not one of the seven sort
	 * fields.
	 */
	public static SimpleAlarmSortCriteria convert(SortCriteria in) {
		SimpleAlarmSortField sortField = SimpleAlarmSortField.convert(in
				.getSortBy());
		return new SimpleAlarmSortCriteria(sortField, in.isAscending());
	}
   
   public void writeToString(StringBuilder builder) {
      builder.append("sortBy:" + getSortBy().getFieldName() + ", ascending:" + isAscending()
            + "\n");
   }
}
