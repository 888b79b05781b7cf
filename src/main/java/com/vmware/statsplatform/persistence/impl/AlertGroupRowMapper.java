/*
 * Maps a grouped-alert row by column position: group id, group name, alert count, then maximum
 * criticality, so the query's select list must keep that order. The criticality level is converted
 * to an AlertCriticalityEnum and left unset when the column is NULL.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.vmware.statsplatform.persistence.alert.AlertGroupData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AlertGroupRowMapper  implements RowMapper<AlertGroupData>{

	@Override
	public AlertGroupData mapRow(ResultSet rs, int rowNum) throws SQLException {
		AlertGroupData alertGroup=new AlertGroupData();
    int colIndex = 1;

    alertGroup.setGroupId(rs.getString(colIndex++));
    alertGroup.setGroupName(rs.getString(colIndex++));
    alertGroup.setAlertCount(rs.getInt(colIndex++));

    Short criticality = rs.getShort(colIndex++);
    // getShort returns 0 for SQL NULL and autoboxing makes criticality non-null, so rs.wasNull is
    // what actually detects the missing value.
    if (criticality != null && !rs.wasNull()) {
      alertGroup.setMaxAlertLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(criticality));
    }

		return alertGroup;
}
}
