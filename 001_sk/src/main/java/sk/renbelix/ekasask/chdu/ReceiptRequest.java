/*
 * Holds a receipt or location request and converts it to and from ByteRecords key/value bytes in
 * UTF8. toBytes writes every field under its fixed key and parse reads them back by the same keys.
 * Text fields go in through put, while the paragon copy goes straight into the entries map as raw
 * bytes and comes back through getBytes. The object can be built from explicit values, from bytes
 * (which runs parse) or by copying fields from a ReceiptData.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.utils.Utility;
import sk.renbelix.ekasask.utils.ByteRecords;

/**
 * Request envelope built from named fields through ByteRecords; toBytes writes them and parse reads them
 * back by the same keys.
 */
public final class ReceiptRequest {

	/**
	 * These key strings are the wire names shared by toBytes and parse; renaming one breaks
	 * reading data written under the old name.
	 */
	private static final String REQUEST_TYPE = "RequestType";
	private static final String CREATE_DATE = "CreateDate";
	private static final String RECEIPT_NUMBER = "ReceiptNumber";
	private static final String REQUEST = "Request";
	private static final String QR_CODE = "QrCode";
	private static final String PARAGON_COPY = "ParagonCopy";
	private static final String UNSEND_REPORT = "UnsendReport";
	private static final String RETRY_COUNTER = "RetryCounter";
	private static final String RETRY_TRANSACTION_ID = "RetryTransactionId";
	private static final String ORIGIN_TRANSACTION_ID = "OriginTransactionId";
	private static final String UUID_FIELD = "UUID";

	/**
	 * Only the enum name ("RECEIPT" or "LOCATION") is serialized; the char code is not written by
	 * toBytes.
	 */
	public enum RequestType {
		RECEIPT('R'), LOCATION('L');

		public char code;

		private RequestType(char code) {
			this.code = code;
		}

		public final char getCode() {
			return code;
		}
	}

	public RequestType requestType;
	Date createDate;
	String receiptNumber;
	public String request;
	String qrCode;
	public byte[] paragonCopy;
	public String unsendReport;
	String retryTransactionId;
	String originTransactionId;
	public UUID uuid;
	public int retryCounter;

	public ReceiptRequest(
			RequestType requestType, 
			Date createDate,
			String receiptNumber, 
			String request, 
			String qrCode,
			byte[] paragonCopy, 
			String unsendReport, 
			String retryTransactionId,
			String originTransactionId, 
			UUID uuid, 
			int retryCounter) {
		
		this.requestType = requestType;
		this.createDate = createDate;
		this.receiptNumber = receiptNumber;
		this.request = request;
		this.qrCode = qrCode;
		this.paragonCopy = paragonCopy;
		this.unsendReport = unsendReport;
		this.retryTransactionId = retryTransactionId;
		this.originTransactionId = originTransactionId;
		this.uuid = uuid;
		this.retryCounter = retryCounter;
	}
	
	public ReceiptRequest(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		super();
		parse(bytes);
	}
	
	/**
	 * Copies the source field by field; messageUuid becomes uuid and counter becomes retryCounter.
	 * The paragon copy array is shared with the source, not copied.
	 */
	public ReceiptRequest(root.const_.ReceiptData messageI) {
		super();
		this.requestType = messageI.requestType;
		this.createDate = messageI.creationDate;
		this.receiptNumber = messageI.receiptNumber;
		this.request = messageI.request;
		this.qrCode = messageI.qrCode;
		this.paragonCopy = messageI.paragonCopy;
		this.unsendReport = messageI.unsendReport;
		this.retryTransactionId = messageI.retryTransactionId;
		this.originTransactionId = messageI.originTransactionId;
		this.uuid = messageI.messageUuid;
		this.retryCounter = messageI.counter;
	}
	
	public final String getRequest() {
		return request;
	}

	private void setRequest(String request) {
		this.request = request;
	}

	public final Date getCreateDate() {
		return createDate;
	}

	private void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public final String getReceiptNumber() {
		return receiptNumber;
	}

	private void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public final String getQrCode() {
		return qrCode;
	}

	private void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public final byte[] getParagonCopy() {
		return paragonCopy;
	}

	private void setParagonCopy(byte[] paragonCopy) {
		this.paragonCopy = paragonCopy;
	}

	public final String getUnsendReport() {
		return unsendReport;
	}

	private void setUnsendReport(String unsendReport) {
		this.unsendReport = unsendReport;
	}

	public final String getRetryTransactionId() {
		return retryTransactionId;
	}

	private void setRetryTransactionId(String retryTransactionId) {
		this.retryTransactionId = retryTransactionId;
	}

	public final String getOriginTransactionId() {
		return originTransactionId;
	}

	private void setOriginTransactionId(String originTransactionId) {
		this.originTransactionId = originTransactionId;
	}

	public final UUID getUuid() {
		return uuid;
	}

	private void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public final int getRetryCounter() {
		return retryCounter;
	}

	private void setRetryCounter(int retryCounter) {
		this.retryCounter = retryCounter;
	}

	public final RequestType getRequestType() {
		return requestType;
	}

	private void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * requestType, createDate and uuid are dereferenced without null checks, so each must be set
	 * before calling. The retry counter and UUID are always written, and the other optional
	 * strings only when non-null.
	 */
	public final byte[] toBytes() throws UnsupportedEncodingException, IOException {
		var x = new ByteRecords("UTF8");
		x.put(REQUEST_TYPE, this.requestType.name());
		// The date is written as 14 digits to the second, so milliseconds are dropped; a parsed
		// copy has equal createDate only when the original had none.
		var df = new SimpleDateFormat("yyyyMMddHHmmss");
		x.put(CREATE_DATE, df.format(this.createDate));
		if (this.receiptNumber != null)
			x.put(RECEIPT_NUMBER, this.receiptNumber);
		x.put(REQUEST, this.request);
		if (this.qrCode != null)
			x.put(QR_CODE, this.qrCode);
		if (this.paragonCopy != null)
			x.entries.put(PARAGON_COPY, this.paragonCopy);
		if (this.unsendReport != null)
			x.put(UNSEND_REPORT, this.unsendReport);
		x.put(RETRY_COUNTER, new StringBuilder().append(this.retryCounter).toString());
		if (this.retryTransactionId != null)
			x.put(RETRY_TRANSACTION_ID, this.retryTransactionId);
		if (this.originTransactionId != null)
			x.put(ORIGIN_TRANSACTION_ID, this.originTransactionId);
		x.put(UUID_FIELD, this.uuid.toString());
		return x.toBytes();
	}

	/**
	 * Every field of this object is overwritten. The type must be exactly one of the enum names,
	 * or EKasaException with the CHDU data-error code is thrown; an absent CreateDate gives null.
	 * RetryCounter must parse as an int and UUID must be in standard UUID form, or
	 * NumberFormatException or IllegalArgumentException is thrown.
	 */
	private void parse(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		var x = new ByteRecords("UTF8");
		x.fromBytes(bytes);
		var requestTypeS = x.getString(REQUEST_TYPE);
		// The comparison is case-sensitive, so "location" is rejected.
		if (requestTypeS.equals(RequestType.LOCATION.name())) {
			this.requestType = RequestType.LOCATION;
		} else {
			if (requestTypeS.equals(RequestType.RECEIPT.name()))
				this.requestType = RequestType.RECEIPT;
			else
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}
		var df = new SimpleDateFormat("yyyyMMddHHmmss");
		var createDateS = x.getString(CREATE_DATE);
		// Reading tolerates a missing date even though toBytes always writes one.
		this.createDate = (createDateS == null ? null : df.parse(createDateS));
		this.receiptNumber = x.getString(RECEIPT_NUMBER);
		this.request = x.getString(REQUEST);
		this.qrCode = x.getString(QR_CODE);
		this.paragonCopy = x.getBytes(PARAGON_COPY);
		this.unsendReport = x.getString(UNSEND_REPORT);
		this.retryCounter = Integer.parseInt(x.getString(RETRY_COUNTER));
		this.retryTransactionId = x.getString(RETRY_TRANSACTION_ID);
		this.originTransactionId = x.getString(ORIGIN_TRANSACTION_ID);
		this.uuid = UUID.fromString(x.getString(UUID_FIELD));
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		ReceiptRequest other = (ReceiptRequest) obj;
		// The paragon copy is compared through Utility.equals, just like the other fields.
		if (Utility.equals(paragonCopy, other.paragonCopy) && 
			Utility.equals(requestType, other.requestType) && 
			Utility.equals(createDate, other.createDate)
				&& Utility.equals(receiptNumber, other.receiptNumber)
				&& Utility.equals(request, other.request)
				&& Utility.equals(qrCode, other.qrCode)
				&& Utility.equals(retryTransactionId, other.retryTransactionId)
				&& Utility.equals(uuid, other.uuid) 
				&& Utility.equals(requestType, other.requestType)
				&& Utility.equals(originTransactionId, other.originTransactionId))
			return true;
		
		return false;
	}
}
