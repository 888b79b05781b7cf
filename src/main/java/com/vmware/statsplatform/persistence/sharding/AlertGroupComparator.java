/*
 * Orders alert groups. When groups are built by time, the group name is mapped to its data range
 * and the range ids are compared, and any sort criteria are ignored. Otherwise the criteria are
 * walked in order over alert count and highest alert level. The first difference found decides the
 * result, and it is negated for descending criteria.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.AlertGroupData;
import com.vmware.vcops.alerts.TimeHelper;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.util.Comparator;
import java.util.List;

/**
 * compares 2 alert groups based on the sort criteria specified
 *
 */
public class AlertGroupComparator implements Comparator<AlertGroupData> {

	private final List<SortCriteria<AlertField<?>>> criterias;
	
	private final AlertGroupQuerySpec.GroupBy groupBy;

	public AlertGroupComparator(List<SortCriteria<AlertField<?>>> criterias, AlertGroupQuerySpec.GroupBy groupBy) {
		this.criterias = criterias;
		this.groupBy = groupBy;
	}

	@Override
	public int compare(AlertGroupData alert1, AlertGroupData alert2) {
		if (alert1 == alert2) return 0;
		if (alert1 == null) return -1;
		if (alert2 == null) return 1;
		int order = 0;
		// Time grouping wins over criteria. With null criteria and any other grouping, every pair
		// ties.
		if (criterias == null || groupBy == AlertGroupQuerySpec.GroupBy.GROUP_BY_TIME) {
			if ( groupBy == AlertGroupQuerySpec.GroupBy.GROUP_BY_TIME ) {
				// Each group name must name a known data range, because the result of the lookup
				// is dereferenced with no null check.
				Integer t1 = TimeHelper.DataRangeEnum.getDataRangeByName( alert1.getGroupName() ).getDataRangeId();
				Integer t2 = TimeHelper.DataRangeEnum.getDataRangeByName( alert2.getGroupName() ).getDataRangeId();
				order = Integer.compare( t1, t2 );
			}
			return order;
		}

		for (SortCriteria<AlertField<?>> criteria : criterias) {
			AlertField<?> field = criteria.getSortBy();
			String fieldName = "";
			if (field != null) fieldName = field.getFieldName();
			if ( fieldName.equals( AlertField.alert_count.getFieldName())) {
				order = Integer.compare(alert1.getAlertCount(), alert2.getAlertCount() );
			} else if ( fieldName.equals( AlertField.alert_level.getFieldName())) {
				// Compares the level of each group's most severe alert.
				order = Integer.compare(alert1.getMaxAlertLevel().getLevel(), alert2.getMaxAlertLevel().getLevel() );
			}
			// The first criterion that separates the groups decides the order, and a descending
			// one flips its sign.
			if (order != 0) {
				if (!criteria.isAscending()) order *= -1;
				return order;
			}
		}
		return order;
	}

}
