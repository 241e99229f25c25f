/*
 * Registers resources on the platform MBean server in model MBeans with empty info.
 */
package org.ow2.jonas.stubs;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.management.modelmbean.RequiredModelMBean;

import org.ow2.jonas.jmx.JmxService;

/**
 * Stand-in for the server's JMX service, over the platform MBean server.
 */
public class PlatformJmxService implements JmxService {

    public void registerModelMBean(Object resource, String name) throws Exception {
        RequiredModelMBean mbean = new RequiredModelMBean();
        mbean.setManagedResource(resource, "ObjectReference");
        ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, new ObjectName(name));
    }

    public void unregisterModelMBean(ObjectName name) throws Exception {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    }
}
