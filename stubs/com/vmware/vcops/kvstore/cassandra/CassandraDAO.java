// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.vmware.vcops.kvstore.exception.DBException;

import java.util.List;

/**
 * Runs CQL with bound values in the store's keyspace. {@link CassandraClient} is the
 * implementation.
 */
public interface CassandraDAO {

    /**
     * Connects and creates the keyspace if missing. Repeated calls do nothing.
     */
    void init();

    /**
     * Creates the configured keyspace if missing, with the configured replication.
     */
    void createKeyspaceDefault() throws DBException;

    ResultSet executeRead(String query, Object... values) throws DBException;

    ResultSet executeRead(String query, ConsistencyLevel consistency, Object... values) throws DBException;

    ResultSet executeRead(Statement statement) throws DBException;

    ResultSet executeWrite(String query, Object... values) throws DBException;

    ResultSet executeWrite(String query, ConsistencyLevel consistency, Object... values) throws DBException;

    /**
     * Tries the write up to maxTries times, sleeping sleepSeconds between tries; the last
     * failure is thrown.
     */
    ResultSet executeWriteWithRetry(String query, int maxTries, int sleepSeconds, Object... values)
            throws DBException;

    ResultSet executeWriteWithRetry(String query, ConsistencyLevel consistency, int maxTries, int sleepSeconds,
            Object... values) throws DBException;

    /**
     * Runs one statement, or several as one logged batch.
     */
    ResultSet execute(Statement... statements) throws DBException;

    Statement bindStatement(String query, Object... values) throws DBException;

    /**
     * Starts every statement at once; the future ends when all have ended.
     */
    ResultSetFuture executeParallelAsyncWrite(List<Statement> statements) throws DBException;

    /**
     * Starts every read at once; the future gives the rows of all of them, in statement order.
     */
    ResultSetFuture executeParallelAsyncRead(List<Statement> statements) throws DBException;

    /**
     * Metadata of a table of the keyspace, null when there is no such table.
     */
    TableMetadata getTableMetadata(String table);

    long getCount(String table) throws DBException;

    void close();
}
