/*
 * Stores each completed activity's results as JSON text in a Cassandra table keyed by the activity
 * UUID, and every row expires 7200 seconds after it is written. init creates the table when it is
 * absent, and the other calls rely on that table existing. insert and delete write first and then
 * queue one notification per id on a background thread shared by all instances; that thread calls
 * each registered listener in turn. get, exists and queryByCompletionTime read rows back and
 * decode the JSON. queryByCompletionTime scans the whole table and sorts in memory. Client
 * DBExceptions are logged and rethrown as RuntimeException.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.exception.DBException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * cassandra-based implementation of CompletedActivityDataService
 *  
 */
public class  CassandraBasedCompletedActivityDataService implements CompletedActivityDataService {
	private final CassandraClient client;
	private static final Logger logger = Logger.getLogger(CassandraBasedCompletedActivityDataService.class);
	/**
	 * Static, so every instance shares this one thread, and notifications from all instances run
	 * one after another in the order they were queued.
	 */
	private static final ExecutorService executors = Executors.newSingleThreadExecutor(new CompletedActivityNotificationThreadFactory());
	private static final String ACTIVITY_RESULTS_TBL = "activityresults_tbl";
	private static final String COL_ID = "id";
	private static final String COL_VALUE = "value";
	private static final String Q_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + ACTIVITY_RESULTS_TBL
												+ "( "+COL_ID+" uuid PRIMARY KEY, value text)";
	/**
	 * Because id is the primary key, writing an id that already exists replaces its row and starts
	 * a fresh 7200-second TTL.
	 */
	private static final String Q_INSERT = "INSERT INTO " + ACTIVITY_RESULTS_TBL + "("+COL_ID+","+COL_VALUE+")"
			+" VALUES (?,?) USING TTL 7200";
	private static final String Q_EXISTS = "SELECT "+ COL_ID + " FROM " + ACTIVITY_RESULTS_TBL
			+" WHERE "+COL_ID+"=?";
	private static final String Q_CLEAR = "TRUNCATE " + ACTIVITY_RESULTS_TBL;
	private static final String Q_QUERY_ALL = "SELECT * FROM " + ACTIVITY_RESULTS_TBL;
	private static final String Q_QUERY_BY_ID = "SELECT * FROM " + ACTIVITY_RESULTS_TBL + " WHERE "+COL_ID+"=?";
	private static final String Q_DELETE_BY_ID = "DELETE FROM " + ACTIVITY_RESULTS_TBL + " WHERE "+COL_ID+"=?";
	/**
	 * Registration can run while the notifier thread is iterating the list, which is why this list
	 * type is used.
	 */
	private CopyOnWriteArrayList<CompletedActivityDataServiceListener> listeners;
	
	/**
	 * constructor
	 * @param client kvstore client
	 */
	public CassandraBasedCompletedActivityDataService(final CassandraClient client) {
		listeners = new CopyOnWriteArrayList<CompletedActivityDataServiceListener>();
		this.client = client;
	}
	
	/**
	 * initializer
	 */
	public void init() {
		createCompletedActivityTable();
	}
	
	@Override
	public void insert(final ActivityResults results) {
		// Null is rejected with an exception rather than ignored, unlike delete and exists.
		if (results == null) {
			throw new IllegalArgumentException("Null ActivityResults");
		}
		try {
			client.executeWrite(Q_INSERT, new Object[]{results.getId(), 
					SerializationUtil.toJson(results, ActivityResults.class)});
		} catch(DBException e) {
			logger.error("Exception while inserting activity results " + results.getId() + " in database.",e);
			// The rethrow skips updateListeners, so a failed write produces no notification.
			throw new RuntimeException("Exception while inserting activity results " + results.getId() + " in database:" + e.getMessage(), e);
		}
		// This only queues the notification; insert returns before any listener has run.
		updateListeners(results.getId());
	}
	
	@Override
	public void delete(final Collection<UUID> activityIds) {
		// Null or empty input does nothing and sends no notifications.
		if (activityIds == null || activityIds.isEmpty()) {
		    return;
		}
        List<Statement> statements = new ArrayList<Statement>(activityIds.size());
		try {
		    for (UUID id : activityIds) {
                // Null ids are skipped when building statements but are still passed to
                // updateListeners below, which drops them.
                if (id == null) {
                    continue;
                }
		        statements.add(client.bindStatement(Q_DELETE_BY_ID, new Object[]{id}));
		    }
		    // Blocks until every delete has finished, ignoring thread interrupts; notifications
		    // are queued only after that point.
		    client.executeParallelAsyncWrite(statements).getUninterruptibly();
		    // Notifies every id in the collection, including ids that had no row; a duplicated id
		    // is notified twice.
		    for (UUID id : activityIds) {
                updateListeners(id);
		    }
		} catch(DBException e) {
			logger.error("Exception while deleteing activity results from database.",e);
			throw new RuntimeException("Exception while deleting activity results from database.", e);
		}
	}
	
	@Override
	public Map<UUID, ActivityResults> get(final Collection<UUID> activityIds) {
	    if (activityIds == null || activityIds.isEmpty()) {
	        // The returned empty map is immutable, whereas the non-empty path returns a mutable
	        // HashMap.
	        return Collections.emptyMap();
	    }
	    
        Map<UUID, ActivityResults> ret = new HashMap<UUID, ActivityResults>();
        List<Statement> statements = new ArrayList<Statement>(activityIds.size());
    	try {
            for (UUID id : activityIds) {
                if (id == null) {
                    continue;
                }
                statements.add(client.bindStatement(Q_QUERY_BY_ID, new Object[]{id}));
            }
    		// Rows from all of the per-id lookups are read from this single result; ids that have
    		// no row simply do not appear in the map.
    		ResultSet results = client.executeParallelAsyncRead(statements).getUninterruptibly();
    		if (results != null) {
    			for (Row row : results) {
                    if (row == null) {
                        continue;
                    }
                    UUID id = row.getUUID(COL_ID);
                    ActivityResults activityResults = SerializationUtil.fromJson(row.getString(COL_VALUE), ActivityResults.class);
    			    // Keyed by the id stored in the row, so duplicate input ids collapse into one
    			    // entry.
    			    ret.put(id, activityResults);
    			}
    		}
    	} catch(DBException e) {
    		logger.error("Exception while reading activity results from database.",e);
    		throw new RuntimeException("Exception while reading activity results from database.", e);
    	}
    	return ret;
	}
	
	@Override
	public boolean exists(final UUID activityId) {
		// Null returns false without issuing a query.
		if (activityId == null) {
			return false;
		}
		try {
			ResultSet result = client.executeRead(Q_EXISTS, new Object[]{activityId});
			if (result == null) {
				return false;
			}
			// one() returns the first row, or null when there is no match, so a found id gives
			// true.
			Row row = result.one();
			if (row != null) {
				return true;
			} else {
				return false;
			}
		} catch(DBException e) {
			logger.error("Exception while reading activity results with id"+activityId.toString()
					+" from database.",e);
			throw new RuntimeException("Exception while reading activity results with id"+activityId.toString()
					+" from database.", e);
		}
	}
	
	@Override
	public List<UUID> queryByCompletionTime(final long completionTime, final int count) {
		List<SortableResults> matches = new ArrayList<SortableResults>();
		try {
			// Reads every row in the table, so the cost grows with the number of stored results,
			// not with count.
			ResultSet result = client.executeRead(Q_QUERY_ALL, new Object[0]);
			if (result == null) {
				return Collections.emptyList();
			}
			for (Row row : result) {
				ActivityResults activity = SerializationUtil.fromJson(row.getString(COL_VALUE), ActivityResults.class);
				// Only strictly later times are skipped, so the bound is inclusive: with
				// completionTime 100, a row at 100 is kept and a row at 101 is dropped.
				if (activity.getCompletionTime() > completionTime) {
					continue;
				}
				matches.add(new SortableResults(activity));
			}
			//now sort to get the "oldest"
			if (matches.isEmpty()) {
				return Collections.emptyList();
			}
			// Sorts by ascending completion time; equal times are ordered by id hash code.
			Collections.sort(matches);
			// For example, five matches with count 3 leave the three earliest; a count of 0 yields
			// an empty list.
			if (matches.size() > count) {
				matches = matches.subList(0, count);
			}
			//copy the resulting list
			List<UUID> results = new ArrayList<UUID>(matches.size());
			for (SortableResults match : matches) {
				results.add(match.id);
			}
			return results;
		} catch(DBException e) {
			logger.error("Exception while querying by completionTime from database.", e);
			throw new RuntimeException("Exception while querying by completionTime from database:"+e.getMessage(), e);
		}
	}

	@Override
	public void registerListener(final CompletedActivityDataServiceListener listener) {
		if (listener == null) {
			return;
		}
		// Duplicates are not filtered, so a listener registered twice is called twice for each id.
		listeners.add(listener);
	}
	
	@Override
	public void clear() {
		try {
			// Removes all rows without notifying listeners.
			client.executeWrite(Q_CLEAR, new Object[0]);
		} catch(DBException e) {
			logger.error("Exception while clearing activity results", e);
			throw new RuntimeException("Exception while clearing activity results: "+e.getMessage(), e);
		}
	}
	
	/////////////////////////////////////////////////////////// private methods ///////////////////////////////////////////////////////////
	/**
	 * creates the completed-activity table
	 */
	private void createCompletedActivityTable() {
		try {
			client.executeWrite(Q_CREATE_TABLE, new Object[0]);
			logger.info("Table: " + ACTIVITY_RESULTS_TBL + " created if not existed...");
		} catch (DBException e) {
			logger.error("Unable to create table: " + ACTIVITY_RESULTS_TBL, e);
			throw new RuntimeException("Unable to create table: " + ACTIVITY_RESULTS_TBL + ":" + e.getMessage(), e);
		}
	}

	/**
	 * updates all listeners about an activity
	 * @param activityId activity id
	 */
	private void updateListeners(final UUID activityId) {
		if (activityId == null) {
			return;
		}
		//use another thread to notify the listeners
		executors.execute(new Runnable() {
			@Override
			public void run() {
				// CopyOnWriteArrayList iterates a snapshot, so registering during a
				// notification does not disturb this loop.
				for (CompletedActivityDataServiceListener listener : listeners) {
					try {
						listener.activityCompleted(activityId);
					} catch(Exception e) {//protect us from caller's bugs
						logger.warn("Unable to notify completed activity listeners:"+e.getMessage(), e);
					}
				}
			}
		});
	}
	
	/**
	 * the sorting class used to sort ActivityResults by completion time
	 *  
	 */
	private class SortableResults implements Comparable<SortableResults> {
		final UUID id;
		/**
		 * Copied from the results when constructed, so sorting does not read ActivityResults
		 * again.
		 */
		long completionTime;
		
		/**
		 * constructor
		 */
		SortableResults(ActivityResults results) {
			this.id = results.getId();
			this.completionTime = results.getCompletionTime();
		}
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof SortableResults)) {
				return false;
			}
			SortableResults other = (SortableResults)o;
			return (id.equals(other.id));
		}
		
		@Override
		public int compareTo(SortableResults other) {
			// A null argument compares as larger, so this instance sorts before it.
			if (other == null) {
				return -1;
			}
			// Positive diff means this result finished later and sorts after the other; equal
			// times fall through to the tie-break.
			long diff = completionTime - other.completionTime;
			if (diff > 0) {
				return 1;
			}
			if (diff < 0) {
				return -1;
			}
			//tie-break on the id hash
			return Integer.compare(id.hashCode(), other.id.hashCode());
		}	
	}
	
	/**
	 * custom thread factory for executor
	 *  
	 */
	private static class CompletedActivityNotificationThreadFactory implements ThreadFactory {
		private static final String THREAD_NAME = "CompletedActivityNotifier";
		
		@Override
		public Thread newThread(Runnable r) {
			// Every thread gets the same name.
			return new Thread(r, THREAD_NAME);
		}
		
	}
}
