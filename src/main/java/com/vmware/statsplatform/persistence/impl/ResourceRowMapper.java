/*
 * Maps a JDBC row from a resource query into a ResourceDataSqlImpl. mapRow reads every column.
 * toResourceDataImpl, given a non-null set, reads only resource_id, internal_id and the advanced
 * columns named in that set, so a caller selecting fewer columns can pass the matching subset.
 * Nullable numeric and boolean columns are first checked with getObject, because primitive JDBC
 * getters return 0 or false for SQL NULL, which could not be told apart from a stored 0 or false.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceDataSqlImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * {@link RowMapper} for {@link ResourceDataSqlImpl}.
 */
public class ResourceRowMapper implements RowMapper<ResourceDataSqlImpl>{

    /**
     * Passes null so the full column set is read: the base fields and every advanced field.
     */
    @Override
	public ResourceDataSqlImpl mapRow(ResultSet rs, int rowNum)
            throws SQLException {
        return toResourceDataImpl(rs,null);
    }




	public static ResourceDataSqlImpl toResourceDataImpl(ResultSet rs,Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields) throws SQLException {
	    // A null set means all columns, and an empty set fails the assertion when assertions are
	    // enabled, since it would read only the two id columns.
	    assert advancedFields == null || !advancedFields.isEmpty();

	    ResourceDataSqlImpl retVal = new ResourceDataSqlImpl();
	    Object uuidObj = rs.getObject("resource_id");
	    retVal.setResource_id(uuidObj);
	    retVal.setInternal_id(rs.getInt("internal_id"));




	    // Base columns are read only in the full-row case; with a subset they are not set on the
	    // result.
	    if(advancedFields == null){
    	    retVal.setAdapter_kind(rs.getString("adapter_kind"));
    	    retVal.setResource_kind(rs.getString("resource_kind"));
    	    retVal.setResource_name(rs.getString("resource_name"));
    	    retVal.setResource_key(rs.getString("resource_key"));
    	    retVal.setRelationships(rs.getString("relationships"));

    	    // Array elements are cast to Integer, so the column must hold integers; null elements
    	    // are skipped and a NULL column yields an empty set.
    	    if(rs.getArray("metric_ids") != null){
	            Object[] metricIdArray = (Object[])rs.getArray("metric_ids").getArray();
	            Set<Integer> metricIdSet = new HashSet<Integer>();
	            for (int i=0; i < metricIdArray.length; ++i)
	            {
	                if(metricIdArray[i] != null){
	                    metricIdSet.add((Integer)metricIdArray[i]);
	                }
	            }
	            retVal.setMetric_ids(metricIdSet);
    	    }else{
    	        retVal.setMetric_ids(Collections.<Integer>emptySet());
    	    }
    	    retVal.setAdapters(rs.getString("adapters"));
    	    retVal.setCredential_id(rs.getObject("credential_id"));
    	    // Long setters are called only when the column is non-NULL, otherwise the field is
    	    // left untouched.
    	    if (rs.getObject("ciq_last_compute_time") != null) {
    	        retVal.setCiq_last_compute_time(rs.getLong("ciq_last_compute_time"));
    	    }
    	    if (rs.getObject("ciq_bg_last_compute_time") != null) {
    	        retVal.setCiq_bg_last_compute_time(rs.getLong("ciq_bg_last_compute_time"));
    	    }
    	    if (rs.getObject("ciq_pre_last_compute_time") != null) {
    	        retVal.setCiq_pre_last_compute_time(rs.getLong("ciq_pre_last_compute_time"));
    	    }
            if(rs.getObject("creation_time") != null){
    	        retVal.setCreation_time(rs.getLong("creation_time"));
    	    }
    	    retVal.setResource_kind_type(rs.getString("resource_kind_type"));
    	    retVal.setResource_kind_sub_type(rs.getString("resource_kind_sub_type"));
    	    retVal.setBusiness_tier_info(rs.getString("business_tier_info"));
            retVal.setGroup_settings(rs.getString("group_settings"));

            retVal.setMigration_source(rs.getString("migration_source"));
	    }
	    // Walks every enum constant, so the full case reads all advanced columns and the subset
	    // case reads only the ones contained in the set.
	    for(IResourceDataService.AdvancedFieldEnumInternal advancedField:IResourceDataService.AdvancedFieldEnumInternal.values()){
	        if(advancedFields == null || advancedFields.contains(advancedField)){
	            iniAdvencedFields(rs, retVal, advancedField);
	        }
	    }


        return retVal;
	}




    private static void iniAdvencedFields(ResultSet rs,
            ResourceDataSqlImpl resDataSqlImpl,
            IResourceDataService.AdvancedFieldEnumInternal advancedField)
            throws SQLException {
        // Each case reads only its own column; string columns are passed straight through because
        // getString already returns null for SQL NULL.
        switch(advancedField){
            case DT_ENABLED:
                if(rs.getObject("dt_enabled") != null){
                    resDataSqlImpl.setDt_enabled(rs.getBoolean("dt_enabled"));
                }
                break;

            case MONITORING_INTERVAL:
                if(rs.getObject("monitoring_interval") != null){
                    resDataSqlImpl.setMonitoring_interval(rs.getInt("monitoring_interval"));
                }
                break;

            case EARLY_WARNING_ENABLED:
                if(rs.getObject("early_warning_alert_enabled") != null){
                    resDataSqlImpl.setEarly_warning_alert_enabled(rs.getBoolean("early_warning_alert_enabled"));
                }
                break;

            case LATITUDE:
                if(rs.getObject("latitude") != null){
                    resDataSqlImpl.setLatitude(rs.getDouble("latitude"));
                }
                break;

            case LONGITUDE:
                if(rs.getObject("longitude") != null){
                    resDataSqlImpl.setLongitude(rs.getDouble("longitude"));
                }
                break;

            case FLAG:
                resDataSqlImpl.setResource_flag(rs.getString("resource_flag"));
                break;

            case LAST_MAINTENANCE_TIME:
                if(rs.getObject("last_maintenance_date") != null){
                    resDataSqlImpl.setLast_maintenance_date(rs.getLong("last_maintenance_date"));
                }
                break;

            case MAINT_EXPIRATION_TIME:
                if(rs.getObject("maintenance_expire_date") != null){
                    resDataSqlImpl.setMaintenance_expire_date(rs.getLong("maintenance_expire_date"));
                }
                break;

            case DESCRIPTION:
                resDataSqlImpl.setInformation(rs.getString("information"));
                break;

            case TRUSTED_CERTIFICATE_IDS:
                resDataSqlImpl.setCertificate_ids(rs.getString("certificate_ids"));
                break;

            // The column value is stored as its string form.
            case MAINTENANCE_UUID:
                if(rs.getObject("maintenance_schedule_uuid") != null){
                    resDataSqlImpl.setMaintenanceScheduleUUID(rs.getObject("maintenance_schedule_uuid").toString());
                }
                break;

            // A constant without a case is ignored without error unless assertions are enabled.
            default:
                assert false : "unhandled enum value in AdvancedFieldEnum:"+advancedField;
        }
    }




    /**
     * Reads metric_ids alone under the same rules as the full mapping: null elements are dropped,
     * and a NULL array gives an immutable empty set.
     */
    public static Set<Integer> toMetricIdSet(
            ResultSet rs) throws SQLException {
        if(rs.getArray("metric_ids") != null){
            Object[] metricIdArray = (Object[])rs.getArray("metric_ids").getArray();
            Set<Integer> metricIdSet = new HashSet<Integer>();
            for (int i=0; i < metricIdArray.length; ++i)
            {
                if(metricIdArray[i] != null){
                    metricIdSet.add((Integer)metricIdArray[i]);
                }
            }
            return metricIdSet;
        }else{
            return Collections.emptySet();
        }
    }

}
