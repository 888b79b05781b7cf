package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUUIDConverter;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * Base of the SQL DAOs: the JdbcTemplate (and the named parameter template built on it) plus the
 * converter that turns UUIDs into the form the database's id columns take.
 */
public class BasicSqlDao extends NamedParameterJdbcDaoSupport {

	protected IUUIDConverter converter;

	public IUUIDConverter getConverter() {
		return converter;
	}

	public void setConverter(IUUIDConverter converter) {
		this.converter = converter;
	}
}
