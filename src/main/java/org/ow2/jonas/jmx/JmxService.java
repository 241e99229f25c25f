package org.ow2.jonas.jmx;

import javax.management.ObjectName;

/**
 * The server's JMX service.
 */
public interface JmxService {

    /**
     * Registers a model MBean that manages the resource under the given object name.
     */
    void registerModelMBean(Object resource, String name) throws Exception;

    void unregisterModelMBean(ObjectName name) throws Exception;
}
