package org.ow2.jonas.workmanager.internal;

import java.util.LinkedList;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.xa.Xid;

import org.ow2.jonas.tm.TransactionService;

/**
 * The work manager: a pool of at least minPoolSize threads, growing to maxPoolSize while Work
 * waits, that runs the Work of resource adapters.
 */
public class JWorkManager implements WorkManager {

    /**
     * The states of a Work: waiting for a thread, started, then completed or rejected.
     */
    private static final int WAITING = 0, STARTED = 1, DONE = 2;

    /**
     * Work accepted and not yet taken by a thread, oldest first.
     */
    private final LinkedList<Job> queue = new LinkedList<Job>();

    private final int minPoolSize;

    private final int maxPoolSize;

    private final TransactionService transactionService;

    /**
     * Seconds that a thread above the minimum waits for Work before it ends.
     */
    private final long threadWaitTimeout;

    private int poolSize;

    private int idleThreads;

    private int threadNumber;

    private boolean stopped;

    public JWorkManager(int minPoolSize, int maxPoolSize, TransactionService transactionService, long threadWaitTimeout) {
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.transactionService = transactionService;
        this.threadWaitTimeout = threadWaitTimeout;
        synchronized (this) {
            while (poolSize < minPoolSize) {
                addThread();
            }
        }
    }

    public void doWork(Work work) throws WorkException {
        doWork(work, INDEFINITE, null, null);
    }

    public void doWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        Job job = submit(work, startTimeout, ctx, listener, DONE);
        if (job.exception != null) {
            throw job.exception;
        }
    }

    public long startWork(Work work) throws WorkException {
        return startWork(work, INDEFINITE, null, null);
    }

    public long startWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        return submit(work, startTimeout, ctx, listener, STARTED).startDuration;
    }

    public void scheduleWork(Work work) throws WorkException {
        scheduleWork(work, INDEFINITE, null, null);
    }

    public void scheduleWork(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) throws WorkException {
        submit(work, startTimeout, ctx, listener, WAITING);
    }

    /**
     * Ends the pool: running Work finishes, waiting Work is rejected, and so is Work offered after.
     */
    public synchronized void stopThreads() {
        stopped = true;
        while (!queue.isEmpty()) {
            end(queue.poll(), new WorkRejectedException("Work manager stopped"));
        }
        notifyAll();
    }

    /**
     * Queues the Work, then waits until it has reached the given state.
     *
     * @throws WorkRejectedException If the Work is rejected
     */
    private synchronized Job submit(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener, int waitFor)
            throws WorkException {
        Job job = new Job(work, startTimeout, ctx, listener == null ? new WorkAdapter() : listener);
        job.listener.workAccepted(job.event(WorkEvent.WORK_ACCEPTED, null));
        if (stopped) {
            end(job, new WorkRejectedException("Work manager stopped"));
        } else {
            queue.add(job);
            if (idleThreads < queue.size() && poolSize < maxPoolSize) {
                addThread();
            }
            notifyAll();
        }
        try {
            while (job.state < waitFor) {
                long left = job.timeLeft();
                if (job.state == WAITING && left <= 0) {
                    queue.remove(job);
                    end(job, timedOut());
                } else {
                    wait(job.state == WAITING ? left : 0);
                }
            }
        } catch (InterruptedException e) {
            throw new WorkException(e);
        }
        if (job.exception instanceof WorkRejectedException) {
            throw job.exception;
        }
        return job;
    }

    private void addThread() {
        poolSize++;
        new Thread(() -> {
            for (Job job = take(); job != null; job = take()) {
                job.run();
            }
        }, "JWorkManager-" + ++threadNumber).start();
    }

    /**
     * Gives a pool thread its next Work, or null when the thread ends: at stop, or above the minimum
     * once it has waited threadWaitTimeout seconds for Work.
     */
    private synchronized Job take() {
        long end = System.currentTimeMillis() + threadWaitTimeout * 1000;
        while (!stopped) {
            Job job = queue.poll();
            if (job != null && job.timeLeft() < 0) {
                end(job, timedOut());
            } else if (job != null) {
                job.state = STARTED;
                job.startDuration = System.currentTimeMillis() - job.accepted;
                notifyAll();
                return job;
            } else {
                long left = end - System.currentTimeMillis();
                if (poolSize > minPoolSize && left <= 0) {
                    break;
                }
                idleThreads++;
                try {
                    wait(poolSize > minPoolSize ? left : 0);
                } catch (InterruptedException e) {
                    break;
                } finally {
                    idleThreads--;
                }
            }
        }
        poolSize--;
        return null;
    }

    private static WorkRejectedException timedOut() {
        return new WorkRejectedException("Work not started within its start timeout", WorkException.START_TIMED_OUT);
    }

    /**
     * Marks the Work completed, or rejected when the exception says so, and wakes who waits for it.
     */
    private synchronized void end(Job job, WorkException exception) {
        job.exception = exception;
        job.state = DONE;
        if (exception instanceof WorkRejectedException) {
            job.listener.workRejected(job.event(WorkEvent.WORK_REJECTED, exception));
        }
        notifyAll();
    }

    /**
     * A Work with what it runs in, and how far it has come.
     */
    private class Job {

        private final Work work;

        private final long startTimeout;

        private final ExecutionContext ctx;

        private final WorkListener listener;

        private final long accepted = System.currentTimeMillis();

        private int state = WAITING;

        private long startDuration;

        private WorkException exception;

        Job(Work work, long startTimeout, ExecutionContext ctx, WorkListener listener) {
            this.work = work;
            this.startTimeout = startTimeout;
            this.ctx = ctx;
            this.listener = listener;
        }

        long timeLeft() {
            return startTimeout == INDEFINITE ? Long.MAX_VALUE : accepted + startTimeout - System.currentTimeMillis();
        }

        WorkEvent event(int type, WorkException e) {
            return new WorkEvent(JWorkManager.this, type, work, e, startDuration);
        }

        /**
         * Runs the Work in a pool thread, in the transaction that its context names.
         */
        void run() {
            listener.workStarted(event(WorkEvent.WORK_STARTED, null));
            WorkException error = null;
            Xid xid = ctx == null ? null : ctx.getXid();
            if (xid != null) {
                try {
                    transactionService.attachTransaction(xid, ctx.getTransactionTimeout());
                } catch (Exception e) {
                    error = new WorkCompletedException(e.toString(), WorkException.TX_RECREATE_FAILED);
                }
            }
            if (error == null) {
                try {
                    work.run();
                } catch (Throwable t) {
                    error = new WorkCompletedException(t);
                } finally {
                    if (xid != null) {
                        transactionService.detachTransaction();
                    }
                }
            }
            listener.workCompleted(event(WorkEvent.WORK_COMPLETED, error));
            end(this, error);
        }
    }
}
