/*
 * Maps one credential table row to a CredentialSqlData, reading columns by name, so any query
 * using it must return these five columns.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

//class for map credential from db
public class CredentialRowMapper implements RowMapper<CredentialSqlData> {
	private static String SQL_COLUMN_ID = "credential_id";
	private static String SQL_COLUMN_NAME = "credential_name";
	private static String SQL_COLUMN_ADAPTER_KEY = "adapter_key";
	private static String SQL_COLUMN_KIND_KEY = "credential_kind_key";
	private static String SQL_COLUMN_FIELDS = "fields";

	@Override
	public CredentialSqlData mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Read as Object so the driver's id type can pass through; CredentialSqlData parses it
		// into a UUID from its string form.
		Object id = rs.getObject(SQL_COLUMN_ID);
		String name = rs.getString(SQL_COLUMN_NAME);
		String kindKey = rs.getString(SQL_COLUMN_KIND_KEY);
		String adapterKey = rs.getString(SQL_COLUMN_ADAPTER_KEY);
		String fields = rs.getString(SQL_COLUMN_FIELDS);

		// Kind key comes before adapter key here, matching the constructor's parameter order.
		return new CredentialSqlData(id, name, kindKey, adapterKey, fields);
	}
}
