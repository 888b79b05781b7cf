/*
 * Stores and reads collector records in a relational database through the Spring JDBC templates
 * inherited from BasicSqlDao. Each collector's row lives in the collector table, and its pinned
 * adapter links live in collector_adapter. Writes go through insert, update and the delete
 * methods. Every read funnels through queryInternal, which runs a query callback, turns each row
 * into a CollectorSqlData, then loads the adapter links for all returned collectors with one extra
 * query and attaches them. Most public operations time themselves and report elapsed milliseconds
 * to an optional statistics sink. Group links in collector_group_adapter are only read here, by
 * the adapter-based lookups and the count query.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.impl.CollectorSqlData.AdapterId;
import com.vmware.statsplatform.persistence.impl.CollectorSqlData.CollectorRow;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.statsplatform.persistence.resource.CollectorType;
import com.vmware.statsplatform.persistence.resource.RebalancingState;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Relies on the base class for getJdbcTemplate, getNamedParameterJdbcTemplate and the converter
 * that is applied to UUID values before they are bound as parameters.
 */
public class CollectorSqlDao extends BasicSqlDao
{
   /**
    * Optional timing sink. While it is null, no durations are recorded, because each timed method
    * checks it before reporting.
    */
   private ISqlStatistics statsCollector = null;
   
   private static Logger logger = Logger.getLogger(CollectorSqlDao.class);
   
   /**
    * May be left unset. Timed methods then skip their reports instead of failing.
    */
   public void setStatsCollector(ISqlStatistics statsCollector)
   {
      this.statsCollector = statsCollector;
   }
   
   /**
    * Takes seven positional values whose order must match the Object array built in insert.
    * internal_id is not supplied here; insert reads it back afterwards with QUERY_INTERNAL_ID_SQL.
    */
   private static String INSERT_SQL =
         "INSERT INTO collector " +
         " (collector_id, collector_name, instance_id, collector_type, marked_for_delete, rebalancing_state," +
         " need_rebalance) " +
         " VALUES (?, ?, ?, ?, ?, ?, ?)";
   
   private static String QUERY_INTERNAL_ID_SQL =
         "SELECT internal_id FROM collector WHERE collector_id = ?";

   
   /**
    * Creates a collector under a freshly generated random UUID rather than any id held by the
    * argument. It then reads back the database-assigned internal id and writes the pinned adapter
    * links under the same UUID. A null argument is logged and yields null, with no timing report.
    */
   public XDBDocumentID insert(CollectorSqlData collector)
   {
      long begin = System.currentTimeMillis();
      if(collector == null)
      {
         logger.error("Null collector");
         return null;
      }
      UUID newId = UUID.randomUUID();
      XDBDocumentID xid = new XDBDocumentID(ObjectType.COLLECTOR, newId.toString(), null);
      getJdbcTemplate().update(INSERT_SQL,
            new Object[] {
               converter.convert(xid.getUUID()),
               collector.getName(),
               collector.getInstanceId(),
               collector.getType(),
               collector.isMarkedForDelete(),
               collector.getRebalancingState(),
               collector.isNeedRebalance()
            });
      // retrieve internal id
      Object uuid = converter.convert(xid.getUUID());
      // queryForObject expects exactly one row, which holds because collector_id was just written
      // with a new random UUID. If no row came back, Spring would throw
      // EmptyResultDataAccessException instead of returning.
      int internalId = getJdbcTemplate().queryForObject(QUERY_INTERNAL_ID_SQL, new Object[]{ uuid }, Integer.class);
      xid.setInternalId(internalId);
      // Adapter links are written after the collector row, keyed by the same UUID. A null or empty
      // adapter list writes nothing because insertAdapters returns early.
      insertAdapters(newId, collector.getAdapters());
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, "InsertCollector");
      }
      return xid;
   }
   
   /**
    * NamedParameterJdbcTemplate expands :ids into one placeholder per list element. An empty list
    * would leave an empty IN clause, which is why callers return early on empty input.
    */
   private static String DELETE_SQL = "DELETE FROM collector WHERE collector_id IN (:ids)";
   
   /**
    * Removes collector rows by UUID. A null or empty list does nothing and reports no timing. This
    * statement touches only the collector table.
    */
   public void delete(List<UUID> ids)
   {
      if(ids == null || ids.isEmpty())
      {
         return;
      }
      long begin = System.currentTimeMillis();
      getNamedParameterJdbcTemplate().update(DELETE_SQL, 
            Collections.singletonMap("ids", converter.convertToUUIDList(ids)));
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, "DeleteCollector");
      }
   }
   
   private static String DELETE_BY_INTERNAL_ID_SQL = "DELETE FROM collector WHERE internal_id IN (:ids)";
   
   /**
    * Same as delete, but keyed on the database-assigned integer id, which is bound without
    * conversion.
    */
   public void deleteByInternalId(List<Integer> ids)
   {
      if(ids == null || ids.isEmpty())
      {
         return;
      }
      long begin = System.currentTimeMillis();
      getNamedParameterJdbcTemplate().update(DELETE_BY_INTERNAL_ID_SQL, 
            Collections.singletonMap("ids", ids));
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, "DeleteCollectorByInternalId");
      }
   }
   
   private static String DELETE_ALL_SQL = "DELETE FROM collector";
   
   /**
    * Removes every collector row unconditionally. The statement affects only the collector table.
    */
   public void deleteAll()
   {
      long begin = System.currentTimeMillis();
      getJdbcTemplate().update(DELETE_ALL_SQL);
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, "DeleteCollector");
      }
      
   }

   
   /**
    * Lets update map an internal id back to the collector UUID, because collector_adapter rows are
    * keyed by the UUID.
    */
   public static String QUERY_COLLECTOR_ID_SQL = "SELECT collector_id FROM collector WHERE internal_id = :id";
   /**
    * Three positional values are bound per batch entry in insertAdapters, in this order: collector
    * UUID, adapter UUID, adapter internal id.
    */
   static final String INSERT_ADAPTERS_SQL = 
      "INSERT INTO collector_adapter " +
      "(collector_id, adapter_id, adapter_internal_id) " + 
      "VALUES (?, ?, ?)";
   
   /**
    * Clears all links of one collector. updateAdapters runs this before re-inserting, so an
    * adapter update is a full replacement rather than a merge.
    */
   static final String DELETE_ADAPTERS_SQL = 
      "DELETE FROM collector_adapter WHERE collector_id = :id ";
   
   /**
    * Partial update. Each non-null argument among name, markedForDelete, rebalancingState and
    * needRebalance becomes one SET clause, and a null leaves its column unchanged. Example: name
    * "a", needRebalance true and the rest null build "UPDATE collector SET
    * collector_name=?,need_rebalance=? WHERE internal_id=?" with arguments [a, true, internalId].
    * A non-null adapters list, even an empty one, replaces all pinned links.
    */
   public void update(Integer internalId, String name, Boolean markedForDelete, 
         RebalancingState rebalancingState, Boolean needRebalance, List<XDBDocumentID> adapters)
   {
      if (internalId == null)
      {
         return;
      }
      long begin = System.currentTimeMillis();
      StringBuilder sqlQuery = new StringBuilder("UPDATE collector SET ");
      List<Object> queryArgs = new ArrayList<Object>();
      // Tracks whether a SET clause has already been appended. Later clauses use it to decide on a
      // comma prefix, and the UPDATE runs only if it is true. With all four fields null, only the
      // adapter step can happen.
      boolean doUpdate = false;
      if(name != null)
      {
         sqlQuery.append("collector_name=?");
         queryArgs.add(name);
         doUpdate = true;
      }
      if(markedForDelete != null)
      {
         if(doUpdate)
         {
            sqlQuery.append(",");
         }
         sqlQuery.append("marked_for_delete=?");
         queryArgs.add(markedForDelete);
         doUpdate = true;
      }
      if(rebalancingState != null)
      {
         if(doUpdate)
         {
            sqlQuery.append(",");
         }
         sqlQuery.append("rebalancing_state=?");
         // The rebalancing state is stored as its enum constant name.
         queryArgs.add(rebalancingState.name());
         doUpdate = true;
      }      
      if(needRebalance != null)
      {
         if(doUpdate)
         {
            sqlQuery.append(",");
         }
         sqlQuery.append("need_rebalance=?");
         queryArgs.add(needRebalance);
         doUpdate = true;
      }
      if(doUpdate)
      {
         // The WHERE clause is appended last so that internalId becomes the final positional
         // argument, after every SET value.
         sqlQuery.append(" WHERE internal_id=?");
         queryArgs.add(internalId);
         if(logger.isDebugEnabled())
         {
            logger.debug("Update query: " + sqlQuery);
         }
         getJdbcTemplate().update(sqlQuery.toString(), queryArgs.toArray());
      }
      if(adapters != null)
      {
         final List<CollectorSqlData.AdapterId> adapterIds = CollectorSqlData.adaptersToSql(adapters);
         Object collectorId = null;
         try
         {
            // The collector UUID is looked up first because adapter links are keyed by it. A
            // missing row raises EmptyResultDataAccessException, which is caught so that
            // collectorId stays null.
            collectorId = getNamedParameterJdbcTemplate().queryForObject(QUERY_COLLECTOR_ID_SQL,
                  Collections.singletonMap("id", internalId),
                  Object.class);
         }
         catch(EmptyResultDataAccessException e)
         {
            // No row for this internal id; handled as not found below.
         }
         // When the collector does not exist, this returns without a timing report. The scalar
         // UPDATE above would have matched no row in that case as well.
         if(collectorId == null)
         {
            logger.info("Collector not found: " + internalId);
            return;
         }
         // The id column is read as a generic Object and parsed from its string form, so it must
         // print as a standard UUID string.
         updateAdapters(UUID.fromString(collectorId.toString()), adapterIds);
      }
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, "UpdateCollector");
      }
   }
   
   /**
    * Writes one collector_adapter row per list entry in a single JDBC batch, and a null or empty
    * list writes nothing. Existing links are not removed first; updateAdapters does that when
    * replacing them.
    */
   public void insertAdapters(final UUID collectorId, final List<CollectorSqlData.AdapterId> adapters)
   {
      if(adapters == null || adapters.isEmpty())
      {
         return;
      }
      getJdbcTemplate().batchUpdate(INSERT_ADAPTERS_SQL, new BatchPreparedStatementSetter()
      {
         @Override
         public void setValues(PreparedStatement ps, int i) throws SQLException
         {
            // The batch index i runs from 0 to getBatchSize() minus 1 and indexes the list
            // directly. Entries must be non-null, and the assert is only checked when assertions
            // are enabled.
            CollectorSqlData.AdapterId adapterId = adapters.get(i);
            assert(adapterId != null);
            int index = 1;
            ps.setObject(index++, converter.convert(collectorId));
            ps.setObject(index++, converter.convert(adapterId.id));
            ps.setInt(index++, adapterId.internalId);
         }
         @Override
         public int getBatchSize()
         {
            return adapters.size();
         }
      });
   }
   
   /**
    * Replaces links by deleting all of the collector's rows and then inserting the given list. An
    * empty list therefore ends with no links, while null changes nothing.
    */
   private void updateAdapters(UUID collectorId, List<CollectorSqlData.AdapterId> adapters)
   {
      if(adapters == null)
      {
         return;
      }
      getNamedParameterJdbcTemplate().update(DELETE_ADAPTERS_SQL,
            Collections.singletonMap("id", converter.convert(collectorId)));
      insertAdapters(collectorId, adapters);
   }
   
   private static String QUERY_BY_ID_SQL = "SELECT * FROM collector WHERE collector_id IN (:ids)";
   
   /**
    * Looks up collectors by UUID. Null or empty input returns an immutable empty list without
    * touching the database. A null returned from the callback is treated by queryInternal like an
    * empty result.
    */
   public List<CollectorSqlData> queryById(final List<UUID> ids)
   {
      if(ids == null || ids.isEmpty())
      {
         return Collections.emptyList();
      }
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(QUERY_BY_ID_SQL, 
                     Collections.singletonMap("ids", converter.convertToUUIDList(ids)), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorById");
   }
   
   private static String QUERY_BY_INTERNAL_ID_SQL = "SELECT * FROM collector WHERE internal_id IN (:ids)";
   
   /**
    * Looks up collectors by database-assigned internal id, and the integers are bound as given.
    * Null or empty input returns an immutable empty list without querying.
    */
   public List<CollectorSqlData> queryByInternalId(final List<Integer> ids)
   {
      if(ids == null || ids.isEmpty())
      {
         return Collections.emptyList();
      }
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(QUERY_BY_INTERNAL_ID_SQL, 
                     Collections.singletonMap("ids", ids), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorById");
   }

   /**
    * Matching is case-insensitive because the column is lowered in SQL and the arguments are
    * lowered in queryByName. Example: the argument "Edge-1" becomes "edge-1" and matches a stored
    * "EDGE-1".
    */
   private static String QUERY_BY_NAME_SQL = "SELECT * FROM collector WHERE lower(collector_name) IN (:names)";
   
   /**
    * Each name is lowercased before binding, so a null element in the list throws
    * NullPointerException before any query runs.
    */
   public List<CollectorSqlData> queryByName(List<String> names)
   {
      if(names == null || names.isEmpty())
      {
         return Collections.emptyList();
      }
      final List<String> lowercaseNames = new ArrayList<String>(names.size());
      for(String name: names)
      {
         lowercaseNames.add(name.toLowerCase());
      }
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(QUERY_BY_NAME_SQL, 
                     Collections.singletonMap("names", lowercaseNames), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorByName");
   }
   
   private static String QUERY_BY_INSTANCE_ID_SQL = "SELECT * FROM collector WHERE instance_id IN (:ids)";
   
   /**
    * Matches on instance_id with the strings bound unchanged, so the match is case-sensitive
    * unlike queryByName.
    */
   public List<CollectorSqlData> queryByInstanceId(final List<String> ids)
   {
      if(ids == null || ids.isEmpty())
      {
         return Collections.emptyList();
      }
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(QUERY_BY_INSTANCE_ID_SQL, 
                     Collections.singletonMap("ids", ids), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorByInstanceId");
   }

   private static String QUERY_BY_TYPE_SQL = "SELECT * FROM collector WHERE collector_type IN (:types)";
   
   /**
    * Null entries in the list are skipped. If every entry is null, an empty list is returned
    * without querying. Example: [null, X] binds just ["X"].
    */
   public List<CollectorSqlData> queryByType(List<CollectorType> types)
   {
      if(types == null || types.isEmpty())
      {
         return Collections.emptyList();
      }
      final List<String> typesAsString = new ArrayList<String>(types.size());
      for(CollectorType t: types)
      {
         if(t == null)
         {
            continue;
         }
         typesAsString.add(t.name());
      }
      if(typesAsString.isEmpty())
      {
         return Collections.emptyList();
      }
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(QUERY_BY_TYPE_SQL, 
                     Collections.singletonMap("types", typesAsString), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorByType");
   }
   
   /**
    * Finds collectors through pinned links in collector_adapter.
    */
   private static String QUERY_COLLECTOR_BY_ADAPTER_ID_SQL = "SELECT c.*" +
                                                             "  FROM collector c, collector_adapter ca" +
                                                             "  WHERE ca.adapter_id = :id AND c.collector_id = ca.collector_id";
   /**
    * Finds collectors through group links in collector_group_adapter.
    */
   private static String QUERY_GROUP_BY_ADAPTER_ID_SQL = "SELECT c.*" +
                                                         "  FROM collector c, collector_group_adapter ga" +
                                                         "  WHERE ga.adapter_id = :id AND c.collector_id = ga.collector_id";
   // Change this to Union all if need, that might lead to dup list
   // contains pinned as well as group adapter instance
   private static String QUERY_BY_ADAPTER_ID_SQL = QUERY_COLLECTOR_BY_ADAPTER_ID_SQL + " UNION " + QUERY_GROUP_BY_ADAPTER_ID_SQL;
   
   /**
    * getPinned chooses the source. Null combines both tables with UNION, which also drops
    * duplicate rows, so a collector linked both ways appears once. TRUE uses only pinned links and
    * FALSE only group links. A null adapterId returns null, not an empty list.
    */
   public List<CollectorSqlData> queryByAdapterId(final UUID adapterId, final Boolean getPinned)
   {
      if(adapterId == null)
      {
         return null;
      }
      String sqlQuery;
      if (getPinned == null)
      {
         sqlQuery = QUERY_BY_ADAPTER_ID_SQL;
      }
      else
      {
         if (getPinned.booleanValue())
         {
            sqlQuery = QUERY_COLLECTOR_BY_ADAPTER_ID_SQL;
         }
         else
         {
            sqlQuery = QUERY_GROUP_BY_ADAPTER_ID_SQL;
         }
      }
      final String finalSql = sqlQuery;

      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(finalSql,
                     Collections.singletonMap("id", converter.convert(adapterId)), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorByAdapterId");
   }
   
   private static String QUERY_COLLECTOR_BY_ADAPTER_INTERNAL_ID_SQL =
         "SELECT c.*" +
         "  FROM collector c, collector_adapter ca" +
         "  WHERE ca.adapter_internal_id = :id AND c.collector_id = ca.collector_id";

   private static String QUERY_GROUP_BY_ADAPTER_INTERNAL_ID_SQL =
         "SELECT c.*" +
         "  FROM collector c, collector_group_adapter ga" +
         "  WHERE ga.adapter_internal_id = :id AND c.collector_id = ga.collector_id";

   // Change this to Union all if need, that might lead to dup list
   // contains pinned as well as group adapter instance
   private static String QUERY_BY_ADAPTER_INTERNAL_ID_SQL =
         QUERY_COLLECTOR_BY_ADAPTER_INTERNAL_ID_SQL + " UNION " + QUERY_GROUP_BY_ADAPTER_INTERNAL_ID_SQL;
   
   /**
    * Makes the same three-way choice as queryByAdapterId, keyed on the adapter's internal id. The
    * id is a primitive int, so there is no null guard.
    */
   public List<CollectorSqlData> queryByAdapterInternalId(final int adapterId, final Boolean getPinned)
   {
       String sqlQuery;
       if (getPinned == null)
      {
         sqlQuery = QUERY_BY_ADAPTER_INTERNAL_ID_SQL;
      }
      else
      {
         if (getPinned.booleanValue())
         {
            sqlQuery = QUERY_COLLECTOR_BY_ADAPTER_INTERNAL_ID_SQL;
         }
         else
         {
            sqlQuery = QUERY_GROUP_BY_ADAPTER_INTERNAL_ID_SQL;
         }
      }
      final String finalSql = sqlQuery;

      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getNamedParameterJdbcTemplate().query(finalSql,
                     Collections.singletonMap("id", adapterId), new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryCollectorByAdapterInternalId");
   }
   
   /**
    * Shared by queryAll and queryAllForMigration, which differ only in the row mapper.
    */
   private static String QUERY_ALL_SQL = "SELECT * FROM collector";
   /**
    * The ORDER BY is required because getAdapters groups consecutive rows. Unsorted rows would
    * split one collector's links into several groups, and a later group would overwrite an earlier
    * one in the map.
    */
   private static final String GET_ADAPTERS_SQL =
      "SELECT * FROM collector_adapter " +
      "WHERE collector_id IN (:ids) " +
      "ORDER BY collector_id";

   
   /**
    * Used by deleteAI to remove one adapter's pinned links from every collector.
    */
   private static final String DELETE_AI_SQL =
      "delete from  collector_adapter where adapter_internal_id = ?";
   
   /**
    * Used by deleteAIWithUUID to remove the same links, matched by the adapter's UUID.
    */
   private static final String DELETE_AI_WITH_UUID_SQL =
      "delete from collector_adapter where adapter_id = ?";

   
   /**
    * Returns every collector with its pinned adapter links attached.
    */
   public List<CollectorSqlData> queryAll()
   {
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getJdbcTemplate().query(QUERY_ALL_SQL, new CollectorRowMapper());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryAllCollectors");
   }

   /**
    * Reads the same rows as queryAll but maps them with CollectorRowMapperForMigration.
    */
   public List<CollectorSqlData> queryAllForMigration()
   {
      return queryInternal(new QueryFunction()
      {
         @Override
         public List<CollectorRow> query()
         {
            try
            {
               return getJdbcTemplate().query(QUERY_ALL_SQL, new CollectorRowMapperForMigration());
            }
            catch(EmptyResultDataAccessException e)
            {
               return null;
            }
         }
      }, "QueryAllCollectorsForMigration");
   }
   
   
   /**
    * Common read path. It runs the callback, converts each row, collects the row UUIDs, loads all
    * their adapter links with one extra query and attaches them by id. A null or empty result
    * returns an immutable empty list early, skipping both the adapter query and the timing report.
    */
   private List<CollectorSqlData> queryInternal(QueryFunction qf, String queryName)
   {
      long begin = System.currentTimeMillis();
      
      List<CollectorRow> rows = qf.query();
      if(rows == null || rows.isEmpty())
      {
         return Collections.emptyList();
      }
      List<UUID> collectorIds = new ArrayList<UUID>(rows.size());
      List<CollectorSqlData> collectors = new ArrayList<CollectorSqlData>(rows.size());
      for(CollectorRow row: rows)
      {
         collectors.add(CollectorSqlData.fromCollectorRow(row));
         // row.id must be in standard UUID string form, or parsing throws.
         collectorIds.add(UUID.fromString(row.id));
      }
      Map<String, List<AdapterId>> adapters = getAdapters(collectorIds);
      for(CollectorSqlData collector: collectors)
      {
         // The map is keyed by the collector_id strings from collector_adapter, so
         // collector.getId() must match that form. Collectors with no links receive null from the
         // lookup.
         collector.setAdapters(adapters.get(collector.getId()));
      }
      if(statsCollector != null)
      {
         long duration = System.currentTimeMillis() - begin;
         statsCollector.addTransactionDuration(duration, queryName);
      }
      return collectors;
}
   
   /**
    * Groups adapter link rows by collector in one pass, relying on GET_ADAPTERS_SQL ordering by
    * collector_id so that each collector's rows are contiguous. Example: rows (A,x), (A,y), (B,z)
    * give {A:[x,y], B:[z]}. No rows gives an immutable empty map. The collectors list is non-empty
    * here because queryInternal returns early otherwise.
    */
   private Map<String, List<AdapterId>> getAdapters(List<UUID> collectors)
   {
      List<CollectorSqlData.CollectorAdapterRow> adapters = getNamedParameterJdbcTemplate().query(GET_ADAPTERS_SQL, 
            Collections.singletonMap("ids", converter.convertToUUIDList(collectors)), new CollectorAdapterRowMapper());
      if(adapters == null || adapters.isEmpty())
      {
         return Collections.emptyMap();
      }
      String currentCollector = null;
      List<AdapterId> currentAdapters = null;
      Map<String, List<AdapterId>> results = new HashMap<String, List<AdapterId>>(collectors.size());
      for(CollectorSqlData.CollectorAdapterRow adapter: adapters)
      {
         // The first row opens the first group.
         if(currentCollector == null)
         {
            currentCollector = adapter.collectorId;
            currentAdapters = new ArrayList<AdapterId>();
         }
         else if(!currentCollector.equals(adapter.collectorId))
         {
            // A change of collector id closes the previous group and stores it.
            results.put(currentCollector, currentAdapters);
            currentCollector = adapter.collectorId;
            currentAdapters = new ArrayList<AdapterId>();
         }
         currentAdapters.add(new AdapterId(adapter.adapterId, adapter.adapterInternalId));
      }
      // The last group is still open when the loop ends, so it is stored here. The row list was
      // non-empty, so currentCollector is set.
      results.put(currentCollector, currentAdapters);
      return results;
   }
   
   
    /**
     * Removes every pinned link of one adapter, matched by its internal id, across all collectors.
     */
    void deleteAI(int aiId)
    {
       getJdbcTemplate().update(DELETE_AI_SQL, new Object[] {aiId});
    }

    /**
     * Removes every pinned link of one adapter, matched by its UUID string after conversion.
     */
    void deleteAIWithUUID(String aiUUID) {
        getJdbcTemplate().update(DELETE_AI_WITH_UUID_SQL, new Object[] {converter.convert(aiUUID)});
    }
    
   /**
    * Counts distinct adapters per collector across pinned and group links. The inner UNION removes
    * duplicate (collector, adapter) pairs, and {OJ ...} is JDBC outer-join escape syntax. The LEFT
    * JOINs keep collectors without links as null-adapter rows, which COUNT ignores. Example:
    * pinned x with no group links gives (c,x) and (c,null), so the count is 1.
    */
   private static final String QUERY_ADAPTER_COUNT_SQL =
         "SELECT s.collector_internal_id AS collector_internal_id, COUNT(s.adapter_id) AS adapter_count " +
         " FROM (" +
         "SELECT c.internal_id AS collector_internal_id, ca.adapter_id AS adapter_id " +
         "       FROM {OJ collector c LEFT OUTER JOIN collector_adapter ca ON (c.collector_id = ca.collector_id)} " +
         "       WHERE c.internal_id IN (:ids) " +
         "       UNION " +
         "       SELECT c.internal_id AS collector_internal_id, cga.adapter_id " +
         "       FROM {OJ collector c LEFT OUTER JOIN collector_group_adapter cga on (cga.collector_id=c.collector_id)} " +
         "       WHERE c.internal_id IN (:ids) " +
         ") AS s " +
         "GROUP BY s.collector_internal_id";


   /**
    * For the specified ids, return a map from id to adapter count
    */
   public Map<Integer, Integer> getAdapterCounts(final List<Integer> ids)
   {
      // Ids with no collector row produce no map entry, while existing collectors without links
      // map to 0. Null or empty input returns an immutable empty map without querying.
      if(ids == null || ids.isEmpty())
      {
         return Collections.emptyMap();
      }
      List<CollectorSqlData.CollectorAdapterCountRow> rows =
            getNamedParameterJdbcTemplate().query(QUERY_ADAPTER_COUNT_SQL, Collections.singletonMap("ids", ids),
                  new CollectorAdapterCountRowMapper());
      if(rows == null || rows.isEmpty())
      {
         return Collections.emptyMap();
      }
      Map<Integer, Integer> results = new HashMap<Integer, Integer>(rows.size());
      for(CollectorSqlData.CollectorAdapterCountRow row: rows)
      {
         results.put(row.collectorInternalId, row.adapterCount);
      }
      return results;
   }
   
   /**
    * Lets each lookup supply its own SQL and parameters while queryInternal handles conversion,
    * adapter loading and timing. Returning null is treated as no rows.
    */
   private interface QueryFunction
   {
      public List<CollectorRow> query();
   }

}
