/*
 * Stores and reads alarm rows in the relational alarm table through Spring JDBC. It covers single
 * and batched inserts, full-row updates with timestamp-order checks, lookups by id, resource, time
 * window and cancel time, batched cancellation and a two-phase resource merge. Most methods time
 * their statement and pass the duration to statsCollector when one is set. Many also log the SQL
 * and timing to the query profiler when traceQuery is on. The filtered path runs from queryAlarms:
 * it maps resource UUIDs to internal ids through the cache service, then runs a count query and a
 * data query. Both queries share the filter clauses that generateQueryCondition builds with unique
 * bind names. When historic view mode is enabled, most reads of active or queried alarms add a
 * start_time_utc <= now bound.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmDataSqlImpl;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.api.model.alarm.query.QueryTimeRange;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Extends BasicSqlDao, which supplies getJdbcTemplate, getNamedParameterJdbcTemplate, the
 * converter used for alarm ids and the setLong/setInteger/setBoolean bind helpers; none of them is
 * declared in this class.
 */
public class AlarmSqlDataDao extends BasicSqlDao {
	/**
	 * Receives the debug messages from the count, top-N and filtered query methods.
	 */
	static Logger logger = LoggerFactory.getLogger(AlarmSqlDataDao.class);
	/**
	 * Named logger that gets SQL text, row counts and elapsed milliseconds only while traceQuery
	 * is true, kept apart from the class logger so profiling output can be routed separately.
	 */
	static Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");
	
	/**
	 * Dependency
	 * */
	protected boolean traceQuery = false;
	/**
	 * Used only by convertAttributeKeyValues to turn metric key strings into internal ids, so it
	 * must be set before any query with a metric_key filter runs.
	 */
	protected IMetricKeyDataService metricKeyDataService = null;
	/**
	 * getResourceIdList casts this to ResourceDataCachingService, so queryAlarms needs that
	 * concrete class here; any other implementation fails with ClassCastException.
	 */
	protected IResourceDataCachingService cacheService = null;
	
	/**
	 * Optional; every timed method checks it for null and skips reporting when absent, so the DAO
	 * works without statistics.
	 */
	protected ISqlStatistics statsCollector;
	public void setStatsCollector(ISqlStatistics statsCollector) {	this.statsCollector = statsCollector; }
	
	public void setTraceQuery(boolean traceQuery){this.traceQuery = traceQuery;}
	public void setCacheService(IResourceDataCachingService cacheService) { this.cacheService = cacheService; }
	public void setMetricKeyDataService(IMetricKeyDataService metricKeyDataService) {this.metricKeyDataService = metricKeyDataService;}
	
	/**
	 * Selects the same columns, in the same order, as INSERT_SQL writes; it is the prefix for the
	 * id, UUID-list, time-window and root-cause reads, all of which map rows with AlarmRowMapper.
	 */
	static String SELECT_FROM_ALARM = "SELECT \n" +
		" alarm_id, resource_id, criticality, message_info, start_time_utc, \n" + 
		" update_time_utc, cancel_time_utc, symptom_def_id, symptom_id, \n" + 
		" type, subtype, is_kpi, is_external, is_local, origin_type, \n" +
		" event_type, attr_key_id, target_attr_key_id, violation, all_symptom_def_ids, fault_info \n" + 
		" FROM alarm ";
	

	/**
	 * Has 21 placeholders whose order must match the bind order in both insert and batchInsert;
	 * adding a column means changing the column list and both binding sequences together.
	 */
	static String INSERT_SQL=
	"INSERT INTO alarm ( \n" +
    " alarm_id, resource_id, criticality, message_info, start_time_utc, \n" +
    " update_time_utc, cancel_time_utc, symptom_def_id, symptom_id, \n" +
    " type, subtype, is_kpi, is_external, is_local, origin_type, \n" +
    " event_type, attr_key_id, target_attr_key_id, violation, all_symptom_def_ids, fault_info )\n" + 
    " values ( \n" +
    "  ?, ?, ?, ?, ?, \n"+
    " ?, ?, ?, ?, \n" +
    " ?, ?, ?, ?, ?, ?, \n"+
    "?, ?, ?, ?, ?, ? )\n";
		
	/**
	 * Passes the values as a plain Object array, so the JDBC driver infers each SQL type and null
	 * fields are sent as nulls; only the alarm id is first run through the converter.
	 */
	public void insert(AlarmDataSqlImpl alarm) {
		getJdbcTemplate().update(INSERT_SQL,
				new Object[] { 
						converter.convert(alarm.getAlarm_id()),
						alarm.getResource_id(),
						alarm.getCriticality(),
						alarm.getMessage_info(),
						alarm.getStart_time_utc(),
						alarm.getUpdate_time_utc(),
						alarm.getCancel_time_utc(),
						alarm.getSymptom_def_id(),
						alarm.getSymptom_id(),
						alarm.getType(),
						alarm.getSubtype(),
						alarm.getIs_kpi(),
						alarm.getIs_external(),
						alarm.getIs_local(),
						alarm.getOrigin_type(),
						alarm.getEvent_type(),
						alarm.getAttr_key_id(),
						alarm.getTarget_attr_key_id(),
						alarm.getViolation(),
						alarm.getAll_symptom_def_ids(),
						alarm.getFault_info() } );		
	}
	
	/**
	 * Returns without touching the database for a null or empty list; otherwise it sends all rows
	 * as one JDBC batch of size alarmImplList.size().
	 */
	public void batchInsert(final List<AlarmDataSqlImpl> alarmImplList) {
		if (alarmImplList == null || alarmImplList.size() == 0)
			return;
		
		getJdbcTemplate().batchUpdate(INSERT_SQL, new BatchPreparedStatementSetter() {				
			public int getBatchSize() {
				return alarmImplList.size();
			}
			
			// Called once per index from 0 to getBatchSize()-1. Resource id and criticality are
			// unboxed directly, so a null in either throws NullPointerException and fails the
			// batch; the other nullable numeric and boolean fields go through the inherited
			// helpers.
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				AlarmDataSqlImpl alarm = alarmImplList.get(i);
	
				int index = 1;
				ps.setObject(index++, converter.convert(alarm.getAlarm_id()));
				ps.setInt(index++, alarm.getResource_id().intValue());				
				// The criticality's short value is widened to int for setInt.
				ps.setInt(index++, alarm.getCriticality().shortValue());
				ps.setString(index++, alarm.getMessage_info());				
				setLong(index++, ps, alarm.getStart_time_utc());
				setLong(index++, ps, alarm.getUpdate_time_utc());
				setLong(index++, ps, alarm.getCancel_time_utc());
				ps.setString(index++, alarm.getSymptom_def_id());
				ps.setString(index++, alarm.getSymptom_id());
				setInteger(index++, ps, alarm.getType());
				setInteger(index++, ps, alarm.getSubtype());
				setBoolean(index++, ps, alarm.getIs_kpi());
				setBoolean(index++, ps, alarm.getIs_external());
				setBoolean(index++, ps, alarm.getIs_local());
				setInteger(index++, ps, alarm.getOrigin_type());
				setInteger(index++, ps, alarm.getEvent_type());
				setInteger(index++, ps, alarm.getAttr_key_id());
				setInteger(index++, ps, alarm.getTarget_attr_key_id());
				ps.setString(index++, alarm.getViolation());	
				ps.setString(index++, alarm.getAll_symptom_def_ids());
				ps.setString(index++, alarm.getFault_info());
			}			
		});					
	}
	
	/*
	 * First phase of a resource merge: cancels the resource's active alarms
	 * at their last update time. The second phase is updateByResource.
	 * */
    public void cancelForMerge(Integer resourceId) {
        // The elapsed time is recorded under the name CancelForMerge, separately from the second
        // merge phase.
        long begin=System.currentTimeMillis();
        updateByResourcePhase1(resourceId);
        long duration=System.currentTimeMillis()-begin;
        if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "CancelForMerge"); 
    }
    
    /**
     * Treats both 0 and NULL cancel times as active, and closes such alarms at their own last
     * update time rather than at the current time, so no alarm gets a cancel time earlier than its
     * update time.
     */
    static String UPDATE_BY_RESOURCE_PHASE1="UPDATE alarm SET cancel_time_utc=update_time_utc\n" +
    		"WHERE (cancel_time_utc=0 OR cancel_time_utc is NULL)\n" +
    		"AND resource_id=?";
    /**
     * Moves every row of the source resource, active or already canceled, to the target resource.
     */
    static String UPDATE_BY_RESOURCE_PHASE2="UPDATE alarm SET resource_id=? WHERE resource_id=?";
    /**
     * Runs only the reassignment; it does not cancel anything itself, so active alarms of the
     * source stay active under the target unless cancelForMerge ran first.
     */
    public void updateByResource(Integer sourceResourceId,Integer targetResourceId){
    	long begin=System.currentTimeMillis();
        updateByResourcePhase2(sourceResourceId,targetResourceId);
        long duration=System.currentTimeMillis()-begin;
        if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "UpdateByResource");
    }
    private void updateByResourcePhase1(Integer sourceResourceId){
    	getJdbcTemplate().update(UPDATE_BY_RESOURCE_PHASE1,
    			new Object[]{sourceResourceId});
    }
    private void updateByResourcePhase2(Integer sourceResourceId,Integer targetResourceId){
    	// Bind order is target then source, matching the SET placeholder followed by the WHERE
    	// placeholder.
    	getJdbcTemplate().update(UPDATE_BY_RESOURCE_PHASE2,
    			new Object[]{targetResourceId,sourceResourceId});
    }
	
    	/**
    	 * Overwrites all 20 non-key columns of the row whose alarm_id matches; alarm_id is bound
    	 * last because its placeholder is in the WHERE clause.
    	 */
    	static String UPDATE_SQL="UPDATE alarm SET \n" +
		" resource_id =?, criticality=?, message_info=?, start_time_utc=?, \n" +
		" update_time_utc=?, cancel_time_utc=?, symptom_def_id=?, symptom_id=?, \n" +
		" type=?, subtype=?, is_kpi=?, is_external=?, is_local=?, origin_type=?, \n" +
		" event_type=?, attr_key_id=?, target_attr_key_id=?, violation=?, all_symptom_def_ids=?, fault_info=? where alarm_id=?";
	/**
	 * Enforces start <= update <= cancel before writing. An update time of null or 0 and a cancel
	 * time of null or 0 count as unset and skip their check. For example, start=100 and update=90
	 * throws; start=100, update=200 and cancel=150 throws; start=100, update=0 and cancel=50
	 * passes, because the cancel check compares against 0.
	 */
	public void update(AlarmDataSqlImpl alarm){
		long begin=System.currentTimeMillis();
		
		// guarantee data integrity
		long updateTimeUTC = alarm.getUpdate_time_utc() != null ? alarm.getUpdate_time_utc().longValue() : 0;
		// getStart_time_utc is unboxed here, so a non-zero update time with a null start time
		// throws NullPointerException instead of the IllegalArgumentException.
		if (updateTimeUTC != 0 && updateTimeUTC < alarm.getStart_time_utc())
			throw new IllegalArgumentException("Alarm start timestamp is greater than update timestamp");
		
		if (alarm.getCancel_time_utc() != null && alarm.getCancel_time_utc() != 0 && alarm.getCancel_time_utc() < updateTimeUTC)
			throw new IllegalArgumentException("Alarm update timestamp is greater than cancel timestamp");		
		
		// When no row has this alarm_id, the statement changes nothing and no error is raised.
		getJdbcTemplate().update(UPDATE_SQL,
				new Object[]{
						alarm.getResource_id(),
						alarm.getCriticality(),
						alarm.getMessage_info(),
						alarm.getStart_time_utc(),
						alarm.getUpdate_time_utc(),
						alarm.getCancel_time_utc(),
						alarm.getSymptom_def_id(),
						alarm.getSymptom_id(),
						
						alarm.getType(),
						alarm.getSubtype(),
						alarm.getIs_kpi(),
						alarm.getIs_external(),
						alarm.getIs_local(),
						alarm.getOrigin_type(),
						
						alarm.getEvent_type(),
						alarm.getAttr_key_id(),
						alarm.getTarget_attr_key_id(),
						alarm.getViolation(),
						alarm.getAll_symptom_def_ids(),
						alarm.getFault_info(),
						
						converter.convert(alarm.getAlarm_id())
						});
		// The measured duration covers both the validation and the UPDATE.
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmUpdate");
	}	
	static String FETCH_BY_ID_SQL=SELECT_FROM_ALARM + " WHERE alarm_id = ?";
	public AlarmDataSqlImpl fetchById(XDBDocumentID id)
	{	
		long begin=System.currentTimeMillis();
		// The alarm id is converted before binding, as in every method that matches on alarm_id.
		List<AlarmDataSqlImpl> alarmList = getJdbcTemplate().query(FETCH_BY_ID_SQL,
				new Object[]{converter.convert(id.getUUID())},
				new AlarmRowMapper());
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmById");
		
		// Returns null when no row matches; otherwise the first mapped row is returned whatever
		// the list size.
		if (alarmList == null || alarmList.isEmpty() ) 
		{
			return null;
		}
		else if (alarmList.size() == 1)
			return alarmList.get(0);
		else
			return alarmList.get(0);
	}
	
	static String FETCH_BY_UUIDS_SQL = SELECT_FROM_ALARM + " WHERE alarm_id in (:ids)";
	public List<AlarmDataSqlImpl> fetchByUuid(Collection<UUID> ids)
	{
		// A null or empty collection returns a new empty list without a query, because the IN
		// (:ids) expansion needs at least one value.
		if (ids == null || ids.isEmpty())
			return new ArrayList<AlarmDataSqlImpl>();
		
		long begin=System.currentTimeMillis();
	    // NamedParameterJdbcTemplate expands the converted collection bound as "ids" into one
	    // placeholder per element.
	    List<AlarmDataSqlImpl> list= getNamedParameterJdbcTemplate().query(FETCH_BY_UUIDS_SQL,
	            Collections.singletonMap("ids", converter.convertToUUIDs(ids)),
	            new AlarmRowMapper());
	    
	    long duration=System.currentTimeMillis()-begin;
	    if(statsCollector!=null)
	        statsCollector.addTransactionDuration(duration, "AlarmFetchByIdList");
	        
	    return list;
	}
	
	static String GET_BY_RESOURCEID_SQL="SELECT alarm_id FROM alarm where resource_id=? ";
    /**
     * Returns null rather than an empty list when the resource has no alarms, so callers must
     * null-check; each alarm_id is wrapped in a new XDBDocumentID.
     */
    public List<XDBDocumentID> getDocIdByResourceId(Integer id){
        List<XDBDocumentID> result=null;
        
        long begin=System.currentTimeMillis();
        List<Map<String,Object>> rows=getJdbcTemplate().queryForList(GET_BY_RESOURCEID_SQL,
                new Object[] { id});
        long duration=System.currentTimeMillis()-begin;
        if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "AlarmFetchIdByResourceId");
        
        if(rows!=null && rows.size()>0){
            result=new ArrayList<XDBDocumentID>(rows.size());
            for(Map<String,Object> row:rows){
                XDBDocumentID alarmId=new XDBDocumentID();
                // The column value's string form is stored as the UUID text, whatever JDBC type
                // the driver returns for alarm_id.
                alarmId.setUUID(row.get("alarm_id").toString());
                result.add(alarmId);
            }
        }
        
        return result;
    }    
	/**
	 * Same query as getDocIdByResourceId but yields UUIDs; it also returns null for no rows, and
	 * UUID.fromString throws IllegalArgumentException if a stored id's string form is not in UUID
	 * format.
	 */
	public List<UUID> getByResourceId(Integer resourceId){
		List<UUID> result=null;
		
		long begin=System.currentTimeMillis();
		List<Map<String,Object>> rows=getJdbcTemplate().queryForList(GET_BY_RESOURCEID_SQL,
				new Object[] { resourceId});
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmFetchUuidByResourceId");
		
		if(rows!=null && rows.size()>0){
			result=new ArrayList<UUID>(rows.size());
			for(Map<String,Object> row:rows){
				result.add(UUID.fromString(row.get("alarm_id").toString()));
			}
		}
		
		return result;
	}
	
	static String TRUNCATE_BY_RESOURCE_SQL="DELETE FROM alarm where resource_id=? ";
	/**
	 * Returns the number of rows deleted, which is 0 when the resource has no alarms.
	 */
	public int truncateByResource(Integer resourceId){
		long begin=System.currentTimeMillis();
		int result=getJdbcTemplate().update(TRUNCATE_BY_RESOURCE_SQL,
				new Object[] { resourceId});
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmTruncateByResourceId");
		
		return result;
	}
	
	static String DELETE_ALARM_SQL="DELETE FROM alarm where alarm_id=? ";
	public boolean delete(XDBDocumentID id){
		long begin=System.currentTimeMillis();
		// True only when exactly one row was deleted; a missing id gives false.
		boolean result=(getJdbcTemplate().update(DELETE_ALARM_SQL,
				new Object[] { converter.convert(id.getUUID())})==1);
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmTruncateById");
		
		return result;
	}
	
	static String DELETE_ALARM_LIST_SQL="DELETE FROM alarm where alarm_id in (:ids) ";
	public int deleteByIdCollection(Collection<UUID> ids){
		
		// Returns 0 for a null or empty collection without a query, because the IN list cannot be
		// empty.
		if (ids == null || ids.isEmpty())
			return 0;
		
		long begin=System.currentTimeMillis();
		
	    int result = this.getNamedParameterJdbcTemplate().update(DELETE_ALARM_LIST_SQL,
	            Collections.singletonMap("ids", converter.convertToUUIDs(ids)));
	    
	    long duration=System.currentTimeMillis()-begin;
	    if(statsCollector!=null)
	        statsCollector.addTransactionDuration(duration, "AlarmTruncateByIdList");
	        
	    return result;
	}
	
	
	/**
	 * Builds the SQL piece by piece. Only the clauses for non-null arguments (and for historic
	 * view mode) are appended, and setValues must bind in exactly the same order and under the
	 * same conditions. Active means cancel_time_utc is 0 or later than now; a NULL cancel time
	 * satisfies neither comparison.
	 */
	public List<AlarmDataSqlImpl> getActiveAlarms(Integer resourceId,Integer metricId,
			Integer eventClass) {
		StringBuilder queryString=new StringBuilder("select * from alarm \n");
		queryString.append("where resource_id = ? \n");
		queryString.append("and (cancel_time_utc = 0 or cancel_time_utc >?) \n");
		if(eventClass!=null)
			queryString.append("and type = ? \n"); 
		if(metricId!=null)
			queryString.append("and (attr_key_id = ? or target_attr_key_id = ?) \n");
        if (HVMUtils.isHistoricViewModeEnabled) {
            queryString.append("and start_time_utc <= ? \n");
        }
		// Results come back newest start time first.
		queryString.append("order by start_time_utc desc;");
		
		long start=System.currentTimeMillis();
		// The anonymous setter binds resourceId with setInt, so a null resourceId throws
		// NullPointerException here.
		List<AlarmDataSqlImpl> retVal= getJdbcTemplate().query(queryString.toString(),new PreparedStatementSetter(){
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				
				int i=1;
				ps.setInt(i++, resourceId);
				// The current time is read again at bind time, so it is a few milliseconds later
				// than when the SQL was built.
				ps.setLong(i++,System.currentTimeMillis());
				if(eventClass!=null)
					ps.setInt(i++, eventClass);
				if(metricId!=null){
					ps.setInt(i++, metricId);
					// Bound twice because the metric id is compared with both attr_key_id and
					// target_attr_key_id.
					ps.setInt(i++, metricId);
				}
                if (HVMUtils.isHistoricViewModeEnabled) {
                    // A further currentTimeMillis call supplies the historic-view bound on
                    // start_time_utc.
                    ps.setLong(i++, System.currentTimeMillis());
                }
			}			
		},new AlarmRowMapper()); 
		
		long duration=System.currentTimeMillis()-start;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmFetchActiveByResourceId");
		
		// Profiling output is produced only after the query returns, so a failing query logs
		// nothing here.
		if(traceQuery){
			profileLogger.info("sql:" + queryString.toString());
			profileLogger.info("return count:" + retVal.size() + ", time (msec):" + duration);
		}
			
		return retVal;
	}
	
    /**
     * Resource ids are written into the SQL text through FilterUtil rather than bound. An alarm
     * counts as active when its cancel time is 0, or when its cancel time is at or after now and
     * its type is 10.
     */
    public List<AlarmDataSqlImpl> getAllActiveAlarms(Collection<Integer> resourceIds, final Collection<Integer> classifications) {
    	long current = System.currentTimeMillis();
        String resIds= FilterUtil.convertResourceIdCollectionToString(resourceIds);
    	StringBuilder queryString=new StringBuilder("select * from alarm where resource_id in (" + resIds + ") ");
        queryString.append("\n and (cancel_time_utc = 0 or (cancel_time_utc >= :current and type = 10))");
        
        // The type filter is appended only for a non-empty collection, because an empty IN list
        // would not be valid SQL.
        if(classifications != null && !classifications.isEmpty())
            queryString.append("\n and type in (:classificationValues)");
        if (HVMUtils.isHistoricViewModeEnabled) {
            queryString.append(" and start_time_utc <= :current ");
        }
    	
    	// A new NamedParameterJdbcTemplate wraps the shared JdbcTemplate on each call.
    	NamedParameterJdbcTemplate namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        MapSqlParameterSource  parameters = new MapSqlParameterSource ();
        parameters.addValue("current", current);
        parameters.addValue("classificationValues", classifications);
        if (HVMUtils.isHistoricViewModeEnabled) {
            // In historic view mode, "current" is replaced with a fresh timestamp. Both the
            // cancel-time comparison and the start_time_utc bound use that one parameter, so they
            // see the same value.
            parameters.addValue("current", System.currentTimeMillis());
        }
        
		long start=System.currentTimeMillis();
		
		List<AlarmDataSqlImpl> retVal= namedTemplate.query(queryString.toString(),parameters,new AlarmRowMapper());
		
			
		long duration = System.currentTimeMillis() - start;
		if (statsCollector != null)
			statsCollector.addTransactionDuration(duration, "AlarmFetchActiveByResourceIdList");
		
		if(traceQuery){
			profileLogger.info("sql:" + queryString.toString());
			profileLogger.info("return count:" + retVal.size() + ", time (msec):" + duration);
		}
			
		return retVal;
	}	
	
	
    /**
	 * Get all the alarms of the resource that started at or after startTime
	 * and were canceled at or before endTime.
	 * @param resourceIntId
	 * @param startTime
	 * @param endTime
	 */
	public List<AlarmDataSqlImpl> getAlarmsBetween(Integer resourceIntId,final long startTime,
			final long endTime) {
		// Filters by start at or after startTime and cancel at or before endTime. A still-active
		// alarm has cancel_time_utc 0, which satisfies the second test for any endTime >= 0, so
		// active alarms that started after startTime are returned too.
		String queryString= "select * from alarm where resource_id = ? \n and start_time_utc >= ? \n and cancel_time_utc <= ?";
		
		long start=System.currentTimeMillis();
		List<AlarmDataSqlImpl> retVal= getJdbcTemplate().query(queryString.toString(),new PreparedStatementSetter(){
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// Three positional binds in the order resource, startTime, endTime.
				ps.setInt(1, resourceIntId);
				ps.setLong(2, startTime);
				ps.setLong(3, endTime);
			}			
		},new AlarmRowMapper()); 
		long duration=System.currentTimeMillis()-start;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmFetchBetweenByResourceId");

		if(traceQuery){
			profileLogger.info("sql:" + queryString);
			profileLogger.info("return count:" + retVal.size() + ", time (msec):" + duration);
		}
			
		return retVal;
	}	
	static String CANCEL_ALARMS_SQL = "UPDATE alarm set message_info=?, cancel_time_utc=? where alarm_id=? ";
    /**
	 * Cancels the given active alarms. The cancel time set is the provided cancel time if it is
	 * not older than the alarm's update time, else the current server time if that is not older,
	 * else the update time itself.
	 *
	 * @param cancelTime The cancellation time UTC in milliseconds
	 * @param alarms The list of AlarmCancelInfo objects containing the alarm ID to be canceled and its message
	 */
	static String CANCEL_ALARMS_SQL2 ="UPDATE alarm SET message_info=:msg, cancel_time_utc= "
             +    "( CASE "
             +     " WHEN (update_time_utc <= :ct) THEN :ct  "
             +        "       WHEN (update_time_utc <= :svrt) THEN :svrt  "
             +        "       ELSE update_time_utc "
             +         " END "
             + ") WHERE alarm_id=:id AND cancel_time_utc = 0";
	/**
	 * Works through CANCEL_ALARMS_SQL2, whose CASE picks the first candidate not older than the
	 * row's update time. With update=1000, cancelTime=900 and serverTime=1200, the first test
	 * fails (1000 <= 900 is false) and the second gives 1200. With update=1500, both fail and the
	 * cancel time becomes 1500. Only rows whose cancel_time_utc is 0 are changed, so already
	 * canceled alarms keep their time.
	 */
	public void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms) 
	{		
		// Returns early for a null or empty list so no empty batch is sent.
		if (alarms == null || alarms.size() == 0)
			return;

		long begin = System.currentTimeMillis();
		// The server time is read once, so every alarm in the batch gets the same fallback value.
		long serverTime = begin;
		SqlParameterSource[] namedParameters=new SqlParameterSource[alarms.size()];
		int i=0;
		for(AlarmCancelInfo alarm:alarms){
			MapSqlParameterSource param = new MapSqlParameterSource();
			param.addValue("msg", alarm.info);
			param.addValue("svrt",serverTime);
			param.addValue("ct",cancelTime);
			// Each parameter set carries its own message and id, while svrt and ct repeat the same
			// two timestamps in every set.
			param.addValue("id",converter.convert(alarm.alarmUUID));
			namedParameters[i]=param;
			i++;
		}
        // Executes the statement once per parameter set in a single batch; ids that are missing or
        // already canceled match no row and are left unchanged.
        getNamedParameterJdbcTemplate().batchUpdate(CANCEL_ALARMS_SQL2, namedParameters);
		
	    long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null)
            statsCollector.addTransactionDuration(duration, "AlarmUpdateCancelTimeByIdList2");
       
        if(traceQuery){
         profileLogger.info("sql:" + CANCEL_ALARMS_SQL2);
         profileLogger.info("time(msec):" + duration);
        }
	}	  
	
	/**
	 * Base count statement; the resource id list and any historic-view bound are appended by
	 * getActiveAlarmCount.
	 */
	static String GET_ACTIVE_ALARM_SQL="SELECT count(alarm_id) from alarm where (cancel_time_utc=0 or cancel_time_utc >:current) ";
	/**
	 * Returns 0 without querying for a null or empty collection. Otherwise it counts alarms of the
	 * given resources whose cancel time is 0 or later than now, with the ids written into the SQL
	 * text.
	 */
	public Integer getActiveAlarmCount(Collection<Integer> resourceIds){
		logger.debug("getActiveAlarmCount resourceIds:" + resourceIds);
		if(resourceIds==null || resourceIds.isEmpty())
			return 0;
		
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("current", System.currentTimeMillis());
        String resIds= FilterUtil.convertResourceIdCollectionToString(resourceIds);
		
        String sql = GET_ACTIVE_ALARM_SQL + "and resource_id in (" + resIds+") ";
        if (HVMUtils.isHistoricViewModeEnabled) {
            sql = sql + " and start_time_utc <= :current ";
        }
        
        long begin = System.currentTimeMillis();
        // The count is unboxed into an int, and the same "current" value serves both the
        // cancel-time and the historic-view comparisons.
        int count = getNamedParameterJdbcTemplate().queryForObject(sql, paramMap, Integer.class);
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null)
            statsCollector.addTransactionDuration(duration, "AlarmCountActiveByResourceIdList");

        logger.debug("getActiveAlarmCount count:" + count);
        
		if(traceQuery){
			profileLogger.info("sql:" + sql);
			profileLogger.info("count:" + count + ", time(msec):" + duration);
		}			
		
		return count;
	}
	
	/**
	 * Counts active alarms per resource, sorts the counts from highest to lowest and keeps the
	 * first n. Each internal resource id is turned back into a UUID through resourceIdUUIDMap, so
	 * an id missing from the map yields a null UUID. The method returns null when no row comes
	 * back.
	 */
	public List<ResourceAlarmCount> getTopNResourcesForActiveAlarms(Collection<Integer> resourceIds,int n, 
			Map<Integer,UUID> resourceIdUUIDMap){
		logger.debug("resourceIds:" + resourceIds + " n:" + n + " resourceIdUUIDMap:" + resourceIdUUIDMap);		
        Map<String, Object> paramMap = new HashMap<String, Object>();
        String resIds= FilterUtil.convertResourceIdCollectionToString(resourceIds);
        paramMap.put("number", n);
		paramMap.put("current", System.currentTimeMillis());
		List<ResourceAlarmCount> result=null;
		
		long begin=System.currentTimeMillis();
		
		String sql="SELECT  resource_id, count(alarm_id) AS total_count FROM alarm " +
                            "WHERE (cancel_time_utc=0 OR cancel_time_utc >:current) "
				+ "AND resource_id IN (" + resIds + ") "
                + " "+ getHVMFilter() + " "
				+ "GROUP BY resource_id ORDER BY total_count desc limit :number";

		List<Map<String,Object>> rows=getNamedParameterJdbcTemplate().queryForList(sql,paramMap);
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
		    statsCollector.addTransactionDuration(duration, "AlarmTopNActiveCount");
		
		if(rows!=null && rows.size()>0){
			result=new ArrayList<ResourceAlarmCount>(rows.size());
			for(Map<String,Object> row:rows){
				// The total_count cast requires the driver to return count() as a Long; any other
				// numeric type throws ClassCastException.
				ResourceAlarmCount item = new ResourceAlarmCount(
						resourceIdUUIDMap.get(row.get("resource_id")),
						((Long)row.get("total_count")).intValue()
						);				
				logger.debug("ResourceAlarmCount item:" + item);
				result.add(item);
			}
		}
		
		if(traceQuery){
			profileLogger.info("sql:" + sql);
			profileLogger.info("time (msec):" + duration);
		}			
		
		return result;
	}
	
    /**
     * Returns either an empty string or a clause that refers to :current, so any caller that
     * splices it into SQL must bind a "current" parameter.
     */
    public String getHVMFilter() {
        if (HVMUtils.isHistoricViewModeEnabled) {
            return " and start_time_utc <=:current";
        }
        return "";
    }
	
	/**
	 * Adds up each alarm's length per resource; open alarms (cancel 0) are measured up to
	 * :nowTime. For example, an alarm started at 1000 and still open at now=5000 adds 4000, one
	 * started at 1000 and canceled at 3000 adds 2000, giving 6000.
	 */
	static String GET_TOPN_RESOURCE_ALARM_DURATION="SELECT resource_id, "
			+ "SUM(CASE WHEN cancel_time_utc=0 THEN (:nowTime - start_time_utc)  "
			+ "ELSE (cancel_time_utc - start_time_utc) END) as duration " + " FROM alarm ";
	/**
	 * startTime and endTime both limit start_time_utc, so the method selects alarms that started
	 * inside the window, whatever their cancel time. A given attrKeyId is bound twice under two
	 * names to match either key column; null arguments leave their filter out.
	 */
	public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(Collection<Integer> resourceIds, Long startTime,
			Long endTime, Integer attrKeyId, int n) {
		Map<String,Object> paramMap = new HashMap<String, Object>();
		String resIds= FilterUtil.convertResourceIdCollectionToString(resourceIds);
		paramMap.put("number", n);
		paramMap.put("nowTime", System.currentTimeMillis());
		StringBuffer sb = new StringBuffer(GET_TOPN_RESOURCE_ALARM_DURATION + "WHERE resource_id in (" + resIds + ") ");
		if (startTime != null) {
			sb.append(" and start_time_utc >= :startTime ");
			paramMap.put("startTime", startTime);
		}
		if(attrKeyId!=null){
		    sb.append(" and (attr_key_id = :attrKeyId or target_attr_key_id = :targetAttrKeyId)");
		    paramMap.put("attrKeyId", attrKeyId);
            paramMap.put("targetAttrKeyId", attrKeyId);
		}
		if (endTime != null) {
			sb.append(" and start_time_utc <= :endTime ");
			paramMap.put("endTime", endTime);
		}
        if (HVMUtils.isHistoricViewModeEnabled) {
            sb.append(" and start_time_utc <= :current ");
            paramMap.put("current", System.currentTimeMillis());
        }
		// The rows are ordered by summed duration, longest first, and :number limits the result to
		// n resources.
		sb.append(" GROUP BY resource_id ORDER BY duration desc  limit :number");
		List<ResourceAlarmDuration> result = null;
		
		long begin = System.currentTimeMillis();
		List<Map<String, Object>> rows = getNamedParameterJdbcTemplate().queryForList(sb.toString(), paramMap);
		long duration = System.currentTimeMillis() - begin;
		if (statsCollector != null)
			statsCollector.addTransactionDuration(duration, "AlarmTopNActiveDuration");

		if (rows != null && rows.size() > 0) {
			result = new ArrayList<ResourceAlarmDuration>(rows.size());
			// The casts require the driver to return resource_id as Integer and the SUM as
			// BigDecimal; result stays null when nothing matches.
			for (Map<String, Object> row : rows) {
				ResourceAlarmDuration item = new ResourceAlarmDuration(
						(Integer)row.get("resource_id"),
						((BigDecimal)row.get("duration")).longValue()
						);				
				logger.debug("item:" + item);
				result.add(item);
			}
		}

		if (traceQuery) {
			profileLogger.info("sql:" + sb.toString());
			profileLogger.info("time (msec):" + duration);
		}

		return result;
	}
	
    static String TRUNCATE_ALARM_SQL="DELETE FROM alarm";
	/**
	 * Removes every alarm row with an unfiltered DELETE.
	 */
	public void truncate(){
		long begin=System.currentTimeMillis();
		getJdbcTemplate().update(TRUNCATE_ALARM_SQL);
		long duration=System.currentTimeMillis()-begin;
		if(statsCollector!=null)
			statsCollector.addTransactionDuration(duration, "AlarmTruncate");
	}
	
	/**
	 * Deletes at most batchSize canceled alarms whose cancel time lies in (0, cancelTime]; the
	 * LIMIT inside the subquery bounds the work per call. Repeating the call removes further
	 * batches, and a result of 0 means none remain.
	 */
	static String DELETE_CANCELED_ALARM_BY_TIME_SQL="DELETE FROM alarm "+
        "WHERE alarm_id IN (SELECT alarm_id FROM alarm WHERE cancel_time_utc >0 AND cancel_time_utc <= ? LIMIT ?)";
  public int deleteCanceledAlarms(long cancelTime, int batchSize){
    long begin=System.currentTimeMillis();
    // Returns the number of rows actually deleted, which may be below batchSize.
    int result=getJdbcTemplate().update(DELETE_CANCELED_ALARM_BY_TIME_SQL, new Object[]{cancelTime,batchSize});
    long duration=System.currentTimeMillis()-begin;
    if(statsCollector!=null)
      statsCollector.addTransactionDuration(duration, "AlarmTruncateCanceled");
    
    return result;
  }
  
    /**
     * Matches alarms of the resource whose start, cancel or update time falls within the inclusive
     * window [start, end]. The window values appear three times, once for each column.
     */
    static String GET_ALARMS_IN_WINDOW_SQL=SELECT_FROM_ALARM+" WHERE resource_id=? and ((start_time_utc >=? and start_time_utc <= ?) or (cancel_time_utc >=? and cancel_time_utc <= ?) or (update_time_utc >=? and update_time_utc <= ?))";
        public List<AlarmDataSqlImpl> getAlarmsInWindow(final Integer resourceId, final long start,final long end){
          long begin=System.currentTimeMillis();
          List<AlarmDataSqlImpl> retVal =getJdbcTemplate().query(GET_ALARMS_IN_WINDOW_SQL,
                  new PreparedStatementSetter(){
            @Override
                  public void setValues(PreparedStatement ps)throws SQLException{
                // Binds the resource first, then the start/end pair three times in the order the
                // columns appear in the SQL.
                int i=1;
                ps.setInt(i++, resourceId);
                ps.setLong(i++,start);
                ps.setLong(i++, end);
                ps.setLong(i++, start);
                ps.setLong(i++, end);
                ps.setLong(i++, start);
                ps.setLong(i++, end);
              }
          }, new AlarmRowMapper());
          long duration=System.currentTimeMillis()-begin;
          if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "AlarmFetchByTimeWindow");
          if(traceQuery){
            profileLogger.info("sql:" + GET_ALARMS_IN_WINDOW_SQL);
            profileLogger.info("return count:" + retVal.size() + ", time(msec):" + duration);
          }
          return retVal;
        }
        
    /**
     * The numeric codes are concatenated into the SQL text, so only the cutoff timestamp is bound.
     * Alarms with origin_type 2 are excluded, while a NULL origin_type is kept. A row must be
     * active or canceled at or after the cutoff, and must either have an attribute key or match
     * one of the listed type/subtype pairs. Results are ordered by resource id.
     */
    static String GET_ROOT_CAUSE_ALARMS=SELECT_FROM_ALARM+
        " WHERE (origin_type IS NULL OR origin_type <> "+2+") "+ 
          "  AND (cancel_time_utc = 0 OR cancel_time_utc >= ?) "+ 
          "  AND (attr_key_id IS NOT NULL "+
          "       OR ((type = "+3+" "+
          "            OR type = "+9+" "+
          "            OR type = "+5+") "+
          "           AND subtype = "+3+") "+
          "       OR (type = "+10+" "+
          "           AND subtype = "+14+")) "+
          "ORDER BY resource_id ASC";
        public List<AlarmDataSqlImpl> getRootCauseAlarms(final long beginTimestamp){
          long begin=System.currentTimeMillis();
          List<AlarmDataSqlImpl> retVal=getJdbcTemplate().query(GET_ROOT_CAUSE_ALARMS,
                  new PreparedStatementSetter(){
            @Override
                  public void setValues(PreparedStatement ps)throws SQLException{
                // The single placeholder is the cancel-time cutoff; active alarms (cancel 0)
                // always pass it.
                ps.setLong(1, beginTimestamp);
              }
          },new AlarmRowMapper());
          long duration=System.currentTimeMillis()-begin;
          if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "AlarmFetchRootCause");
          if(traceQuery){
            profileLogger.info("sql:"+GET_ROOT_CAUSE_ALARMS);
            profileLogger.info("return count:"+retVal.size()+", time(msec):" + duration);
          }
          return retVal;
        }
        
    /**
     * Helper method that determines whether the specified SimpleAlarmQuerySpec is
     * sorting by {@link SimpleAlarmSortField#resourceName}.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} to get the SortCriteria from.
     * @return whether the specified SimpleAlarmQuerySpec is sorting by resourceName.
     */
    private boolean checkIfSortByResourceName(final SimpleAlarmQuerySpec spec)
    {
        // Without sort criteria the result is false, so queryAlarmsData uses its plain resource
        // filter.
        if (spec.hasSortCriteria())
        {
            SimpleAlarmSortCriteria sortCriteria = spec.getSortCriteria();
            QueryField alarmField = sortCriteria.getSortBy();
            // The generic sort field is first mapped to the simple-alarm sort field so it can be
            // compared with the enum constant.
            SimpleAlarmSortField simpleSortField = SimpleAlarmSortField.convert(alarmField);
            if (simpleSortField.equals(SimpleAlarmSortField.resourceName))
                return true;
        }
        return false;
    }
    
    /**
     * Helper method that determines whether the specified SimpleAlarmQuerySpec is
     * sorting by {@link SimpleAlarmSortField#resourceKindName}.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} to get the SortCriteria from.
     * @return whether the specified SimpleAlarmQuerySpec is sorting by resourceKindName.
     */
    private boolean checkIfSortByResourceKindName(final SimpleAlarmQuerySpec spec)
    {
        if (spec.hasSortCriteria())
        {
            SimpleAlarmSortCriteria sortCriteria = spec.getSortCriteria();
            QueryField alarmField = sortCriteria.getSortBy();
            SimpleAlarmSortField simpleSortField = SimpleAlarmSortField.convert(alarmField);
            if (simpleSortField.equals(SimpleAlarmSortField.resourceKindName))
                return true;
        }
        return false;
    }

    /**
     * Helper method that determines whether the specified SimpleAlarmQuerySpec is
     * sorting by {@link SimpleAlarmSortField#symptomName}.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} to get the SortCriteria from.
     * @return whether the specified SimpleAlarmQuerySpec is sorting by symptomName.
     */
    private boolean checkIfSortBySymptomName(final SimpleAlarmQuerySpec spec)
    {
        if (spec.hasSortCriteria())
        {
            SimpleAlarmSortCriteria sortCriteria = spec.getSortCriteria();
            QueryField alarmField = sortCriteria.getSortBy();
            SimpleAlarmSortField simpleSortField = SimpleAlarmSortField.convert(alarmField);
            if (simpleSortField.equals(SimpleAlarmSortField.symptomName))
                return true;
        }
        return false;
    }
    
    /**
     * Looks up each UUID in the cache and keeps the internal id, preserving the spec's order;
     * UUIDs the cache does not know are dropped silently.
     */
    private List<Integer> getResourceIdList(SimpleAlarmQuerySpec spec, IResourceDataCachingService cacheService)
    {
        List<UUID> resourceIdList = spec.getResourceIdSet();
        ResourceDataCachingService cache = (ResourceDataCachingService) cacheService;
        List<Integer> retVal = new ArrayList<Integer>();
        
        for (UUID uuid : resourceIdList)
        {
            XDBDocumentID id = cache.getIdByUUID(uuid.toString());
            
            if(id != null)
                retVal.add(id.getInternalId());
        }
        return retVal;
    }
    
    
    /**
     * Converts values from {@link EventConstants.AlertCriticalityEnum} to {@link Integer}.
     * @param values, the List of values to convert.
     * @return a new List with the converted values.
     */
    @SuppressWarnings("rawtypes")
    private List convertCriticalityValues(List values)
    {
        // Values that are not AlertCriticalityEnum are dropped, so a list with no enum values
        // becomes empty and generateConditionForFilter then adds an always-false clause.
        List<Integer> retVal = new ArrayList<Integer>(values.size());
        for (Object value : values) {
            if (value instanceof EventConstants.AlertCriticalityEnum) {
                retVal.add(((EventConstants.AlertCriticalityEnum) value).getLevel());
            }
        }
        return retVal;
    }

    /**
     * Values of attributeKey filters are in String format, we need to convert them to
     * internal Integer format.
     */
    @SuppressWarnings("rawtypes")
    private List convertAttributeKeyValues(List values)
    {
        // Each value is cast to String, so any other type throws ClassCastException. Keys that the
        // metric key service cannot resolve are dropped.
        List<Integer> retVal = new ArrayList<Integer>(values.size());
        for (Object value : values) {
            String metricKeyInString = (String) value;
            Integer intId = metricKeyDataService.getMetricIdByKey(MetricKey.parseMetricKey(metricKeyInString));
            if (intId != null) {
                retVal.add(intId);
            }
        }
        return retVal;
    }

    /**
     * Converts values from a List based on the type of values contained in values.
     *
     * @param values, the values to convert
     * @return the converted List, or null if the values are neither UUIDs nor Strings
     */
    @SuppressWarnings("rawtypes")
    private List convertUUIDs(List values)
    {
        // The type of the first element decides the conversion for the whole list, and an empty
        // list throws IndexOutOfBoundsException here.
        Object peakValue = values.get(0);
        
        if (peakValue instanceof UUID) {
            return converter.convertToUUIDList(values);
        }
        else if (peakValue instanceof String) {
            Collection retVal = converter.convertUuidStrings(values);
            return new ArrayList(retVal);
        }
        return null;
    }
	
    /**
     * Start and cancel time-range filters go to generateConditionForTimeRange. Every other filter
     * has its values converted to the stored form and is appended as "and alarm.<column>
     * <operator> :<bind>". Each condition starts with "and", so the caller must already have
     * opened a WHERE clause.
     */
    private void generateConditionForFilter(SimpleAlarmFilter filter, StringBuilder queryBuilder, MapSqlParameterSource parameters, MutableInt paramIndex)
    {
        SimpleAlarmQueryField field = (SimpleAlarmQueryField) filter.getField();

        if (field.getFieldName().equals(SimpleAlarmQueryField.start_time_range.getFieldName()))
        {
            generateConditionForTimeRange(queryBuilder, filter.getValues(), "start_time_utc", parameters, paramIndex);
        }
        else if (field.getFieldName().equals(SimpleAlarmQueryField.cancel_time_range.getFieldName()))
        {
            generateConditionForTimeRange(queryBuilder, filter.getValues(), "cancel_time_utc", parameters, paramIndex);
        }
        else 
        {
            SimpleAlarmQueryFieldSql sqlField = field.convertToSql();
            QueryCompareOperator valOperator = filter.getComparisonOperator();
            @SuppressWarnings("rawtypes")
            List values = filter.getValues();

            String fieldName = sqlField.getFieldName();

            // The bind name is reserved from the shared counter before any conversion, so the
            // counter advances even when the filter later turns into the always-false clause.
            String bindName = getBindName(fieldName, paramIndex);
            // special cases for converting input type to sql/xdb type
            if (field.getKlass().equals(EventConstants.AlertCriticalityEnum.class))
                values = convertCriticalityValues(values);
            else if (field.equals(SimpleAlarmQueryField.metric_key))
                values = convertAttributeKeyValues(values);
            else if (field.equals(SimpleAlarmQueryField.alarmID))
                values = convertUUIDs(values);

            // No value of a criticality or metric key filter converted, so nothing can match.
            if (values.isEmpty() && (field.equals(SimpleAlarmQueryField.metric_key)
                    || field.getKlass().equals(EventConstants.AlertCriticalityEnum.class)))
            {
                // The always-false clause keeps the SQL valid while ensuring no rows match, and
                // returning here means no value is bound for the reserved name.
                queryBuilder.append("\n and 1 = 0");
                return;
            }

            // Several values under EQ become an IN list. For example, two criticality levels with
            // EQ produce "<column> IN ( :<column>_0 )" bound to the whole list, while a single
            // value stays a scalar comparison bound to values.get(0).
            if (values.size() > 1 && valOperator.equals(QueryCompareOperator.EQ))
                valOperator = QueryCompareOperator.IN;

            if (field.equals(SimpleAlarmQueryField.metric_key))
            {            
                // A metric key matches when it is either the alarm's attribute key or its target
                // attribute key. Both halves use the same bind name, and the second addValue
                // stores the same value again.
                queryBuilder.append("\n and (alarm.attr_key_id ");
                queryBuilder.append(valOperator.representation + " ");
                if (valOperator.isListOperator())
                {
                    queryBuilder.append(" ( :" + bindName + " )");
                    parameters.addValue(bindName, values);
                }
                else
                {
                    queryBuilder.append(":" + bindName);
                    parameters.addValue(bindName, values.get(0));
                }
                queryBuilder.append(" or alarm.target_attr_key_id ");
                queryBuilder.append(valOperator.representation + " ");
                if (valOperator.isListOperator())
                {
                    queryBuilder.append(" ( :" + bindName + " )");
                    parameters.addValue(bindName, values);
                }
                else
                {
                    queryBuilder.append(":" + bindName);
                    parameters.addValue(bindName, values.get(0));
                }
                queryBuilder.append(")");
            }
            else
            {
                // The "alarm." prefix keeps column names unambiguous when queryAlarmsData has
                // joined name tables.
                queryBuilder.append("\n and alarm." + fieldName + " ");
                queryBuilder.append(valOperator.representation + " ");
                if (valOperator.isListOperator())
                {
                    queryBuilder.append(" ( :" + bindName + " )");
                    parameters.addValue(bindName, values);
                }
                else
                {
                    queryBuilder.append(":" + bindName);
                    parameters.addValue(bindName, values.get(0));
                }
            }
        }
    }
    
    /**
     * ORs the ranges together inside one parenthesised group. A range with only an end becomes an
     * at-most test, one with only a start an at-least test, equal bounds an equality test, and two
     * different bounds an inclusive between. A range with neither bound throws
     * IllegalArgumentException. For example, ranges (100, none) and (none, 50) on start_time_utc
     * bind start_time_utc_0=100 and start_time_utc_1=50.
     */
    private void generateConditionForTimeRange(StringBuilder queryBuilder, List<QueryTimeRange> ranges,
            String fieldName, MapSqlParameterSource parameters, MutableInt paramIndex)
    {        
        queryBuilder.append("\n and (");
        boolean isFirst = true;
        
        String columnName = "alarm." + fieldName;
        for (QueryTimeRange range : ranges)
        {
            // The separator goes before every range except the first, so the group never starts or
            // ends with "or".
            if (!isFirst)
            {
                queryBuilder.append(" or ");
            }
            else
            {
                isFirst = false;
            }
            Long start = range.getStartTime();
            Long end = range.getEndTime();
            if (start == null && end == null)
                throw new IllegalArgumentException("invalid time range in alarm query");
            
            if (start == null)
            {                
                String bindName = getBindName(fieldName, paramIndex);
                queryBuilder.append(columnName + " " + QueryCompareOperator.LT_EQ + " :" + bindName);
                parameters.addValue(bindName, end);
            }
            else if (end == null)
            {                
                String bindName = getBindName(fieldName, paramIndex);
                queryBuilder.append(columnName + " " + QueryCompareOperator.GT_EQ + " :" + bindName);
                parameters.addValue(bindName, start);
            }
            else if (start.equals(end))
            {
                // equal
                String bindName = getBindName(fieldName, paramIndex);
                queryBuilder.append(columnName + " " + QueryCompareOperator.EQ + " :" + bindName);
                parameters.addValue(bindName, start);
            }
            else
            {
                // Both bounds get their own bind names, so one range takes two counter values.
                queryBuilder.append("(");
                String bindName = getBindName(fieldName, paramIndex);               
                queryBuilder.append(columnName + " " + QueryCompareOperator.GT_EQ + " :" + bindName);
                parameters.addValue(bindName, start);
                queryBuilder.append(" and ");
                bindName = getBindName(fieldName, paramIndex);
                queryBuilder.append(columnName + " " + QueryCompareOperator.LT_EQ + " :" + bindName);
                parameters.addValue(bindName, end);
                queryBuilder.append(")");
            }
        }
        queryBuilder.append(")");
    }
    
    /**
     * Builds "<field>_<n>" and then increments the shared counter, so names stay unique across all
     * filters of one query. For example, two cancel-time ranges give cancel_time_utc_0 and
     * cancel_time_utc_1.
     */
    private String getBindName(String fieldName, MutableInt paramIndex)
    {
        String bindName = fieldName + "_" + paramIndex.intValue();
        paramIndex.increment();
        return bindName;
    }
    
    private void generateQueryCondition(SimpleAlarmQuerySpec spec, StringBuilder queryBuilder, MapSqlParameterSource parameters)
    {
        // The counter restarts at 0 for each query, so the count and data queries build the same
        // bind names from the same spec.
        MutableInt paramIndex = new MutableInt(0);
        for (SimpleAlarmFilter filter : spec.getFilters()) {
            generateConditionForFilter(filter, queryBuilder, parameters, paramIndex);
        }
        if (HVMUtils.isHistoricViewModeEnabled) {
            // Binds "current" itself, so the caller's parameter source needs no entry for it.
            queryBuilder.append(" and alarm.start_time_utc <= :current ");
            parameters.addValue("current", System.currentTimeMillis());
        }
    }
    
    /**
     * Fetches the alarms of the given resources matching the spec's filters, applying
     * the spec's sort order and limit.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} used to get the desired alarms.
     * @param resourceIdListInOrder the internal ids of the resources to query.
     * @return the alarms found.
     */
    private List<AlarmDataSqlImpl> queryAlarmsData(SimpleAlarmQuerySpec spec, List<Integer> resourceIdListInOrder)
    {
        // Only one of the three name sorts shapes the FROM clause; the checks run in the order
        // resource name, symptom name, then resource kind name, and the same order picks the ORDER
        // BY.
        NamedParameterJdbcTemplate namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        boolean isSortByResourceName = checkIfSortByResourceName(spec);
        boolean isSortByResourceKindName = checkIfSortByResourceKindName(spec);
        boolean isSortBySymptomName = checkIfSortBySymptomName(spec);
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdListInOrder);
                
        StringBuilder queryBuilder = new StringBuilder("select alarm.* from alarm ");
        if (isSortByResourceName) {
            // The comma join keeps only alarms whose resource has a resource_id_name row, and the
            // resource list filters on the joined table's id; queryAlarmsCount does not join this
            // table.
            queryBuilder.append(", resource_id_name");
            queryBuilder.append("\n where alarm.resource_id = resource_id_name.resource_id");
            queryBuilder.append("\n and resource_id_name.resource_id in (" + resIds + ") ");
           } else if (isSortBySymptomName) {
               // The assert is checked only when assertions are enabled; otherwise an empty array
               // fails at locales[0].
               String[] locales = CommonUtils.getFallbackLocaleLanguages();
            
            assert(locales != null && locales.length > 0);
            // The outer join keeps alarms that have no symptom name row, so they still appear,
            // with a null sort key.
            queryBuilder.append(" LEFT OUTER JOIN symptom_definition_name ON ");
            queryBuilder.append("(alarm.symptom_def_id = symptom_definition_name.symptom_def_id");
            // locales[0] is the first fallback locale.
            queryBuilder.append(" and (symptom_definition_name.locale = :locale");
            // "*" is the ALL_LOCALES locale.
            queryBuilder.append(" or symptom_definition_name.locale = :all_locale))");
            queryBuilder.append("\n WHERE alarm.resource_id in (" + resIds + ") ");
            parameters.addValue("locale", locales[0]);
            parameters.addValue("all_locale", "*");
        } else if (isSortByResourceKindName) {
            // Get the localized names of resourceKinds
            IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                                                                                        IAdapterKindDescribeDataService.class);
            // get the names of all resource kinds
            ResourceKindNames resourceKindNames =
                describeDataService.getResourceKindNames(null, null, (ICondition)null);

            // Alarms are inner-joined to their resource's name row, and kind names are then
            // outer-joined, limited to the names the describe service returns for all resource
            // kinds.
            queryBuilder.append(" INNER JOIN resource_id_name ON ");
            queryBuilder.append("(alarm.resource_id = resource_id_name.resource_id)");
            queryBuilder.append(" LEFT OUTER JOIN (select distinct resource_kind_key as key, name as name from resource_kind_name) as resourceKindNames ON ");
            queryBuilder.append("(resource_id_name.resource_kind_key = resourceKindNames.key");
            queryBuilder.append(" and resourceKindNames.name IN (:localizedNames))");
            queryBuilder.append("\n WHERE alarm.resource_id in (" + resIds + ") ");
            // The collection of localized names is expanded into the IN list; an empty collection
            // would give an empty IN list.
            parameters.addValue("localizedNames", resourceKindNames.resKndNames.values());
           } else {
            	// Without a name sort, no join is needed and the alarm table is filtered by
            	// resource id alone.
            	queryBuilder.append(" where alarm.resource_id in (" + resIds + ") ");
           }
        // Filter conditions all begin with "and", which is why every branch above has already
        // written a WHERE.
        generateQueryCondition(spec, queryBuilder, parameters);       
        
        if (spec.hasSortCriteria()) {
            SimpleAlarmSortCriteria sortCriteria = spec.getSortCriteria();
            if (isSortByResourceName) {
                queryBuilder.append("\n order by resource_id_name.resource_name ");
             } else if (isSortBySymptomName) {
                 queryBuilder.append("\n order by symptom_definition_name.name ");
             } else if (isSortByResourceKindName) {
                 queryBuilder.append("\n order by resourceKindNames.name ");
             } else {
            // Any other sort field is mapped to its alarm column through toSqlField.
            SimpleAlarmSortField sortBy = (SimpleAlarmSortField) sortCriteria.getSortBy();
            queryBuilder.append("\n order by alarm." + sortBy.toSqlField() + " ");
             }
            String asc = sortCriteria.isAscending() ? "asc" : "desc";
            queryBuilder.append(asc);
            // alarm_id breaks ties, so rows with equal sort keys keep a repeatable order across
            // calls.
            queryBuilder.append(", alarm_id asc");
        }       
               
        if (spec.hasStartEnd())
        {
            // Only an upper limit is applied, with no OFFSET. For example, a spec with start 20
            // and end 40 returns up to the first 40 rows.
            queryBuilder.append("\n limit :top");
            parameters.addValue("top", new Integer(spec.getEnd().intValue()));
        }
        
        if (logger.isDebugEnabled())
            logger.debug("alarm get alarm:" + queryBuilder.toString());

        long begin = System.currentTimeMillis();
        List<AlarmDataSqlImpl> alarmsReturned = namedTemplate.query(queryBuilder.toString(), parameters, new AlarmRowMapper());
        long duration = System.currentTimeMillis() - begin;    
        if(statsCollector != null)
            statsCollector.addTransactionDuration(duration, "AlarmFetchByResourceIdList");
        
        if(traceQuery){
            profileLogger.info("query to get alarm data:");
            profileLogger.info(queryBuilder.toString());
            profileLogger.info("query returns " + alarmsReturned.size() + " alarms, takes (msec):" + duration);
        }
        
        return alarmsReturned;
    }
    
    
    /**
     * Gets the total number of alarms of the given resources matching the spec's
     * {@link SimpleAlarmQuerySpec#getFilters() filters}.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} for retrieving the alarms.
     * @param resourceIdSetInOrder the internal ids of the resources to query.
     * @return the number of matching alarms.
     */
    private Integer queryAlarmsCount(SimpleAlarmQuerySpec spec, List<Integer> resourceIdSetInOrder)
    {
        // Applies the same filter clauses as queryAlarmsData but without joins, sorting or limit,
        // so it counts all matching alarms of the listed resources.
        NamedParameterJdbcTemplate namedTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdSetInOrder);
                
        StringBuilder queryBuilder = new StringBuilder("select count(alarm.alarm_id) from alarm ");
        queryBuilder.append("\n where alarm.resource_id in (" + resIds + ") ");

        generateQueryCondition(spec, queryBuilder, parameters);       
        
        if(traceQuery){
            profileLogger.info("query string to get count:" + queryBuilder.toString());
        }
        long start=System.currentTimeMillis();
        // The count is unboxed into an int.
        int total = namedTemplate.queryForObject(queryBuilder.toString(), parameters, Integer.class);        
        long duration=System.currentTimeMillis()-start;
        if(statsCollector!=null)
            statsCollector.addTransactionDuration(duration, "AlarmCountByResourceList"); 
        
        if (traceQuery) {
            profileLogger.info("count query returns:" + total);
            profileLogger.info("count query takes " + duration + " msec");
        }

        return total;
    }

    /**
     * Queries the alarms described by the {@link SimpleAlarmQuerySpec}.
     *
     * @param spec the {@link SimpleAlarmQuerySpec} used to get the desired alarms.
     * @return a Pair whose first value is the total number of alarms indicated
     *         by the {@link SimpleAlarmQuerySpec} and whose second value is the
     *         queried alarms.
     * @see SimpleAlarmQuerySpec#getResourceIdSet()
     */
    public Pair<Integer, List<AlarmDataSqlImpl>> queryAlarms(SimpleAlarmQuerySpec spec)
    {
        // Resource UUIDs are resolved to internal ids first, and the result is then passed through
        // FilterUtil.filterResourcesList.
        List<Integer> resourceIdList = getResourceIdList(spec, cacheService);
        List<Integer> resourceIdSetInOrder = FilterUtil.filterResourcesList(resourceIdList);
        
        // When no resource remains, an empty result with count 0 is returned without querying,
        // which also avoids an empty IN list.
        if (resourceIdSetInOrder == null || resourceIdSetInOrder.size() == 0)
        {
            List<AlarmDataSqlImpl> emptyList = new ArrayList<AlarmDataSqlImpl>();
            return new Pair<Integer, List<AlarmDataSqlImpl>>(0, emptyList);
        }
           
        // The count and the data are fetched by two separate statements, so the count is not
        // limited by the spec's end value.
        Integer count = queryAlarmsCount(spec, resourceIdSetInOrder);
        List<AlarmDataSqlImpl> alarmList = queryAlarmsData(spec, resourceIdSetInOrder);
   
        return new Pair<Integer, List<AlarmDataSqlImpl>>(count, alarmList);
    }
    
    /**
     * Cancel times strictly between 0 and cancelTime qualify; unlike deleteCanceledAlarms, an
     * alarm canceled exactly at cancelTime is not returned.
     */
    public List<AlarmDataSqlImpl> getCanceledAlarms(Long cancelTime){
    	String queryString= "select * from alarm where cancel_time_utc > 0 and cancel_time_utc < ?";
    	
    	long begin=System.currentTimeMillis();
    	List<AlarmDataSqlImpl> retVal=getJdbcTemplate().query(queryString,new Object[]{cancelTime},
    			new AlarmRowMapper());
    	long duration=System.currentTimeMillis()-begin;
    	if(statsCollector!=null)
    		statsCollector.addTransactionDuration(duration, "AlarmFetchByCancelTime");
    	
    	if(traceQuery){
			profileLogger.info("sql:" + queryString);
			profileLogger.info("takes (msec):" + duration);
		}
    	
    	return retVal;
    }
    
    /**
     * Closes only active alarms (cancel 0), setting the cancel time to the row's own update time.
     */
    static String CANCEL_ALARMS_UPDATE_TIME_SQL = "UPDATE alarm SET message_info=:msg, cancel_time_utc=update_time_utc "+
      "WHERE alarm_id=:id AND cancel_time_utc = 0";
    
    /**
     * Like cancelAlarms, but with no time parameters: each alarm in the batch is closed at its
     * stored update time, and already canceled or missing ids match no row.
     */
    public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms)
    {       
        if (alarms == null || alarms.size() == 0)
            return;

        long begin = System.currentTimeMillis();
        SqlParameterSource[] namedParameters = new SqlParameterSource[alarms.size()];
        int i = 0;
        for(AlarmCancelInfo alarm:alarms){
            MapSqlParameterSource param = new MapSqlParameterSource();
            param.addValue("msg", alarm.info);
            param.addValue("id",converter.convert(alarm.alarmUUID));
            namedParameters[i] = param;
            i++;
        }
        getNamedParameterJdbcTemplate().batchUpdate(CANCEL_ALARMS_UPDATE_TIME_SQL, namedParameters);
            
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null)
            statsCollector.addTransactionDuration(duration, "AlarmUpdateCancelTimeByUpdateTime");
       
        if(traceQuery){
         profileLogger.info("sql:" + CANCEL_ALARMS_UPDATE_TIME_SQL);
         profileLogger.info("time(msec):" + duration);
        }
    }
}
