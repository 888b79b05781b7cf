/*
 * Stores scheduled activities in Cassandra. Each activity has one row in a main table with its
 * JSON value, priority, start time and serialized argument and user-data maps. A per-queue index
 * table returns a queue's activity keys highest priority first, then earliest start. Writes go row
 * first and index second, while deletes remove the index entry before the row, using a key read
 * back from the row or passed in. Successful inserts and updates pass the activity's key to
 * registered listeners on one shared background thread, and a one-off upgrade copies rows from an
 * older table in adaptive batches before dropping it.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.exception.DBException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

public class CassandraBasedActivityDataService
implements ActivityDataService, ActivityDataUpgradeService {

  /**
   * Upper bound on attempts in the retrying delete path; each attempt deletes the row and then
   * rereads it to confirm it is gone.
   */
  private static final int DELETE_RETRY_COUNT = 5;

  /**
   * Table of the older layout; only the upgrade path reads it, and it is dropped once all its rows
   * have been moved.
   */
  public static final String TBL_ACTIVITY_OLD = "activity_tbl";

  public static final String TBL_ACTIVITY = "activity_2_tbl";

  /**
   * Its primary key is queue id, priority, start time and activity id, so deleting one entry needs
   * all four values.
   */
  private static final String TBL_IDX_QUEUE_ID = "activity_queueid_idx";

  private static final String COL_ACTIVITY_ID = "id";

  public static final String COL_QUEUE_ID = "queueid";

  private static final String COL_ACTIVITY_VALUE = "activityvalue";

  private static final String COL_PRIORITY = "priority";

  private static final String COL_STARTTIME = "starttime";

  private static final String COL_ARGUMENTS = "arguments";

  private static final String COL_USERDATA = "userdata";

  /**
   * One row per activity keyed by a random UUID; arguments and userdata hold Java-serialized maps
   * as blobs.
   */
  private static final String Q_CREATE_ACTIVITY_TABLE = "CREATE TABLE IF NOT EXISTS "
      + TBL_ACTIVITY
      + "("
      + COL_ACTIVITY_ID
      + " uuid primary key,"
      + COL_QUEUE_ID
      + " text,"
      + COL_ACTIVITY_VALUE
      + " text,"
      + COL_PRIORITY
      + " int,"
      + COL_STARTTIME
      + " bigint,"
      + COL_ARGUMENTS
      + " blob,"
      + COL_USERDATA
      + " blob" + ")";

  /**
   * Queue id is the partition key, and rows within a queue sort by priority descending, then start
   * time ascending, then id. Entries with priorities 5 and 1 come back 5 first, and two entries
   * with priority 5 come back earlier start time first.
   */
  private static final String Q_CREATE_QUEUE_ID_IDX = "CREATE TABLE IF NOT EXISTS "
      + TBL_IDX_QUEUE_ID
      + "(queueid text,id uuid,priority int,starttime bigint, primary key(queueid, priority, starttime, id)) WITH CLUSTERING ORDER BY (priority DESC, starttime ASC, id ASC);";

  /**
   * Used when there are no arguments, so the arguments and userdata columns are left unset.
   */
  private static final String Q_INSERT_ACTIVITY = "INSERT INTO " + TBL_ACTIVITY + "("
      + COL_ACTIVITY_ID + ", " + COL_QUEUE_ID + ", " + COL_ACTIVITY_VALUE + ", " + COL_PRIORITY
      + ", " + COL_STARTTIME + ") VALUES (?, ?, ?, ?, ?)";

  private static final String Q_INSERT_QUEUE_INDEX = "INSERT INTO " + TBL_IDX_QUEUE_ID + "("
      + COL_QUEUE_ID + ", " + COL_ACTIVITY_ID + ", " + COL_PRIORITY + ", " + COL_STARTTIME
      + ") VALUES (?, ?, ?, ?)";

  private static final String Q_INSERT_ACTIVITY_WITH_ARGS = "INSERT INTO " + TBL_ACTIVITY + "("
      + COL_ACTIVITY_ID + ", " + COL_QUEUE_ID + ", " + COL_ACTIVITY_VALUE + ", "
      + COL_PRIORITY + ", " + COL_STARTTIME
      + ", " + COL_ARGUMENTS
      + ") VALUES (?, ?, ?, ?, ?, ?)";

  private static final String Q_INSERT_ACTIVITY_WITH_ARGS_AND_USER_DATA = "INSERT INTO "
      + TBL_ACTIVITY + "(" + COL_ACTIVITY_ID + ", " + COL_QUEUE_ID + ", " + COL_ACTIVITY_VALUE
      + ", " + COL_PRIORITY + ", " + COL_STARTTIME + ", " + COL_ARGUMENTS + ", " + COL_USERDATA
      + ") VALUES (?, ?, ?, ?, ?, ?, ?)";

  /**
   * Rewrites only the JSON value; the queue id, priority and start time columns keep the values
   * written at insert.
   */
  private static final String Q_UPDATE_ACTIVITY = "UPDATE " + TBL_ACTIVITY + " SET "
      + COL_ACTIVITY_VALUE + "=? WHERE " + COL_ACTIVITY_ID + "=?";

  //
  // Modifying userdata is not thread safe
  //
  private static final String Q_ADD_USERDATA =
      "UPDATE " + TBL_ACTIVITY + " SET " + COL_USERDATA + "=? WHERE " + COL_ACTIVITY_ID + "=?";

  private static final String Q_DELETE_ACTIVITY =
      "DELETE FROM " + TBL_ACTIVITY + " WHERE " + COL_ACTIVITY_ID + "= ?";

  /**
   * Binds the four key columns in the order queue id, priority, start time, id, which is the order
   * deleteIndex passes them.
   */
  private static final String Q_DELETE_QUEUE_IDX = "DELETE FROM "
      + TBL_IDX_QUEUE_ID + " WHERE " + COL_QUEUE_ID + "=? and "
      + COL_PRIORITY + "=? and " + COL_STARTTIME + "=? and "
      + COL_ACTIVITY_ID + "=?";

  private static final String Q_DELETE_OLD_ACTIVITY =
      "DELETE FROM " + TBL_ACTIVITY_OLD + " WHERE " + COL_ACTIVITY_ID + "= ?";

  /**
   * Selecting the queue id is enough for exists to tell whether the row is present and whether it
   * carries a queue id.
   */
  private static final String Q_CHECK_BY_ID =
      "SELECT " + COL_QUEUE_ID + " FROM " + TBL_ACTIVITY + " WHERE "
          + COL_ACTIVITY_ID + "=?";

  private static final String Q_GET_BY_ID =
      "SELECT " + COL_ACTIVITY_VALUE + " FROM " + TBL_ACTIVITY + " WHERE "
          + COL_ACTIVITY_ID + "=?";

  /**
   * Ends in a bare LIMIT so queryByQueue can append the count as text; a count of 10 gives "...
   * WHERE queueid=? LIMIT 10".
   */
  private static final String Q_GET_BY_QUEUEID =
      "SELECT " + COL_ACTIVITY_ID + ", "
          + COL_PRIORITY + "," + COL_STARTTIME + " FROM " + TBL_IDX_QUEUE_ID + " WHERE "
          + COL_QUEUE_ID + "=?" + " LIMIT ";

  private static final String Q_GET_ARGUMENTS =
      "SELECT " + COL_ARGUMENTS + " FROM " + TBL_ACTIVITY + " WHERE "
          + COL_ACTIVITY_ID + "=?";

  private static final String Q_GET_USERDATA =
      "SELECT " + COL_USERDATA + " FROM " + TBL_ACTIVITY + " WHERE "
          + COL_ACTIVITY_ID + "=?";

  private static final String Q_CLEAR_ACTIVITIES = "TRUNCATE " + TBL_ACTIVITY;

  private static final String Q_CLEAR_INDEX = "TRUNCATE " + TBL_IDX_QUEUE_ID;

  /**
   * Reads from the activity table the three values that, together with the id, form the index key,
   * so a delete by id alone can find its index entry.
   */
  private static final String Q_GET_IDX_VALUES =
      "SELECT " + COL_QUEUE_ID + ", "
          + COL_PRIORITY + ", " + COL_STARTTIME + " FROM " + TBL_ACTIVITY + " WHERE "
          + COL_ACTIVITY_ID + "=?";

  /**
   * Here the limit is a bound parameter, filled with the current batch size by processActivities.
   */
  private static final String Q_SELECT_ALL_OLD_WITH_LIMIT = "SELECT " + COL_ACTIVITY_ID + ", "
      + COL_QUEUE_ID + ", " + COL_PRIORITY + ", " + COL_STARTTIME + ", " + COL_ACTIVITY_VALUE + ", "
      + COL_ARGUMENTS + ", " + COL_USERDATA + " FROM " + TBL_ACTIVITY_OLD + " LIMIT ?";

  private static final String Q_DROP_OLD_ACTIVITIES_TABLE = "drop TABLE " + TBL_ACTIVITY_OLD;

  /**
   * Attempts for ordinary retried writes, paired with SLEEP_SECONDS between them.
   */
  private static final int MAX_TRIES = 3;

  /**
   * The migration makes a single attempt per write and leaves failed rows for a later pass
   * instead.
   */
  private static final int MAX_WRITE_TRIES = 1;

  private static final int SLEEP_SECONDS = 5;

  private static final int SLEEP_WRITE_SECONDS = 1;

  /**
   * Starting and maximum batch size for the migration query.
   */
  private static final int Q_ACTIVITIES_LIMIT = 2048;

  /**
   * Number of loop passes a reduced batch size is kept before it is doubled again.
   */
  private static final int Q_ACTIVITIES_LIMIT_RETRY = 20;

  private static final Logger logger = Logger.getLogger(CassandraBasedActivityDataService.class);

  /**
   * Copy-on-write lets registerListener add entries while the notifier thread iterates, without a
   * ConcurrentModificationException.
   */
  private CopyOnWriteArrayList<ActivityDataServiceListener> listeners =
      new CopyOnWriteArrayList<ActivityDataServiceListener>();

  /**
   * Static, so every instance shares one notifier thread, and notifications run one at a time in
   * submission order.
   */
  private static final ExecutorService executors =
      Executors.newSingleThreadExecutor(new ActivityNotificationThreadFactory());

  private final CassandraClient client;

  /**
   * Does no database work; init creates the tables.
   */
  public CassandraBasedActivityDataService(CassandraClient client) {
    this.client = client;
  }

  /**
   * Both statements use IF NOT EXISTS, so a repeat call does no harm; if the first fails, a
   * RuntimeException is thrown and the index table is not attempted.
   */
  public void init() {
    createActivityTable();
    createIdxQueueIdTable();
  }

  @Override
  public UUID insert(Activity activity, Map<String, Serializable> arguments) {
    if (activity == null) {
      throw new IllegalArgumentException("Null activity");
    }
    // The id is set on the activity before it is serialized, so the stored JSON carries the same
    // id as the row key.
    UUID id = UUID.randomUUID();
    QueueId queueId = QueueId.constructQueueId(activity);
    activity.setId(id);
    String queueIdValue = constructQueueIdValue(queueId);
    try {
      // With null or empty arguments the arguments column stays unset, so getArguments later
      // returns null rather than an empty map. Userdata is never written here; setUserData fills
      // it.
      if (arguments == null || arguments.isEmpty()) {

        client.executeWriteWithRetry(
            Q_INSERT_ACTIVITY,
            MAX_TRIES,
            SLEEP_SECONDS,
            id,
            constructQueueIdValue(queueId),
            SerializationUtil.toJson(activity, Activity.class),
            activity.getPriority(),
            activity.getStartTime());
      } else {

        client.executeWriteWithRetry(
            Q_INSERT_ACTIVITY_WITH_ARGS,
            MAX_TRIES,
            SLEEP_SECONDS,
            id,
            constructQueueIdValue(queueId),
            SerializationUtil.toJson(activity, Activity.class),
            activity.getPriority(),
            activity.getStartTime(),
            getBytes(arguments));
      }
    } catch (DBException e) {
      // A failed row write aborts before the index write and before listeners are told.
      logger.error(
          "Exception while inserting activity " + activity.getActivityName() + " in database.", e);
      throw new RuntimeException("Exception while inserting activity "
          + activity.getActivityName() + " in database:" + e.getMessage(), e);
    }
    // The index entry is written after the activity row: a queue loader that reads the entry
    // while the row is missing takes it for a stale one and deletes it (deleteInvalidActivityIndex),
    // and the activity would never run. The index write is a single attempt, while the row write
    // goes through executeWriteWithRetry.
    try {

      // Insert the queue index entry after the activity row.
      client.executeWrite(
          Q_INSERT_QUEUE_INDEX,
          queueIdValue,
          id,
          activity.getPriority(),
          activity.getStartTime());

    } catch (DBException e) {
      // The row is already stored but has no index entry; the caller gets a RuntimeException and
      // listeners are not notified.
      logger.error("Exception while inserting queueid for activity "
          + activity.getActivityName()
          + " into index table.", e);
      throw new RuntimeException("Exception while inserting queueid for activity "
          + activity.getActivityName() + " into index table.", e);
    }

    // Notification is queued on the notifier thread, so insert returns the id without waiting for
    // listeners.
    ActivityKey key = new ActivityKey(id, activity.getPriority(), activity.getStartTime());
    updateListeners(queueId, key);
    return id;
  }

  @Override
  public boolean update(Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Null activity");
    }
    UUID id = activity.getId();

    if (id == null) {
      throw new IllegalArgumentException("Null activity id");
    }
    // A missing row, or one without a queue id, gives false with nothing written and no
    // notification.
    if (!exists(id, true)) {
      return false;
    }
    try {
      // A single attempt, unlike the retried row write in insert.
      client.executeWrite(Q_UPDATE_ACTIVITY, SerializationUtil.toJson(activity, Activity.class), id);
    } catch (DBException e) {
      logger.error(
          "Exception while updating activity " + activity.getActivityName() + " in database.", e);
      throw new RuntimeException("Exception while updating activity "
          + activity.getActivityName() + " in database:" + e.getMessage(), e);
    }

    // The queue id and key come from the activity passed in, not from the stored row, so listeners
    // see the caller's priority and start time.
    QueueId queueId = QueueId.constructQueueId(activity);

    ActivityKey key = new ActivityKey(id, activity.getPriority(), activity.getStartTime());

    updateListeners(queueId, key);

    return true;
  }

  @Override
  public boolean delete(UUID id) {
    // Issues one row delete without confirming that it took effect.
    return delete(id, false);
  }

  @Override
  public boolean delete(UUID activityId, boolean doRetry) {
    if (activityId == null) {
      return false;
    }

    // getIndexValues reads the index key back from the row; if the row is missing or has no queue
    // id it returns null and only the row delete runs. A read failure propagates as
    // RuntimeException.
    return delete(activityId, getIndexValues(activityId), doRetry);
  }

  /**
   * For callers that already hold the index key: the entry is built from the supplied values
   * rather than read from the row, removed, and then the row is deleted once without retry. The
   * result reports only the index delete, and a null or empty queue id counts as success with
   * nothing to remove. Any exception, including the RuntimeException from a failed row delete, is
   * logged and returned as false.
   */
  boolean delete(UUID activityId, String queueId, int priority, long startTime) {
    if (activityId == null) {
      return false;
    }

    IndexArgument indexArgs = null;
    if (queueId != null && !queueId.isEmpty()) {
      indexArgs = new IndexArgument(activityId, queueId, priority, startTime);
    }

    try {
      boolean indexDeleted = indexArgs == null || deleteIndex(indexArgs);
      delete(activityId, null, false);
      return indexDeleted;
    } catch (Exception e) {
      logger.warn("Unable to delete activity: " + activityId + " queueid: " + queueId, e);
    }
    return false;
  }

  private boolean delete(UUID activityId, IndexArgument indexArgs, boolean doRetry) {
    if (activityId == null) {
      return false;
    }

    // The index entry goes first; a failure is logged and the row delete still proceeds.
    // deleteIndex returns false on DBException instead of throwing.
    if (indexArgs != null) {
      try {
        deleteIndex(indexArgs);
      } catch (Exception e) {
        logger.warn("Failed to delete activity index: " + activityId.toString()
            + " : " + e.getMessage());
      }
    }

    int retryCount = 0;
    // Starts true so that if the existence check throws, the loop treats the row as still present
    // and retries.
    boolean activityExists = true;
    do {
      try {
        client.executeWrite(Q_DELETE_ACTIVITY, activityId);
      } catch (DBException e) {
        logger.error("Failed to delete activity: " + activityId.toString(), e);
        throw new RuntimeException("Failed to delete activity: " + activityId.toString(), e);
      }

      // Without doRetry, the first delete that does not throw counts as success.
      if (!doRetry) {
        return true;
      }

      retryCount++;
      try {
        // With checkForQueueId false, any remaining row counts as present. If the row is still
        // seen after every attempt, five deletes are issued and the method returns false.
        activityExists = exists(activityId, false);
      } catch (Exception e) {
        logger.info("Failed to check if activity: " + activityId
            + ", exists during delete");
      }
      if (!activityExists) {
        return true; // no activity, delete successful
      } else {
        logger.warn("Activity: " + activityId + ", still exists after delete. Will retry...");
      }
    } while (retryCount < DELETE_RETRY_COUNT);

    logger.error("Unable to delete the activity after: " + retryCount + " times retrying...");
    return false;
  }

  @Override
  public boolean deleteInvalidActivityIndex(UUID activityId, QueueId queueId, int priority, long startTime) {
    // An index entry is treated as stale when its row is missing or has no queue id. A row that
    // exists without a queue id is deleted too, since the four-value delete also removes the row.
    // The result reflects only the index removal.
    if (activityId == null || queueId == null) {
      logger.debug("activityid and queueId cannot be null to delete invalid activity index");
      return false;
    }
    // exists throws RuntimeException on a read failure, so a database error propagates here
    // instead of returning false.
    if (exists(activityId, true)) {
      logger.error("Activity with id: " + activityId
          + ", still exists, so don't need to remove it from index tables");
      return false;
    }

    // getUniqueKey gives the same string that insert stores as the index partition key, so the
    // supplied values address the entry written at insert.
    boolean results = delete(activityId, queueId.getUniqueKey(), priority, startTime);
    if (logger.isDebugEnabled()) {
      if (results) {
        logger.debug("Deleted invalid activity index: " + activityId.toString());
      }
    }
    return results;
  }

  @Override
  public Activity get(UUID id) {
    if (id == null) {
      return null;
    }
    try {

      // A null result set or missing row gives null; otherwise the JSON written by insert or
      // update is parsed.
      ResultSet result = client.executeRead(Q_GET_BY_ID, id);

      if (result == null) {
        return null;
      }
      Row row = result.one();
      if (row == null) {
        return null;
      }

      Activity activity =
          SerializationUtil.fromJson(row.getString(COL_ACTIVITY_VALUE),
              Activity.class);

      return activity;
    } catch (DBException e) {
      logger.error("Exception while reading activity with id" + id.toString()
          + " from database.", e);
      throw new RuntimeException("Exception while reading activity with id" + id.toString()
          + " from database:" + e.getMessage(), e);
    }
  }

  @Override
  public List<ActivityKey> queryByQueue(QueueId queueId, int count) {
    if (queueId == null || count <= 0) {
      return Collections.emptyList();
    }
    List<ActivityKey> ret = new ArrayList<ActivityKey>();
    try {
      // The count is concatenated into the statement text, so each distinct count is a different
      // query string. Rows arrive in the index clustering order. Only the index table is read;
      // nothing here checks that the activity rows still exist.
      ResultSet result = client.executeRead(Q_GET_BY_QUEUEID + count, constructQueueIdValue(queueId));
      if (result == null) {
        return Collections.emptyList();
      }
      for (Row row : result) {

        ActivityKey key =
            new ActivityKey(row.getUUID(COL_ACTIVITY_ID), row.getInt(COL_PRIORITY), row
                .getLong(COL_STARTTIME));
        ret.add(key);
      }
      return ret;
    } catch (DBException e) {
      logger.error(
          "Exception while querying by queueId:" + queueId.toString() + " from database.", e);
      throw new RuntimeException("Exception while querying by queueId:"
          + queueId.toString() + " from database:" + e.getMessage(), e);
    }
  }

  @Override
  public Map<String, Serializable> getArguments(UUID id) {
    if (id == null) {
      return null;
    }
    try {
      ResultSet result = client.executeRead(Q_GET_ARGUMENTS, id);

      if (result == null) {
        return null;
      }
      Row row = result.one();
      if (row == null) {
        return null;
      }
      // Returns null when the column was never written, as for an activity inserted without
      // arguments.
      return getMapFromBytes(row.getBytes(COL_ARGUMENTS));

    } catch (DBException e) {
      logger
          .error("Exception while reading arguments for activity with id" + id.toString()
              + " from database.", e);
      throw new RuntimeException("Exception while reading arguments for activity with id"
          + id.toString() + " from database:" + e.getMessage(), e);
    }
  }

  @Override
  public boolean setUserData(UUID id, Map<String, Serializable> userData) {
    // A null id also gives false, because exists returns false for null; so does a row without a
    // queue id.
    if (!exists(id, true)) {
      return false;
    }
    try {

      // The whole map replaces any earlier userdata; passing null writes a null blob and clears
      // it.
      client.executeWrite(Q_ADD_USERDATA, getBytes(userData), id);
      return true;
    } catch (DBException e) {
      logger.error("Exception while adding userdata to activity id:" + id + " in database.", e);
      throw new RuntimeException("Exception while adding userdata to activity id:" + id
          + " in database: " + e.getMessage(), e);
    }
  }

  @Override
  public Map<String, Serializable> getUserData(UUID id) {
    if (id == null) {
      return null;
    }
    try {
      ResultSet result = client.executeRead(Q_GET_USERDATA, id);

      if (result == null) {
        logger.debug("ResultSet is null in database for id = " + id);
        return null;
      }
      Row row = result.one();
      if (row == null) {
        logger.debug("Result row is null in database for id = " + id);
        return null;
      }
      // Returns null when userdata was never set for this activity.
      return getMapFromBytes(row.getBytes(COL_USERDATA));

    } catch (DBException e) {
      logger.error("Exception while reading userdata for activity with id" + id.toString()
          + " from database.", e);
      throw new RuntimeException("Exception while reading userdata for activity with id"
          + id.toString() + " from database:" + e.getMessage(), e);
    }
  }

  @Override
  public void registerListener(ActivityDataServiceListener listener) {
    // Null is ignored; a listener registered twice is notified twice.
    if (listener == null) {
      return;
    }
    listeners.add(listener);
  }

  @Override
  public void clear() {
    try {
      // The activity table is truncated first; if that fails, the index is left untouched and the
      // exception propagates.
      client.executeWrite(Q_CLEAR_ACTIVITIES);
    } catch (DBException e) {
      logger.error("Exception while clearing activities", e);
      throw new RuntimeException("Exception while clearing activities: " + e.getMessage(), e);
    }
    try {
      client.executeWrite(Q_CLEAR_INDEX);
    } catch (DBException e) {
      // An index truncate failure is only logged, so clear can return with index entries for
      // activities that are gone.
      logger.error("Exception while clearing queue id index table", e);
    }
  }

  // Moves activities from the old table into the new table and queue index in batches,
  // halving the batch size when a query fails and doubling it again later.
  private void processActivities() throws DBException {
    // limitLevelCount counts the passes left before a reduced batch size is doubled.
    int activitiesLimit = Q_ACTIVITIES_LIMIT;
    int limitLevelCount = 0;
    // The loop ends only by returning on an empty result or by throwing once a query fails at a
    // size of 1.
    while (activitiesLimit >= 1) {
      final Set<UUID> activitiesFailedToRemove = new HashSet<UUID>();
      try {
        // Migrated rows are deleted from the old table, so each pass picks up the rows that
        // remain; reads and writes here use consistency ONE.
        final ResultSet rs = client.executeRead(Q_SELECT_ALL_OLD_WITH_LIMIT,
            ConsistencyLevel.ONE, activitiesLimit);

        // The only normal exit; buildQueueIdIndex depends on it before dropping the old table.
        if (rs.isExhausted()) {
          // processed all activities completed
          logger
              .info("completed processing all query activities results");
          return;
        }

        for (Row row : rs) {
          String queueId = row.getString(COL_QUEUE_ID);
          UUID id = row.getUUID(COL_ACTIVITY_ID);
          Long startTime = row.getLong(COL_STARTTIME);
          int priority = row.getInt(COL_PRIORITY);
          try {
            // The stored blobs are copied as raw bytes, so argument and user-data maps are never
            // deserialized during migration.
            client.executeWriteWithRetry(
                Q_INSERT_ACTIVITY_WITH_ARGS_AND_USER_DATA,
                ConsistencyLevel.ONE,
                MAX_WRITE_TRIES,
                SLEEP_WRITE_SECONDS,
                id,
                queueId,
                row.getString(COL_ACTIVITY_VALUE),
                priority,
                startTime,
                row.getBytes(COL_ARGUMENTS),
                row.getBytes(COL_USERDATA));

          } catch (DBException e) {

            // failed to write this activity into the new table, so move on to
            // the next one and keep the activity in the old table
            logger.warn(
                "failed to write cassandra activity with id: " + id.toString()
                    + " to the new activity table",
                e);

            // The row stays in the old table and is read again in a later pass.
            continue;
          }

          try {
            // Rows without a queue id are copied without an index entry, the same state that
            // exists and getIndexValues treat as having no queue id.
            if (queueId != null && !queueId.isEmpty()) {
              // write activity into its queue index
              client.executeWriteWithRetry(
                  Q_INSERT_QUEUE_INDEX,
                  ConsistencyLevel.ONE,
                  MAX_WRITE_TRIES,
                  SLEEP_WRITE_SECONDS,
                  queueId,
                  id,
                  priority,
                  startTime);
            }
          } catch (DBException e) {

            logger.warn(
                "failed to write cassandra activity queue index with id: "
                    + id.toString() + " to queue index table",
                e);

            // The row is already in the new table but also stays in the old one; the next pass
            // writes it again under the same id, which overwrites rather than duplicates.
            continue;
          }
          // successfully wrote into the new table; delete it out of the old
          // table
          try {
            // The old row is deleted only after both new writes succeed; a failure keeps its id
            // for a second attempt below.
            client.executeWrite(
                Q_DELETE_OLD_ACTIVITY,
                id);
          } catch (DBException e) {
            logger.warn("failed to delete activity with id: " + id.toString()
                + " from database.", e);
            activitiesFailedToRemove.add(id);
          }
        }
        // The second attempt runs only when more than half the batch failed to delete. At a limit
        // of 2048, 1025 failures trigger it and 1024 do not; leftovers are reread and copied again
        // later.
        if (activitiesFailedToRemove.size() > activitiesLimit / 2) {
          logger.info("Failed to remove: " + activitiesFailedToRemove.size()
              + " activities from old table, try to remove them again");
          for (UUID id : activitiesFailedToRemove) {
            try {
              client.executeWrite(
                  Q_DELETE_OLD_ACTIVITY,
                  ConsistencyLevel.ONE,
                  id);
            } catch (DBException e) {
              logger.warn("retry failed to delete activity with id: " + id.toString()
                  + " from database.");
            }
          }
        }
      } catch (DBException e) {
        // A failure at batch size 1 ends the migration with a RuntimeException, so the old table
        // is not dropped.
        if (activitiesLimit <= 1) {
          logger
              .error("Unable to query activities table, starting with a max limit of: "
                  + Q_ACTIVITIES_LIMIT
                  + " down to a limit of: "
                  + activitiesLimit + " without a successful query", e);
          throw new RuntimeException("Unable to query activities table, " +
              "starting with a max limit of: "
              + Q_ACTIVITIES_LIMIT
              + " down to a limit of: "
              + activitiesLimit + " without a successful query:" + e.getMessage(), e);
        }

        // decrease the limit and try again
        int new_activity_limit = (activitiesLimit / 2);
        limitLevelCount = Q_ACTIVITIES_LIMIT_RETRY;
        logger.warn("failed to query activities "
            + "with a limit of: " + activitiesLimit
            + " from database.  Reduce limit to: "
            + new_activity_limit + " and try again", e);

        activitiesLimit = new_activity_limit;
      }

      // if the activities limit got set lower, try again to move back to 2048
      if (activitiesLimit < Q_ACTIVITIES_LIMIT) {
        // The counter drops on every pass below the maximum, including the pass that just halved.
        // A failing pass sets 20 and drops to 19, so the 19th pass after it reaches 0 and doubles,
        // for example 1024 back to 2048. At 2048 the counter is untouched.
        if (--limitLevelCount <= 0) {
          int new_activity_limit = activitiesLimit * 2;
          // Keeps the size at or below 2048; sizes halved from 2048 are powers of two, so doubling
          // never overshoots.
          if (new_activity_limit <= Q_ACTIVITIES_LIMIT) {
            limitLevelCount = Q_ACTIVITIES_LIMIT_RETRY;
            logger.info("increasing the query activities limit from: "
                + activitiesLimit + " to: " + new_activity_limit);
            activitiesLimit = new_activity_limit;
          }
        }
      }
    }
  }

  @Override
  public void buildQueueIdIndex() throws DBException {
    // The drop runs only after processActivities returns, which needs a query that found no rows;
    // any exception skips it.
    processActivities();
    dropOrTruncateOldActivityTable();
  }

  private void dropOrTruncateOldActivityTable() throws DBException {
    try {
      logger.debug("dropping old activities table: " + TBL_ACTIVITY_OLD);
      // Only a DROP is issued, with up to MAX_TRIES attempts; a final failure is logged and
      // rethrown unchanged.
      client.executeWriteWithRetry(
          Q_DROP_OLD_ACTIVITIES_TABLE,
          MAX_TRIES,
          SLEEP_SECONDS);
    } catch (DBException e) {
      logger.error("failed to drop old activities table: " + TBL_ACTIVITY_OLD, e);
      throw e;
    }

  }

  @Override
  public boolean doesOldActivityTableExist() {
    // Judged from the client's table metadata, without querying any rows.
    return (client.getTableMetadata(TBL_ACTIVITY_OLD) != null);
  }

  private Map<String, Serializable> getMapFromBytes(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }

    // buffer.get advances the buffer's position while copying its remaining bytes.
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    return (Map<String, Serializable>) SerializationUtil.fromByteArray(data);
  }

  private ByteBuffer getBytes(Map<String, Serializable> map) {
    if (map == null) {
      return null;
    }

    // Copying into a HashMap makes the serialized object a HashMap whatever map type the caller
    // passed, so getMapFromBytes reads back a HashMap.
    HashMap<String, Serializable> serializableMap = new HashMap<String, Serializable>(map);
    return ByteBuffer.wrap(SerializationUtil.toByteArray(serializableMap));
  }

  private void createActivityTable() {
    logger.info("Creating " + TBL_ACTIVITY + " if not exists");
    try {
      client.executeWrite(Q_CREATE_ACTIVITY_TABLE);
      logger.info("Table: " + TBL_ACTIVITY + " created if not existed...");

    } catch (DBException e) {
      logger.error("Unable to create table: " + TBL_ACTIVITY, e);
      throw new RuntimeException("Unable to create table: "
          + TBL_ACTIVITY + ":" + e.getMessage(), e);
    }

  }

  private void createIdxQueueIdTable() {
    logger.info("Creating " + TBL_IDX_QUEUE_ID + " if not exists");
    try {
      client.executeWrite(Q_CREATE_QUEUE_ID_IDX);
      logger.info("Index table created for column " + COL_QUEUE_ID
          + " on " + TBL_ACTIVITY + " table if not existed...");

    } catch (DBException e) {
      logger.error("Unable to create index table for column: " + COL_QUEUE_ID + " on "
          + TBL_ACTIVITY, e);
      throw new RuntimeException("Unable to create index table for column: " + COL_QUEUE_ID
          + " on " + TBL_ACTIVITY + e.getMessage(), e);
    }

  }

  private void updateListeners(final QueueId queueId, final ActivityKey activity) {
    if (activity == null) {
      return;
    }
    // Runs on the shared notifier thread; an exception from one listener is logged and the
    // remaining listeners are still called.
    executors.execute(new Runnable() {

      @Override
      public void run() {
        for (ActivityDataServiceListener listener : listeners) {
          try {
            listener.activitySubmitted(queueId, activity);
          } catch (Exception e) {
            logger.warn("Unable to notify completed activity listeners:" + e.getMessage(), e);
          }
        }
      }

    });
  }

  /**
   * The same string is stored in the row's queueid column and used as the index partition key.
   */
  private static String constructQueueIdValue(QueueId queueId) {
    if (queueId == null) {
      return null;
    }
    return queueId.getUniqueKey();
  }

  /**
   * Returns null when the row is missing or its queue id is null or empty, so callers skip the
   * index delete; a read failure is thrown as RuntimeException.
   */
  private IndexArgument getIndexValues(UUID id) {
    if (id == null) {
      return null;
    }
    
    try {

      ResultSet result = client.executeRead(Q_GET_IDX_VALUES, id);

      if (result == null) {
        return null;
      }
      Row row = result.one();
      if (row == null) {
        return null;
      }
      
      String queueId = row.getString(COL_QUEUE_ID);
      if (queueId == null || queueId.isEmpty()) {
        logger.debug("Cannot get index values for id: " + id + " as queueid is null");
        return null;
      }

      return new IndexArgument(id, queueId, row.getInt(COL_PRIORITY), row.getLong(COL_STARTTIME));
      
    } catch (DBException e) {
      logger.error("Exception while reading activity with id" + id.toString()
          + " from database.", e);
      throw new RuntimeException("Exception while reading activity with id"
          + id.toString() + " from database.", e);
    }
  }

  private boolean deleteIndex(IndexArgument args) {
    // All four key parts are needed; priority and start time are primitives, so only id and queue
    // id can be missing.
    if (args == null || args.id == null || args.queueid == null ) {
      return false;
    }
    try {
      // Up to MAX_TRIES attempts, SLEEP_SECONDS apart; a final failure is logged and returned as
      // false, not thrown.
      client.executeWriteWithRetry(Q_DELETE_QUEUE_IDX,
          MAX_TRIES,
          SLEEP_SECONDS,
          args.queueid,
          args.priority,
          args.starttime,
          args.id);
      return true;
    } catch (DBException e) {
      logger.error("Exception while deleting queueid index for activity id"
          + args.id.toString() + " from database.", e);
      return false;
    }
  }

  /**
   * With checkForQueueId true, a row without a queue id counts as missing; update, setUserData and
   * deleteInvalidActivityIndex use that form. The retrying delete passes false to see whether any
   * row remains.
   */
  private boolean exists(UUID id, boolean checkForQueueId) {
    if (id == null) {
      return false;
    }
    try {
      ResultSet result = client.executeRead(Q_CHECK_BY_ID, id);

      if (result == null) {
        return false;
      }
      Row row = result.one();
      if (row == null) {
        return false;
      }
      if (!checkForQueueId) {
        return true; // result found
      }

      String queueId = row.getString(COL_QUEUE_ID);

      if (queueId == null || queueId.isEmpty()) {
        logger.debug("Queueid null for activity: " + id);
        return false;
      }
      return true;
    } catch (DBException e) {
      logger.error("Exception while reading activity with id" + id.toString()
          + " from database.", e);
      throw new RuntimeException("Exception while reading activity with id" + id.toString()
          + " from database.", e);
    }
  }

  /**
   * Gives every thread the name ActivityNotifier; the single-thread executor uses it.
   */
  private static class ActivityNotificationThreadFactory implements ThreadFactory {

    private static final String THREAD_NAME = "ActivityNotifier";

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, THREAD_NAME);
    }

  }

  /**
   * Holds the full primary key of one queue index entry, as deleteIndex binds it.
   */
  private static class IndexArgument {
    UUID id;

    int priority;

    long starttime;

    String queueid;

    public IndexArgument(UUID id, String queueid, int priority, long starttime) {
      this.id = id;
      this.priority = priority;
      this.queueid = queueid;
      this.starttime = starttime;
    }
  }
}
