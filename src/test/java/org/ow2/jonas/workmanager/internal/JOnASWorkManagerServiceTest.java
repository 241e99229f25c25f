/*
 * Tests the work manager service end to end. Each test builds it through start with
 * PlatformJmxService, ThreadTransactionService, the domain test and the pool settings, and the
 * After method stops it. The first group checks MBean registration, the error that names a missing
 * dependency, settings taken at restart and pool fields held by the instance manager. The second
 * checks listener events, start timeouts, transaction attach failures and stop. Task holds a pool
 * thread on a latch until the test releases it, and Events records listener calls made from pool
 * threads.
 */
package org.ow2.jonas.workmanager.internal;

import static java.util.Arrays.asList;
import static javax.resource.spi.work.WorkEvent.WORK_ACCEPTED;
import static javax.resource.spi.work.WorkEvent.WORK_COMPLETED;
import static javax.resource.spi.work.WorkEvent.WORK_REJECTED;
import static javax.resource.spi.work.WorkEvent.WORK_STARTED;
import static javax.resource.spi.work.WorkManager.INDEFINITE;
import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.xa.Xid;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.After;
import org.junit.Test;
import org.ow2.jonas.jmx.JmxService;
import org.ow2.jonas.lib.util.JonasObjectName;
import org.ow2.jonas.service.ServiceException;
import org.ow2.jonas.stubs.PlatformJmxService;
import org.ow2.jonas.stubs.ThreadTransactionService;
import org.ow2.jonas.tm.TransactionService;

public class JOnASWorkManagerServiceTest {

    private JOnASWorkManagerService service;

    @After
    public void stop() {
        // Two tests already call service.stop themselves, so this second stop must be harmless.
        service.stop();
    }

    /**
     * Creates the service as its container does, with the JMX and transaction stand-ins.
     */
    private JOnASWorkManagerService start(InstanceManager im, int min, int max, long wait) {
        service = new JOnASWorkManagerService(im);
        service.setJmxService(new PlatformJmxService());
        service.setTransactionService(new ThreadTransactionService());
        service.setDomainName("test");
        // The settings are given before start; settingsTakeEffectAtTheNextStart shows a running
        // work manager keeps the ones it started with.
        service.setMinworkthreads(min);
        service.setMaxworkthreads(max);
        service.setThreadwaittimeout(wait);
        service.start();
        return service;
    }

    private WorkManager start(int min, int max) {
        // A 60 second wait outlasts every test that uses this overload, so no pool thread above
        // the minimum ends mid-test.
        return start(new InstanceManager(null, null), min, max, 60).getWorkManager();
    }

    // The service

    @Test
    public void startRegistersTheWorkManagerThatRunsWorkAndStopRemovesIt() throws Exception {
        WorkManager wm = start(1, 2);
        // The domain set in start is test, so the MBean is expected under test:type=WorkManager.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(JonasObjectName.workManager("test")));
        Task task = new Task(0);
        wm.doWork(task);
        // JWorkManager names its threads JWorkManager-n, so this shows the Work ran on a pool
        // thread rather than the caller's.
        assertTrue(task.thread().getName().startsWith("JWorkManager-"));
        service.stop();
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(JonasObjectName.workManager("test")));
        assertNull(service.getWorkManager());
        // After stop, the idle pool thread that ran the task is expected to end; join gives it up
        // to 5 seconds.
        task.thread().join(5000);
        assertFalse(task.thread().isAlive());
    }

    @Test
    public void startNamesTheMissingService() {
        service = new JOnASWorkManagerService(new InstanceManager(null, null));
        service.setJmxService(new PlatformJmxService());
        // With no transaction service set, start fails naming TransactionService; then with it set
        // and JMX cleared, the message names JmxService.
        assertTrue(assertThrows(ServiceException.class, service::start).getMessage().contains(TransactionService.class.getName()));
        service.setTransactionService(new ThreadTransactionService());
        service.setJmxService(null);
        assertTrue(assertThrows(ServiceException.class, service::start).getMessage().contains(JmxService.class.getName()));
    }

    @Test
    public void settingsTakeEffectAtTheNextStart() throws Exception {
        WorkManager wm = start(1, 1);
        Task first = new Task(1);
        wm.startWork(first);
        service.setMaxworkthreads(2);
        service.setThreadwaittimeout(1);
        // The running manager still has one thread, busy with first, so this Work waits 100 ms,
        // times out and is rejected despite the new maximum of 2.
        assertThrows(WorkRejectedException.class, () -> wm.startWork(new Task(0), 100, null, null));
        first.release.countDown();
        service.stop();
        // This restart takes maximum 2 and a 1 second thread wait.
        service.start();
        // Two threads now; the one above the minimum of 1 ends after waiting 1 second for Work.
        first = new Task(1);
        Task second = new Task(1);
        service.getWorkManager().startWork(first);
        // first holds the only thread. submit sees 0 idle threads for 1 queued Work with pool size
        // 1 below 2, so it adds a second thread, which starts second.
        service.getWorkManager().startWork(second, 1000, null, null);
        first.release.countDown();
        second.release.countDown();
        Thread.sleep(300);
        // Both released, both threads now wait in take with a timeout, since the pool size 2
        // exceeds the minimum 1.
        assertTrue(first.thread().isAlive() && second.thread().isAlive());
        Thread.sleep(2000);
        // The first thread whose second runs out ends and drops the pool to 1. The other then
        // finds no thread above the minimum and waits without limit, so exactly one survives.
        assertTrue(first.thread().isAlive() ^ second.thread().isAlive());
    }

    @Test
    public void registeredPoolFieldsLiveInTheInstanceManager() throws Exception {
        // Naming these fields makes the instance manager store their values through
        // setterCallback. The check expects 2, 5 and 7 there, the last as a Long.
        InstanceManager im = new InstanceManager(new HashSet<String>(asList("minPoolSize", "maxPoolSize", "threadWaitingTime")), null);
        start(im, 2, 5, 7).getWorkManager().doWork(new Task(0));
        assertEquals(asList(2, 5, 7L), asList(im.getterCallback("minPoolSize"), im.getterCallback("maxPoolSize"),
                im.getterCallback("threadWaitingTime")));
    }

    // The pool's rules

    @Test
    public void theListenerHearsWhatRunThrowsAndSoDoesDoWork() throws Exception {
        Events events = new Events();
        Task task = new Task(0);
        task.failure = new IllegalStateException();
        // doWork waits until the Work is done. Job.run wraps the IllegalStateException in a
        // WorkCompletedException, which doWork rethrows.
        WorkCompletedException e = assertThrows(WorkCompletedException.class, () -> start(1, 1).doWork(task, INDEFINITE, null, events));
        assertSame(task.failure, e.getCause());
        assertEquals(asList(WORK_ACCEPTED, WORK_STARTED, WORK_COMPLETED), events.types());
        assertSame(task.failure, events.await(WORK_COMPLETED).getException().getCause());
    }

    @Test
    public void workNotStartedWithinItsStartTimeoutIsRejected() throws Exception {
        WorkManager wm = start(1, 1);
        Task busy = new Task(1);
        // busy takes the single thread, so any further Work has to wait in the queue.
        wm.startWork(busy);
        Events waited = new Events();
        // After 100 ms still waiting, submit removes the Work, marks it START_TIMED_OUT and fires
        // workRejected before rethrowing.
        WorkRejectedException e = assertThrows(WorkRejectedException.class, () -> wm.startWork(new Task(0), 100, null, waited));
        assertEquals(WorkException.START_TIMED_OUT, e.getErrorCode());
        assertEquals(asList(WORK_ACCEPTED, WORK_REJECTED), waited.types());
        Events scheduled = new Events();
        // scheduleWork returns at once. The Work is still queued when its 50 ms runs out, and only
        // when busy is released does the pool thread reject it in take.
        wm.scheduleWork(new Task(0), 50, null, scheduled);
        Thread.sleep(100);
        busy.release.countDown();
        // await polls, because the rejection happens later on the pool thread.
        assertEquals(WorkException.START_TIMED_OUT, scheduled.await(WORK_REJECTED).getException().getErrorCode());
    }

    @Test
    public void aXidThatAnotherThreadHoldsFailsTheWork() throws Exception {
        // Two threads, so holder and the second Work attach the same Xid from different threads.
        WorkManager wm = start(2, 2);
        ExecutionContext ctx = new ExecutionContext();
        // One Xid object is reused. This anonymous class keeps Object's identity equals and
        // hashCode, which ThreadTransactionService's map keys on.
        ctx.setXid(new Xid() {
            public int getFormatId() {
                return 1;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[1];
            }

            public byte[] getBranchQualifier() {
                return new byte[1];
            }
        });
        Task holder = new Task(1);
        Events held = new Events();
        wm.startWork(holder, INDEFINITE, ctx, held);
        // attachTransaction throws XAER_DUPID for the second thread; run turns that into
        // TX_RECREATE_FAILED without running the Work.
        WorkCompletedException e = assertThrows(WorkCompletedException.class, () -> wm.doWork(new Task(0), INDEFINITE, ctx, null));
        assertEquals(WorkException.TX_RECREATE_FAILED, e.getErrorCode());
        holder.release.countDown();
        // detachTransaction runs in run's finally before workCompleted, so once this event arrives
        // the Xid is free and the next doWork succeeds.
        held.await(WORK_COMPLETED);
        wm.doWork(new Task(0), INDEFINITE, ctx, null);
    }

    @Test
    public void stopLetsRunningWorkFinishAndRejectsTheRest() throws Exception {
        WorkManager wm = start(1, 1);
        Task running = new Task(1);
        Events ran = new Events();
        Events waiting = new Events();
        wm.startWork(running, INDEFINITE, null, ran);
        // The only thread is busy, so this Work stays queued until stop rejects it.
        wm.scheduleWork(new Task(0), INDEFINITE, null, waiting);
        service.stop();
        assertEquals(asList(WORK_ACCEPTED, WORK_REJECTED), waiting.types());
        assertThrows(WorkRejectedException.class, () -> wm.doWork(new Task(0)));
        running.release.countDown();
        // A null exception means the running Work completed normally despite the stop.
        assertNull(ran.await(WORK_COMPLETED).getException());
    }

    /**
     * Work that waits for its release, then throws its failure, if any.
     */
    private static class Task implements Work {

        /**
         * Counted down in run, so thread() blocks until the pool thread has recorded itself.
         */
        final CountDownLatch started = new CountDownLatch(1);

        /**
         * A count of 0 lets run pass straight through; 1 holds the thread until the test counts
         * down.
         */
        final CountDownLatch release;

        /**
         * Written on the pool thread and read on the test thread.
         */
        volatile Thread thread;

        RuntimeException failure;

        Task(int blocks) {
            release = new CountDownLatch(blocks);
        }

        Thread thread() throws InterruptedException {
            started.await();
            return thread;
        }

        public void run() {
            thread = Thread.currentThread();
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // run cannot throw a checked exception, so an interrupt becomes an unchecked one.
                throw new IllegalStateException(e);
            }
            if (failure != null) {
                throw failure;
            }
        }

        public void release() {
        }
    }

    private static class Events implements WorkListener {

        /**
         * Pool threads add events while the test thread reads them, hence a thread-safe list.
         */
        final List<WorkEvent> events = new CopyOnWriteArrayList<WorkEvent>();

        List<Integer> types() {
            return events.stream().map(WorkEvent::getType).collect(Collectors.toList());
        }

        WorkEvent await(int type) throws InterruptedException {
            // Up to 500 polls of 10 ms, about 5 seconds, before the test fails.
            for (int i = 0; i < 500; i++) {
                for (WorkEvent e : events) {
                    if (e.getType() == type) {
                        return e;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no event " + type);
        }

        public void workAccepted(WorkEvent e) {
            events.add(e);
        }

        public void workRejected(WorkEvent e) {
            events.add(e);
        }

        public void workStarted(WorkEvent e) {
            events.add(e);
        }

        public void workCompleted(WorkEvent e) {
            events.add(e);
        }
    }
}
