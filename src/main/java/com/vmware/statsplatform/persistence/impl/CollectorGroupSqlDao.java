/*
 * Persists collector groups to SQL tables through Spring JDBC templates: one collector_group row
 * per group, collector_group_collector rows for its collectors and collector_group_adapter rows
 * for the adapters under each collector. Writes store the group row and then batch-insert the
 * member rows. Every read other than queryById first resolves a list of group ids through its own
 * filter query and then passes it to queryById, which loads the group rows and rebuilds each
 * group's collector-to-adapters map from the two member tables. The member readers rebuild their
 * maps by walking result sets sorted by group and collector id, so they depend on those ORDER BY
 * clauses. An optional ISqlStatistics receives the elapsed milliseconds of many operations under a
 * fixed transaction name.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Statements run through getJdbcTemplate or getNamedParameterJdbcTemplate, and UUID and string ids
 * pass through the inherited converter. IN (:ids) placeholders use the named template so that a
 * whole list binds to one parameter.
 */
public class CollectorGroupSqlDao extends BasicSqlDao {

    /**
     * Optional timing sink. While it stays null, operations run normally and only skip recording
     * their durations.
     */
    private ISqlStatistics statsCollector = null;

    /**
     * Sets the stats collector to collect insert/delete/query transaction
     * statistics
     *
     * @param statsCollector to use to collect stats
     */
    public void setStatsCollector(ISqlStatistics statsCollector) {
        this.statsCollector = statsCollector;
    }

    private static Logger logger = Logger.getLogger(CollectorGroupSqlDao.class);

    /**
     * Writes a new group and its members. A null group, or a null or empty id, is logged and
     * ignored, so nothing is written. The clock starts before these checks, but the duration is
     * recorded only on the path that reaches the member inserts. If getAllCollectors returns null,
     * the method returns after writing the group row and records no timing entry.
     */
    public void insert(CollectorGroupSqlData collectorGroup) {
        long begin = System.currentTimeMillis();
        if (collectorGroup == null) {
            logger.error("Null collector group");
            return;
        }

        if (collectorGroup.getId() == null || collectorGroup.getId().isEmpty()) {
            logger.error("Collector group id missing: "+collectorGroup.getName());
            return;
        }

        // The group row is written first, so the member rows that follow, which carry its
        // collector_group_id, are added after their group exists.
        insertCollectorGroup(collectorGroup);

        Collection<CollectorGroupSqlData.Member> collectors =
            collectorGroup.getAllCollectors();
        if (collectors == null) {
            return;
        }

        // The collection is copied into a list because the batch setter fetches members by
        // position. Collector rows are written before adapter rows, and both use the same group
        // id.
        insertCollectorMembers(collectorGroup.getId(),
                new ArrayList<CollectorGroupSqlData.Member>(collectors));
        insertAdapterMembers(collectorGroup.getId(),
                collectorGroup.getMembers());
        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "InsertCollectorGroup");
        }
    }

    private static String INSERT_SQL =
        "INSERT INTO collector_group \n"+
        " (collector_group_id, collector_group_name, is_default, description) \n"+
        " VALUES (?, ?, ?, ?)";

    /**
     * Binds the four columns in INSERT_SQL order: converted id, name, default flag and
     * description.
     */
    private void insertCollectorGroup(CollectorGroupSqlData collectorGroup) {
        getJdbcTemplate().update(INSERT_SQL,
                converter.convert(collectorGroup.getId()),
                collectorGroup.getName(),
                collectorGroup.isDefault(),
                collectorGroup.getDescription());
    }

    private static String INSERT_COLLECTOR_SQL =
        "INSERT INTO collector_group_collector "+
        " (collector_group_id, collector_id, collector_internal_id) "+
        " VALUES (?, ?, ?)";

    /**
     * Adds one collector_group_collector row per member in a single JDBC batch. A null or empty
     * list issues no statement.
     */
    private void insertCollectorMembers(final String collectorGroupId,
            final List<CollectorGroupSqlData.Member> collectors) {
        if (collectors == null || collectors.isEmpty()) {
            return;
        }

        getJdbcTemplate().batchUpdate(INSERT_COLLECTOR_SQL,
            new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i)
                        throws SQLException {
                    // Spring calls this once for each index from zero to getBatchSize() minus one,
                    // so the list must not change while the batch runs.
                    CollectorGroupSqlData.Member collector = collectors.get(i);
                    int index = 1;

                    ps.setObject(index++, converter.convert(collectorGroupId));
                    ps.setObject(index++, converter.convert(collector.id));
                    ps.setInt(index++, collector.internalId);
                }

                @Override
                public int getBatchSize() {
                    return collectors.size();
                }
            });
    }

    private static String INSERT_ADAPTER_SQL =
        "INSERT INTO collector_group_adapter \n"+
        " (collector_group_id, collector_id, adapter_id, adapter_internal_id) \n"+
        " VALUES (?, ?, ?, ?)";

    /**
     * Flattens the collector-to-adapters map into one row per adapter and batch-inserts those
     * rows. For example, c1 mapped to {a1, a2} and c2 mapped to an empty set gives two rows,
     * (group, c1, a1) and (group, c1, a2). c2 contributes nothing because collectors with a null
     * or empty adapter set are skipped.
     */
    private void insertAdapterMembers(final String collectorGroupId,
            final Map<CollectorGroupSqlData.Member, Set<CollectorGroupSqlData.Member>> members) {
        if (members == null || members.isEmpty()) {
            return;
        }

        List<CollectorGroupSqlData.CollectorGroupAdapterRow> tmpRows = new ArrayList<>();
        for (Map.Entry<CollectorGroupSqlData.Member, Set<CollectorGroupSqlData.Member>> member : members.entrySet()) {
            CollectorGroupSqlData.Member collector = member.getKey();
            Set<CollectorGroupSqlData.Member> adapters = member.getValue();
            if (adapters == null || adapters.isEmpty()) {
                continue;
            }
            for (CollectorGroupSqlData.Member adapter : adapters) {
                tmpRows.add(new CollectorGroupSqlData.CollectorGroupAdapterRow(collectorGroupId,
                        collector.id, adapter.id, adapter.internalId));
            }
        }

        // When no collector had any adapters, no batch is sent.
        if (tmpRows.isEmpty()) {
            return;
        }

        final List<CollectorGroupSqlData.CollectorGroupAdapterRow> rows = tmpRows;
        // Each row binds the group, collector and adapter ids through the converter and the
        // adapter's internal id as an int, in the column order of INSERT_ADAPTER_SQL.
        getJdbcTemplate().batchUpdate(INSERT_ADAPTER_SQL,
            new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i)
                        throws SQLException {
                    CollectorGroupSqlData.CollectorGroupAdapterRow row = rows.get(i);
                    int index = 1;

                    ps.setObject(index++, converter.convert(collectorGroupId));
                    ps.setObject(index++, converter.convert(row.collectorId));
                    ps.setObject(index++, converter.convert(row.adapterId));
                    ps.setInt(index++, row.adapterInternalId);
                }

                @Override
                public int getBatchSize() {
                    return rows.size();
                }
            });
    }

    private static String DELETE_SQL =
        "DELETE FROM collector_group WHERE collector_group_id IN (:ids)";

    /**
     * Only collector_group rows are deleted by this statement; the schema's ON DELETE CASCADE
     * removes their member rows.
     */
    public void delete(List<UUID> groupIds) {
        // Null or empty input returns at once, without touching the database or recording a
        // duration.
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }

        long begin = System.currentTimeMillis();
        // The converter turns the ids into the list that the named template expands into the IN
        // placeholder.
        getNamedParameterJdbcTemplate().update(DELETE_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(groupIds)));
        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "DeleteCollectorGroup");
        }
    }

    private static String DELETE_ALL_SQL =
        "DELETE FROM collector_group";

    /**
     * Removes every group row with no filter. It reports under the same transaction name as
     * delete, so the statistics do not tell the two apart.
     */
    public void deleteAll() {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(DELETE_ALL_SQL);
        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "DeleteCollectorGroup");
        }
    }

    private static String DELETE_COLLECTORS_SQL =
        "DELETE FROM collector_group_collector WHERE collector_id IN (:ids)";

    /**
     * Removes the given collectors from every group they belong to by matching collector_id in
     * collector_group_collector. The statement leaves group rows and collector_group_adapter rows
     * untouched.
     */
    public void deleteCollector(List<UUID> collectorIds) {
        if (collectorIds == null || collectorIds.isEmpty()) {
            return;
        }

        long begin = System.currentTimeMillis();
        getNamedParameterJdbcTemplate().update(DELETE_COLLECTORS_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(collectorIds)));
        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "DeleteCollectorGroupCollector");
        }
    }

    private static String DELETE_ADAPTERS_SQL =
        "DELETE FROM collector_group_adapter WHERE adapter_id IN (:ids)";

    /**
     * Removes the given adapters from all groups by matching adapter_id in
     * collector_group_adapter. Null or empty input does nothing.
     */
    public void deleteAdapter(List<UUID> adapterIds) {
        if (adapterIds == null || adapterIds.isEmpty()) {
            return;
        }

        long begin = System.currentTimeMillis();
        getNamedParameterJdbcTemplate().update(DELETE_ADAPTERS_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(adapterIds)));
        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "DeleteCollectorGroupAdapter");
        }
    }

    private static String RENAME_SQL=
    		"update collector_group set collector_group_name = ? "+" where collector_group_id = ?";

    /**
     * update the group name
     */
    public void rename (String groupId, String newName) {
    	// Changes only the name column. Arguments follow RENAME_SQL order, new name first and
    	// group id second, and no duration is recorded.
    	getJdbcTemplate().update(RENAME_SQL, newName,converter.convert(groupId));
    }
    
    public void update(CollectorGroupSqlData collectorGroup) {
        long begin = System.currentTimeMillis();
        // Only a null id is rejected here. Unlike insert, an empty string id goes on to the
        // statements.
        if (collectorGroup == null || collectorGroup.getId() == null) {
            logger.error("Null/incomplete collector group");
            return;
        }

        // The group row is updated in place by id. If no row has that id, the UPDATE changes
        // nothing and the member steps still run.
        updateCollectorGroup(collectorGroup);

        // delete and re-insert the members
        deleteAllMembers(collectorGroup.getId());

        Collection<CollectorGroupSqlData.Member> collectors =
            collectorGroup.getAllCollectors();
        // If getAllCollectors returns null, the group has no collector rows after the delete
        // above, and the timing below is still recorded.
        if (collectors != null) {
            insertCollectorMembers(collectorGroup.getId(),
                    new ArrayList<CollectorGroupSqlData.Member>(collectors));
            insertAdapterMembers(collectorGroup.getId(),
                    collectorGroup.getMembers());
        }

        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "UpdateCollectorGroup");
        }
    }

    private static String UPDATE_SQL =
        "UPDATE collector_group "+
        " SET collector_group_name=?, is_default=?, description=? "+
        " WHERE collector_group_id=?";

    /**
     * Binds name, default flag and description, then the converted id last to match the WHERE
     * placeholder in UPDATE_SQL.
     */
    private void updateCollectorGroup(CollectorGroupSqlData collectorGroup) {
        getJdbcTemplate().update(UPDATE_SQL,
            collectorGroup.getName(),
            collectorGroup.isDefault(),
            collectorGroup.getDescription(),
            converter.convert(collectorGroup.getId()));
    }

    private static String DELETE_ALL_MEMBERS_SQL =
        "DELETE FROM collector_group_collector WHERE collector_group_id=?";

    /**
     * Clears only the collector_group_collector rows of one group. This statement does not touch
     * the group's collector_group_adapter rows.
     */
    private void deleteAllMembers(String groupId) {
        getJdbcTemplate().update(DELETE_ALL_MEMBERS_SQL,
                converter.convert(groupId));
    }

    private static String QUERY_BY_ID_SQL =
        "SELECT * FROM collector_group WHERE collector_group_id IN (:ids)";

    /**
     * Loads full groups for the given ids in three steps: one query for the group rows, then
     * getGroupMembers for both member tables, then each row becomes a CollectorGroupSqlData with
     * its member map attached. Ids with no group row are simply absent from the result, and null
     * or empty input returns an empty list.
     */
    public List<CollectorGroupSqlData> queryById(List<UUID> groupIds) {
        long begin = System.currentTimeMillis();
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<CollectorGroupSqlData.CollectorGroupRow> rows = null;
        try {
            rows = getNamedParameterJdbcTemplate().query(QUERY_BY_ID_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(groupIds)),
                new CollectorGroupRowMapper());
        } catch (EmptyResultDataAccessException e) {
            // An EmptyResultDataAccessException from the template is treated the same as a query
            // that found no rows.
            rows = null;
        }
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }

        // Members are fetched for all requested ids, not only those found above. Entries for ids
        // without a group row are never looked up.
        Map<String, Map<CollectorGroupSqlData.Member,
            Set<CollectorGroupSqlData.Member>>> groupMembers =
            getGroupMembers(groupIds);

        List<CollectorGroupSqlData> groups = new ArrayList<>(rows.size());
        for (CollectorGroupSqlData.CollectorGroupRow row : rows) {
            CollectorGroupSqlData group = CollectorGroupSqlData.create(row);
            // Looks up members by the group's string id. A group with no collector rows gets null
            // here, because groupMembers has no entry for it.
            group.setMembers(groupMembers.get(group.getId()));
            groups.add(group);
        }

        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, "QueryCollectorGroupsById");
        }

        return groups;
    }

    /**
     * Builds, for each group id, a map from each collector to its adapter set by combining two
     * separately loaded maps in memory. Adapter sets are looked up under the key
     * groupId/collectorId, the form getAdapterMembers builds, so group g1 with collector c7 looks
     * up g1/c7. A collector with no adapter rows maps to null, and groups with no collector rows
     * get no entry at all.
     */
    private Map<String, Map<CollectorGroupSqlData.Member,
            Set<CollectorGroupSqlData.Member>>> getGroupMembers(
            List<UUID> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Set<CollectorGroupSqlData.Member>> groupCollectors =
            getCollectorMembers(groupIds);
        // getCollectorMembers returns null when none of the group ids has collector rows, and
        // returning here also skips the adapter query.
        if (groupCollectors == null) {
            return Collections.emptyMap();
        }

        Map<String, Set<CollectorGroupSqlData.Member>> adapterMembers =
            getAdapterMembers(groupIds);
        Map<String, Map<CollectorGroupSqlData.Member,
            Set<CollectorGroupSqlData.Member>>> results =
            new HashMap<>(groupCollectors.size());
        for (Map.Entry<String, Set<CollectorGroupSqlData.Member>> group : groupCollectors.entrySet()) {
            Map<CollectorGroupSqlData.Member, Set<CollectorGroupSqlData.Member>> members = new HashMap<>();
            for (CollectorGroupSqlData.Member collector : group.getValue()) {
                members.put(collector, adapterMembers.get(group.getKey() + "/" + collector.id));
            }
            results.put(group.getKey(), members);
        }
        return results;
    }

    private static String GET_COLLECTOR_MEMBERS_SQL =
        "SELECT collector_group_id, collector_id, collector_internal_id "+
        " FROM collector_group_collector "+
        " WHERE collector_group_id IN (:ids) "+
        " ORDER BY collector_group_id";

    /**
     * Groups collector rows into one set per group id by walking the result in collector_group_id
     * order and starting a new set whenever the id changes. For rows ordered g1/c1, g1/c2, g2/c3,
     * the loop stores g1 with {c1, c2} when it reaches g2, and the put after the loop stores g2
     * with {c3}. Without the ORDER BY, a group split across runs would have its earlier set
     * replaced by a later one. Returns null, not an empty map, when no rows match.
     */
    private Map<String, Set<CollectorGroupSqlData.Member>> getCollectorMembers(
            List<UUID> groupIds) {
        List<CollectorGroupSqlData.CollectorGroupCollectorRow> rows = null;
        try {
            rows = getNamedParameterJdbcTemplate().query(GET_COLLECTOR_MEMBERS_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(groupIds)),
                new CollectorGroupCollectorRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

        if (rows == null || rows.isEmpty()) {
            return null;
        }

        Map<String, Set<CollectorGroupSqlData.Member>> results = new HashMap<>();
        String currentGroup = null;
        Set<CollectorGroupSqlData.Member> currentCollectors = null;
        for (CollectorGroupSqlData.CollectorGroupCollectorRow row : rows) {
            if (currentGroup == null) {
                currentGroup = row.groupId;
                currentCollectors = new HashSet<>();
            } else if (!currentGroup.equals(row.groupId)) {
                results.put(currentGroup, currentCollectors);
                currentGroup = row.groupId;
                currentCollectors = new HashSet<>();
            }
            currentCollectors.add(new CollectorGroupSqlData.Member(
                        row.collectorId, row.collectorInternalId));
        }
        // The last run is never closed inside the loop, so it is stored here.
        results.put(currentGroup, currentCollectors);
        return results;
    }

    private static String GET_ADAPTER_MEMBERS_SQL =
        "SELECT collector_group_id, collector_id, adapter_id, adapter_internal_id "+
        " FROM collector_group_adapter "+
        " WHERE collector_group_id IN (:ids) "+
        " ORDER BY collector_group_id, collector_id";

    /**
     * Uses the same run-splitting walk as getCollectorMembers, but keys each run on the group id
     * and collector id joined by a slash, giving one adapter set per collector within a group. An
     * EmptyResultDataAccessException leaves rows null, and the method then returns an empty map.
     */
    private Map<String, Set<CollectorGroupSqlData.Member>> getAdapterMembers(
            List<UUID> groupIds) {
        List<CollectorGroupSqlData.CollectorGroupAdapterRow> rows = null;
        try {
            rows = getNamedParameterJdbcTemplate().query(GET_ADAPTER_MEMBERS_SQL,
                Collections.singletonMap("ids", converter.convertToUUIDList(groupIds)),
                new CollectorGroupAdapterRowMapper());
        } catch (EmptyResultDataAccessException e) {
        }
        if (rows == null) {
            return Collections.emptyMap();
        }

        Map<String, Set<CollectorGroupSqlData.Member>> results = new HashMap<>();
        String currentCollector = null;
        Set<CollectorGroupSqlData.Member> currentAdapters = null;
        // Runs are split on group id and collector id together, which relies on the ORDER BY
        // keeping one collector's rows together within a group.
        for (CollectorGroupSqlData.CollectorGroupAdapterRow row : rows) {
            String key = row.getGroupId() + "/" + row.collectorId;
            if (currentCollector == null) {
                currentCollector = key;
                currentAdapters = new HashSet<>();
            } else if (!currentCollector.equals(key)) {
                results.put(currentCollector, currentAdapters);
                currentCollector = key;
                currentAdapters = new HashSet<>();
            }
            currentAdapters.add(new CollectorGroupSqlData.Member(
                        row.adapterId, row.adapterInternalId));
        }
        results.put(currentCollector, currentAdapters);
        return results;
    }

    private static String QUERY_BY_GROUP_NAME =
        "SELECT * FROM collector_group WHERE lower(collector_group_name) IN (:names)";

    /**
     * Finds groups whose names match any of the given names, ignoring case, by lowercasing the
     * arguments here and the column with lower() in SQL. A null element in the list throws
     * NullPointerException from toLowerCase. Matching rows only supply ids, and queryInternal
     * reloads the full groups through queryById.
     */
    public List<CollectorGroupSqlData> queryByGroupName(List<String> groupNames) {
        if (groupNames == null || groupNames.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> lowercaseNames = new ArrayList<>(groupNames.size());
        for (String name : groupNames) {
            lowercaseNames.add(name.toLowerCase());
        }

        return queryInternal(new QueryFunction() {
            @Override
            public List<? extends CollectorGroupSqlData.CollectorGroupInfo> query() {
                try {
                    return getNamedParameterJdbcTemplate().query(QUERY_BY_GROUP_NAME,
                        Collections.singletonMap("names", lowercaseNames),
                        new CollectorGroupRowMapper());
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }},
            "QueryCollectorGroupsByName");
    }

    private static String QUERY_BY_COLLECTOR_MEMBER_SQL =
        "SELECT * FROM collector_group_collector WHERE collector_internal_id IN (:ids)";

    /**
     * Finds groups that contain any of the given collectors, matched on collector_internal_id, so
     * the integer ids are bound as they are, with no conversion. Each matching member row
     * contributes its group id, so a group holding two of these collectors appears twice in the id
     * list. The IN query in queryById still returns that group row once.
     */
    public List<CollectorGroupSqlData> queryByCollectorMember(
            List<Integer> collectorIds) {
        if (collectorIds == null || collectorIds.isEmpty()) {
            return Collections.emptyList();
        }

        return queryInternal(new QueryFunction() {
            @Override
            public List<? extends CollectorGroupSqlData.CollectorGroupInfo> query() {
                try {
                    return getNamedParameterJdbcTemplate().query(QUERY_BY_COLLECTOR_MEMBER_SQL,
                        Collections.singletonMap("ids", collectorIds),
                        new CollectorGroupCollectorRowMapper());
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }},
            "QueryCollectorGroupsByCollectorMembers");
    }

    private static String QUERY_BY_ADAPTER_MEMBER_SQL =
        "SELECT * FROM collector_group_adapter WHERE adapter_id IN (:ids)";

    /**
     * Finds groups that list any of the given adapters, matched on adapter_id. As with collectors,
     * only the group ids from the member rows are used before the full reload.
     */
    public List<CollectorGroupSqlData> queryByAdapterMember(
            List<UUID> adapterIds) {
        if (adapterIds == null || adapterIds.isEmpty()) {
            return Collections.emptyList();
        }

        return queryInternal(new QueryFunction() {
            @Override
            public List<? extends CollectorGroupSqlData.CollectorGroupInfo> query() {
                try {
                    return getNamedParameterJdbcTemplate().query(QUERY_BY_ADAPTER_MEMBER_SQL,
                        Collections.singletonMap("ids",
                                converter.convertToUUIDList(adapterIds)),
                        new CollectorGroupAdapterRowMapper());
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }},
            "QueryCollectorGroupsByAdapterMembers");
    }

    private static String QUERY_DEFAULT_GROUPS_SQL =
        "SELECT * FROM collector_group WHERE is_default = true";

    private static String QUERY_NON_DEFAULT_GROUPS_SQL =
        "SELECT * FROM collector_group WHERE is_default = false";

    /**
     * Chooses between two fixed statements instead of binding a parameter: true selects the
     * default groups, false selects the others.
     */
    public List<CollectorGroupSqlData> queryDefaultGroups(final boolean isDefault) {
        List<CollectorGroupSqlData> data = queryInternal(new QueryFunction() {
            @Override
            public List<? extends CollectorGroupSqlData.CollectorGroupInfo> query() {
                try {
                    String sqlQuery = QUERY_DEFAULT_GROUPS_SQL;
                    if(!isDefault) {
                        sqlQuery = QUERY_NON_DEFAULT_GROUPS_SQL;
                    }

                    return getJdbcTemplate().query(sqlQuery,
                        new CollectorGroupRowMapper());
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }},
            "QueryDefaultCollectorGroups");

            return data;
    }

    private static String QUERY_ALL_GROUPS_SQL =
        "SELECT * FROM collector_group";

    /**
     * Loads every group: the first query collects all ids, and queryById then reads those groups
     * again along with their members.
     */
    public List<CollectorGroupSqlData> queryAllGroups() {
        return queryInternal(new QueryFunction() {
            @Override
            public List<? extends CollectorGroupSqlData.CollectorGroupInfo> query() {
                try {
                    return getJdbcTemplate().query(QUERY_ALL_GROUPS_SQL,
                        new CollectorGroupRowMapper());
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }},
            "QueryAllCollectorGroups");
    }

    private static String QUERY_PREFIX_SQL =
        "SELECT g.collector_group_id FROM collector_group AS g ";

    /**
     * Combines the filters with AND. Each non-null argument adds a condition and a null argument
     * is ignored. A non-null empty collection returns an empty list at once, because nothing could
     * match it. The member filters add their table to the FROM list and join it on
     * collector_group_id. For example, collectorGroupNames ["Alpha"] and getDefault true, with the
     * other arguments null, give the WHERE condition lower(g.collector_group_name) IN (:names) AND
     * g.is_default = :isDefault, with names bound to ["alpha"]. With every argument null, the bare
     * prefix selects all group ids.
     */
    public List<CollectorGroupSqlData> query(List<UUID> collectorGroupUuids,
            Collection<String> collectorGroupNames,
            List<Integer> collectorIds, List<UUID> adapterInstanceUuids,
            Boolean getDefault) {
        // build up the query
        final StringBuilder sqlQuery = new StringBuilder(QUERY_PREFIX_SQL);
        final StringBuilder whereClause = new StringBuilder(" WHERE ");
        // Tells each later filter whether it must append AND before its own condition.
        boolean hasWhereClause = false;

        Map<String, Object> queryArgs = new HashMap<>();

        if (collectorGroupUuids != null) {
            if (collectorGroupUuids.isEmpty()) {
                return Collections.emptyList();
            }

            whereClause.append(" g.collector_group_id IN (:groupIds) ");
            queryArgs.put("groupIds", converter.convertToUUIDList(collectorGroupUuids));
            hasWhereClause = true;
        }

        if (collectorGroupNames != null) {
            if (collectorGroupNames.isEmpty()) {
                return Collections.emptyList();
            }

            final List<String> lowercaseNames = new ArrayList<>(collectorGroupNames.size());
            for (String name : collectorGroupNames) {
                lowercaseNames.add(name.toLowerCase());
            }

            if (hasWhereClause) {
                whereClause.append(" AND ");
            }
            whereClause.append(" lower(g.collector_group_name) IN (:names) ");
            queryArgs.put("names", lowercaseNames);
            hasWhereClause = true;
        }

        if (collectorIds != null) {
            if (collectorIds.isEmpty()) {
                return Collections.emptyList();
            }
            // Joining a member table yields one row per matching member, so a group id can repeat
            // in the results.
            sqlQuery.append(", collector_group_collector AS c ");
            if (hasWhereClause) {
                whereClause.append(" AND ");
            }
            whereClause.append(" c.collector_group_id = g.collector_group_id ");
            whereClause.append(" AND c.collector_internal_id IN (:collectorIds) ");
            queryArgs.put("collectorIds", collectorIds);
            hasWhereClause = true;
        }

        if (adapterInstanceUuids != null) {
            if (adapterInstanceUuids.isEmpty()) {
                return Collections.emptyList();
            }
            sqlQuery.append(", collector_group_adapter AS a ");
            if (hasWhereClause) {
                whereClause.append(" AND ");
            }
            whereClause.append(" a.collector_group_id = g.collector_group_id ");
            whereClause.append(" AND a.adapter_id IN (:adpterIds) ");
            queryArgs.put("adpterIds", converter.convertToUUIDList(adapterInstanceUuids));
            hasWhereClause = true;
        }

        if (getDefault != null) {
            if (hasWhereClause) {
                whereClause.append(" AND ");
            }
            whereClause.append(" g.is_default = :isDefault ");
            queryArgs.put("isDefault", getDefault);
            hasWhereClause = true;
        }

        // The WHERE text is appended only when some filter added a condition, so the unfiltered
        // query ends without a dangling WHERE.
        if (hasWhereClause) {
            sqlQuery.append(whereClause);
        }

        final boolean includeWhereClause = hasWhereClause;

        return queryInternal(new QueryFunction() {
            @Override
            public List<CollectorGroupSqlData.CollectorGroupIdRow> query() {
                try {
                    List<CollectorGroupSqlData.CollectorGroupIdRow> results;
                    if (includeWhereClause) {
                        // Named parameters are needed only when a filter bound values. The plain
                        // template runs the unfiltered statement.
                        results = getNamedParameterJdbcTemplate().query(sqlQuery.toString(), queryArgs,
                                new CollectorGroupIdRowMapper());
                    }
                    else {
                        results = getJdbcTemplate().query(sqlQuery.toString(),
                                new CollectorGroupIdRowMapper());
                    }
                    return results;
                } catch (EmptyResultDataAccessException e) {
                    return null;
                }
            }
        }, "QueryCollectorGroups");
    }

    /**
     * Supplies the first-phase query that yields group ids. Each implementation here returns null
     * on an empty-result exception, and queryInternal treats null as no match.
     */
    private interface QueryFunction {
        List<? extends CollectorGroupSqlData.CollectorGroupInfo> query();
    }

    /**
     * Runs the id-finding query, parses each row's group id as a UUID and passes the list to
     * queryById for the full groups. The duration recorded under queryName covers only this first
     * phase; queryById records its own time separately. A group id string that is not a valid UUID
     * makes UUID.fromString throw IllegalArgumentException.
     */
    private List<CollectorGroupSqlData> queryInternal(QueryFunction qf, String queryName) {
        long begin = System.currentTimeMillis();
        List<? extends CollectorGroupSqlData.CollectorGroupInfo> rows = qf.query();
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }

        List<UUID> groupIds = new ArrayList<>(rows.size());
        for (CollectorGroupSqlData.CollectorGroupInfo row : rows) {
            groupIds.add(UUID.fromString(row.getGroupId()));
        }

        if (statsCollector != null) {
            long duration = System.currentTimeMillis() - begin;
            statsCollector.addTransactionDuration(duration, queryName);
        }

        return queryById(groupIds);
    }
    
    private static final String DELETE_AI_SQL="delete from  collector_group_adapter where adapter_internal_id = ?";

    /**
     * delete an adapter from collector groups.
     * @param aiId
     */
    void deleteAI (int aiId) {
    	// Removes the adapter, identified by its integer internal id, from every membership row
    	// that holds it. No duration is recorded.
    	getJdbcTemplate().update(DELETE_AI_SQL,aiId);
    }

    private static final String DELETE_AI_WITH_UUID_SQL="delete from collector_group_adapter where adapter_id = ?"
            ;

    /**
     * delete an adapter from collector groups.
     * @param aiUUID
     */
    void deleteAIWithUUID (String aiUUID) {
        // A null or empty id is ignored and never reaches the converter.
        if (aiUUID == null || aiUUID.isEmpty()) {
            return;
        }
        getJdbcTemplate().update(DELETE_AI_WITH_UUID_SQL,converter.convert(aiUUID));
    }
    
}
