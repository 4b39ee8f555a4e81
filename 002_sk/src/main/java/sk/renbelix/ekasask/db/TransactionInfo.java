/*
 * Holds one transaction's record in memory: a quick flag, the ID wrapped as Transaction.ID, an
 * integer status, a retry ID, a one-character type, a pcd string and the TransactionStatus tied to
 * it. Every field has a getter, but only the ID, status, retry ID and TransactionStatus have
 * setters; quick, type and pcd are set once by the constructor. equals counts two records as equal
 * only when all seven fields match through Utility.equals, including the nested TransactionStatus.
 */
package sk.renbelix.ekasask.db;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.ekasask.utils.Utility;

public class TransactionInfo {
    private boolean quick;
    private Transaction.ID transactionId;
    private String retryTransactionId;
    private char type;
    private String pcd;
    private int status;
    /**
     * Kept apart from the int status above; changing either one leaves the other as it was.
     */
    private TransactionStatus transactionStatus;

    /**
     * Arguments come in a different order than the fields, with status before retryTransactionId;
     * the plain ID string is wrapped into a new Transaction.ID here, while setTransactionId takes
     * one already built.
     */
    public TransactionInfo(boolean quick, String transactionId, int status, String retryTransactionId, char type, String pcd, TransactionStatus transactionStatus) {
        this.quick = quick;
        this.transactionId = new Transaction.ID(transactionId);
        this.status = status;
        this.retryTransactionId = retryTransactionId;
        this.transactionStatus = transactionStatus;
        this.type = type;
        this.pcd = pcd;
    }

    public Transaction.ID getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Transaction.ID transactionId) {
        this.transactionId = transactionId;
    }

    public String getRetryTransactionId() {
        return retryTransactionId;
    }

    public void setRetryTransactionId(String retryTransactionId) {
        this.retryTransactionId = retryTransactionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public char getType() {
        return type;
    }

    public String getPcd() {
        return pcd;
    }

    public boolean isQuick() {
        return quick;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null) {
            return false;
        }

        // Exact class match, so an instance of a subclass never equals a plain TransactionInfo.
        if(getClass() != o.getClass()) {
            return false;
        }

        TransactionInfo obj = (TransactionInfo)o;

        if (Utility.equals(transactionId, obj.transactionId) &&
                Utility.equals(quick, obj.quick) &&
                Utility.equals(status, obj.status) &&
                Utility.equals(pcd, obj.pcd) &&
                Utility.equals(type, obj.type) &&
                Utility.equals(retryTransactionId, obj.retryTransactionId) &&
                Utility.equals(transactionStatus, obj.transactionStatus)) {
            return true;
        }
        return false;
    }
}
