package org.ow2.jonas.tm;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The server's transaction service.
 */
public interface TransactionService {

    /**
     * Attaches the calling thread to the transaction xid.
     *
     * @param timeout Transaction timeout in seconds
     * @throws XAException If the thread can't be attached to it
     */
    void attachTransaction(Xid xid, long timeout) throws XAException;

    /**
     * Detaches the calling thread from its transaction.
     */
    void detachTransaction();
}
