/*
 * Holds one request together with its retry bookkeeping and converts it to and from a named-value
 * record built by ChduSerialize with UTF8 encoding. An instance is filled from explicit values,
 * from a TransactionStatus, or from bytes that serialize produced. serialize writes optional
 * values only when they are non-null, and deserialize reads every name back, rejecting an unknown
 * request type with an EKasaException. Dates travel as yyyyMMddHHmmss text, the request type as
 * its enum constant name, and the counter and UUID as their string forms.
 */
package sk.renbelix.ekasask.chdu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.db.TransactionStatus;
import sk.renbelix.ekasask.utils.ChduSerialize;
import sk.renbelix.ekasask.utils.Utility;

public class SfsDataRequest {

	/**
	 * Each constant carries a one-character shortage, but serialize stores name(). Renaming a
	 * constant therefore makes previously stored records unreadable.
	 */
	public enum RequestType {
		RECEIPT('R'), LOCATION('L');

		private char shortage;

		private RequestType(char shortage) {
			this.shortage = shortage;
		}

		public char getShortage() {
			return shortage;
		}
	}

	/**
	 * These names are the keys of the serialized record. serialize and deserialize must use the
	 * same constant for each value.
	 */
	private static final String PARAM_REQUEST_TYPE = "RequestType";
	private static final String PARAM_CREATE_DATE = "CreateDate";
	private static final String PARAM_RECEIPT_NUMBER = "ReceiptNumber";
	private static final String PARAM_REQUEST = "Request";
	private static final String PARAM_QR_CODE = "QrCode";
	private static final String PARAM_PARAGON_COPY = "ParagonCopy";
	private static final String PARAM_UNSEND_REPORT = "UnsendReport";
	private static final String PARAM_RETRY_COUNTER = "RetryCounter";
	private static final String PARAM_RETRY_TRANSACTION_ID = "RetryTransactionId";
	private static final String PARAM_ORIGIN_TRANSACTION_ID = "OriginTransactionId";

	private static final String PARAM_UUID = "UUID";

	private RequestType requestType;

	private Date createDate;

	private String receiptNumber;

	private String request;

	private String qrCode;

	/**
	 * Raw bytes, written through the byte[] form of setValue and read back with getBytes rather
	 * than getString.
	 */
	private byte[] paragonCopyPrint;

	private String unsendReport;

	private String retryTransactionId;

	private String originTransactionId;

	/**
	 * Always written, even when zero, because deserialize parses it without a null check.
	 */
	private int retryCounter;

	/**
	 * Required by both directions: serialize calls toString on it and deserialize passes the
	 * stored text to UUID.fromString.
	 */
	private UUID messageUuid;

	public SfsDataRequest(RequestType requestType, Date createDate, String receiptNumber, String request,
			String qrCode, byte[] paragonCopyPrint, String unsendReport, String retryTransactionId,
			String originTransactionId, UUID uuid, int retryCounter) {
		this.requestType = requestType;
		this.createDate = createDate;
		this.receiptNumber = receiptNumber;
		this.request = request;
		this.qrCode = qrCode;
		this.paragonCopyPrint = paragonCopyPrint;
		this.unsendReport = unsendReport;
		this.retryTransactionId = retryTransactionId;
		this.originTransactionId = originTransactionId;
		this.messageUuid = uuid;
		this.retryCounter = retryCounter;
	}

	/**
	 * Every field comes from the data, so the exceptions of deserialize propagate to the caller.
	 */
	public SfsDataRequest(byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException {
		deserialize(data);
	}

	/**
	 * Takes each value from the stored TransactionStatus, with getCounter supplying the retry
	 * counter.
	 */
	public SfsDataRequest(TransactionStatus transactionStatus) {
		this.requestType = transactionStatus.getRequestType();
		this.createDate = transactionStatus.getCreationDate();
		this.receiptNumber = transactionStatus.getReceiptNumber();
		this.request = transactionStatus.getRequest();
		this.qrCode = transactionStatus.getQrCode();
		this.paragonCopyPrint = transactionStatus.getParagonCopy();
		this.unsendReport = transactionStatus.getUnsendReport();
		this.retryTransactionId = transactionStatus.getRetryTransactionId();
		this.originTransactionId = transactionStatus.getOriginTransactionId();
		this.messageUuid = transactionStatus.getMessageUuid();
		this.retryCounter = transactionStatus.getCounter();
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public byte[] getParagonCopyPrint() {
		return paragonCopyPrint;
	}

	public void setParagonCopyPrint(byte[] paragonCopyPrint) {
		this.paragonCopyPrint = paragonCopyPrint;
	}

	public String getUnsendReport() {
		return unsendReport;
	}

	public void setUnsendReport(String unsendReport) {
		this.unsendReport = unsendReport;
	}

	public String getRetryTransactionId() {
		return retryTransactionId;
	}

	public void setRetryTransactionId(String retryTransactionId) {
		this.retryTransactionId = retryTransactionId;
	}

	public String getOriginTransactionId() {
		return originTransactionId;
	}

	public void setOriginTransactionId(String originTransactionId) {
		this.originTransactionId = originTransactionId;
	}

	public UUID getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(UUID uuid) {
		this.messageUuid = uuid;
	}

	public int getRetryCounter() {
		return retryCounter;
	}

	public void setRetryCounter(int retryCounter) {
		this.retryCounter = retryCounter;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * requestType, createDate and messageUuid are dereferenced here, so they must be set before
	 * calling.
	 */
	public byte[] serialize() throws UnsupportedEncodingException, IOException {
		ChduSerialize chduFile = new ChduSerialize("UTF8");
		chduFile.setValue(PARAM_REQUEST_TYPE, requestType.name());
		// The format keeps whole seconds only. A date of 12:00:05.250 is written as ...120005 and
		// read back as 12:00:05.000, so it no longer equals the original under equals.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		chduFile.setValue(PARAM_CREATE_DATE, sdf.format(createDate));
		// Optional values are left out of the record entirely when null.
		if (receiptNumber != null) {
			chduFile.setValue(PARAM_RECEIPT_NUMBER, receiptNumber);
		}
		chduFile.setValue(PARAM_REQUEST, request);
		if (qrCode != null) {
			chduFile.setValue(PARAM_QR_CODE, qrCode);
		}
		if (paragonCopyPrint != null) {
			chduFile.setValue(PARAM_PARAGON_COPY, paragonCopyPrint);
		}
		if (unsendReport != null) {
			chduFile.setValue(PARAM_UNSEND_REPORT, unsendReport);
		}
		// The counter is written as decimal text, for example 3 becomes "3".
		chduFile.setValue(PARAM_RETRY_COUNTER, retryCounter + "");
		if (retryTransactionId != null) {
			chduFile.setValue(PARAM_RETRY_TRANSACTION_ID, retryTransactionId);
		}
		if (originTransactionId != null) {
			chduFile.setValue(PARAM_ORIGIN_TRANSACTION_ID, originTransactionId);
		}
		chduFile.setValue(PARAM_UUID, messageUuid.toString());
		return chduFile.getContent();
	}

	public void deserialize(byte[] data) throws UnsupportedEncodingException, ParseException, EKasaException {
		ChduSerialize chduFile = new ChduSerialize("UTF8");
		chduFile.setContent(data);

		String type = chduFile.getString(PARAM_REQUEST_TYPE);
		// The type is matched against the enum constant names. Any other text, including a
		// shortage character such as "R", is rejected with the CHDU error-data code.
		if (type.equals(RequestType.LOCATION.name())) {
			requestType = RequestType.LOCATION;
		} else if (type.equals(RequestType.RECEIPT.name())) {
			requestType = RequestType.RECEIPT;
		} else {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_CHDU_ERROR_DATA);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String value = chduFile.getString(PARAM_CREATE_DATE);
		// A null value leaves createDate null. Otherwise the text must match yyyyMMddHHmmss or
		// parse throws ParseException.
		createDate = value == null ? null : sdf.parse(value);
		receiptNumber = chduFile.getString(PARAM_RECEIPT_NUMBER);
		request = chduFile.getString(PARAM_REQUEST);
		qrCode = chduFile.getString(PARAM_QR_CODE);
		paragonCopyPrint = chduFile.getBytes(PARAM_PARAGON_COPY);
		unsendReport = chduFile.getString(PARAM_UNSEND_REPORT);
		// The counter must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		retryCounter = Integer.parseInt(chduFile.getString(PARAM_RETRY_COUNTER));
		retryTransactionId = chduFile.getString(PARAM_RETRY_TRANSACTION_ID);
		originTransactionId = chduFile.getString(PARAM_ORIGIN_TRANSACTION_ID);
		// Malformed UUID text makes UUID.fromString throw IllegalArgumentException.
		messageUuid = UUID.fromString(chduFile.getString(PARAM_UUID));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		SfsDataRequest obj = (SfsDataRequest) o;
		// The retry counter and the unsend report take no part in equality. Two requests differing
		// only in those values compare equal.
		if (Utility.equals(paragonCopyPrint, obj.paragonCopyPrint) && Utility.equals(requestType, obj.requestType)
				&& Utility.equals(createDate, obj.createDate) && Utility.equals(receiptNumber, obj.receiptNumber)
				&& Utility.equals(request, obj.request) && Utility.equals(qrCode, obj.qrCode)
				&& Utility.equals(retryTransactionId, obj.retryTransactionId)
				&& Utility.equals(messageUuid, obj.messageUuid) && Utility.equals(requestType, obj.requestType)
				&& Utility.equals(originTransactionId, obj.originTransactionId)) {
			return true;
		} else {
			return false;
		}
	}
}
