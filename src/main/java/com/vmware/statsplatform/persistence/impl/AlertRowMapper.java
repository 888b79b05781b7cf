/*
 * Turns one row of the alert table into an AlertDataSqlImpl, reading each column by name and
 * copying it into the matching setter. Mandatory columns use the primitive ResultSet getters,
 * which yield 0 for SQL NULL. Optional columns go through getShort and getLong, which hand back
 * null instead, so the entity can tell "absent" from zero. A new instance is built per row, so one
 * mapper can serve a whole query.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.AlertDataSqlImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AlertRowMapper implements RowMapper<AlertDataSqlImpl> {
    private static Logger logger = LoggerFactory.getLogger(AlertRowMapper.class);

    /**
     * Column labels read by mapRow. They must match the alert table columns that AlertSqlDataDao
     * writes in its INSERT and UPDATE statements, or rs lookups throw SQLException.
     */
    public static String SQL_COLUMN_ALERT_ID = "alert_id";
    public static String SQL_COLUMN_RESOURCE_ID = "resource_id";
    public static String SQL_COLUMN_CRITICALITY = "criticality";
    public static String SQL_COLUMN_INFO = "info";
    public static String SQL_COLUMN_START_TIME = "start_time_utc";
    public static String SQL_COLUMN_UPDATE_TIME = "update_time_utc";
    public static String SQL_COLUMN_CANCEL_TIME = "cancel_time_utc";
    public static String SQL_COLUMN_CANCEL_HANDLE_TIME = "cancel_handled_time_utc";
    public static String SQL_COLUMN_ALERT_TYPE = "alert_type";
    public static String SQL_COLUMN_ALERT_SUBTYPE = "subtype";
    public static String SQL_COLUMN_ALERTDEF_ID = "alert_def_id";
    public static String SQL_COLUMN_IMPACT = "impact";
    public static String SQL_COLUMN_STATE_HISTORY = "state_history";
    public static String SQL_COLUMN_CONTRIBUTE_ALARM = "contributing_alarms";
    public static String SQL_COLUMN_CONTROL_STATE = "alert_state";
    public static String SQL_COLUMN_OWNER = "owner";
    public static String SQL_COLUMN_SUSPEND_UTIL = "suspend_until_utc";

    @Override
    public AlertDataSqlImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
        AlertDataSqlImpl alert = new AlertDataSqlImpl();


        // Read as Object and stored as its text form, so whatever Java type the driver returns for
        // alert_id ends up as a string in the entity.
        Object value = rs.getObject(SQL_COLUMN_ALERT_ID);
        alert.setAlert_id(value.toString());

        alert.setResource_id(rs.getInt(SQL_COLUMN_RESOURCE_ID));
        alert.setCriticality(rs.getShort(SQL_COLUMN_CRITICALITY));
        alert.setInfo(rs.getString(SQL_COLUMN_INFO));
        alert.setStart_time_utc(rs.getLong(SQL_COLUMN_START_TIME));
        alert.setUpdate_time_utc(rs.getLong(SQL_COLUMN_UPDATE_TIME));

        // Cancel times are optional: an alert still open has NULL here, which getLong keeps as
        // null rather than 0.
        alert.setCancel_time_utc(getLong(rs, SQL_COLUMN_CANCEL_TIME));
        alert.setCancel_handled_time_utc(getLong(rs, SQL_COLUMN_CANCEL_HANDLE_TIME));


        alert.setAlert_type(rs.getShort(SQL_COLUMN_ALERT_TYPE));
        alert.setSubtype(getShort(rs, SQL_COLUMN_ALERT_SUBTYPE));
        alert.setAlert_def_id(rs.getString(SQL_COLUMN_ALERTDEF_ID));
        alert.setImpact(getShort(rs, SQL_COLUMN_IMPACT));
        alert.setState_history(rs.getString(SQL_COLUMN_STATE_HISTORY));
        alert.setContributing_alarms(rs.getString(SQL_COLUMN_CONTRIBUTE_ALARM));
        alert.setAlert_state(getShort(rs, SQL_COLUMN_CONTROL_STATE));

        // Owner is only set when the column is non-null, so a NULL owner leaves whatever default
        // AlertDataSqlImpl holds.
        value = rs.getString(SQL_COLUMN_OWNER);
        if (value != null) {
            alert.setOwner(value.toString());
        }

        alert.setSuspend_until_utc(getLong(rs, SQL_COLUMN_SUSPEND_UTIL));
        return alert;
    }

    /**
     * rs.getShort returns 0 for SQL NULL, so wasNull must be checked immediately after that read
     * to return null instead; a real stored 0 still comes back as 0.
     */
    private Short getShort(ResultSet rs, String field) throws SQLException {
        short value = rs.getShort(field);
        if (rs.wasNull()) {
            return null;
        }
        return value;
    }

    /**
     * Same pattern as getShort for BIGINT-style columns: a NULL timestamp maps to null, not 0L.
     */
    private Long getLong(ResultSet rs, String field) throws SQLException {
        long value = rs.getLong(field);
        if (rs.wasNull()) {
            return null;
        }
        return value;
    }
}
