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
 * Request envelope built from named fields through int_; toBytes writes them and parse reads them
 * back by the same keys.
 */
public final class ReceiptRequest {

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
	 * The wire form uses the constant name ("RECEIPT", "LOCATION"), not the code character.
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
	 * Copies every field from the given message, keeping each value as it stands.
	 */
	public ReceiptRequest(root.const_.ReceiptData messageI) {
		super();
		this.requestType = messageI.if__3;
		this.createDate = messageI.long__2;
		this.receiptNumber = messageI.this__2;
		this.request = messageI.void__2;
		this.qrCode = messageI.char__2;
		this.paragonCopy = messageI.else__2;
		this.unsendReport = messageI.goto__2;
		this.retryTransactionId = messageI.try__2;
		this.originTransactionId = messageI.case__2;
		this.uuid = messageI.for__3;
		this.retryCounter = messageI.break_;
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
	 * RequestType, CreateDate, Request, RetryCounter and UUID are always written, so requestType,
	 * createDate and uuid must be non-null here. Optional fields are written only when non-null.
	 */
	public final byte[] toBytes() throws UnsupportedEncodingException, IOException {
		var x = new ByteRecords("UTF8");
		x.do__4(REQUEST_TYPE, this.requestType.name());
		// Timestamp down to seconds, e.g. 20240131235959; milliseconds are lost, so a Date read
		// back can differ from the one written.
		var df = new SimpleDateFormat("yyyyMMddHHmmss");
		x.do__4(CREATE_DATE, df.format(this.createDate));
		if (this.receiptNumber != null)
			x.do__4(RECEIPT_NUMBER, this.receiptNumber);
		x.do__4(REQUEST, this.request);
		if (this.qrCode != null)
			x.do__4(QR_CODE, this.qrCode);
		if (this.paragonCopy != null)
			x.do__4.put(PARAGON_COPY, this.paragonCopy);
		if (this.unsendReport != null)
			x.do__4(UNSEND_REPORT, this.unsendReport);
		x.do__4(RETRY_COUNTER, new StringBuilder().append(this.retryCounter).toString());
		if (this.retryTransactionId != null)
			x.do__4(RETRY_TRANSACTION_ID, this.retryTransactionId);
		if (this.originTransactionId != null)
			x.do__4(ORIGIN_TRANSACTION_ID, this.originTransactionId);
		x.do__4(UUID_FIELD, this.uuid.toString());
		return x.do__6();
	}

	/**
	 * The reverse of toBytes; a missing RequestType, RetryCounter or UUID throws on the parse
	 * calls below.
	 */
	private void parse(byte[] bytes) throws UnsupportedEncodingException, ParseException, EKasaException {
		var x = new ByteRecords("UTF8");
		x.do__7(bytes);
		var requestTypeS = x.do__8(REQUEST_TYPE);
		// Any value other than the two constant names fails with EKasaException 9.
		if (requestTypeS.equals(RequestType.LOCATION.name())) {
			this.requestType = RequestType.LOCATION;
		} else {
			if (requestTypeS.equals(RequestType.RECEIPT.name()))
				this.requestType = RequestType.RECEIPT;
			else
				throw new EKasaException((long) 9);
		}
		var df = new SimpleDateFormat("yyyyMMddHHmmss");
		var createDateS = x.do__8(CREATE_DATE);
		// A missing CreateDate is allowed and gives null.
		this.createDate = (createDateS == null ? null : df.parse(createDateS));
		this.receiptNumber = x.do__8(RECEIPT_NUMBER);
		this.request = x.do__8(REQUEST);
		this.qrCode = x.do__8(QR_CODE);
		this.paragonCopy = x.if__3(PARAGON_COPY);
		this.unsendReport = x.do__8(UNSEND_REPORT);
		this.retryCounter = Integer.parseInt(x.do__8(RETRY_COUNTER));
		this.retryTransactionId = x.do__8(RETRY_TRANSACTION_ID);
		this.originTransactionId = x.do__8(ORIGIN_TRANSACTION_ID);
		this.uuid = UUID.fromString(x.do__8(UUID_FIELD));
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
		// unsendReport and retryCounter are left out of equality; requestType is compared twice.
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
