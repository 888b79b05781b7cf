/*
 * Wraps a generic alarm query filter so that its field is a SimpleAlarmQueryField, keeping the
 * same comparison operator and value list. convert builds one from any Filter whose field is an
 * AlarmField, and writeToString appends a one-line summary of field name and operator.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;

import java.util.List;

public class SimpleAlarmFilter<T> extends Filter<SimpleAlarmQueryField<?>, T> {

	public SimpleAlarmFilter(SimpleAlarmQueryField field,
			QueryCompareOperator comparisonOperator, List<T> values) {
		super(field, comparisonOperator, values);
	}

	public void writeToString(StringBuilder sb)
	{
		// Values are left out of the summary, and getField must not be null here.
		sb.append("field:" + getField().getFieldName() +", op:" + getComparisonOperator().toString() + "\n");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SimpleAlarmFilter convert(Filter filter)
	{
		QueryCompareOperator op = filter.getComparisonOperator();
		List values = filter.getValues();
		// The cast throws ClassCastException when the source filter's field is not an AlarmField.
		SimpleAlarmQueryField field = SimpleAlarmQueryField.convert((AlarmField) filter.getField());
		return new SimpleAlarmFilter(field, op, values);
	}
}
