// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A resource that reports metrics over JMX: its adapter kind, resource kind, name and instance,
 * the metric domains it reports, and the callable that collects its metrics.
 */
public class JmxResource {

    /** What the resource shows as an MBean. */
    public interface View {
        String getAdapterKind();

        String getResourceKind();

        String getResourceName();

        String getInstanceId();

        List<String> getMetricDomains();

        /** Collects the metrics now. */
        Serializable collect() throws Exception;
    }

    /** Builds a JmxResource. */
    public static class Builder {
        private final String adapterKind;
        private final String resourceKind;
        private final String resourceName;
        private String instanceId;
        private final List<String> metricDomains = new ArrayList<String>();
        private Callable<Serializable> collector;

        Builder(String adapterKind, String resourceKind, String resourceName) {
            this.adapterKind = adapterKind;
            this.resourceKind = resourceKind;
            this.resourceName = resourceName;
        }

        public Builder instanceId(String id) {
            this.instanceId = id;
            return this;
        }

        public Builder addMetricDomain(String domain) {
            metricDomains.add(domain);
            return this;
        }

        public Builder collectCallable(Callable<Serializable> callable) {
            this.collector = callable;
            return this;
        }

        public JmxResource build() {
            return new JmxResource(this);
        }
    }

    private final String adapterKind;
    private final String resourceKind;
    private final String resourceName;
    private final String instanceId;
    private final List<String> metricDomains;
    private final Callable<Serializable> collector;

    private JmxResource(Builder b) {
        this.adapterKind = b.adapterKind;
        this.resourceKind = b.resourceKind;
        this.resourceName = b.resourceName;
        this.instanceId = b.instanceId;
        this.metricDomains = Collections.unmodifiableList(new ArrayList<String>(b.metricDomains));
        this.collector = b.collector;
    }

    public static Builder newBuilder(String adapterKind, String resourceKind, String resourceName) {
        return new Builder(adapterKind, resourceKind, resourceName);
    }

    /** The MBean view of this resource. */
    View view() {
        return new View() {
            @Override
            public String getAdapterKind() {
                return adapterKind;
            }

            @Override
            public String getResourceKind() {
                return resourceKind;
            }

            @Override
            public String getResourceName() {
                return resourceName;
            }

            @Override
            public String getInstanceId() {
                return instanceId;
            }

            @Override
            public List<String> getMetricDomains() {
                return metricDomains;
            }

            @Override
            public Serializable collect() throws Exception {
                return (collector == null) ? null : collector.call();
            }
        };
    }
}
