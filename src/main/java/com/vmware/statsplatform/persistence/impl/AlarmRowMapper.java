/*
 * Spring JDBC RowMapper that turns one alarm row into an AlarmDataSqlImpl, reading each column by
 * name into its setter. Numeric and boolean columns use primitive getters, so a SQL NULL in those
 * columns arrives as 0 or false, while string columns keep null.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alarm.AlarmDataSqlImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AlarmRowMapper implements RowMapper<AlarmDataSqlImpl> {

    @Override
    public AlarmDataSqlImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
        AlarmDataSqlImpl alarm = new AlarmDataSqlImpl();
        // Reading alarm_id as a generic object and calling toString turns whatever type the driver
        // returns, such as a UUID, into text; a NULL alarm_id throws NullPointerException.
        Object uuidObj = rs.getObject("alarm_id");
        alarm.setAlarm_id(uuidObj.toString());
        alarm.setResource_id(rs.getInt("resource_id"));
        alarm.setCriticality(rs.getShort("criticality"));
        alarm.setMessage_info(rs.getString("message_info"));
        alarm.setStart_time_utc(rs.getLong("start_time_utc"));
        alarm.setUpdate_time_utc(rs.getLong("update_time_utc"));
        alarm.setCancel_time_utc(rs.getLong("cancel_time_utc"));
        alarm.setSymptom_def_id(rs.getString("symptom_def_id"));
        alarm.setSymptom_id(rs.getString("symptom_id"));
        alarm.setType(rs.getShort("type"));
        alarm.setSubtype(rs.getShort("subtype"));
        alarm.setIs_kpi(rs.getBoolean("is_kpi"));
        alarm.setIs_external(rs.getBoolean("is_external"));
        alarm.setIs_local(rs.getBoolean("is_local"));
        alarm.setOrigin_type(rs.getShort("origin_type"));
        alarm.setEvent_type(rs.getShort("event_type"));
        alarm.setAttr_key_id(rs.getInt("attr_key_id"));
        alarm.setTarget_attr_key_id(rs.getInt("target_attr_key_id"));
        alarm.setViolation(rs.getString("violation"));
        alarm.setAll_symptom_def_ids(rs.getString("all_symptom_def_ids"));
        alarm.setFault_info(rs.getString("fault_info"));

        return alarm;
    }
}
