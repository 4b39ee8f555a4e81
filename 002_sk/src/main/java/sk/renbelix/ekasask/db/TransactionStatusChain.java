/*
 * Links TransactionStatus objects into a doubly linked list. A new node starts unlinked and each
 * setter changes only one side of a link, so callers must set both next and prev to keep the two
 * directions in agreement; the first, last and toArray lookups follow these links.
 */
package sk.renbelix.ekasask.db;

import java.util.ArrayList;
import java.util.List;

public class TransactionStatusChain {
    private TransactionStatus tStatus;
    private TransactionStatusChain tStatusPrev;
    private TransactionStatusChain tStatusNext;

    public TransactionStatusChain(TransactionStatus tStatus) {
        tStatusPrev = null;
        tStatusNext = null;
        this.tStatus = tStatus;
    }

    public TransactionStatus getTransactionStatus() {
        return tStatus;
    }

    /**
     * Only this node's forward link changes; the target's back link must be set separately with
     * setPrevTransactionStatus.
     */
    public void setNextTransactionStatus(TransactionStatusChain tStatusNext) {
        this.tStatusNext = tStatusNext;
    }

    public TransactionStatusChain getNextTransactionStatus() {
        return tStatusNext;
    }

    public void setPrevTransactionStatus(TransactionStatusChain tStatusPrev) {
        this.tStatusPrev = tStatusPrev;
    }

    public TransactionStatusChain getPrevTransactionStatus() {
        return tStatusPrev;
    }

    /**
     * Recurses once per earlier node, so prev links must not form a loop or the recursion never
     * ends.
     */
    public TransactionStatusChain getFirstTransactionStatus() {
        if (tStatusPrev == null) {
            return this;
        }
        return tStatusPrev.getFirstTransactionStatus();
    }

    public TransactionStatusChain getLastTransactionStatus() {
        if (tStatusNext == null) {
            return this;
        }
        return tStatusNext.getLastTransactionStatus();
    }

    /**
     * For A<->B<->C, calling on B finds B is not first, so it restarts from A and walks next
     * links, giving [A, B, C]; a lone node gives a one-element array.
     */
    public TransactionStatus[] toArray() {
        if (this == getFirstTransactionStatus()) {
            List<TransactionStatus> list = new ArrayList<TransactionStatus>();
            TransactionStatusChain tmp = this;
            while(tmp != null) {
                list.add(tmp.getTransactionStatus());
                tmp = tmp.getNextTransactionStatus();
            }

            return list.toArray(new TransactionStatus[list.size()]);
        } else {
            return getFirstTransactionStatus().toArray();
        }
    }
}
