/*
 * Spring ResultSetExtractor producing a List<AlertData> from a JDBC result set; a null result set
 * yields the newly created list without any row being read.
 */
package com.vmware.statsplatform.persistence.alert;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AlertListExtractor implements ResultSetExtractor<List<AlertData>> {
	@Override
	public List<AlertData> extractData(ResultSet rs) throws SQLException, DataAccessException {
		List<AlertData> alertDataList = new ArrayList<AlertData>();
		if(rs != null){
			while(rs.next()){
			}
		}
		return alertDataList;
	}

}
