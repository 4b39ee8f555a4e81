/*
 * Carries the full state of one request and its transaction: the chduSn it belongs to, the request
 * type and text, a message UUID, the transaction ID with its status and counter, origin, retry and
 * next transaction IDs, the QR code, a paragon copy as bytes, an unsend report, a receipt number
 * and a creation date. The constructor fills all fifteen fields and each has a getter and setter,
 * so an object can be built once and then updated field by field. The linked IDs are plain strings
 * that nothing here looks up, while TransactionStatusChain links whole objects instead. equals
 * treats two objects as equal only when all fifteen fields match.
 */
package sk.renbelix.ekasask.db;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.chdu.SfsDataRequest;
import sk.renbelix.ekasask.utils.Utility;

public class TransactionStatus {
    private String chduSn;
    private SfsDataRequest.RequestType requestType; // Request type
    private UUID messageUuid; // Message UUID
    /**
     * Held as a plain String here, whereas TransactionInfo wraps its ID in Transaction.ID.
     */
    private String transactionId; // Transaction ID (alphanumeric)
    private int status; // Transaction status
    private String retryTransactionId; // Retry Transaction ID
    private String nextTransactionId;
    private String originTransactionId;
    private String qrCode; // QR Code (alphanumeric)
    /**
     * The array given to the constructor or setter is stored by reference and the getter hands
     * back that same array, so changes a caller makes to its bytes show up here.
     */
    private byte[] paragonCopy; // Paragon copy
    private String unsendReport; // Unsend report
    /**
     * Date is mutable and is also kept by reference, so altering the passed Date object later
     * alters this value.
     */
    private Date creationDate; // Creation date
    private String receiptNumber;
    private String request;
    private int counter;

    /**
     * Parameter order does not follow field order: request comes third, right after requestType,
     * and originTransactionId precedes retryTransactionId and nextTransactionId. Many neighbouring
     * parameters are Strings, so a swap still compiles; check the order when adding or moving an
     * argument.
     */
    public TransactionStatus(String chduSn, SfsDataRequest.RequestType requestType, String request, UUID messageUuid, String transactionId, int status, String originTransactionId, String retryTransactionId, String nextTransactionId, String qrCode, byte[] paragonCopy, String unsendReport, Date creationDate, String receiptNumber, int counter) {
        this.chduSn = chduSn;
        this.requestType = requestType;
        this.messageUuid = messageUuid;
        this.transactionId = transactionId;
        this.status = status;
        this.originTransactionId = originTransactionId;
        this.retryTransactionId = retryTransactionId;
        this.nextTransactionId = nextTransactionId;
        this.qrCode = qrCode;
        this.paragonCopy = paragonCopy;
        this.unsendReport = unsendReport;
        this.creationDate = creationDate;
        this.receiptNumber = receiptNumber;
        this.request = request;
        this.counter = counter;
    }

    public UUID getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(UUID messageUuid) {
        this.messageUuid = messageUuid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOriginTransactionId() {
        return originTransactionId;
    }

    public void setOriginTransactionId(String originTransactionId) {
        this.originTransactionId = originTransactionId;
    }

    public String getRetryTransactionId() {
        return retryTransactionId;
    }

    public void setRetryTransactionId(String retryTransactionId) {
        this.retryTransactionId = retryTransactionId;
    }

    public String getNextTransactionId() {
        return nextTransactionId;
    }

    public void setNextTransactionId(String nextTransactionId) {
        this.nextTransactionId = nextTransactionId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public byte[] getParagonCopy() {
        return paragonCopy;
    }

    public void setParagonCopy(byte[] paragonCopy) {
        this.paragonCopy = paragonCopy;
    }

    public String getUnsendReport() {
        return unsendReport;
    }

    public void setUnsendReport(String unsendReport) {
        this.unsendReport = unsendReport;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date createDate) {
        this.creationDate = createDate;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public SfsDataRequest.RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(SfsDataRequest.RequestType requestType) {
        this.requestType = requestType;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getChduSn() {
        return chduSn;
    }

    public void setChduSn(String chduSn) {
        this.chduSn = chduSn;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null) {
            return false;
        }

        // Exact class test: a subclass instance is never equal to a TransactionStatus, even with
        // the same field values.
        if(getClass() != o.getClass()) {
            return false;
        }

        TransactionStatus obj = (TransactionStatus) o;

        // Every field takes part, including counter and the request text, so two records of the
        // same transaction differ as soon as any single field, such as the counter, differs.
        if (Utility.equals(nextTransactionId, obj.nextTransactionId) &&
        Utility.equals(chduSn, obj.chduSn) &&
        Utility.equals(retryTransactionId, obj.retryTransactionId) &&
        Utility.equals(originTransactionId, obj.originTransactionId) &&
        Utility.equals(status, obj.status) &&
        Utility.equals(transactionId, obj.transactionId) &&
        Utility.equals(messageUuid, obj.messageUuid) &&
        Utility.equals(qrCode, obj.qrCode) &&
        Utility.equals(paragonCopy, obj.paragonCopy) &&
        Utility.equals(unsendReport, obj.unsendReport) &&
        Utility.equals(creationDate, obj.creationDate) &&
        Utility.equals(receiptNumber, obj.receiptNumber) &&
        Utility.equals(requestType, obj.requestType) &&
        Utility.equals(request, obj.request) &&
        Utility.equals(counter, obj.counter)) {
            return true;
        }
        return false;
    }
}
