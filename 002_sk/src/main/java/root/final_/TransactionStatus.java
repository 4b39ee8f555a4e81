package root.final_;

import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.chdu.SfsDataRequest;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Class for transaction status.
 */
public final class TransactionStatus
{
	/**
	 * Constructor.
	 *
	 * @param chduSn    device serial number
	 * @param uuid      UUID of message
	 * @param tran_id   transaction ID
	 * @param tran_stat transaction status
	 * @param orig_id   origin request transaction ID
	 * @param repeat_id transaction ID of related repeat request
	 * @param next_id   transaction ID of next request, ignored
	 * @param qrcode    qr code
	 * @param copy      last paragon copy
	 * @param report    unsent report
	 * @param creation  creation date
	 * @param reference reference for customer
	 * @param type      request type
	 * @param request   XML request data
	 * @param reg_number counter
	 */
	public TransactionStatus(String chduSn, SfsDataRequest.RequestType type, String request, UUID uuid, String tran_id, int tran_stat, String orig_id, String repeat_id, String next_id, String qrcode, byte[] copy, String report, Date creation, String reference, int reg_number)
	{
		this.chduSn = chduSn;
		requestType = type;
		messageUuid = uuid;
		transactionId = tran_id;
		status = tran_stat;
		originTransactionId = orig_id;
		retryTransactionId = repeat_id;
		// next_id is ignored on purpose; the next ID is only set later through
		// setNextTransactionId.
		nextTransactionId = null;
		qrCode = qrcode;
		// The array is stored as passed, so later changes by the caller show up in this status.
		paragonCopy = copy;
		unsendReport = report;
		creationDate = creation;
		receiptNumber = reference;
		this.request = request;
		counter = reg_number;
	}

	/**
	 * Returns UUID of message.
	 *
	 * @return UUID of message
	 */
	public UUID getMessageUuid()
	{
		return messageUuid;
	}

	/**
	 * Sets UUID of message to object.
	 *
	 * @param messageUuid  UUID of message
	 */
	private void setMessageUuid(UUID messageUuid)
	{
		this.messageUuid = messageUuid;
	}

	/**
	 * Returns transaction ID.
	 *
	 * @return transaction ID
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Sets transaction ID to object.
	 *
	 * @param transactionId  transaction ID
	 */
	private void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Returns transaction status.
	 *
	 * @return transaction status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Sets transaction status to object.
	 *
	 * @param status  transaction status
	 */
	private void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns origin request transaction ID.
	 *
	 * @return origin request transaction ID
	 */
	public String getOriginTransactionId()
	{
		return originTransactionId;
	}

	/**
	 * Sets origin request transaction ID to object.
	 *
	 * @param originTransactionId origin request transaction ID
	 */
	private void setOriginTransactionId(String originTransactionId)
	{
		this.originTransactionId = originTransactionId;
	}

	/**
	 * Returns transaction ID of related repeat request.
	 *
	 * @return transaction ID of related repeat request
	 */
	public String getRetryTransactionId()
	{
		return retryTransactionId;
	}

	/**
	 * Sets transaction ID of related repeat
	 * request to object.
	 *
	 * @param retryTransactionId  transaction ID of related repeat request
	 */
	private void setRetryTransactionId(String retryTransactionId)
	{
		this.retryTransactionId = retryTransactionId;
	}

	/**
	 * Returns transaction ID of next request.
	 *
	 * @return transaction ID of next request
	 */
	public String getNextTransactionId()
	{
		return nextTransactionId;
	}

	/**
	 * Sets transaction ID of next request to object.
	 *
	 * @param nextTransactionId transaction ID of next request
	 */
	public void setNextTransactionId(String nextTransactionId)
	{
		this.nextTransactionId = nextTransactionId;
	}

	/**
	 * Returns qr code.
	 *
	 * @return qr code
	 */
	public String getQrCode()
	{
		return qrCode;
	}

	/**
	 * Sets qr code to object.
	 *
	 * @param qrCode qr code
	 */
	private void setQrCode(String qrCode)
	{
		this.qrCode = qrCode;
	}

	/**
	 * Returns last paragon copy.
	 *
	 * @return last paragon copy
	 */
	public byte[] getParagonCopy()
	{
		return paragonCopy;
	}

	/**
	 * Sets last paragon copy.
	 *
	 * @param paragonCopy last paragon copy
	 */
	private void setParagonCopy(byte[] paragonCopy)
	{
		this.paragonCopy = paragonCopy;
	}

	/**
	 * Returns unsent report.
	 *
	 * @return unsent report
	 */
	public String getUnsendReport()
	{
		return unsendReport;
	}

	/**
	 * Sets unsent report.
	 *
	 * @param unsendReport unsent report
	 */
	private void setUnsendReport(String unsendReport)
	{
		this.unsendReport = unsendReport;
	}

	/**
	 * Returns creation date.
	 *
	 * @return creation date
	 */
	public Date getCreationDate()
	{
		return creationDate;
	}

	/**
	 * Sets creation date.
	 *
	 * @param createDate creation date
	 */
	private void setCreationDate(Date createDate)
	{
		this.creationDate = createDate;
	}

	/**
	 * Returns reference for customer.
	 *
	 * @return reference for customer
	 */
	public String getReceiptNumber()
	{
		return receiptNumber;
	}

	/**
	 * Sets reference for customer.
	 *
	 * @param receiptNumber reference for customer
	 */
	private void setReceiptNumber(String receiptNumber)
	{
		this.receiptNumber = receiptNumber;
	}

	/**
	 * Returns request type.
	 *
	 * @return request type
	 */
	public SfsDataRequest.RequestType getRequestType()
	{
		return requestType;
	}

	/**
	 * Sets request type.
	 *
	 * @param requestType request type
	 */
	private void setRequestType(SfsDataRequest.RequestType requestType)
	{
		this.requestType = requestType;
	}

	/**
	 * Returns XML request data.
	 *
	 * @return XML request data
	 */
	public String getRequest()
	{
		return request;
	}

	/**
	 * Sets XML request data.
	 *
	 * @param request XML request data
	 */
	private void setRequest(String request)
	{
		this.request = request;
	}

	/**
	 * Returns int cislo registratora.
	 *
	 * @return int cislo registratora
	 */
	public int getCounter()
	{
		return counter;
	}

	/**
	 * Sets int cislo registratora.
	 *
	 * @param counter int cislo registratora
	 */
	private void setCounter(int counter)
	{
		this.counter = counter;
	}

	/**
	 * Returns device serial number.
	 *
	 * @return device serial number
	 */
	public String getChduSn()
	{
		return chduSn;
	}

	/**
	 * Sets device serial number.
	 *
	 * @param chduSn device serial number
	 */
	private void setChduSn(String chduSn)
	{
		this.chduSn = chduSn;
	}

	/**
	 * Compares objects and if theirs data have same values, returns true, else false.
	 *
	 * @param obj  object for compare data
	 * @return whether objects have same values
	 */
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		TransactionStatus other = (TransactionStatus) obj;
		if(Utility.equals(nextTransactionId, other.nextTransactionId) && Utility.equals(chduSn, other.chduSn) &&
				Utility.equals(retryTransactionId, other.retryTransactionId)
				&& Utility.equals(originTransactionId, other.originTransactionId) &&
				Utility.equals(status, other.status) && Utility.equals(transactionId, other.transactionId) &&
				Utility.equals(messageUuid, other.messageUuid) && Utility.equals(qrCode, other.qrCode) &&
				Utility.equals(paragonCopy, other.paragonCopy) && Utility.equals(unsendReport, other.unsendReport) &&
				Utility.equals(creationDate, other.creationDate) && Utility.equals(receiptNumber, other.receiptNumber) &&
				Utility.equals(requestType, other.requestType) && Utility.equals(this.request, other.request)
				&& Utility.equals(counter, other.counter))
			return true;
		else
			return false;
	}

	public String chduSn;
	public UUID messageUuid;
	public String transactionId;
	public int status;
	public String originTransactionId;
	public String retryTransactionId;
	public String nextTransactionId;
	public String qrCode;
	public byte[] paragonCopy;
	public String unsendReport;
	public Date creationDate;
	public String receiptNumber;
	public int counter;
	public SfsDataRequest.RequestType requestType;
	public String request;
}
