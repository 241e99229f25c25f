package org.ow2.jonas.workmanager;

import javax.resource.spi.work.WorkManager;

/**
 * The work manager service: the pool settings, read at the next start, and the work manager.
 */
public interface WorkManagerService {

    /**
     * @param to Seconds that a thread above the minimum waits for Work before it ends
     */
    void setThreadwaittimeout(long to);

    /**
     * @param minwt Minimum number of work threads
     */
    void setMinworkthreads(int minwt);

    /**
     * @param maxwt Maximum number of work threads
     */
    void setMaxworkthreads(int maxwt);

    /**
     * @return The work manager, or null while the service is stopped
     */
    WorkManager getWorkManager();
}
