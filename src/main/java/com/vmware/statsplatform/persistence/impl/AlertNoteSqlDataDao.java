/*
 * Reads and writes rows of the alert_note table through the JdbcTemplate and
 * NamedParameterJdbcTemplate inherited from BasicSqlDao, turning UUID ids into bound values with
 * the inherited converter. Most methods first return early on a null or empty key, then time their
 * single statement with the wall clock and, when a statistics collector has been set, record the
 * duration under a fixed label. Reads map whole rows with AlertNoteRowMapper or only ids with
 * AlertNoteIdRowMapper. A lookup that finds nothing gives null, an empty list or the template's
 * list depending on the method, so callers must check each one.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteDataSqlImpl;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class AlertNoteSqlDataDao extends BasicSqlDao {
   private static Logger logger = LoggerFactory.getLogger(AlertNoteSqlDataDao.class);

   /**
    * Optional sink for statement durations; while it is null the timing is still measured but
    * nothing is recorded.
    */
   protected ISqlStatistics statsCollector;

   public void setStatsCollector(ISqlStatistics statsCollector) {
      this.statsCollector = statsCollector;
   }

   /*
    * INSERT
    */
   static String INSERT_SQL = "INSERT INTO alert_note ( \n"
         + " alert_note_id, resource_id, alert_id, creation_time_utc, alert_note_type, user_id, note ) \n"
         + " VALUES (?, ?, ?, ?, ?, ?, ?)";

   public void insert(AlertNoteDataSqlImpl alertNote) {
      if (alertNote == null) {
         return;
      }
      // The duration covers only the update and is recorded only when the update returns; an
      // exception from the template skips the statistics call, here and in every method below.
      long begin = System.currentTimeMillis();
      // Bind order follows the column list in INSERT_SQL: the three UUID ids go through converter,
      // while the resource id, creation time, type and note are bound as they are.
      getJdbcTemplate().update(INSERT_SQL, new Object[]{converter.convert(alertNote.getAlert_note_id()),
            alertNote.getResource_id(), converter.convert(alertNote.getAlert_id()), alertNote.getCreation_time(),
            alertNote.getAlert_note_type(), converter.convert(alertNote.getUser_id()), alertNote.getNote()});
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "InsertAlert");
      }
   }

   /*
    * DELETE
    */
   static String DELETE_ALERTNOTE_SQL = "DELETE FROM alert_note where alert_note_id=? ";

   public boolean delete(XDBDocumentID id) {
      if (id == null) {
         return false;
      }
      boolean result;
      long begin = System.currentTimeMillis();
      // True only when exactly one row was removed, so an id with no row gives false; the duration
      // shares its label with deleteById.
      result = getJdbcTemplate().update(DELETE_ALERTNOTE_SQL, new Object[]{converter.convert(id.getUUID())}) == 1;
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "AlertNoteTruncateById");
      }
      return result;
   }
   
   static String DELETE_ALERTNOT_LIST_SQL = "DELETE FROM alert_note where alert_note_id in (:ids)";

   public int deleteByIdCollection(Collection<UUID> ids) {
      if (ids == null || ids.isEmpty()) {
         return 0;
      }
      long begin = System.currentTimeMillis();
      // NamedParameterJdbcTemplate expands the collection bound to :ids into one placeholder per
      // element, e.g. three UUIDs become in (?, ?, ?); the empty check above keeps a statement
      // with no values from being sent. The count returned can be below ids.size() when some ids
      // have no row.
      int result = getNamedParameterJdbcTemplate().update(DELETE_ALERTNOT_LIST_SQL, Collections.singletonMap("ids", converter.convertToUUIDs(ids)));
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "AlertNoteTruncateByIds");
      }
      return result;
   }
   
   static String DELETE_ALERTNOTE_BY_UUID_SQL = "DELETE FROM alert_note where alert_note_id=?";
   /**
    * Same rule as delete, but takes the UUID directly instead of unwrapping it from an
    * XDBDocumentID.
    */
   public boolean deleteById(UUID id) {
      if (id == null) {
         return false;
      }
      boolean result;
      long begin = System.currentTimeMillis();
      result = getJdbcTemplate().update(DELETE_ALERTNOTE_BY_UUID_SQL, new Object[]{converter.convert(id)}) == 1;
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "AlertNoteTruncateById");
      }
      return result;
   }

   static String UPDATE_ALERTNOTE_BY_RESOURCE_SQL = "UPDATE alert_note SET resource_id=? WHERE resource_id=?";

   //the SQL's first parameter is the new (target) resourceId, second one is the old (source) resourceId.
   public int updateResource(Integer sourceResourceId, Integer targetResourceId) {
      int result;
      long begin = System.currentTimeMillis();
      // For example updateResource(5, 9) binds [9, 5], moves every note of resource 5 to resource
      // 9 and returns how many rows changed.
      result = getJdbcTemplate().update(UPDATE_ALERTNOTE_BY_RESOURCE_SQL, new Object[]{targetResourceId, sourceResourceId});
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "UpdateAlertNotesByResourceId");
      }
      return result;
   }

   static String TRUNCATE_ALERTNOTE_BY_RESOURCE_SQL = "DELETE FROM alert_note WHERE resource_id=?";

   public int truncateByResource(Integer resourceId) {
      if (resourceId == null) {
         return 0;
      }
      int result;
      long begin = System.currentTimeMillis();
      // Deletes every note of one resource and returns the row count; a null id returned 0 above
      // without touching the database.
      result = getJdbcTemplate().update(TRUNCATE_ALERTNOTE_BY_RESOURCE_SQL, new Object[]{resourceId});
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "TruncateAlertNotesByResourceId");
      }
      return result;
   }

   /*
    * QUERY
    */
   static String GET_BY_RESOURCEID_SQL = "SELECT alert_note_id FROM alert_note where resource_id=? ";

   /**
    * Returns null, not an empty list, both for a null resourceId and when the resource has no
    * notes, because result is only built when at least one id came back.
    */
   public List<XDBDocumentID> getDocIdByResourceId(final Integer resourceId) {
      if (resourceId == null) {
         return null;
      }
      List<XDBDocumentID> result = null;
      long begin = System.currentTimeMillis();
      List<String> alertNoteIds = null;

      try {
         alertNoteIds = getJdbcTemplate().query(GET_BY_RESOURCEID_SQL, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
               ps.setInt(1, resourceId);
            }
         } , new AlertNoteIdRowMapper());
      } catch (EmptyResultDataAccessException e) {
         //Should not happen for a list query.
      }
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNotesIdsByResourceId");
      }
      if (alertNoteIds != null && alertNoteIds.size() > 0) {
         result = new ArrayList<XDBDocumentID>(alertNoteIds.size());
         for (String anId : alertNoteIds) {
            // Each id string is wrapped into a document id of type ALERT_NOTE.
            result.add(PersistenceService.createXDBDocumentID(ObjectType.ALERT_NOTE, anId));
         }
      }
      return result;
   }

   /**
    * Same query and null rules as getDocIdByResourceId, but each id string is parsed into a UUID;
    * a value not in UUID form makes UUID.fromString throw IllegalArgumentException.
    */
   public List<UUID> getByResourceId(final Integer resourceId) {
      if (resourceId == null) {
         return null;
      }
      List<UUID> result = null;
      long begin = System.currentTimeMillis();
      List<String> alertNoteIds = null;

      try {
         alertNoteIds = getJdbcTemplate().query(GET_BY_RESOURCEID_SQL, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
               ps.setInt(1, resourceId);
            }
         } , new AlertNoteIdRowMapper());
      } catch (EmptyResultDataAccessException e) {
         //Should not happen for a list query.
      }
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNoteUuidsByResourceId");
      }
      if (alertNoteIds != null && alertNoteIds.size() > 0) {
         result = new ArrayList<UUID>(alertNoteIds.size());
         for (String anId : alertNoteIds) {
            result.add(UUID.fromString(anId));
         }
      }
      return result;
   }
   
   /**
    * Both bounds are inclusive: with startTime 1000 and endTime 2000, notes created at 1000 and at
    * 2000 are both returned.
    */
   static String GET_BY_ALERT_NOTE_WINDOW_SQL = "select * from alert_note where resource_id = ? and creation_time_utc >= ? and creation_time_utc <= ?";
   
   public List<AlertNoteDataSqlImpl> getAlertNotesInWindow(final Integer resourceIntId, final long startTime,
                                                        final long endTime) {
      if (resourceIntId == null) {
         // A null resource id yields an immutable empty list, while a window with no notes yields
         // whatever list the template returned.
         return Collections.emptyList();
      }
      long begin = System.currentTimeMillis();
      List<AlertNoteDataSqlImpl> result = null;
      try {
         result = getJdbcTemplate().query(GET_BY_ALERT_NOTE_WINDOW_SQL, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
               ps.setInt(1, resourceIntId);
               ps.setLong(2, startTime);
               ps.setLong(3, endTime);
            }
         } , new AlertNoteRowMapper());
      } catch (EmptyResultDataAccessException e) {
         // It's perfectly legal not to have alert notes during a time frame.
      }
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNotesByTimeWindow");
      }
      return result;
   }

   /**
    * Runs caller-supplied SQL with named parameters and maps rows with AlertNoteAndUserRowMapper,
    * so the query must select the columns that mapper reads; the SQL text is logged at debug level
    * first.
    */
   public List<AlertNoteDataSqlImpl> queryAlertNotes(String queryStr, Map<String, Object> vars) {
      logger.debug("execute query: " + queryStr);
      long begin = System.currentTimeMillis();
      List<AlertNoteDataSqlImpl> result = null;
      try {

         result = getNamedParameterJdbcTemplate().query(queryStr, vars, new AlertNoteAndUserRowMapper());
      } catch (EmptyResultDataAccessException e) {
         // do nothing;
      }
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNotesByQuery");
      }
      return result;
   }

   static String TRUNCATE_ALERT_NOTE_SQL = "DELETE FROM alert_note";
   /**
    * Removes every row with a plain DELETE, so the table itself stays and the statement is timed
    * like the others.
    */
   public void truncate() {

      long begin = System.currentTimeMillis();
      getJdbcTemplate().update(TRUNCATE_ALERT_NOTE_SQL);
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "TruncateAlertNote");
      }

   }

   public AlertNoteDataSqlImpl fetchById(XDBDocumentID id) {
      if (id == null) {
         return null;
      }
      String sql = "SELECT alert_note.* FROM alert_note WHERE alert_note_id = ?";

      long begin = System.currentTimeMillis();
      AlertNoteDataSqlImpl alertNote = null;
      try {
         // queryForObject throws EmptyResultDataAccessException when no row matches, which is
         // caught so a missing id returns null; more than one matching row still raises
         // IncorrectResultSizeDataAccessException to the caller.
         alertNote = getJdbcTemplate().queryForObject(sql, new Object[]{converter.convert(id.getUUID())} , new AlertNoteRowMapper());
      } catch (EmptyResultDataAccessException e) {
         // do nothing
      }

      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNoteById");
      }

      return alertNote;
   }

   static String FETCH_ALERT_NOTE_BY_UUIDS_SQL = "SELECT alert_note.* FROM alert_note where alert_note_id in (:ids)";
   /**
    * Uses the same :ids expansion as deleteByIdCollection; the result order follows the database
    * rather than the collection, and ids with no row are simply absent.
    */
   public List<AlertNoteDataSqlImpl> fetchByUuid(Collection<UUID> ids) {
      if (ids == null || ids.isEmpty()) {
         return Collections.emptyList();
      }
      long begin = System.currentTimeMillis();
      List<AlertNoteDataSqlImpl> alertNotes = null;
      try {
         alertNotes = getNamedParameterJdbcTemplate().query(FETCH_ALERT_NOTE_BY_UUIDS_SQL, Collections.singletonMap("ids", converter.convertToUUIDs(ids)), new AlertNoteRowMapper());
      } catch (EmptyResultDataAccessException e) {
         // do nothing
      }

      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNoteByUuids");
      }

      return alertNotes;
   }
   
   static String FETCH_ALERT_NOTE_BY_UUID_SQL = "SELECT alert_note.* FROM alert_note where alert_note_id = ?";
   /**
    * Single-UUID form of fetchById with the same not-found rule: no row gives null.
    */
   public AlertNoteDataSqlImpl fetchByUuid(UUID id) {
      if (id == null) {
         return null;
      }
      long begin = System.currentTimeMillis();
      AlertNoteDataSqlImpl alertNote = null;
      try {
         alertNote = getJdbcTemplate().queryForObject(FETCH_ALERT_NOTE_BY_UUID_SQL, new Object[]{converter.convert(id)}, new AlertNoteRowMapper());
      } catch (EmptyResultDataAccessException e) {
         // do nothing
      }

      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "FetchAlertNoteByUuid");
      }

      return alertNote;
   }
   
   public int queryCount(String countQuery, Map<String, Object> vars) {
      logger.debug("execute query: " + countQuery);
      long begin = System.currentTimeMillis();
      // The count query must return one numeric row; the Integer from queryForObject is unboxed
      // into the int result.
      int result = getNamedParameterJdbcTemplate().queryForObject(countQuery, vars, Integer.class);
      long duration = System.currentTimeMillis() - begin;
      if (statsCollector != null) {
         statsCollector.addTransactionDuration(duration, "CountAlertNotesByQuery");
      }
      return result;
   }
}
