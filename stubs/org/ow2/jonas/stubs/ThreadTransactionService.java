package org.ow2.jonas.stubs;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.ow2.jonas.tm.TransactionService;

/**
 * Stand-in for the server's transaction service: it keeps which Xid each thread is attached to,
 * and refuses a Xid that another thread holds. It runs no transaction, so the timeout is unused.
 */
public class ThreadTransactionService implements TransactionService {

    private final Map<Xid, Thread> holders = new HashMap<Xid, Thread>();

    public synchronized void attachTransaction(Xid xid, long timeout) throws XAException {
        Thread holder = holders.get(xid);
        if (holder != null && holder != Thread.currentThread()) {
            throw new XAException(XAException.XAER_DUPID);
        }
        holders.put(xid, Thread.currentThread());
    }

    public synchronized void detachTransaction() {
        holders.values().remove(Thread.currentThread());
    }
}
