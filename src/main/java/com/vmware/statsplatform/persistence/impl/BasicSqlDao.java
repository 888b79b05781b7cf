package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUUIDConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * Base of the SQL DAOs: the JdbcTemplate (and the named parameter template built on it), the
 * converter that turns UUIDs into the form the database's id columns take, and setters that bind
 * a null value as SQL NULL.
 */
public class BasicSqlDao extends NamedParameterJdbcDaoSupport {

	protected IUUIDConverter converter;

	public IUUIDConverter getConverter() {
		return converter;
	}

	public void setConverter(IUUIDConverter converter) {
		this.converter = converter;
	}

	/**
	 * True when the database behind the JdbcTemplate is PostgreSQL.
	 */
	public boolean isPostgres() {
		String product = getJdbcTemplate().execute(new ConnectionCallback<String>() {
			@Override
			public String doInConnection(Connection con) throws SQLException {
				return con.getMetaData().getDatabaseProductName();
			}
		});
		return product != null && product.toLowerCase().contains("postgres");
	}

	protected void setLong(int index, PreparedStatement ps, Long value) throws SQLException {
		if (value != null) {
			ps.setLong(index, value);
		} else {
			ps.setNull(index, Types.BIGINT);
		}
	}

	protected void setInteger(int index, PreparedStatement ps, Number value) throws SQLException {
		if (value != null) {
			ps.setInt(index, value.intValue());
		} else {
			ps.setNull(index, Types.INTEGER);
		}
	}

	protected void setBoolean(int index, PreparedStatement ps, Boolean value) throws SQLException {
		if (value != null) {
			ps.setBoolean(index, value);
		} else {
			ps.setNull(index, Types.BOOLEAN);
		}
	}
}
