/*
 * Drives a service's lifecycle for subclasses. start runs checkRequirements, then doStart, then
 * marks the service started. stop calls doStop only on a started service, so a second stop does
 * nothing.
 */
package org.ow2.jonas.lib.service;

import org.ow2.jonas.service.ServiceException;

/**
 * The lifecycle that the container drives: start() checks the requirements, then starts the
 * service; stop() stops a started service.
 */
public abstract class AbsServiceImpl {

    private String domainName;

    private boolean started;

    public void start() throws ServiceException {
        checkRequirements();
        doStart();
        // Set only after doStart returns, so a start that throws leaves the flag as it was, and a
        // following stop skips doStop on a service that never started.
        started = true;
    }

    public void stop() throws ServiceException {
        if (started) {
            doStop();
            started = false;
        }
    }

    public abstract void checkRequirements() throws ServiceException;

    protected abstract void doStart() throws ServiceException;

    protected abstract void doStop() throws ServiceException;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    protected void throwRequirementException(String message) throws ServiceException {
        throw new ServiceException(message);
    }
}
