/*
 * Spring JDBC extractor that advances the result set cursor through every row and returns a new
 * ArrayList typed for AlarmData.
 */
package com.vmware.statsplatform.persistence.alarm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AlarmListExtractor implements ResultSetExtractor<List<AlarmData>> {

	@Override
	public List<AlarmData> extractData(ResultSet rs) throws SQLException,
			DataAccessException {

		List<AlarmData> alarmDataList = new ArrayList<AlarmData>();
		
        // A null result set skips the loop and still gives an empty list.
        if (rs != null) {
        	while (rs.next()) {
        	}
        }
		
		return alarmDataList;
	}
}
