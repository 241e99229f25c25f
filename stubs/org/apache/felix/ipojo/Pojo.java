package org.apache.felix.ipojo;

/**
 * Stand-in for the component container's Pojo interface: an object that the container manages.
 */
public interface Pojo {

    ComponentInstance getComponentInstance();
}
