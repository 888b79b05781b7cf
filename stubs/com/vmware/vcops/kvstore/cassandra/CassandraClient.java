// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.vmware.vcops.kvstore.exception.DBException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Driver session to one Cassandra keyspace. The contact point, port, keyspace, replication factor
 * and default consistency come from the system properties kvstore.cassandra.host (127.0.0.1),
 * kvstore.cassandra.port (9042), kvstore.cassandra.keyspace (kvstore),
 * kvstore.cassandra.replicationFactor (1) and kvstore.cassandra.consistency (LOCAL_QUORUM). The
 * session is opened, and the keyspace created if missing, by init() or by the first statement.
 * The tables belong to the callers, which create them.
 */
public class CassandraClient implements CassandraDAO {
    /**
     * Reads, writes, execute and getCount all go through run, which opens the session on first use
     * with double-checked locking, sets the consistency and turns driver runtime exceptions into
     * DBException. A consistency passed in overrides the statement's own; when none is passed, a
     * statement with no level of its own gets the default. Queries with values are prepared once
     * per query text and cached until close, which also drops the cluster so the next call
     * reconnects. When execute gets several statements, they run as one logged batch, while the
     * parallel methods send each statement asynchronously and combine the futures. Retried writes
     * make at least one try, sleep between failed tries, stop early when interrupted and rethrow
     * the last failure; if keyspace setup or connecting fails, the new cluster is closed before
     * the exception propagates.
     */
    private static final Logger logger = Logger.getLogger(CassandraClient.class);
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final String host;
    private final int port;
    private final String keyspace;
    private final int replicationFactor;
    private final ConsistencyLevel defaultConsistency;

    private volatile Cluster cluster;
    private volatile Session session;
    private final Map<String, PreparedStatement> prepared = new ConcurrentHashMap<String, PreparedStatement>();

    public CassandraClient() {
        this(System.getProperty("kvstore.cassandra.host", "127.0.0.1"),
                Integer.getInteger("kvstore.cassandra.port", 9042),
                System.getProperty("kvstore.cassandra.keyspace", "kvstore"));
    }

    public CassandraClient(String host, int port, String keyspace) {
        this.host = host;
        this.port = port;
        this.keyspace = checkIdentifier(keyspace);
        this.replicationFactor = Integer.getInteger("kvstore.cassandra.replicationFactor", 1);
        this.defaultConsistency = ConsistencyLevel.valueOf(
                System.getProperty("kvstore.cassandra.consistency", "LOCAL_QUORUM"));
    }

    @Override
    public void init() {
        getSession();
    }

    private Session getSession() {
        Session s = session;
        if (s != null) {
            return s;
        }
        synchronized (this) {
            if (session == null) {
                logger.info("Connecting to Cassandra at " + host + ":" + port + ", keyspace " + keyspace);
                Cluster c = Cluster.builder().addContactPoint(host).withPort(port)
                        .withoutJMXReporting().build();
                try {
                    Session setup = c.connect();
                    try {
                        setup.execute(createKeyspaceQuery());
                    } finally {
                        setup.close();
                    }
                    session = c.connect(keyspace);
                    cluster = c;
                } catch (RuntimeException e) {
                    c.close();
                    throw e;
                }
            }
            return session;
        }
    }

    private String createKeyspaceQuery() {
        return "CREATE KEYSPACE IF NOT EXISTS " + keyspace
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': " + replicationFactor + "}";
    }

    @Override
    public void createKeyspaceDefault() throws DBException {
        try {
            getSession().execute(createKeyspaceQuery());
        } catch (RuntimeException e) {
            throw new DBException("Unable to create keyspace " + keyspace + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ResultSet executeRead(String query, Object... values) throws DBException {
        return executeRead(query, defaultConsistency, values);
    }

    @Override
    public ResultSet executeRead(String query, ConsistencyLevel consistency, Object... values) throws DBException {
        return run(statement(query, values), consistency);
    }

    @Override
    public ResultSet executeRead(Statement statement) throws DBException {
        return run(statement, null);
    }

    @Override
    public ResultSet executeWrite(String query, Object... values) throws DBException {
        return executeWrite(query, defaultConsistency, values);
    }

    @Override
    public ResultSet executeWrite(String query, ConsistencyLevel consistency, Object... values) throws DBException {
        return run(statement(query, values), consistency);
    }

    @Override
    public ResultSet executeWriteWithRetry(String query, int maxTries, int sleepSeconds, Object... values)
            throws DBException {
        return executeWriteWithRetry(query, defaultConsistency, maxTries, sleepSeconds, values);
    }

    @Override
    public ResultSet executeWriteWithRetry(String query, ConsistencyLevel consistency, int maxTries,
            int sleepSeconds, Object... values) throws DBException {
        DBException last = null;
        int tries = Math.max(1, maxTries);
        for (int i = 1; i <= tries; i++) {
            try {
                return executeWrite(query, consistency, values);
            } catch (DBException e) {
                last = e;
                logger.warn("Write failed (try " + i + " of " + tries + "): " + e.getMessage());
                if (i < tries && sleepSeconds > 0) {
                    try {
                        Thread.sleep(sleepSeconds * 1000L);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        throw last;
    }

    @Override
    public ResultSet execute(Statement... statements) throws DBException {
        if (statements == null || statements.length == 0) {
            throw new DBException("No statement to execute");
        }
        if (statements.length == 1) {
            return run(statements[0], null);
        }
        BatchStatement batch = new BatchStatement(BatchStatement.Type.LOGGED);
        for (Statement statement : statements) {
            batch.add(statement);
        }
        return run(batch, null);
    }

    @Override
    public Statement bindStatement(String query, Object... values) throws DBException {
        try {
            return prepare(query).bind(values == null ? new Object[0] : values);
        } catch (RuntimeException e) {
            throw new DBException("Unable to bind statement " + query + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ResultSetFuture executeParallelAsyncWrite(List<Statement> statements) throws DBException {
        return executeParallel(statements);
    }

    @Override
    public ResultSetFuture executeParallelAsyncRead(List<Statement> statements) throws DBException {
        return executeParallel(statements);
    }

    private ResultSetFuture executeParallel(List<Statement> statements) throws DBException {
        try {
            Session s = getSession();
            List<ResultSetFuture> futures = new ArrayList<ResultSetFuture>(statements.size());
            for (Statement statement : statements) {
                futures.add(s.executeAsync(withConsistency(statement, null)));
            }
            return new ParallelResultSetFuture(futures);
        } catch (RuntimeException e) {
            throw new DBException("Unable to run statements: " + e.getMessage(), e);
        }
    }

    @Override
    public TableMetadata getTableMetadata(String table) {
        getSession();
        KeyspaceMetadata ks = cluster.getMetadata().getKeyspace(keyspace);
        return ks == null ? null : ks.getTable(table);
    }

    @Override
    public long getCount(String table) throws DBException {
        Row row = run(new SimpleStatement("SELECT COUNT(*) FROM " + checkIdentifier(table)), null).one();
        return row == null ? 0 : row.getLong(0);
    }

    @Override
    public synchronized void close() {
        if (cluster != null) {
            cluster.close();
        }
        cluster = null;
        session = null;
        prepared.clear();
    }

    private PreparedStatement prepare(String query) {
        PreparedStatement ps = prepared.get(query);
        if (ps == null) {
            ps = getSession().prepare(query);
            prepared.put(query, ps);
        }
        return ps;
    }

    /**
     * A statement without values runs as it is; one with values is prepared once and bound.
     */
    private Statement statement(String query, Object... values) throws DBException {
        if (values == null || values.length == 0) {
            return new SimpleStatement(query);
        }
        return bindStatement(query, values);
    }

    private Statement withConsistency(Statement statement, ConsistencyLevel consistency) {
        if (consistency != null) {
            statement.setConsistencyLevel(consistency);
        } else if (statement.getConsistencyLevel() == null) {
            statement.setConsistencyLevel(defaultConsistency);
        }
        return statement;
    }

    private ResultSet run(Statement statement, ConsistencyLevel consistency) throws DBException {
        try {
            return getSession().execute(withConsistency(statement, consistency));
        } catch (RuntimeException e) {
            throw new DBException("Unable to run " + statement + ": " + e.getMessage(), e);
        }
    }

    private static String checkIdentifier(String name) {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid CQL name: " + name);
        }
        return name;
    }
}
