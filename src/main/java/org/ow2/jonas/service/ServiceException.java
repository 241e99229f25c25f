package org.ow2.jonas.service;

/**
 * Thrown when a service cannot start or stop.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
