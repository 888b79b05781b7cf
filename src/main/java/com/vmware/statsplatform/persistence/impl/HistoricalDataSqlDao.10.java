package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.his.SerializedResourcePropertyRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRelationshipRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRow;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.util.TimeUtils;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

    @Override
    public List<SerializedResourcePropertyRow> getSerializedResourcePropertyRows(UUID resourceId, Set<Long> propertySyncDates) {
        // A null resourceId makes Validate.notNull throw NullPointerException before any SQL is
        // built.
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        // Rows are ordered by resource, property instance and start time, so each property's
        // periods arrive in time order. The excluded property_instance_id is filtered out in both
        // variants of this query.
        String sqlStmt = "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n" +
                "FROM hd_resource_property_history_v rph \n" +
                "WHERE resource_id = :resource_id \n" +
                "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n" +
                "ORDER BY resource_id, property_instance_id, period_start_time; \n";
        // A null set means every period of the resource is returned. An empty set returns an empty
        // list without touching the database, since no period_start_time can match an empty list
        // of dates.
        if (propertySyncDates != null) {
            if (propertySyncDates.isEmpty()) {
                return new ArrayList<>();
            }
            
            // The sync dates travel as a single array parameter, which the SQL casts to bigint[]
            // and matches with ANY. The statement text stays the same however many dates are
            // passed.
            paramMap.put("period_start_time_array", new PostgreSQLInt8Array(toLongArray(propertySyncDates)));

            sqlStmt = "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n" +
                    "FROM hd_resource_property_history_v rph \n" + 
                    "WHERE rph.resource_id = :resource_id \n" +
                    "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n" +
                    "  AND rph.period_start_time = ANY(:period_start_time_array::bigint[]) \n" +
                  "ORDER BY resource_id, property_instance_id, period_start_time; \n";
        }
        // Only the SQL text is logged here; a null is passed in place of the parameter map.
        logSqlStatement(sqlStmt, null);

        // The measured duration covers the query and the mapping of every row, using wall-clock
        // milliseconds.
        long begin = System.currentTimeMillis();
        // Each call creates a new row mapper, and results keep the database's ORDER BY order.
        List<SerializedResourcePropertyRow> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new SerializedResourcePropertyRowMapper());
        long duration = System.currentTimeMillis() - begin;

        // The profile log line includes the full SQL text on every call.
        profileLogger.info("QUERYPROFILE: getSerializedResourcePropertyRows, execTime: {} ms, sql: {}", duration, sqlStmt);

        logger.debug("getSerializedResourcePropertyRows(): count: {}", rows.size());
        return rows;
    }

    /**
     * This is a non-static inner class, so creating one needs an instance of the DAO. That is why
     * it is constructed inside the query methods.
     */
    public class SerializedResourcePropertyRowMapper implements RowMapper<SerializedResourcePropertyRow> {
        @Override
        public SerializedResourcePropertyRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourcePropertyRow row = new SerializedResourcePropertyRow();

            // rs.getLong returns 0 for SQL NULL, so a missing start or end time becomes 0 here,
            // not null.
            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setPropertyInstanceName(rs.getString("property_instance_name"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            row.setPeriodEndTime(rs.getLong("period_end_time"));
            row.setPropertyType(rs.getString("property_type"));
            row.setPropertyCategory(rs.getString("property_category"));
            row.setPropertyValue(rs.getString("property_value_string"));

            return row;
        }
    }

    @Override
    public List<SerializedResourceRelationshipRow> getSerializedResourceRelationshipRows(UUID resourceId, Set<Long> relationshipSyncDates) {
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        // Ordering is by relation_type_id, which is not selected. Changing the ORDER BY or the
        // view must keep that column available for sorting.
        String sqlStmt = "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n" +
                "FROM hd_resource_relationship_upsert_v rrh \n" +
                "WHERE rrh.resource_id = :resource_id \n" +
                "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";
        // Same rule as for properties: null returns all periods, and an empty set returns an empty
        // list without a query.
        if (relationshipSyncDates != null) {
            if (relationshipSyncDates.isEmpty()) {
                return new ArrayList<>();
            }
            
            paramMap.put("period_start_time_array", new PostgreSQLInt8Array(toLongArray(relationshipSyncDates)));

            sqlStmt = "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n" +
                    "FROM hd_resource_relationship_upsert_v rrh \n" + 
                    "WHERE rrh.resource_id = :resource_id \n" +
                    "    AND rrh.period_start_time = ANY(:period_start_time_array::bigint[]) \n" +
                    "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";
        }
        logSqlStatement(sqlStmt, null);

        long begin = System.currentTimeMillis();
        List<SerializedResourceRelationshipRow> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new SerializedResourceRelationshipRowMapper());
        long duration = System.currentTimeMillis() - begin;

        profileLogger.info("QUERYPROFILE: getSerializedResourceRelationshipRows, execTime: {} ms, sql: {}", duration, sqlStmt);
        
        // The count is logged only at debug level.
        logger.debug("getSerializedResourceRelationshipRows(): count: {}", rows.size());
        return rows;
    }

    public class SerializedResourceRelationshipRowMapper implements RowMapper<SerializedResourceRelationshipRow> {
        @Override
        public SerializedResourceRelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourceRelationshipRow row = new SerializedResourceRelationshipRow();

            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setRelationResourceId((UUID) rs.getObject("relation_resource_id"));
            row.setRelationType(rs.getString("relation_type"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            row.setPeriodEndTime(rs.getLong("period_end_time"));
            // rs.getInt and rs.getLong return 0 for SQL NULL, so a missing internal id, adapter
            // instance id or creation time reads as 0.
            row.setRelationInternalId(rs.getInt("relation_internal_id"));
            row.setCreationTime(rs.getLong("creation_time"));
            row.setAdapterInstanceId(rs.getInt("adapter_instance_id"));

            return row;
        }
    }


    /**
     * Runs one anonymous PL/pgSQL block that alters every table owned by vcops whose name matches
     * 'hd_%'. Tables are processed in name order, and RAISE INFO reports each command. The boolean
     * is written into the SQL text as true or false. Any failure is logged and swallowed, so
     * callers never learn whether the change was applied.
     */
    public void setAutovacuumForHistoricalDataTables(boolean isEnabled) {
        logger.debug("Setting autovacuum to " + isEnabled + " on historical data tables");

        //
        // Turn autovacuum on and off for historical data tables
        //
        String sql = "DO $$ \n" +
            "DECLARE \n" +
            "    v_cmd_string text; \n" +
            "    v_tblname text; \n" +
            "BEGIN \n" +
            "    FOR v_tblname IN (SELECT tablename FROM pg_tables WHERE tableowner = 'vcops' AND tablename LIKE 'hd_%' ORDER BY tablename) LOOP \n" +
            "        v_cmd_string := 'ALTER TABLE ' || v_tblname || ' SET (autovacuum_enabled = " + isEnabled + ", toast.autovacuum_enabled = " + isEnabled + ")'; \n" +
            "        RAISE INFO '%', v_cmd_string; \n" + 
            "        EXECUTE v_cmd_string; \n" + 
            "    END LOOP; \n" + 
            "END$$; \n";
        // Throwable is caught, not just SQLException, so errors from the JDBC layer are also
        // logged rather than propagated.
        try {
            execStatement(sql);
        } catch (Throwable e) {
            logger.error("Error setting autovacuum to " + isEnabled + " on historical data tables", e);
        }
    }

    /**
     * Runs ANALYZE over the same set of tables as setAutovacuumForHistoricalDataTables. Like that
     * method, it logs any failure and does not rethrow it.
     */
    public void analyzeHistoricalDataTables() {
        logger.info("Running ANALYZE on historical data tables");

        String sql = "DO $$ \n" +
                "DECLARE \n" +
                "    v_cmd_string text; \n" +
                "    v_tblname text; \n" +
                "BEGIN \n" +
                "    FOR v_tblname IN (SELECT tablename FROM pg_tables WHERE tableowner = 'vcops' AND tablename LIKE 'hd_%' ORDER BY tablename) LOOP \n" +
                "        v_cmd_string := 'ANALYZE ' || v_tblname; \n" +
                "        RAISE INFO '%', v_cmd_string; \n" +
                "        EXECUTE v_cmd_string; \n" +
                "    END LOOP; \n" +
                "END$$; \n";
        try {
        	// Errors are handled as in setAutovacuumForHistoricalDataTables.
        	execStatement(sql);
        } catch (Throwable e) {
            logger.error("Error running ANALYZE on historical data tables", e);
        }
    }

    public class ResourcePropertyRow {
        private UUID resourceId;
        private String propertyName;
        private String propertyInstanceName;
        private String propertyType;
        private String propertyCategory;
        /**
         * The period times are boxed Longs so a row can hold a null end time, which
         * ResourcePropertyRowMapper sets in place of 9999999999999.
         */
        private Long periodStartTime;
        private Long periodEndTime;
        private String propertyValue;

        public UUID getResourceId() {
            return resourceId;
        }
        public void setResourceId(UUID resourceId) {
            this.resourceId = resourceId;
        }
        public String getPropertyName() {
            return propertyName;
        }
        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }
        public String getPropertyInstanceName() {
            return propertyInstanceName;
        }
        public void setPropertyInstanceName(String propertyInstanceName) {
            this.propertyInstanceName = propertyInstanceName;
        }
        public Long getPeriodStartTime() {
            return periodStartTime;
        }
        public void setPeriodStartTime(Long periodStartTime) {
            this.periodStartTime = periodStartTime;
        }
        public Long getPeriodEndTime() {
            return periodEndTime;
        }
        public void setPeriodEndTime(Long periodEndTime) {
            this.periodEndTime = periodEndTime;
        }
        public String getPropertyType() {
            return propertyType;
        }
        public void setPropertyType(String propertyType) {
            this.propertyType = propertyType;
        }
        public String getPropertyCategory() {
            return propertyCategory;
        }
        public void setPropertyCategory(String propertyCategory) {
            this.propertyCategory = propertyCategory;
        }
        public String getPropertyValue() {
            return propertyValue;
        }
        public void setPropertyValue(String propertyValue) {
            this.propertyValue = propertyValue;
        }

        @Override
        public String toString() {
            return "ResourcePropertyRow [resourceId=" + resourceId + ", propertyName=" + propertyName + ", propertyInstanceName=" + propertyInstanceName + ", periodStartTime=" + periodStartTime + ", periodEndTime=" + periodEndTime + ", propertyType=" + propertyType + ", propertyCategory=" + propertyCategory + ", propertyValue=" + propertyValue
                    + "]";
        }
    }

    public class ResourcePropertyRowMapper implements RowMapper<ResourcePropertyRow> {
        @Override
        public ResourcePropertyRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            ResourcePropertyRow row = new ResourcePropertyRow();

            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setPropertyName(rs.getString("property_name"));
            row.setPropertyInstanceName(rs.getString("property_instance_name"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            // A stored period_end_time of 9999999999999 is returned as null, so callers see a null
            // end time rather than that number. The same rule is applied in the relationship and
            // property mappers further down.
            row.setPeriodEndTime(getNullableLong(rs, "period_end_time").equals(Long.valueOf(9999999999999L)) ? null : getNullableLong(rs, "period_end_time"));
            row.setPropertyType(rs.getString("property_type"));
            row.setPropertyCategory(rs.getString("property_category"));
            row.setPropertyValue(rs.getString("property_value_string"));
            return row;
        }
    }

    public class SerializedResourceRowMapper implements RowMapper<SerializedResourceRow> {
        @Override
        public SerializedResourceRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourceRow row = new SerializedResourceRow();

            // Unlike the other mappers, this one reads every column through the nullable helpers,
            // so SQL NULLs are kept as nulls instead of turning into 0.
            row.setResourceId((UUID) getNullableObject(rs, "resource_id"));
            row.setInternalId(getNullableInteger(rs, "internal_id"));
            row.setCreationTime(getNullableLong(rs, "creation_time"));
            row.setDeletionTime(getNullableLong(rs, "deletion_time"));
            row.setAdapterKind(getNullableString(rs, "adapter_kind"));
            row.setResourceKind(getNullableString(rs, "resource_kind"));
            row.setResourceName(getNullableString(rs, "resource_name"));
            return row;
        }
    }

    /**
     * Reads only resource_id. The driver is expected to return it as a UUID for the cast to
     * succeed.
     */
    private class UuidRowMapper implements RowMapper<UUID> {
        @Override
        public UUID mapRow(ResultSet rs, int rowNum) throws SQLException {
            return (UUID) rs.getObject("resource_id");
        }
    }

    private class HistoricalResourceIdRowMapper implements RowMapper<XDBDocumentID> {
    
        @Override
        public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Casting to UUID fails with ClassCastException if the driver returns resource_id as
            // another type. ResourceDocumentIdRowMapper builds the same ID from toString() on any
            // type.
            return new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, ((UUID)rs.getObject("resource_id")).toString(), rs.getInt("internal_id"));
        }
    
    }

    private class ResourceDocumentIdRowMapper implements RowMapper<XDBDocumentID> {
        
        @Override
        public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
            return new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(), rs.getInt("internal_id"));
        }
    
    }

    /**
     * Pairs an internal id with its resource UUID, as read from one row by
     * ResourceInternalIdToUUIDRowMapper.
     */
    private class InternalIdToUUIDMapEntry {
        private final Integer internalId;
        private final UUID uuid;

        public InternalIdToUUIDMapEntry(Integer internalId, UUID uuid) {
            this.internalId = internalId;
            this.uuid = uuid;
        }

        public final Integer getInternalId() {
            return internalId;
        }
        public final UUID getUuid() {
            return uuid;
        }

    }

    private class ResourceInternalIdToUUIDRowMapper implements RowMapper<InternalIdToUUIDMapEntry> {

        @Override
        public InternalIdToUUIDMapEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
            return new InternalIdToUUIDMapEntry(rs.getInt("internal_id"), (UUID) rs.getObject("resource_id"));
        }

    }

    private class RelationResourceIdRowMapper implements RowMapper<RelationResourceId> {

        @Override
        public RelationResourceId mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The document ID is typed HISTORICAL_RELATIONSHIP. The second RelationResourceId
            // argument is always passed as null.
            return new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.HISTORICAL_RELATIONSHIP, rs.getObject("relation_resource_id").toString(), rs.getInt("relation_internal_id")),
                    rs.getInt("adapter_instance_id"), rs.getLong("creation_time"));
        }

    }

    /**
     * Mapped rows carry no parent resource id, because this mapper uses the two-argument
     * RelationshipRow constructor.
     */
    public class RelationshipRowMapper implements RowMapper<RelationshipRow> {

        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {

            // This mapper builds its document ID with ObjectType.RESOURCE, while
            // RelationshipWithParentUuidRowMapper uses HISTORICAL_RELATIONSHIP. Start and end
            // times are converted with TimeUtils.dateToIsoString.
            return new RelationshipRow(new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.RESOURCE, rs.getObject("relation_resource_id").toString(), rs.getInt("relation_internal_id")),
                    rs.getInt("adapter_instance_id"), rs.getLong("creation_time")), new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")), rs.getLong("period_end_time") == 9999999999999L ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }

    }

    /**
     * This mapper also reads resource_id, so any query used with it must select that column. The
     * parent UUID is stored in the RelationshipRow.
     */
    public class RelationshipWithParentUuidRowMapper extends RelationshipRowMapper {

        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The remaining fields are built exactly as in RelationshipRowMapper, apart from the
            // ObjectType.
            return new RelationshipRow((UUID)rs.getObject("resource_id"), // Include parent resource uuid
                    new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.HISTORICAL_RELATIONSHIP, rs.getObject("relation_resource_id").toString(), rs.getInt("relation_internal_id")),
                            rs.getInt("adapter_instance_id"), rs.getLong("creation_time")), new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")), rs.getLong("period_end_time") == 9999999999999L ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }
    }

    /**
     * Data class with all of the data required to represent a 'has relationship' fields.  Used by the row mappers above
     * to consolidate these fields.
     */
    public class RelationshipRow {
        UUID parentResourceId;
        RelationResourceId relationResourceId;
        HisRelationshipDb.Period period;

        /**
         * With this constructor, parentResourceId stays null.
         */
        public RelationshipRow(RelationResourceId relationResourceId, HisRelationshipDb.Period period){
            this.relationResourceId = relationResourceId;
            this.period = period;
        }

        public RelationshipRow(UUID parentResourceId, RelationResourceId relationResourceId, HisRelationshipDb.Period period){
            this.parentResourceId = parentResourceId;
            this.relationResourceId = relationResourceId;
            this.period = period;
        }

        public UUID getParentResourceId() {
            return parentResourceId;
        }

        public void setParentResourceId(UUID parentResourceId) {
            this.parentResourceId = parentResourceId;
        }

        public RelationResourceId getRelationResourceId() {
            return relationResourceId;
        }

        public void setRelationResourceId(RelationResourceId relationResourceId) {
            this.relationResourceId = relationResourceId;
        }

        public HisRelationshipDb.Period getPeriod() {
            return period;
        }

        public void setPeriod(HisRelationshipDb.Period period) {
            this.period = period;
        }
    }

    private class PropertyUuidRowMapper implements RowMapper<IdentifiedPropertyRow<UUID>> {

        @Override
        public IdentifiedPropertyRow<UUID> mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The mapper passes property_instance_name as the propertyName argument, and the row's
            // id is the resource UUID.
            return new IdentifiedPropertyRow<UUID>((UUID) rs.getObject("resource_id"), rs.getString("property_instance_name"), rs.getString("property_type"), rs.getString("property_value_string"), new Date(rs.getLong("period_start_time")),
                    rs.getLong("period_end_time") == 9999999999999L ? null : new Date(rs.getLong("period_end_time")));
        }

    }

    private class PropertyInternalIdRowMapper implements RowMapper<IdentifiedPropertyRow<Integer>> {

        @Override
        public IdentifiedPropertyRow<Integer> mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Same as PropertyUuidRowMapper, except the row's id is the integer internal_id. A
            // NULL internal_id reads as 0.
            return new IdentifiedPropertyRow<Integer>(rs.getInt("internal_id"), rs.getString("property_instance_name"), rs.getString("property_type"), rs.getString("property_value_string"), new Date(rs.getLong("period_start_time")),
                    rs.getLong("period_end_time") == 9999999999999L ? null : new Date(rs.getLong("period_end_time")));
        }

    }

    /**
     * Immutable value holder, and all of its getters are final.
     */
    private class PropertyRow {

        private final String propertyName;
        private final String propertyType;
        private final String propertyValue;
        private final Date startDate;
        private final Date endDate;

        public PropertyRow(String propertyName, String propertyType, String propertyValue, Date startDate, Date endDate) {

            this.propertyName = propertyName;
            this.propertyType = propertyType;
            this.propertyValue = propertyValue;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public final String getPropertyName() {
            return propertyName;
        }

        public final String getPropertyType() {
            return propertyType;
        }

        public final String getPropertyValue() {
            return propertyValue;
        }

        public final Date getStartDate() {
            return startDate;
        }

        public final Date getEndDate() {
            return endDate;
        }
    }

    /**
     * The id is generic so one row type can carry either the resource UUID or its integer internal
     * id. The two property mappers above fill each kind.
     */
    public class IdentifiedPropertyRow<T> extends PropertyRow {

        private final T id;

        public IdentifiedPropertyRow(T id, String propertyName, String propertyType, String propertyValue, Date startDate, Date endDate) {
            super(propertyName, propertyType, propertyValue, startDate, endDate);
            this.id = id;
        }

        public final T getId() {
            return id;
        }

    }
}
