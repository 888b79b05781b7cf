/*
 * Wraps a c3p0 pooled data source in a JDK dynamic proxy that forwards every call to it and times
 * connection borrowing. For getConnection calls the handler marks the start of an acquire on the
 * stats collector, runs the real call, then in a finally block reports the elapsed milliseconds
 * and the pool's busy-connection count, so both are recorded whether the borrow succeeds or
 * throws.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.naming.Referenceable;

public class DataSourceStatsFactory {

    /**
     * The proxy implements only these three interfaces, so callers cannot cast it to
     * ComboPooledDataSource; they must be visible from the system class loader or proxy creation
     * fails.
     */
    public PooledDataSource createWrappedDataSource(ComboPooledDataSource dataSource,
                                                        ResourceSqlStatsCollector stats) {
        // Dynamic proxy so that connection borrowing on the pooled data source can be timed
        return (PooledDataSource)Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new
                Class[] {PooledDataSource.class, Serializable.class, Referenceable.class},
                new StatsWrapperInvocationHandler(dataSource, stats));
    }




    private static class StatsWrapperInvocationHandler implements InvocationHandler {

        private final ResourceSqlStatsCollector stats;
        private final ComboPooledDataSource source;

        public StatsWrapperInvocationHandler(ComboPooledDataSource source, ResourceSqlStatsCollector stats) {
            this.source = source;
            this.stats = stats;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            long start = System.currentTimeMillis();
            // Matching is by name only, so every getConnection overload counts as a borrow.
            boolean borrow = method.getName().equals("getConnection");
            try {
                if (borrow) {
                    if (stats != null)
                    	stats.beginAcquireConnection();
                }
                return method.invoke(source, args);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the data source throws; rethrowing the cause gives
                // callers the original exception.
                throw e.getCause();
            } finally {
                if (borrow && stats != null) {
                    stats.endAcquireConnection(System.currentTimeMillis() - start);
                    // Read after the call, so a successful borrow is included in the busy count.
                    stats.updatePoolActive(source.getNumBusyConnectionsAllUsers());
                }
            }
        }
    }
}
