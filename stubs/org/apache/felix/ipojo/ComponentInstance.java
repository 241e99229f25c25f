package org.apache.felix.ipojo;

/**
 * Stand-in for the component container's instance type.
 */
public interface ComponentInstance {
}
