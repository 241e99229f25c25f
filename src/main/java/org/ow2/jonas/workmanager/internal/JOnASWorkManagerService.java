/*
 * Runs the work manager service: it holds pool sizes, a thread waiting time, and references to a
 * transaction service and a JMX service, and uses them to build a JWorkManager in doStart and
 * register it as a model MBean. doStop stops that manager's threads and unregisters the MBean.
 * Every field is read and written through a private getter/setter pair. The pair uses the plain
 * field unless setInstanceManager found the field's name among the iPOJO InstanceManager's
 * registered fields; in that case it goes through getterCallback and setterCallback instead.
 * Methods wrap their body in entryCallback/exitCallback when their key is among the registered
 * methods. The settings are read only when doStart builds the work manager.
 */
package org.ow2.jonas.workmanager.internal;

import java.util.Set;

import javax.management.ObjectName;
import javax.resource.spi.work.WorkManager;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.lib.service.AbsServiceImpl;
import org.ow2.jonas.lib.util.JonasObjectName;
import org.ow2.jonas.lib.util.Log;
import org.ow2.jonas.service.ServiceException;
import org.ow2.jonas.tm.TransactionService;
import org.ow2.jonas.workmanager.WorkManagerService;

/**
 * Implements Pojo so the component framework can get back the InstanceManager that drives this
 * object through getComponentInstance.
 */
public class JOnASWorkManagerService extends AbsServiceImpl implements WorkManagerService, Pojo {

    /**
     * Set first in the constructor and never replaced; every delegated field access and every
     * method callback goes through it.
     */
    private InstanceManager __IM;

    /**
     * Default value for minimum number of work threads.
     */
    private final static int MIN_WORK_THREADS_DEFAULT = 3;

    /**
     * Default value for maximum number of work threads.
     */
    private final static int MAX_WORK_THREADS_DEFAULT = 80;

    /**
     * True when the InstanceManager registered "threadWaitingTime". The plain threadWaitingTime
     * field is then bypassed for both reads and writes.
     */
    private boolean threadWaitingTimeInjected;

    private long threadWaitingTime;

    /**
     * Thread waiting time before deletion.
     */
    private long getThreadWaitingTime() {
        // With no registration this returns the local field, so after construction it yields the
        // default 60 unless setThreadwaittimeout changed it.
        if (!threadWaitingTimeInjected) {
            return threadWaitingTime;
        } else {
            // The manager is expected to hold a Long for this name, matching the Long boxed by the
            // setter below; another type would fail the cast.
            return ((Long) __IM.getterCallback("threadWaitingTime")).longValue();
        }
    }

    /**
     * Thread waiting time before deletion.
     */
    private void setThreadWaitingTime(long param) {
        if (!threadWaitingTimeInjected) {
            this.threadWaitingTime = param;
        } else {
            __IM.setterCallback("threadWaitingTime", new Long(param));
        }
    }

    /**
     * Default thread waiting time.
     */
    private final static int THREAD_WAIT_TIMEOUT_DEFAULT = 60;

    /**
     * Same pattern as threadWaitingTime: when true, maxPoolSize values live only in the
     * InstanceManager.
     */
    private boolean maxPoolSizeInjected;

    private int maxPoolSize;

    /**
     * Max size of the pool
     */
    private int getMaxPoolSize() {
        // Returns the plain field, which is 80 by default, unless the manager owns the value.
        if (!maxPoolSizeInjected) {
            return maxPoolSize;
        } else {
            return ((Integer) __IM.getterCallback("maxPoolSize")).intValue();
        }
    }

    /**
     * Max size of the pool
     */
    private void setMaxPoolSize(int param) {
        if (!maxPoolSizeInjected) {
            this.maxPoolSize = param;
        } else {
            __IM.setterCallback("maxPoolSize", new Integer(param));
        }
    }

    /**
     * When true, the JMX service reference is stored in the InstanceManager rather than in
     * jmxService.
     */
    private boolean jmxServiceInjected;

    private JmxService jmxService;

    /**
     * Used to register the work manager MBean in JMX
     */
    private JmxService getJmxService() {
        // May return null if no JMX service has been set. checkRequirements and doStop both test
        // for that.
        if (!jmxServiceInjected) {
            return jmxService;
        } else {
            return (JmxService) __IM.getterCallback("jmxService");
        }
    }

    /**
     * Used to register the work manager MBean in JMX
     */
    private void setJmxServiceField(JmxService param) {
        if (!jmxServiceInjected) {
            this.jmxService = param;
        } else {

            __IM.setterCallback("jmxService", param);
        }
    }

    /**
     * When true, minPoolSize values are kept by the InstanceManager.
     */
    private boolean minPoolSizeInjected;

    private int minPoolSize;

    /**
     * Min size of the thread pool
     */
    private int getMinPoolSize() {
        if (!minPoolSizeInjected) {
            return minPoolSize;
        } else {
            return ((Integer) __IM.getterCallback("minPoolSize")).intValue();
        }
    }

    /**
     * Min size of the thread pool
     */
    private void setMinPoolSize(int param) {
        if (!minPoolSizeInjected) {
            this.minPoolSize = param;
        } else {
            __IM.setterCallback("minPoolSize", new Integer(param));
        }
    }

    /**
     * setInstanceManager must run first, because it fills in the injected flags and initCallback
     * that every later setter and check consults. The defaults then go through the setters, so a
     * registered field gets its default pushed into the manager.
     */
    public JOnASWorkManagerService(InstanceManager _IM) {
        //Inject dependencies;
        setInstanceManager(_IM);
        // initCallback is only ever set inside setInstanceManager, which is why it is called on
        // the line above.
        if (initCallback) {
            __IM.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        }
        //Inject Own Field
        setWorkManager(null);
        setMinPoolSize(MIN_WORK_THREADS_DEFAULT);
        setMaxPoolSize(MAX_WORK_THREADS_DEFAULT);
        // The int constant 60 is widened to long to match the field type.
        setThreadWaitingTime(THREAD_WAIT_TIMEOUT_DEFAULT);
        if (initCallback) {
            __IM.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", null);
        }
    }

    /**
     * When true, the JWorkManager reference is held by the InstanceManager.
     */
    private boolean workManagerInjected;

    private JWorkManager workManager;

    /**
     * Private reader returning the concrete JWorkManager. The public getWorkManager exposes the
     * same object typed as the WorkManager interface.
     */
    private JWorkManager getWorkManagerField() {
        if (!workManagerInjected) {
            return workManager;
        } else {
            return (JWorkManager) __IM.getterCallback("workManager");
        }
    }

    /**
     * Called with null from the constructor and doStop, and with a fresh JWorkManager from
     * doStart, so the field is non-null only between a start and the following stop.
     */
    private void setWorkManager(JWorkManager param) {
        if (!workManagerInjected) {
            this.workManager = param;
        } else {

            __IM.setterCallback("workManager", param);
        }
    }

    private boolean transactionServiceInjected;

    private TransactionService transactionService;

    /**
     * TransactionService
     */
    private TransactionService getTransactionService() {
        if (!transactionServiceInjected) {
            return transactionService;
        } else {
            return (TransactionService) __IM.getterCallback("transactionService");
        }
    }

    /**
     * TransactionService
     */
    private void setTransactionServiceField(TransactionService param) {
        if (!transactionServiceInjected) {
            this.transactionService = param;
        } else {

            __IM.setterCallback("transactionService", param);
        }
    }

    // ------------------------------------
    // Service implementation
    // ------------------------------------
    private boolean checkRequirementsCallback;

    /**
     * Checks the transaction service before the JMX service; both are needed by doStart.
     */
    public void checkRequirements() throws ServiceException {
        if (checkRequirementsCallback) {
            __IM.entryCallback("checkRequirements");
        }
        if (getTransactionService() == null) {
            // Class.toString on an interface gives text such as "Missing reference on interface
            // org.ow2.jonas.tm.TransactionService".
            throwRequirementException("Missing reference on " + TransactionService.class);
        }
        if (getJmxService() == null) {
            throwRequirementException("Missing reference on " + JmxService.class);
        }
        if (checkRequirementsCallback) {
            __IM.exitCallback("checkRequirements", null);
        }
    }

    private boolean setThreadWaitTimeoutCallback;

    /**
     * {@inheritDoc}
     */
    public void setThreadwaittimeout(long to) {
        if (setThreadWaitTimeoutCallback) {
            __IM.entryCallback("setThreadwaittimeoutlong");
        }
        // The value is stored without any range check and is only used when doStart next builds a
        // work manager.
        setThreadWaitingTime(to);
        if (setThreadWaitTimeoutCallback) {
            __IM.exitCallback("setThreadwaittimeoutlong", null);
        }
    }

    private boolean setMinWorkThreadsCallback;

    /**
     * {@inheritDoc}
     */
    public void setMinworkthreads(int minwt) {
        if (setMinWorkThreadsCallback) {
            __IM.entryCallback("setMinworkthreadsint");
        }
        // Nothing here compares the new minimum with the current maximum; both are passed as they
        // are to JWorkManager in doStart.
        setMinPoolSize(minwt);
        if (setMinWorkThreadsCallback) {
            __IM.exitCallback("setMinworkthreadsint", null);
        }
    }

    private boolean setMaxWorkThreadsCallback;

    /**
     * {@inheritDoc}
     */
    public void setMaxworkthreads(int maxwt) {
        if (setMaxWorkThreadsCallback) {
            __IM.entryCallback("setMaxworkthreadsint");
        }
        setMaxPoolSize(maxwt);
        if (setMaxWorkThreadsCallback) {
            __IM.exitCallback("setMaxworkthreadsint", null);
        }
    }

    private boolean doStartCallback;

    /**
     * Start the service.
     *
     * @throws ServiceException If the service cannot be started correctly
     */
    protected void doStart() throws ServiceException {
        // With the defaults and no setter calls, the work manager is built as (3, 80,
        // transactionService, 60).
        if (doStartCallback) {
            __IM.entryCallback("doStart");
        }
        // Create the work manager used by this service
        setWorkManager(new JWorkManager(getMinPoolSize(), getMaxPoolSize(), getTransactionService(),
                getThreadWaitingTime()));
        // Register the work manager in JMX
        registerWorkManagerMBean(getDomainName(), getWorkManagerField());

        // End of startup of the service
        logger.log(BasicLevel.INFO, "WorkManager Service started.");
        // The exit callback is reached even when MBean registration failed, because
        // registerWorkManagerMBean catches its own exceptions.
        if (doStartCallback) {
            __IM.exitCallback("doStart", null);
        }
    }

    private boolean doStopCallback;

    /**
     * Stop the service.
     *
     * @throws ServiceException If the service cannot be stopped correctly
     */
    protected void doStop() throws ServiceException {
        // Steps run in order: stop the manager's threads, drop the reference so getWorkManager
        // returns null, then unregister the MBean.
        if (doStopCallback) {
            __IM.entryCallback("doStop");
        }

        // Stop the threads used by the work manager
        getWorkManagerField().stopThreads();

        // Remove the reference to the work manager
        setWorkManager(null);

        // Remove the work manager MBeans if jmxService exists
        if (getJmxService() != null) {
            // The same domain name used in doStart rebuilds the same ObjectName, so the
            // unregistered MBean matches the registered one as long as getDomainName returns the
            // same value.
            unregisterWorkManagerMBean(getDomainName());
        }

        // End of stopping of the service
        logger.log(BasicLevel.INFO, "WorkManager Service stopped.");
        if (doStopCallback) {
            __IM.exitCallback("doStop", null);
        }
    }

    private boolean getWorkManagerCallback;

    /**
     * Return the instance that stores the JOnAS work manager.
     *
     * @return The JOnAS work manager
     */
    public WorkManager getWorkManager() {
        // Returns null before the first doStart and after doStop. The exit callback is handed the
        // returned value.
        if (getWorkManagerCallback) {
            __IM.entryCallback("getWorkManager");
        }
        // Return the field storing the work manager
        WorkManager res_ = getWorkManagerField();
        if (getWorkManagerCallback) {
            __IM.exitCallback("getWorkManager", res_);
        }
        return res_;
    }

    private boolean registerWorkManagerMBeanCallback;

    /**
     * Register the work manager mbeans in JMX.
     *
     * @param domainName Domain Name prefix
     * @param workmgr Work manager
     */
    private void registerWorkManagerMBean(String domainName, JWorkManager workmgr) {
        // Builds the MBean name from the domain name and registers the JWorkManager as a model
        // MBean under its string form.
        if (registerWorkManagerMBeanCallback) {
            __IM.entryCallback("registerWorkManagerMBeanjava_lang_Stringorg_ow2_jonas_workmanager_internal_JWorkManager");
        }
        // Create the object name used to register the work manager MBean
        ObjectName workManagerObjectName = JonasObjectName.workManager(domainName);
        // Register the work manager MBean
        try {
            // Any exception is caught and logged at WARN, so a registration failure never aborts
            // doStart.
            getJmxService().registerModelMBean(workmgr, workManagerObjectName.toString());
        } catch (Exception e) {
            // Error during work manager MBean registration
            logger.log(BasicLevel.WARN, "Could not register WorkManager MBean", e);
        }
        if (registerWorkManagerMBeanCallback) {
            __IM.exitCallback("registerWorkManagerMBeanjava_lang_Stringorg_ow2_jonas_workmanager_internal_JWorkManager", null);
        }
    }

    private boolean unregisterWorkManagerMBeanCallback;

    /**
     * Un-register the work manager mbeans from JMX.
     *
     * @param domainName Domain Name prefix
     */
    private void unregisterWorkManagerMBean(String domainName) {
        if (unregisterWorkManagerMBeanCallback) {
            __IM.entryCallback("unregisterWorkManagerMBeanjava_lang_String");
        }
        // Create the object name used to register the work manager MBean
        ObjectName workManagerObjectName = JonasObjectName.workManager(domainName);
        // Unregister the work manager MBean
        try {
            // The ObjectName itself is passed here, whereas registration used its toString form.
            // Failures are logged at WARN and do not stop doStop from finishing.
            getJmxService().unregisterModelMBean(workManagerObjectName);
        } catch (Exception e) {
            logger.log(BasicLevel.WARN, "Could not unregister WorkManager MBean", e);
        }
        if (unregisterWorkManagerMBeanCallback) {
            __IM.exitCallback("unregisterWorkManagerMBeanjava_lang_String", null);
        }
    }

    private boolean setJmxServiceCallback;

    /**
     * Public setter used to hand in the JMX service reference; it stores through
     * setJmxServiceField so the injected/plain choice is respected.
     */
    public void setJmxService(JmxService jmxServiceRef) {
        if (setJmxServiceCallback) {
            __IM.entryCallback("setJmxServiceorg_ow2_jonas_jmx_JmxService");
        }
        setJmxServiceField(jmxServiceRef);
        if (setJmxServiceCallback) {
            __IM.exitCallback("setJmxServiceorg_ow2_jonas_jmx_JmxService", null);
        }
    }

    private boolean setTransactionServiceCallback;

    /**
     * Set a reference to Transaction Service.
     *
     * @param transactionServiceRef Transaction Service reference.
     */
    public void setTransactionService(TransactionService transactionServiceRef) {
        if (setTransactionServiceCallback) {
            __IM.entryCallback("setTransactionServiceorg_ow2_jonas_tm_TransactionService");
        }
        setTransactionServiceField(transactionServiceRef);
        if (setTransactionServiceCallback) {
            __IM.exitCallback("setTransactionServiceorg_ow2_jonas_tm_TransactionService", null);
        }
    }

    private boolean initCallback;

    private boolean maxWorkThreadsDefaultInjected;

    private boolean minWorkThreadsDefaultInjected;

    private boolean threadWaitTimeoutDefaultInjected;

    /**
     * Flags only ever change from false to true here. A null set from the manager leaves every
     * flag false, so all fields stay plain and no callbacks fire.
     */
    private void setInstanceManager(final InstanceManager __IM) {
        this.__IM = __IM;
        // Field names are matched by exact string, so each name must equal the key used in the
        // matching getterCallback/setterCallback calls.
        Set registred = __IM.getRegistredFields();
        if (registred != null) {
            if (registred.contains("transactionService")) {
                transactionServiceInjected = true;
            }
            if (registred.contains("MAX_WORK_THREADS_DEFAULT")) {
                maxWorkThreadsDefaultInjected = true;
            }
            if (registred.contains("MIN_WORK_THREADS_DEFAULT")) {
                minWorkThreadsDefaultInjected = true;
            }
            if (registred.contains("threadWaitingTime")) {
                threadWaitingTimeInjected = true;
            }
            if (registred.contains("maxPoolSize")) {
                maxPoolSizeInjected = true;
            }
            if (registred.contains("workManager")) {
                workManagerInjected = true;
            }
            if (registred.contains("logger")) {
                loggerInjected = true;
            }
            if (registred.contains("jmxService")) {
                jmxServiceInjected = true;
            }
            if (registred.contains("minPoolSize")) {
                minPoolSizeInjected = true;
            }
            if (registred.contains("THREAD_WAIT_TIMEOUT_DEFAULT")) {
                threadWaitTimeoutDefaultInjected = true;
            }
        }
        // Method keys join the method name with its parameter types, dots replaced by underscores,
        // for example "setThreadwaittimeoutlong". They must equal the strings passed to
        // entryCallback and exitCallback.
        Set methods = __IM.getRegistredMethods();
        if (methods != null) {
            if (methods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                initCallback = true;
            }
            if (methods.contains("checkRequirements")) {
                checkRequirementsCallback = true;
            }
            if (methods.contains("setThreadwaittimeoutlong")) {
                setThreadWaitTimeoutCallback = true;
            }
            if (methods.contains("setMinworkthreadsint")) {
                setMinWorkThreadsCallback = true;
            }
            if (methods.contains("setMaxworkthreadsint")) {
                setMaxWorkThreadsCallback = true;
            }
            if (methods.contains("doStart")) {
                doStartCallback = true;
            }
            if (methods.contains("doStop")) {
                doStopCallback = true;
            }
            if (methods.contains("getWorkManager")) {
                getWorkManagerCallback = true;
            }
            if (methods.contains("registerWorkManagerMBeanjava_lang_Stringorg_ow2_jonas_workmanager_internal_JWorkManager")) {
                registerWorkManagerMBeanCallback = true;
            }
            if (methods.contains("unregisterWorkManagerMBeanjava_lang_String")) {
                unregisterWorkManagerMBeanCallback = true;
            }
            if (methods.contains("setJmxServiceorg_ow2_jonas_jmx_JmxService")) {
                setJmxServiceCallback = true;
            }
            if (methods.contains("setTransactionServiceorg_ow2_jonas_tm_TransactionService")) {
                setTransactionServiceCallback = true;
            }
        }
    }

    /**
     * Returns the InstanceManager given to the constructor, which serves as this object's
     * ComponentInstance.
     */
    public ComponentInstance getComponentInstance() {
        return __IM;
    }

    /**
     * Static, so every instance of this service shares one logger in the "org.ow2.jonas.lib.work"
     * category. It is read directly rather than through the InstanceManager.
     */
    private static Logger logger = Log.getLogger("org.ow2.jonas.lib.work");
    private boolean loggerInjected;

}
