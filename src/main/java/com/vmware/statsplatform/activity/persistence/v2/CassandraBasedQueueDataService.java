/*
 * Keeps a persistent set of QueueId values in a Cassandra table, keyed by each QueueId's
 * getUniqueKey text, with the whole object stored as JSON in the value column. init creates the
 * table when it is absent. add overwrites any row with the same key. remove checks with a read
 * before it deletes, so it can report whether anything was there. Rows have no TTL and stay until
 * they are removed or cleared. Client DBExceptions are logged and rethrown as RuntimeException.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.exception.DBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * cassandra-based implementation of QueueDataService
 *  
 */
public class  CassandraBasedQueueDataService implements QueueDataService {
    private final CassandraClient client;
	private static final Logger logger = Logger.getLogger(CassandraBasedQueueDataService.class);
	private static final String QUEUE_TBL = "queueid_tbl";
	private static final String COL_ID = "id";
    private static final String COL_VALUE = "value";
	private static final String Q_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + QUEUE_TBL + "( "
	        +COL_ID+" text primary key, "+COL_VALUE+" text)";
	/**
	 * No TTL and the key is the primary key, so re-adding an equal key replaces its stored JSON
	 * and the row never expires.
	 */
	private static final String Q_INSERT_QUEUEID = "INSERT INTO " + QUEUE_TBL +"("+COL_ID+", "+COL_VALUE+") VALUES "
	        + "(?,?)";
	private static final String Q_REMOVE_QUEUEID = "DELETE FROM " + QUEUE_TBL + " WHERE "+COL_ID+" = ?";
	private static final String Q_CHECK_QUEUEID = "SELECT "+COL_ID+" FROM " + QUEUE_TBL + " WHERE "+COL_ID+" = ?";
	private static final String Q_CLEAR = "TRUNCATE " + QUEUE_TBL;
	private static final String Q_GETALL = "SELECT * FROM " + QUEUE_TBL;

	/**
	 * constructor
	 * @param client kvstore client
	 */
	public CassandraBasedQueueDataService(final CassandraClient client) {
		this.client = client;
	}

	/**
	 * initializer
	 */
	public void init() {
		createQueueIdTable();
	}
	
	@Override
	public void add(final QueueId queueId) {
        // Null is ignored silently rather than rejected.
        if (queueId == null) {
            return;
        }
        try {
            // The key column holds getUniqueKey, and the value column holds the full object so
            // getAll can rebuild it.
            client.executeWrite(Q_INSERT_QUEUEID, new Object[]{queueId.getUniqueKey(), SerializationUtil.toJson(queueId, QueueId.class)});
        } catch (DBException e) {
            logger.error("Exception while adding queueId:" + queueId.getUniqueKey(),e);
            throw new RuntimeException("Exception while adding queueId: " + queueId.getUniqueKey() + ":" + e.getMessage(), e);
        }
	}
	
	@Override
	public boolean remove(final QueueId queueId) {
        // exists returns false for null, so remove(null) returns false before getUniqueKey is
        // called.
        if (!exists(queueId)) {
            return false;
        }
	    String id = queueId.getUniqueKey();
        try {                
            client.executeWrite(Q_REMOVE_QUEUEID, new Object[]{id});
            // true means the row was found by the earlier read and the delete call did not throw.
            return true;
        } catch (DBException e) {
            logger.error("Exception while removing queueId:" + id,e);
            throw new RuntimeException("Exception while removing queueId: " + id + ":" + e.getMessage(), e);
        }
	}
	
	@Override
	public List<QueueId> getAll() {
		List<QueueId> ret = new ArrayList<QueueId>();
		try {
			// Reads the whole table; the order of the returned list is whatever order Cassandra
			// yields the rows in.
			ResultSet result = client.executeRead(Q_GETALL, new Object[0]);
			if (result == null) {
				return Collections.emptyList();
			}
			for (Row row : result) {		
                // Rebuilds each QueueId from the JSON written by add.
                QueueId queueId = SerializationUtil.fromJson(row.getString(COL_VALUE), QueueId.class);
                ret.add(queueId);
			}
			return ret;
		} catch(DBException e) {
			logger.error("Exception while fetching all queueId's from database.", e);
			throw new RuntimeException("Exception while fetching all queueId's from database:"+e.getMessage(), e);
		}
	}
	
	@Override
	public boolean exists(QueueId queueId) {
        // Null returns false without a query.
        if (queueId == null) {
            return false;
        }
        String id = queueId.getUniqueKey();
        try {
            ResultSet result = client.executeRead(Q_CHECK_QUEUEID, new Object[]{id});          
            if (result == null) {
                return false;
            }
            // one() yields null when no row matches the key, which gives false.
            Row row = result.one();
            if (row != null) {
                return true;
            } else {
                return false;
            }
        } catch (DBException e) {
            logger.error("Exception while reading queueId with id" + id + " from database.",e);
            throw new RuntimeException("Exception while reading activity with id" + id + " from database.", e);
        }
	}
	
	@Override
	public void clear() {
		try {
			// TRUNCATE removes every queue id at once.
			client.executeWrite(Q_CLEAR, new Object[0]);
		} catch(DBException e) {
			logger.error("Exception while clearing queueIds", e);
			throw new RuntimeException("Exception while clearing queueIds: "+e.getMessage(), e);
		}
	}
	
	/////////////////////////////////////////////////////////// private methods ///////////////////////////////////////////////////////////
	/**
	 * creates the QUEUE table
	 */
	private void createQueueIdTable() {
		try {
			client.executeWrite(Q_CREATE_TABLE, new Object[0]);
			logger.info("Table: " + QUEUE_TBL + " created if not existed...");
		} catch (DBException e) {
			logger.error("Unable to create table: " + QUEUE_TBL, e);
			throw new RuntimeException("Unable to create table: " + QUEUE_TBL + ":" + e.getMessage(), e);
		}
	}
}
