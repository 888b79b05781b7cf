// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.metrics;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Publishes component resources as MBeans.
 */
public final class ComponentMetrics {

    private ComponentMetrics() {
    }

    /**
     * Registers the resource as an MBean on the given server (the platform MBeanServer when null),
     * in the resource's first metric domain, replacing one of the same name.
     */
    public static ObjectName publishResourceMBean(JmxResource resource, MBeanServer server) {
        MBeanServer target = (server != null) ? server : ManagementFactory.getPlatformMBeanServer();
        JmxResource.View view = resource.view();
        try {
            String domain = view.getMetricDomains().isEmpty() ? ComponentMetrics.class.getPackage().getName()
                    : view.getMetricDomains().get(0);
            Hashtable<String, String> keys = new Hashtable<String, String>();
            keys.put("type", ObjectName.quote(String.valueOf(view.getResourceKind())));
            keys.put("name", ObjectName.quote(String.valueOf(view.getResourceName())));
            if (view.getInstanceId() != null) {
                keys.put("instance", ObjectName.quote(view.getInstanceId()));
            }
            ObjectName name = new ObjectName(domain, keys);
            if (target.isRegistered(name)) {
                target.unregisterMBean(name);
            }
            target.registerMBean(new StandardMBean(view, JmxResource.View.class), name);
            return name;
        } catch (JMException e) {
            throw new IllegalStateException("cannot publish MBean of " + view.getResourceName(), e);
        }
    }
}
